/*
 * Builds a banner ad view for the activity and manages GDPR consent through the consent SDK. The
 * user's consent choice is saved in the default SharedPreferences under GDPR_IS_PERSONALIZED.
 * isPersonalized reads that saved choice for EEA or unknown locations and treats every other
 * location as personalized. getAd adds a banner only once consent is settled and the "adTime"
 * stamp, written when an ad is opened, is older than LIMIT_TIME. personalize and rePersonalize
 * refresh the consent info and load a form; the form's listener shows it once loaded, saves the
 * choice, and finishes the activity on refusal or error.
 */
package jp.gr.java_conf.kyu49.calculator_kyu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.net.MalformedURLException;
import java.net.URL;

public final class AdGeneral{
	
	private ConsentForm consentForm;
	private String adId = "ca-app-pub-0000000000000000/0000000000";
	private String[] publisherIds  = {"pub-0000000000000000"};
	
	/**
	 * 43,200,000 ms is 12 h (1000 × 60 × 60 × 12). After an ad is opened, getAd adds no new banner
	 * within this window.
	 */
	final long LIMIT_TIME = 43200000; //12時間で広告表示更新
	
    final String TEST_DEVICE = "0854D9D4DA6647105FB8E490E14F6C12";
	
	private String GDPR_IS_PERSONALIZED = "GDPR_IS_PERSONALIZED";
	/**
	 * These three values are what isPersonalized returns: -1 means no choice saved yet, 0 means
	 * personalized ads and 1 means non-personalized ads.
	 */
	private int GDPR_NOT_CONFIRMED = -1;
	private int GDPR_PERSONALIZED = 0;
	private int GDPR_NOT_PERSONALIZED = 1;
	
	private Activity activity;

	public AdGeneral(Activity activity){
		this.activity = activity;
	}
	
	public View getAd(){
		// The root of R.layout.ad must be a LinearLayout, because it is cast to one below. The
		// inflated view is returned even when no banner is added, so the caller always gets a view
		// to place.
		View v = activity.getLayoutInflater().inflate(R.layout.ad, null);
		
		// With no saved choice inside the EEA or unknown region, no banner is built at all.
		if(isPersonalized() != GDPR_NOT_CONFIRMED){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			
			// Example: adTime = T and now = T + 13 h gives 46,800,000 > 43,200,000, so a banner is
			// added. The default of 0 lets the first call through. The second test lets a banner
			// through when the clock now reads earlier than the saved stamp.
			if( (System.currentTimeMillis() - prefs.getLong("adTime", 0)) > LIMIT_TIME
			||  (System.currentTimeMillis() < prefs.getLong("adTime", 0))){
				
				v.setBackgroundColor(Color.BLACK);
				
		    	final AdView adView = new AdView(activity);
				adView.setAdUnitId(adId);
				adView.setAdSize(AdSize.BANNER);
		    	
		    	Bundle bundle = new Bundle();
	    		// "npa" = "1" asks AdMob for non-personalized ads. The same bundle is reused for
	    		// the retry below.
	    		if(isPersonalized() == GDPR_NOT_PERSONALIZED){
	    			bundle.putString("npa", "1");
	    		}
				
				// Bundleを追加してAdRequestを作成します。
				AdRequest adReq= new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, bundle)
						.addTestDevice(TEST_DEVICE)
						.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						.build();
				
				adView.loadAd(adReq);
		    	((LinearLayout)v).addView(adView);
		    	
		    	adView.setAdListener(new AdListener() {
		    		
		    		@Override
					public void onAdLoaded(){
		    			
		    		}

		    		@Override
		    		public void onAdFailedToLoad(int i) {
		    			// Only a no-fill failure is retried, with an identical request; any other
		    			// error code leaves the banner empty. Each repeated no-fill triggers
		    			// another retry.
		    			if(i == AdRequest.ERROR_CODE_NO_FILL){
			    			AdRequest adReq= new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle).addTestDevice(TEST_DEVICE).addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
		    				adView.loadAd(adReq);
		    			}
		    		}

		    		@Override
		    		public void onAdOpened() {
		    			// Opening an ad starts the 12-hour window that getAd checks on its next
		    			// call.
		    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			    		SharedPreferences.Editor editor = prefs.edit();
			    		editor.putLong("adTime", System.currentTimeMillis());
			    		editor.commit();
		    		}
		    		
		    		// Takes the banner out of its container once the user returns from the ad.
		    		@Override
		    		public void onAdClosed(){
		    			((ViewGroup)adView.getParent()).removeView(adView);
		    		}
		    	});
			}
		}
		return v;
	}
	
	/**
	 * The form is shown only in the EEA or an unknown region, and only while the status is neither
	 * PERSONALIZED nor NON_PERSONALIZED. If the consent info cannot be fetched, the activity is
	 * finished.
	 */
	public void personalize(){
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				// ユーザーの位置情報を取得できることが確認できた（＝EEA）
				ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());
				if (consentInformation.isRequestLocationInEeaOrUnknown()) {
					// 広告表示に関して選択済か
					boolean isSelected = false;
					switch (consentStatus) {
						case PERSONALIZED:
						case NON_PERSONALIZED:
							isSelected = true;
							break;
						default:
							isSelected = false;
							break;
					}
					if (!isSelected) {
						// The field must be assigned before load(), because onConsentFormLoaded
						// calls show() on this field.
						consentForm = makeConsentForm(activity);
						consentForm.load();
					}
				}
			}
			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				endApp();
			}
		});
	}
	
	/**
	 * Unlike personalize, the form is loaded whatever the current status is, so a user can change
	 * a choice they already made. A failed update does nothing here.
	 */
	public void rePersonalize(){
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				// ユーザーの位置情報を取得できることが確認できた（＝EEA）
				ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());
				if (consentInformation.isRequestLocationInEeaOrUnknown()) {
					consentForm = makeConsentForm(activity);
					consentForm.load();
				}
			}
			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				
			}
		});
	}
	
	/**
	 * Also true when the SDK cannot tell the location.
	 */
	public boolean isEU(){
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());
		return consentInformation.isRequestLocationInEeaOrUnknown();
	}
	
	/**
	 * If the URL cannot be parsed, privacyUrl stays null and is passed to the builder as null. The
	 * form offers both personalized and non-personalized options.
	 */
	private ConsentForm makeConsentForm(Activity activity) {
		URL privacyUrl = null;
		try {
			privacyUrl = new URL("http://privacy-policy.example/entry.html");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		ConsentForm form = new ConsentForm.Builder(activity, privacyUrl)
			.withListener(new ConsentFormListener() {
				@Override
				public void onConsentFormLoaded() {
					consentForm.show();
				}
				
				@Override
				public void onConsentFormOpened() {
					
				}
				
				@Override
				public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
					// Any status other than the two choices finishes the activity, so the app does
					// not run without a saved decision.
					switch (consentStatus) {
						case PERSONALIZED:
							setPersonalize(GDPR_PERSONALIZED);
							break;
						case NON_PERSONALIZED:
							setPersonalize(GDPR_NOT_PERSONALIZED);
							break;
						default:
							endApp();
							break;
					}
				}
				
				@Override
				public void onConsentFormError(String errorDescription) {
					Log.d("forGDPR", "-> onConsentFormError" + errorDescription);
					endApp();
				}
			})
			.withPersonalizedAdsOption()
			.withNonPersonalizedAdsOption()
			.build();
		return form;
	}
	
	/**
	 * commit() writes synchronously, so an isPersonalized call made right after this one sees the
	 * new value.
	 */
	private void setPersonalize(int PERSONALIZE){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(GDPR_IS_PERSONALIZED, PERSONALIZE);
		editor.commit();
	}
		
	/**
	 * Returns GDPR_PERSONALIZED without reading the preferences whenever isEU is false.
	 */
	public int isPersonalized(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		if(isEU()){
			return prefs.getInt(GDPR_IS_PERSONALIZED, GDPR_NOT_CONFIRMED);
		}else{
			return GDPR_PERSONALIZED;
		}
	}
	
	/**
	 * Registers the device as a consent test device and forces the debug geography. This affects
	 * later consent info requests, such as those made by personalize and rePersonalize.
	 */
	public void debug(boolean isEEA) {
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		consentInformation.addTestDevice("4855841ACE521054A33E7B2698CE6686");
		if (isEEA){
			// テスト端末を強制的にEEA端末に設定
			consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
		}else{
			// テスト端末を強制的に非EEA端末に設定
			consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
		}
	}
	
	/**
	 * Clears only the SDK's stored consent info; the saved GDPR_IS_PERSONALIZED value stays, so
	 * isPersonalized still returns it.
	 */
	public void resetGDPR(){
		ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
		consentInformation.reset();
	}
	
	/**
	 * Used when consent cannot be obtained or is left unset.
	 */
	private void endApp(){
		activity.finish();
	}
}

// Stand-in for the consent SDK (no consent service here): the callbacks AdGeneral overrides.
package com.google.ads.consent;

public abstract class ConsentFormListener {
	public void onConsentFormLoaded() {
	}

	public void onConsentFormOpened() {
	}

	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
	}

	public void onConsentFormError(String errorDescription) {
	}
}

// Stand-in for the consent SDK's form (no consent service here): load() reports the form loaded,
// and show() only reports it opened, as no form can be drawn.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public final class ConsentForm {
	private final ConsentFormListener listener;

	private ConsentForm(ConsentFormListener listener) {
		this.listener = listener;
	}

	public void load() {
		listener.onConsentFormLoaded();
	}

	public void show() {
		listener.onConsentFormOpened();
	}

	public static final class Builder {
		private ConsentFormListener listener = new ConsentFormListener() {
		};

		/**
		 * The context and privacy URL are ignored, and neither ads option changes the form.
		 */
		public Builder(Context context, URL privacyUrl) {
		}

		public Builder withListener(ConsentFormListener formListener) {
			listener = formListener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(listener);
		}
	}
}

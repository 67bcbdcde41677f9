// Stand-in for the consent SDK (no consent service here): one state for the whole process. An
// update is answered at once with UNKNOWN, and the location counts as in the EEA only after
// setDebugGeography(DEBUG_GEOGRAPHY_EEA); reset() clears that.
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
	private static final ConsentInformation INSTANCE = new ConsentInformation();
	private DebugGeography geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

	public static ConsentInformation getInstance(Context context) {
		return INSTANCE;
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
		listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return geography == DebugGeography.DEBUG_GEOGRAPHY_EEA;
	}

	/**
	 * Test devices are ignored, and here the debug geography takes effect on any device.
	 */
	public void addTestDevice(String device) {
	}

	public void setDebugGeography(DebugGeography debugGeography) {
		geography = debugGeography;
	}

	public void reset() {
		geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
	}
}

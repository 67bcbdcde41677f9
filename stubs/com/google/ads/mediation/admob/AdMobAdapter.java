// Stand-in for the ad SDK's mediation adapter (no ad service here): only its class is named.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

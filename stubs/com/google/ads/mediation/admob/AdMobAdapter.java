// Stand-in for the ads SDK's com.google.ads.mediation.admob.AdMobAdapter (not served, not run here): named only as a class.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

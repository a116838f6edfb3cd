// Stand-in for the AdMob mediation adapter, the class that ad request extras are addressed to.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

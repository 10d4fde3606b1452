// Stand-in for Google Mobile Ads' AdMobAdapter: the key under which an AdRequest carries AdMob's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {}

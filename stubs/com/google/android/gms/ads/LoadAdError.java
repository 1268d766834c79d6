// Stand-in for the ads SDK's LoadAdError: the stand-ins never fail, so it carries nothing.
package com.google.android.gms.ads;

public class LoadAdError {
}

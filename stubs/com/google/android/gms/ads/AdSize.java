// Stand-in for the ads service's banner sizes (no ads SDK is served here).
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize g = new AdSize();
}

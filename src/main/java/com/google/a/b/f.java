/*
 * Relays each callback to the listener b with the ad a first; the two native-ad callbacks wrap
 * their argument in a new b or c object before passing it on, and the mapping of names differs
 * from d and e.
 */
package com.google.a.b;

import com.google.android.gms.ads.internal.client.a;

// Forwards ad events and loaded native ads to the mediation listener.
final class f extends com.google.android.gms.ads.a_2
        implements com.google.android.gms.ads.b.h, com.google.android.gms.ads.b.j, a {

    final a_2 a;
    final com.google.android.gms.ads.d.i b;

    public f(a_2 ad, com.google.android.gms.ads.d.i listener) {
        a = ad;
        b = listener;
    }

    @Override
    public void a() {
        b.b(a);
    }

    @Override
    public void a(int errorCode) {
        b.a(a, errorCode);
    }

    @Override
    public void a(com.google.android.gms.ads.b.g appInstallAd) {
        b.a(a, new b(appInstallAd));
    }

    @Override
    public void a(com.google.android.gms.ads.b.i contentAd) {
        b.a(a, new c(contentAd));
    }

    @Override
    public void b() {
        b.c(a);
    }

    /**
     * Left empty, so this event never reaches the listener.
     */
    @Override
    public void c() {
    }

    @Override
    public void d() {
        b.a(a);
    }

    @Override
    public void e() {
        b.d(a);
    }
}

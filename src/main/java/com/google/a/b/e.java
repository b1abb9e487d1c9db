/*
 * Relays each callback to the listener b with the ad a as first argument, using the same call
 * mapping as class d but a different listener type.
 */
package com.google.a.b;

import com.google.android.gms.ads.internal.client.a;

// Forwards ad events to the mediation listener.
final class e extends com.google.android.gms.ads.a_2
        implements a {

    final a_2 a;
    final com.google.android.gms.ads.d.g b;

    public e(a_2 ad, com.google.android.gms.ads.d.g listener) {
        a = ad;
        this.b = listener;
    }

    @Override
    public void a() {
        b.c(a);
    }

    @Override
    public void a(int errorCode) {
        // The error code passes through unchanged.
        b.a(a, errorCode);
    }

    @Override
    public void b() {
        b.d(a);
    }

    @Override
    public void c() {
        b.a(a);
    }

    @Override
    public void d() {
        b.b(a);
    }

    @Override
    public void e() {
        b.e(a);
    }
}

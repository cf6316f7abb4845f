// Stand-in for the Google Mobile Ads SDK's ad listener: only the close event is used.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}

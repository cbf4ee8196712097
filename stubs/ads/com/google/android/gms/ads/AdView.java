// Stand-in for the Google Mobile Ads banner view: ads are not rebuilt here. It is a plain View that
// layouts can hold; loadAd keeps the request it was handed and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    /** The last request handed to loadAd, null until then. */
    public AdRequest request;

    /**
     * Only the layout constructor exists here; the SDK also offers AdView(Context).
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }
}

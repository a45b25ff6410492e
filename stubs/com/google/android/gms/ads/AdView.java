// Stand-in for the Google Mobile Ads banner view, which no registry here serves: only the members
// that MainActivity calls. It inflates from a layout, takes up no room and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View, not ViewGroup as the library's banner does, so it holds no children.
 */
public class AdView extends View {

    /**
     * Ignores the ad size and ad unit attributes that the library's view reads from the layout.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}

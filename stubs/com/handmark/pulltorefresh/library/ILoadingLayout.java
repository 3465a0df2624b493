/* Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library, not served here): the
 * texts of a pull header or footer; see README "Stand-ins". */
package com.handmark.pulltorefresh.library;

import android.graphics.Typeface;

/**
 * The texts a pull header or footer shows while pulled, ready to release and refreshing.
 */
public interface ILoadingLayout {

    void setLastUpdatedLabel(CharSequence label);

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);

    void setTextTypeface(Typeface tf);
}

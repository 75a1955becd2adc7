// Stand-in for the pull-to-refresh library com.lcodecore.tkrefreshlayout, which is not served by
// any registry: only the members this app calls.
package com.lcodecore.tkrefreshlayout;

import android.view.View;

/** A refresh header shown above the content while the user pulls down and while refreshing. */
public interface IHeaderView {
    View getView();

    /** fraction = pulled distance / headHeight (0 and up). */
    void onPullingDown(float fraction, float maxHeadHeight, float headHeight);

    void onPullReleasing(float fraction, float maxHeadHeight, float headHeight);

    void startAnim(float maxHeadHeight, float headHeight);

    /** Called when the refresh ends; the header calls animEndListener when it is done. */
    void onFinish(OnAnimEndListener animEndListener);

    void reset();
}

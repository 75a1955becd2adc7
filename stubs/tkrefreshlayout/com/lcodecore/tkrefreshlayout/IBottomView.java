// Stand-in for the pull-to-refresh library com.lcodecore.tkrefreshlayout, which is not served by
// any registry: only the members this app calls.
package com.lcodecore.tkrefreshlayout;

import android.view.View;

/**
 * A load-more footer shown below the content while the user pulls up and while loading.
 * fraction = pulled distance / bottomHeight (0 and up), as for the header.
 */
public interface IBottomView {
    View getView();

    void onPullingUp(float fraction, float maxBottomHeight, float bottomHeight);

    void startAnim(float maxBottomHeight, float bottomHeight);

    void onPullReleasing(float fraction, float maxBottomHeight, float bottomHeight);

    void onFinish();

    void reset();
}

// Stand-in for the pull-to-refresh library com.lcodecore.tkrefreshlayout, which is not served by
// any registry: only the members this app calls.
package com.lcodecore.tkrefreshlayout;

/** Told by a header that its finishing animation is over. */
public interface OnAnimEndListener {
    void onAnimEnd();
}

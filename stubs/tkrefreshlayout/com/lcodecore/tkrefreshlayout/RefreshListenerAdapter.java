// Stand-in for the pull-to-refresh library com.lcodecore.tkrefreshlayout, which is not served by
// any registry: only the members this app calls.
package com.lcodecore.tkrefreshlayout;

/** Listener of a TwinklingRefreshLayout; override the events you need. */
public abstract class RefreshListenerAdapter {
    /** The user pulled down past the header height, or startRefresh() was called. */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** The user pulled up past the footer height, or scrolled to the end with auto load-more on. */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}

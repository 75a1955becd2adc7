package com.priritro.mobile.language.adapter;

import android.view.View;

import c.h.b.i;

/**
 * Holds the row's bound values so each click replays them into AudioListAdapter.onPlayClick
 * without the adapter keeping per-row state.
 */
public final class BoundClickListener implements View.OnClickListener {
    public final String label;
    public final i callback;
    public final AudioListAdapter host;

    // bind args
    public final String path, key, source, extra;

    public BoundClickListener(
            String label,
            AudioListAdapter host,
            i callback,

            // bind args
            String path,
            String key,
            String source,
            String extra
    ) {
        this.label = label;
        this.callback = callback;
        this.host = host;

        this.path = path;
        this.key = key;
        this.source = source;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is passed last, after the bound values, so the handler can tell which
        // row fired.
        AudioListAdapter.onPlayClick(
                label,
                host,
                callback,

                // bind args
                path,
                key,
                source,
                extra,

                v);
    }
}

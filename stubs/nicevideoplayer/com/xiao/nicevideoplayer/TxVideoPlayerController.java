// Stand-in for the video player library com.xiao.nicevideoplayer, which is not served by any
// registry: only the members this app calls.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The controls drawn over a NiceVideoPlayer: a cover image, a top bar (back button, title) and a
 * bottom bar (play/pause, time, seek bar, clarity, full screen).
 */
public class TxVideoPlayerController extends FrameLayout implements View.OnClickListener {
    /**
     * Events of the controller: playback started, playback completed, back was pressed where it
     * does not just leave full screen or the tiny window, and the progress once a second while
     * playing.
     */
    public interface OnControllerListener {
        void onPlayStart();

        void onPlayComplete();

        void onBack();

        void onProgress(long position, long duration);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView cover;
    private final TextView back;
    private final TextView title;
    private final TextView play;
    private final TextView time;
    private final SeekBar seekBar;
    private final TextView clarityButton;
    private final TextView fullScreen;
    private NiceVideoPlayer player;
    private OnControllerListener listener;
    private List<Clarity> clarities;
    private int clarityIndex;
    private boolean backInNormal;
    private boolean fullScreenOnly;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long position = updateProgress();
            if (listener != null && player != null) {
                listener.onProgress(position, player.getDuration());
            }
            if (player != null && player.isPlaying()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public TxVideoPlayerController(Context context) {
        this(context, 0);
    }

    /** topMargin moves the top bar down, e.g. below a translucent status bar. */
    public TxVideoPlayerController(Context context, int topMargin) {
        super(context);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(context);
        back = button(top, "<");
        title = button(top, "");
        LayoutParams topParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        topParams.topMargin = topMargin;
        addView(top, topParams);

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        play = button(bottom, "");
        time = button(bottom, "");
        seekBar = new SeekBar(context);
        seekBar.setMax(1000);
        bottom.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        clarityButton = button(bottom, "");
        fullScreen = button(bottom, "");
        // Both bars stay on screen in this stub; the library's controller shows them on a tap and
        // hides them again after a delay.
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (player != null) {
                    player.seekTo(player.getDuration() * bar.getProgress() / bar.getMax());
                }
            }
        });
        clarityButton.setVisibility(GONE);
        reset();
        onPlayModeChanged(NiceVideoPlayer.MODE_NORMAL);
    }

    private TextView button(LinearLayout bar, String text) {
        TextView view = new TextView(getContext());
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setTextColor(Color.WHITE);
        view.setText(text);
        view.setOnClickListener(this);
        bar.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** The cover shown until playback starts. */
    public void setImageDrawable(Drawable drawable) {
        cover.setImageDrawable(drawable);
    }

    /** The qualities to choose from and the one to play; the clarity button steps through them. */
    public void setClarity(List<Clarity> list, int index) {
        clarities = list;
        if (list == null || list.isEmpty()) {
            clarityButton.setVisibility(GONE);
            return;
        }
        clarityIndex = Math.max(0, Math.min(index, list.size() - 1));
        clarityButton.setVisibility(list.size() > 1 ? VISIBLE : GONE);
        clarityButton.setText(list.get(clarityIndex).grade);
        if (player != null) {
            player.switchSource(list.get(clarityIndex).videoUrl);
        }
    }

    public void setClickListener(OnControllerListener listener) {
        this.listener = listener;
    }

    /** Shows the back button outside full screen too. */
    public void showBackInNormal() {
        backInNormal = true;
        onPlayModeChanged(playerMode());
    }

    /** Full-screen-only mode: no full-screen toggle, and back in full screen goes to onBack(). */
    public void setFullScreenOnly() {
        fullScreenOnly = true;
        onPlayModeChanged(playerMode());
    }

    void setNiceVideoPlayer(NiceVideoPlayer player) {
        this.player = player;
        if (clarities != null && !clarities.isEmpty()) {
            player.setUp(clarities.get(clarityIndex).videoUrl, null);
        }
        onPlayModeChanged(playerMode());
    }

    void onPlayStateChanged(int state) {
        switch (state) {
            case NiceVideoPlayer.STATE_PREPARING:
                play.setText("...");
                break;
            case NiceVideoPlayer.STATE_PLAYING:
                cover.setVisibility(GONE);
                play.setText("Pause");
                handler.removeCallbacks(tick);
                handler.post(tick);
                if (!started) {
                    started = true;
                    if (listener != null) {
                        listener.onPlayStart();
                    }
                }
                break;
            case NiceVideoPlayer.STATE_PAUSED:
                handler.removeCallbacks(tick);
                play.setText("Play");
                break;
            case NiceVideoPlayer.STATE_COMPLETED:
                handler.removeCallbacks(tick);
                updateProgress();
                play.setText("Play");
                started = false;
                if (listener != null) {
                    listener.onPlayComplete();
                }
                break;
            case NiceVideoPlayer.STATE_ERROR:
                handler.removeCallbacks(tick);
                play.setText("Retry");
                break;
            default:
                break;
        }
    }

    void onPlayModeChanged(int mode) {
        boolean normal = mode == NiceVideoPlayer.MODE_NORMAL;
        back.setVisibility(normal && !backInNormal ? GONE : VISIBLE);
        fullScreen.setVisibility(fullScreenOnly ? GONE : VISIBLE);
        fullScreen.setText(mode == NiceVideoPlayer.MODE_FULL_SCREEN ? "Exit" : "Full");
    }

    /** Back to the state before playback: cover shown, no progress. */
    void reset() {
        handler.removeCallbacks(tick);
        started = false;
        cover.setVisibility(VISIBLE);
        seekBar.setProgress(0);
        time.setText("00:00/00:00");
        play.setText("Play");
    }

    @Override
    public void onClick(View v) {
        if (v == back) {
            boolean left = player != null && ((!fullScreenOnly && player.exitFullScreen()) || player.exitTinyWindow());
            if (!left && listener != null) {
                listener.onBack();
            }
        } else if (player == null) {
            return;
        } else if (v == play) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
        } else if (v == fullScreen) {
            if (player.isFullScreen()) {
                player.exitFullScreen();
            } else {
                player.enterFullScreen();
            }
        } else if (v == clarityButton && clarities != null && clarities.size() > 1) {
            // Each tap moves to the next clarity and wraps to the first after the last. The
            // library's controller opens a list to pick from instead.
            setClarity(clarities, (clarityIndex + 1) % clarities.size());
        }
    }

    private int playerMode() {
        if (player == null) {
            return NiceVideoPlayer.MODE_NORMAL;
        }
        return player.isFullScreen() ? NiceVideoPlayer.MODE_FULL_SCREEN
                : player.isTinyWindow() ? NiceVideoPlayer.MODE_TINY_WINDOW : NiceVideoPlayer.MODE_NORMAL;
    }

    private long updateProgress() {
        if (player == null) {
            return 0;
        }
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        seekBar.setProgress(duration > 0 ? (int) (position * seekBar.getMax() / duration) : 0);
        time.setText(format(position) + "/" + format(duration));
        return position;
    }

    private static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

// Stand-in for the video player library com.xiao.nicevideoplayer, which is not served by any
// registry: only the members this app calls.
package com.xiao.nicevideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * A video view: plays one address through android.media.MediaPlayer on a TextureView, with a
 * TxVideoPlayerController drawn over it, and can move itself to full screen or a tiny window.
 */
public class NiceVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {
    public static final int TYPE_IJK = 111;
    public static final int TYPE_NATIVE = 222;

    /**
     * Unlike the library, this stub has no prepared state and only one buffering state. The
     * library also keeps a state for buffering while paused.
     */
    static final int STATE_ERROR = -1;
    static final int STATE_IDLE = 0;
    static final int STATE_PREPARING = 1;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSED = 4;
    static final int STATE_BUFFERING = 5;
    static final int STATE_COMPLETED = 7;

    static final int MODE_NORMAL = 10;
    static final int MODE_FULL_SCREEN = 11;
    static final int MODE_TINY_WINDOW = 12;

    /** Told, when the player is released, how far playback had got. */
    public interface OnReleaseListener {
        void onRelease(long position, long duration);
    }

    private final FrameLayout container;
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private TxVideoPlayerController controller;
    private OnReleaseListener releaseListener;
    private boolean accurateSeek;
    private String url;
    private Map<String, String> headers;
    private int state = STATE_IDLE;
    private int mode = MODE_NORMAL;
    private long startPosition;
    private int savedSystemUi;

    public NiceVideoPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new FrameLayout(context);
        container.setBackgroundColor(0xFF000000);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** TYPE_IJK or TYPE_NATIVE: here both play through the platform's MediaPlayer, so the choice changes nothing. */
    public void setPlayerType(int playerType) {
    }

    /** Seeks to the exact frame (rather than the nearest key frame) where the platform allows. */
    public void setAccurateSeek(boolean accurateSeek) {
        this.accurateSeek = accurateSeek;
    }

    public void setUp(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void setController(TxVideoPlayerController controller) {
        if (this.controller != null) {
            container.removeView(this.controller);
        }
        this.controller = controller;
        controller.reset();
        controller.setNiceVideoPlayer(this);
        container.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setReleaseListener(OnReleaseListener listener) {
        releaseListener = listener;
    }

    /** Opens and plays the address given to setUp, or resumes after pause or completion. */
    public void start() {
        if (state == STATE_IDLE || state == STATE_ERROR) {
            open();
        } else if (state == STATE_PAUSED || state == STATE_COMPLETED) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    public void pause() {
        if (state == STATE_PLAYING || state == STATE_BUFFERING) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isFullScreen() {
        return mode == MODE_FULL_SCREEN;
    }

    public boolean isTinyWindow() {
        return mode == MODE_TINY_WINDOW;
    }

    /** Tells the release listener where playback got to, then leaves full screen/tiny window and frees the player. */
    public void release() {
        if (mediaPlayer != null && releaseListener != null) {
            releaseListener.onRelease(getCurrentPosition(), getDuration());
        }
        exitFullScreen();
        exitTinyWindow();
        closePlayer();
        state = STATE_IDLE;
        if (controller != null) {
            controller.reset();
        }
    }

    /** Moves the video into the activity's content view, landscape, without system bars. */
    public void enterFullScreen() {
        if (mode == MODE_FULL_SCREEN) {
            return;
        }
        exitTinyWindow();
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View decor = activity.getWindow().getDecorView();
        savedSystemUi = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | (Build.VERSION.SDK_INT >= 19 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0));
        moveContainer(content(activity), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(MODE_FULL_SCREEN);
    }

    /** Puts the video back in place; false when it was not full screen. */
    public boolean exitFullScreen() {
        if (mode != MODE_FULL_SCREEN) {
            return false;
        }
        Activity activity = activity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUi);
        }
        moveContainer(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(MODE_NORMAL);
        return true;
    }

    /** Moves the video to a small window in the bottom right corner of the activity. */
    public void enterTinyWindow() {
        if (mode == MODE_TINY_WINDOW) {
            return;
        }
        exitFullScreen();
        Activity activity = activity();
        if (activity == null) {
            return;
        }
        int width = getResources().getDisplayMetrics().widthPixels * 3 / 5;
        LayoutParams lp = new LayoutParams(width, width * 9 / 16, Gravity.BOTTOM | Gravity.END);
        lp.rightMargin = lp.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
        moveContainer(content(activity), lp);
        setMode(MODE_TINY_WINDOW);
    }

    /** Puts the video back in place; false when it was not in a tiny window. */
    public boolean exitTinyWindow() {
        if (mode != MODE_TINY_WINDOW) {
            return false;
        }
        moveContainer(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(MODE_NORMAL);
        return true;
    }

    long getDuration() {
        return playing() ? mediaPlayer.getDuration() : 0;
    }

    long getCurrentPosition() {
        return playing() ? mediaPlayer.getCurrentPosition() : 0;
    }

    void seekTo(long position) {
        if (!playing()) {
            return;
        }
        if (accurateSeek && Build.VERSION.SDK_INT >= 26) {
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo((int) position);
        }
    }

    /** Plays another address from the current position, as when the clarity changes. */
    void switchSource(String newUrl) {
        boolean wasOpen = mediaPlayer != null;
        long position = getCurrentPosition();
        setUp(newUrl, headers);
        if (wasOpen) {
            closePlayer();
            startPosition = position;
            open();
        }
    }

    private boolean playing() {
        return mediaPlayer != null && state != STATE_IDLE && state != STATE_PREPARING && state != STATE_ERROR;
    }

    private void open() {
        closePlayer();
        setKeepScreenOn(true);
        if (textureView == null) {
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);
        }
        container.addView(textureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(STATE_PLAYING);
                if (startPosition > 0) {
                    seekTo(startPosition);
                    startPosition = 0;
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_COMPLETED);
                setKeepScreenOn(false);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(STATE_ERROR);
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_PLAYING) {
                    setState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_BUFFERING) {
                    setState(STATE_PLAYING);
                }
                return true;
            }
        });
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            if (url == null || url.isEmpty()) {
                throw new IllegalStateException("no address set up");
            }
            mediaPlayer.setDataSource(getContext(), Uri.parse(url), headers);
            mediaPlayer.prepareAsync();
            setState(STATE_PREPARING);
        } catch (Exception e) {
            setState(STATE_ERROR);
        }
    }

    private void closePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (textureView != null) {
            container.removeView(textureView);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        setKeepScreenOn(false);
    }

    private void setState(int newState) {
        state = newState;
        if (controller != null) {
            controller.onPlayStateChanged(newState);
        }
    }

    private void setMode(int newMode) {
        mode = newMode;
        if (controller != null) {
            controller.onPlayModeChanged(newMode);
        }
    }

    private void moveContainer(ViewGroup parent, LayoutParams lp) {
        ViewGroup old = (ViewGroup) container.getParent();
        if (old != null) {
            old.removeView(container);
        }
        parent.addView(container, lp);
    }

    private static ViewGroup content(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    private Activity activity() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (surfaceTexture == null) {
            // Kept across moves to full screen and back, so the picture is not lost.
            surfaceTexture = texture;
            surface = new Surface(texture);
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        } else if (Build.VERSION.SDK_INT >= 16) {
            textureView.setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        return surfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}

/*
 * Shows a spinning placeholder on an image button while a pool thread fetches a video thumbnail,
 * then puts the thumbnail or a fallback icon on the button from the main thread. The constructor
 * starts the spinner, and load queues the work. That work checks a shared dead-link set and the
 * image cache. It then either asks YouTubeHelper for a thumbnail URL and downloads that image, or
 * pulls an early frame from the video itself. The cancelled flag is checked before the work, after
 * it, and again on the main thread, so a cancelled task never sets a thumbnail or fallback.
 * Context and button are held weakly, so a result that arrives after they are gone is dropped.
 */
package com.alvolor.helpchatter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class VideoThumbnailTask {
    /**
     * Static and fixed at four threads, so at most four loads run at once across all tasks and the
     * rest wait in the queue.
     */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // Links from which no video frame could be extracted; they are not retried.
    public static final Set<String> DEAD_URLS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Weak references keep a pending load from holding a screen or view in memory; applyThumbnail
     * drops the result if either has been collected.
     */
    public final WeakReference<Context> contextRef;
    public final WeakReference<ImageButton> buttonRef;
    public final RotateDrawable spinnerDrawable;
    /**
     * Only created in startSpinner and cleared in resetSpinner; a null value means no animation is
     * running.
     */
    public ObjectAnimator spinAnimator;
    public Future<?> loadTask;
    /**
     * Volatile because cancel sets it on the caller's thread while loadAndPost reads it on a pool
     * thread.
     */
    public volatile boolean cancelled = false;

    public VideoThumbnailTask(Context context, ImageButton button) {
        contextRef = new WeakReference<Context>(context);
        buttonRef = new WeakReference<ImageButton>(button);
        button.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));

        // A RotateDrawable maps level 0 to 10000 onto 0 to 360 degrees, so animating the level
        // spins the sync icon.
        spinnerDrawable = new RotateDrawable();
        spinnerDrawable.setDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_popup_sync));
        spinnerDrawable.setFromDegrees(0f);
        spinnerDrawable.setToDegrees(360f);
        spinnerDrawable.setLevel(0);
        button.setImageDrawable(spinnerDrawable);
        startSpinner();
    }

    public void load(final Message message) {
        // The Future is kept so cancel can stop it; if cancel runs before load, loadTask is null
        // but the flag still makes loadAndPost return at its first check.
        loadTask = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                loadAndPost(message);
            }
        });
    }

    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (loadTask != null) {
            loadTask.cancel(mayInterruptIfRunning);
        }
        // Posted so the animator is always stopped on the main thread, whichever thread calls
        // cancel.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                stopSpinner();
            }
        });
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void loadAndPost(Message message) {
        if (cancelled) {
            return;
        }

        final Bitmap thumbnail = loadThumbnail(message);
        // Loading can block for a long time (a 20 s latch, 30 s connect timeouts), so a cancel
        // made meanwhile discards the bitmap instead of posting it.
        if (cancelled) {
            return;
        }

        // A null thumbnail is posted too, so applyThumbnail can stop the spinner and show the
        // fallback.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                showThumbnail(thumbnail);
            }
        });
    }

    public final Bitmap loadThumbnail(Message message) {
        if (message == null || isCancelled()) {
            return null;
        }

        Bitmap thumb = null;
        try {
            String url = message.getVideoLink();
            String key = cacheKey(message, url);
            // Dead links are keyed by the trimmed URL, while the cache key prefers the message
            // sid, so two messages with one link share dead status but not a cache entry.
            String deadKey = normalizeKey(url);
            if (DEAD_URLS.contains(deadKey)) {
                return null;
            }

            thumb = ImageCache.getInstance().get(key);
            if (thumb != null && !thumb.isRecycled()) {
                return thumb;
            }

            // Failed YouTube lookups are not added to DEAD_URLS and are retried on the next load;
            // only failed direct-video links are remembered.
            if (message.isVideoLink()) {
                thumb = loadYouTubeThumbnail(url);
                if (thumb == null) {
                    return null;
                }
            } else {
                thumb = loadVideoFrame(url);
                if (thumb == null) {
                    DEAD_URLS.add(deadKey);
                    return null;
                }
            }

            ImageCache.getInstance().put(key, thumb);
        } catch (Exception e) {
            Helpchatter.getInstance().logError("VideoThumbnailTask.doInBackground: " + e.getMessage());
            return thumb;
        }

        return thumb;
    }

    public final String normalizeKey(String value) {
        return value == null ? "" : value.trim();
    }

    public final Bitmap loadYouTubeThumbnail(String url) {
        // A one-element array lets the callback hand back its result; the latch's countDown and
        // await make that write visible to this thread.
        final String[] thumbnailUrl = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);

        YouTubeHelper.getInstance().fetchThumbnail(url, new ResultCallback() {
            @Override
            public void onResult(boolean isSuccessful, String response) {
                if (isSuccessful && response != null && !response.isEmpty()) {
                    thumbnailUrl[0] = response;
                }
                latch.countDown();
            }
        });

        try {
            // Blocks this pool thread for up to 20 seconds; after a timeout the callback may still
            // fire, but its write is ignored.
            if (!latch.await(20, TimeUnit.SECONDS)) {
                Helpchatter.getInstance().logError("YouTube thumbnail request timed out.");
                return null;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which cancel(true) sets through the Future, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            return null;
        }

        if (thumbnailUrl[0] == null || thumbnailUrl[0].isEmpty() || isCancelled()) {
            return null;
        }

        return downloadBitmap(thumbnailUrl[0]);
    }

    public final Bitmap downloadBitmap(String remoteUrl) {
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            URL mUrl = new URL(remoteUrl);
            connection = (HttpURLConnection) mUrl.openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            // A length of zero or below also rejects responses that send no Content-Length, since
            // the connection then reports -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentLength() <= 0) {
                return null;
            }

            stream = connection.getInputStream();
            // Returns null when the bytes do not decode as an image.
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            Helpchatter.getInstance().logError("Failed to download thumbnail: " + e.getMessage());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public final Bitmap loadVideoFrame(final String url) {
        // A cheap HEAD probe with 5 s timeouts runs before the retriever; a failed probe,
        // including a server that rejects HEAD, makes loadThumbnail record the link as dead.
        if (!isUrlAccessible(url)) {
            Helpchatter.getInstance().logError("VideoThumbnailTask.loadVideoFrameSafely: Dead link detected, aborting Retriever. URL=" + url);
            return null;
        }

        MediaMetadataRetriever retriever = null;
        Bitmap videoFrame = null;

        try {
            retriever = new MediaMetadataRetriever();

            retriever.setDataSource(url, new HashMap<String, String>());

            // Asks for the sync frame nearest to time zero, which is usually the first keyframe.
            videoFrame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

        } catch (IllegalArgumentException ex) {
            Helpchatter.getInstance().logError("VideoThumbnailTask.loadVideoFrameSafely: Video URL is invalid: " + url);
        } catch (RuntimeException ex) {
            Helpchatter.getInstance().logError("VideoThumbnailTask.loadVideoFrameSafely: Failed to extract frame: " + ex.getMessage());
        } catch (Exception ex) {
            Helpchatter.getInstance().logError("VideoThumbnailTask.loadVideoFrameSafely: Error: " + ex.getMessage());
        } finally {
            if (retriever != null) {
                try {
                    // close() was added in API 29; older releases only offer release().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.close();
                    } else {
                        retriever.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return videoFrame;
    }

    public final boolean isUrlAccessible(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("HEAD");
            int responseCode = conn.getResponseCode();
            // Any 2xx or 3xx status counts as reachable.
            return (responseCode >= 200 && responseCode < 400);

        } catch (Exception e) {
            Helpchatter.getInstance().logError("VideoThumbnailTask: URL is not accessible - " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void showThumbnail(Bitmap thumb) {
        applyThumbnail(thumb);
    }

    public final void applyThumbnail(Bitmap thumb) {
        // The spinner is reset first so it stops even when the task was cancelled or the views are
        // gone.
        resetSpinner();
        if (isCancelled()) {
            return;
        }

        Context context = contextRef.get();
        ImageButton button = buttonRef.get();
        if (context == null || button == null) {
            return;
        }

        if (thumb == null || thumb.isRecycled()) {
            showFallback(button, context);
            return;
        }

        int width = thumb.getWidth();
        int height = thumb.getHeight();
        if (width <= 0 || height <= 0) {
            showFallback(button, context);
            return;
        }

        // Width is 220 dp. For example, at density 2.0 it is 440 px, and a 1280x720 frame gives a
        // ratio of 0.5625, so the height is floor(247.5) = 247.
        int desiredWidth = Math.round(220 * context.getResources().getDisplayMetrics().density);
        float ratio = (float) height / (float) width;
        int desiredHeight = (int) Math.floor(desiredWidth * ratio);
        Bitmap resized = Bitmap.createScaledBitmap(thumb, desiredWidth, desiredHeight, true);

        // The frame becomes the background and the slideshow icon is drawn over it as the image.
        button.setBackground(new BitmapDrawable(context.getResources(), resized));
        button.setImageResource(android.R.drawable.ic_menu_slideshow);
        // The minimum height lets the button grow to the scaled frame's height.
        button.setMinimumHeight(desiredHeight);
    }

    public final void showFallback(ImageButton button, Context context) {
        button.setBackgroundColor(ContextCompat.getColor(context, android.R.color.background_dark));
        button.setImageResource(R.drawable.ic_video_unavailable);
    }

    public final String cacheKey(Message message, String url) {
        // A positive sid gives a stable key such as "video_42"; otherwise the trimmed URL is used.
        if (message != null && message.getSid() > 0) {
            return "video_" + message.getSid();
        }
        return normalizeKey(url);
    }

    public final void startSpinner() {
        resetSpinner();
        if (spinnerDrawable == null) {
            return;
        }
        // Runs the level from 0 to 10000 linearly every 1000 ms and repeats forever, which is one
        // full turn per second.
        spinAnimator = ObjectAnimator.ofInt(spinnerDrawable, "level", 0, 10000);
        spinAnimator.setDuration(1000);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        spinAnimator.start();
    }

    public final void stopSpinner() {
        resetSpinner();
    }

    public final void resetSpinner() {
        // Local copies keep the null checks and the calls on the same object.
        Animator animator = spinAnimator;
        if (animator != null) {
            animator.cancel();
            spinAnimator = null;
        }
        Drawable drawable = spinnerDrawable;
        if (drawable != null) {
            drawable.setLevel(0);
        }
    }
}

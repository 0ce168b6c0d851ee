/*
 * display() answers from the cache or starts a Load on a three-thread pool; the Load posts its
 * result back to the main thread, where finished() moves it from loading into cache and into the
 * requesting view. Each Load builds a proxy, waits on a latch for its setup callback, opens a
 * frame source and blocks for one snapshot. A timeout or a source error runs cancel(), which opens
 * the latch, releases the source and shuts the proxy's connections so every blocking step returns,
 * and the Load's finally block releases whatever it opened.
 */
package com.cybevel.ipcamera.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.CameraProxyFactory;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.FrameSource;
import com.cybevel.ipcamera.stream.StatusListener;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Grid thumbnails. One frame per camera is fetched off the UI thread through the camera's own
 * proxy and its non-HD frame source, scaled to fit the requested size and kept by camera id until
 * reload(). The cache, the running loads and the listener are touched on the main thread only.
 */
public class ImageLoader {

    public interface ImageLoadListener {
        /** Main thread; token numbers the load. */
        void onImageLoaded(long token, CameraConfig camera, Drawable drawable);
    }

    /** A load with no frame by then is stopped: its source is released and its connections closed. */
    private static final long LOAD_TIMEOUT_MS = 20000;

    /**
     * Guarded by the class lock in both get() and shutdown().
     */
    private static ImageLoader instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most three thumbnails load at once; further loads wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /** Camera id to thumbnail. A null value marks a failed load: the placeholder stays until reload(). */
    private final Map<String, Bitmap> cache = new HashMap<>();
    /**
     * At most one Load per camera id; display() and reload() join a running one instead of
     * starting another.
     */
    private final Map<String, Load> loading = new HashMap<>();
    private ImageLoadListener listener;
    /**
     * Incremented before use, so the first load's token is 1.
     */
    private long lastToken;

    public static synchronized ImageLoader get(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an Activity; the given
            // context is used when getApplicationContext returns null.
            Context app = context.getApplicationContext();
            instance = new ImageLoader(app != null ? app : context);
        }
        return instance;
    }

    private ImageLoader(Context context) {
        this.context = context;
    }

    /** Told of every thumbnail that arrives; null to stop. */
    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    public int getPlaceholder() {
        return R.drawable.web_camera;
    }

    /**
     * Shows the camera's thumbnail, or the placeholder while it loads. The view is tagged with the
     * camera id (R.id.image_cache_id) and gets the thumbnail only if it still carries that tag
     * when the load ends. Nothing is read on the calling thread.
     */
    public void display(ImageView view, int placeholder, CameraConfig camera, int width, int height) throws IOException {
        // Tagging first means a recycled view that last asked for another camera no longer matches
        // that camera's load when it ends.
        view.setTag(R.id.image_cache_id, camera.id);
        Bitmap thumbnail = cache.get(camera.id);
        if (thumbnail != null) {
            view.setImageBitmap(thumbnail);
            return;
        }
        view.setImageResource(placeholder);
        // A key with a null value means an earlier load failed, so nothing new is started.
        if (cache.containsKey(camera.id)) {
            return;
        }
        Load load = loading.get(camera.id);
        if (load == null) {
            // start returns null after shutdown, leaving the placeholder in place.
            load = start(camera, width, height);
        }
        if (load != null) {
            // The last view to ask wins; other views asking for the same camera pick the thumbnail
            // from the cache on their next display().
            load.view = view;
        }
    }

    /** Drops the camera's thumbnail and fetches a new one; the views show it on their next display(). */
    public void reload(CameraConfig camera, int width, int height) {
        // A load already running is not restarted; its result refills the cache when it ends.
        cache.remove(camera.id);
        if (!loading.containsKey(camera.id)) {
            start(camera, width, height);
        }
    }

    /**
     * Stops the loader and forgets its thumbnails and listener; the next get() makes a new one.
     * Loads under way end at their timeout at the latest.
     */
    public void shutdown() {
        // Same lock as the static synchronized get(), so a concurrent get() sees either the old or
        // the cleared instance.
        synchronized (ImageLoader.class) {
            if (instance == this) {
                instance = null;
            }
        }
        listener = null;
        // Interrupts running loads, whose await throws, is caught, and falls through to cleanup;
        // queued loads never start. Their posted finished() calls then find loading cleared and
        // drop the result.
        executor.shutdownNow();
        loading.clear();
        cache.clear();
    }

    private Load start(CameraConfig camera, int width, int height) {
        if (executor.isShutdown()) {
            return null;
        }
        Load load = new Load(++lastToken, camera, width, height);
        loading.put(camera.id, load);
        executor.execute(load);
        return load;
    }

    /** Main thread. */
    private void finished(Load load, Bitmap thumbnail) {
        String id = load.camera.id;
        if (loading.get(id) != load) {
            return; // shut down meanwhile
        }
        loading.remove(id);
        // A null is cached too, which stops display() from retrying a failed camera.
        cache.put(id, thumbnail);
        if (thumbnail == null) {
            return;
        }
        ImageView view = load.view;
        if (view != null && id != null && id.equals(view.getTag(R.id.image_cache_id))) {
            view.setImageBitmap(thumbnail);
        }
        if (listener != null) {
            // Each listener call gets a new drawable wrapping the cached bitmap.
            listener.onImageLoaded(load.token, load.camera, new BitmapDrawable(context.getResources(), thumbnail));
        }
    }

    /**
     * One thumbnail fetch: set the camera up, open its frame source as the viewer does (hdOn off),
     * take the first frame, release everything.
     */
    private class Load implements Runnable, ICameraProxy.OnCameraSetupListener, StatusListener {
        final long token;
        final CameraConfig camera;
        final int width;
        final int height;
        /** The view that asked last; main thread only. */
        ImageView view;

        /**
         * Opened once by onSuccess, onFailed or cancel, whichever comes first.
         */
        private final CountDownLatch setupDone = new CountDownLatch(1);
        /**
         * getAndSet(null) makes sure only one of cancel() and run()'s finally block releases the
         * source.
         */
        private final AtomicReference<FrameSource> source = new AtomicReference<>();
        /**
         * Written by the worker and read by cancel() on the timeout thread.
         */
        private volatile ICameraProxy proxy;
        private volatile boolean setupOk;
        private volatile boolean stopped;

        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // closing connections is network work: not on the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cancel();
                    }
                }).start();
            }
        };

        Load(long token, CameraConfig camera, int width, int height) {
            this.token = token;
            this.camera = camera;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            Bitmap thumbnail = null;
            // Posted first, so a hang at any later step is bounded by the 20 s timeout.
            mainHandler.postDelayed(timeout, LOAD_TIMEOUT_MS);
            try {
                proxy = CameraProxyFactory.createCameraProxy(camera);
                if (proxy != null) {
                    proxy.initCamera(this);
                    setupDone.await();
                    if (setupOk && !stopped) {
                        // false is the hdOn flag; passing this as StatusListener lets a source
                        // failure cancel the load.
                        FrameSource s = StreamFactory.create(proxy, false, this);
                        // Stored before stopped is checked: a cancel that ran before this set
                        // misses the source, and the finally block releases it instead.
                        source.set(s);
                        if (s != null && !stopped) {
                            // getSnapshot blocks until the first frame; cancel() ends that wait by
                            // releasing the source and shutting its connections.
                            thumbnail = scale(s.getSnapshot());
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.debugError("thumbnail failed: " + camera.name, e);
            } catch (OutOfMemoryError e) {
                DebugLog.warn("OOM in thumbnail of " + camera.name);
            } finally {
                // If the timeout already fired, its cancel() may still run alongside this cleanup;
                // both release through the same atomic source.
                mainHandler.removeCallbacks(timeout);
                releaseSource();
                if (proxy != null) {
                    proxy.closeCamera();
                }
            }
            final Bitmap result = thumbnail;
            // cache and loading are main-thread only, so the result goes back through the main
            // handler.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finished(Load.this, result);
                }
            });
        }

        /** Always a copy: sources decode the next frame into the bitmap they returned. */
        private Bitmap scale(Bitmap frame) {
            if (frame == null) {
                return null;
            }
            // Example: a 640x480 frame into 160x160 gives factors 0.25 and 0.33; the smaller,
            // 0.25, yields 160x120. Smaller frames are scaled up.
            float factor = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            int w = Math.max(1, Math.round(frame.getWidth() * factor));
            int h = Math.max(1, Math.round(frame.getHeight() * factor));
            // RGB_565 takes half the memory of ARGB_8888 and keeps no alpha.
            Bitmap thumbnail = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            new Canvas(thumbnail).drawBitmap(frame, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
            return thumbnail;
        }

        /** Ends the wait of run() wherever it is: setup, open or first frame. */
        private void cancel() {
            // Set before the latch opens so run() sees it when await returns.
            stopped = true;
            setupDone.countDown();
            releaseSource();
            ICameraProxy p = proxy;
            if (p != null) {
                // Closes every connection of the proxy's client, leased or pooled, so blocked
                // reads fail; the client is not usable afterwards, and the proxy is closed in
                // run()'s finally block anyway.
                p.getClient().getHttpClient().getConnectionManager().shutdown();
            }
        }

        private void releaseSource() {
            FrameSource s = source.getAndSet(null);
            if (s != null) {
                s.release();
            }
        }

        @Override
        public void onSuccess() {
            // Written before the countdown, so run() reads it as true once await returns.
            setupOk = true;
            setupDone.countDown();
        }

        @Override
        public void onFailed() {
            setupDone.countDown();
        }

        /** Sources report only failures here (1: connection or HTTP error, 2: refused login). */
        @Override
        public void onStatus(int code, String statusText) {
            DebugLog.debug("thumbnail of " + camera.name + ": " + code + " " + statusText);
            // Any status code stops the load.
            cancel();
        }
    }
}

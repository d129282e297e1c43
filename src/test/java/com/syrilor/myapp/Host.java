/*
 * One Host is made per test, before anything else: its constructor clears static state and creates
 * the two bindable services, and from then on service returns the same instance for each class.
 * The code under test reaches services only through intents that deliver hands over, and sees time
 * pass only through idle, pass and until. The static server, request counter, down flag and latch
 * are shared by every Host.
 */
package com.syrilor.myapp;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part around the app under Robolectric, and nothing of the app's: it creates the
 * services, hands their binders to bindService, delivers recorded start intents, runs the main
 * looper, and stands in for the device's decoders by registering media with the shadows.
 */
public final class Host {
    /**
     * The Robolectric application of the current test; every service and broadcast goes through
     * it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created controller per service class, so start intents and direct calls reach the same
     * instance; Host never destroys one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented for each delivered start intent, so every onStartCommand call gets a new start
     * id.
     */
    private int startId;

    public Host() {
        // A new process: nothing of an earlier run is left in static fields.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio596090_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(Audio596094_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audio596105_PlaylistManager.class, "lastPlaylist", null);
        ReflectionHelpers.setStaticField(Audio596108_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(Audio596110_PlaylistManager.class, "loadedPlaylist", null);
        // An asset is played from the resource package at its own offset, so the offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // A device with storage, on which the app has not been allowed to change system settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED refuses the write-settings operation; a test calls writeSettings again to
        // allow it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Both services exist from the start, so a bind to any of these actions gets the binder
        // from their onBind.
        bindable(AudioService.class, "com.syrilor.myapp.audio.action.START", "com.syrilor.myapp.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.syrilor.myapp.AudioCache.action.START");
    }

    /** The user allows or refuses, in the system's settings, that the app changes system settings. */
    public void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The system's settings screen that the activity opened for a result is closed. */
    public void settingsClosed(Activity activity) {
        // Takes the next activity started for a result and returns RESULT_CANCELED for it, as a
        // back press would.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        deliver();
    }

    /** The user answers the system's dialog for the permissions the activity asked last. */
    public void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, which is PERMISSION_GRANTED, so a grant needs no fill; a
        // refusal fills the array with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Granted in the shadow as well, so later permission checks agree with the result
            // delivered.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        deliver();
    }

    /** Creates the service now and answers bindService for these actions with its binder. */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(null));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs only onCreate; onStartCommand comes later, through deliver.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and delivers every recorded start intent, until none is left. */
    public void deliver() {
        // Idles first so work posted to the looper can start services, and idles again after each
        // delivery, since one service may start another.
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Flags 0 means a first delivery, neither a redelivery nor a retry.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, delivering what comes due. */
    public void pass(int millis) {
        // Delivers before and after the clock moves, so a start made at the current time runs
        // before time passes and one posted during the interval is not left pending.
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    /** A decodable remote file or stream of this length. */
    public void media(String url, int durationMs) {
        // The second MediaInfo argument is the shadow player's preparation delay in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    /** A remote source the device cannot open. */
    public void brokenMedia(String url) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("cannot open " + url));
    }

    /** The data source under which a packaged asset is played and read. */
    public DataSource asset(String name) {
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            // The same asset@offset string that the constructor's transform produces, so the media
            // info registered here matches what the player opens.
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void assetMedia(String name, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(asset(name), new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    /**
     * Stand-in for the podcast host, the stream server's status page and file downloads: serves
     * stubs/www on localhost:8808, once per test run.
     */
    public static synchronized void serveStubs() {
        if (server != null) {
            return;
        }
        try {
            // A backlog of 0 leaves the system default.
            server = HttpServer.create(new InetSocketAddress("localhost", 8808), 0);
        } catch (BindException e) {
            return; // served already, by this class as loaded for another Robolectric sandbox
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            // Counted before waiting on held, so a held request already shows in requests.
            requests.incrementAndGet();
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            File file = new File("stubs/www", exchange.getRequestURI().getPath());
            if (down || !file.isFile()) {
                // down takes precedence over an existing file: every request then gets 503, and a
                // missing file gets 404; -1 means no response body.
                exchange.sendResponseHeaders(down ? 503 : 404, -1);
            } else {
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".html") ? "text/html" : "audio/wav");
                // The length comes from the file, so clients see a Content-Length and receive the
                // full body.
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        // Each waiting request holds its own pool thread, so held requests never block the test
        // thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static HttpServer server;
    /** Requests the server has received. */
    public static final AtomicInteger requests = new AtomicInteger();
    /** While set, the server answers 503 Service Unavailable. */
    public static volatile boolean down;
    /** The server answers no request until this is counted down. */
    public static volatile CountDownLatch held = new CountDownLatch(0);

    /** Runs the main looper until the list holds this many broadcasts. */
    public void await(List<Intent> received, int count) {
        until(() -> received.size() >= count);
    }

    /** Runs the main looper, delivering start intents, until the condition holds; fails after 10 s. */
    public void until(BooleanSupplier condition) {
        // Counted in sleeps: System's clocks are the looper's here, which stands still meanwhile.
        for (int sleeps = 0; !condition.getAsBoolean(); sleeps++) {
            if (sleeps == 2000) {
                throw new AssertionError("waited 10 s in vain");
            }
            // Each round delivers, so main-looper work and new start intents advance while
            // background threads finish.
            deliver();
            try {
                // A real sleep gives server and worker threads time, while the looper's clock does
                // not move.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The device's decoders for everything the screens play: the packaged sounds, the sounds of
     * stubs/www at their real lengths, and the live stream.
     */
    public void standInMedia() {
        try {
            for (String name : app.getAssets().list("")) {
                if (name.endsWith(".wav")) {
                    try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
                        // The duration is derived from the byte length by the same rule as for
                        // stub files and downloaded copies, so each sound's length follows from
                        // its size.
                        assetMedia(name, (int) (fd.getLength() / 8));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (File file : new File("stubs/www").listFiles()) {
            if (file.getName().endsWith(".wav")) {
                media("http://localhost:8808/" + file.getName(), (int) (file.length() / 8));
            }
        }
        // The stream is given 3600000 ms, far longer than any test lets pass, so it never ends.
        media("http://localhost:8808/stream", 3600000);
        // Downloaded copies: a sound file on the device's storage, at its real length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Reads the path from the DataSource's private field; a source that is not an existing
            // file gets no info from this provider.
            File file = new File(ReflectionHelpers.<String>getField(source, "dataSource"));
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) (file.length() / 8), 10) : null;
        });
    }

    /** Records the local broadcasts with these actions, in order. */
    public List<Intent> record(String... actions) {
        // Filled on the main thread as the looper delivers; the receiver is never unregistered, so
        // it keeps recording until the next Host resets LocalBroadcastManager.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Needed to match broadcasts that carry CATEGORY_DEFAULT, such as the answers of
        // SetRingtoneService.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}

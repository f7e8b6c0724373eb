/*
 * Stands in for the Android system around the app's services so tests can drive them on one thread
 * under Robolectric. The constructor wipes static state left by an earlier test, makes every
 * MediaPlayer source report the same short track, and registers each service's binder for its bind
 * actions. Tests then call runUntil or settle, and both repeat step(): it idles the main looper,
 * hands every queued startService intent to the cached instance of its component class, and idles
 * again. The services map is the only place instances live, so bound and started intents always
 * reach the same object.
 */
package com.rennono.GlassBreakingSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: one live instance of each service, its binder
 * registered for the intents the screen binds with, every started-service intent handed to it, and the
 * main looper run. MediaPlayer knows every data source as a one-second track (the device's part).
 */
final class Host {

    /**
     * Duration in milliseconds that every data source reports; the 0 passed beside it is the
     * preparation delay, so prepare completes without waiting.
     */
    static final int TRACK_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, one instance per service class for the life of this Host.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Start id for onStartCommand; it is pre-incremented, so the first delivered intent gets 1 and
     * ids never repeat within a Host.
     */
    private int startId;

    Host() {
        // Runs before bind() builds any service, so the services are created after the statics are
        // wiped, not before.
        newProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Both actions reach the same AudioService instance, because service() returns the cached
        // one on the second call.
        bind(AudioService.class, "com.example.GlassBreakingSounds.audio.action.START");
        bind(AudioService.class, "com.example.GlassBreakingSounds.audio.action.PLAY");
        bind(AudioCacheService.class, "com.exampledev.GlassBreakingSounds.AudioCache.action.START");
    }

    /**
     * Clears what a process keeps in static fields, as a new app process starts without it: tests
     * share one class loader.
     */
    private static void newProcess() {
        try {
            // Nulling the singleton makes the next getInstance build a new manager, which drops
            // receivers registered by earlier tests.
            clear(LocalBroadcastManager.class, "mInstance");
            clear(AudioCacheService.class, "cacheMaps");
        } catch (ReflectiveOperationException e) {
            // A missing field or refused access fails setup at once, rather than letting a test
            // run on stale state.
            throw new AssertionError(e);
        }
        Audio334996_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * The null target in set works only for static fields, so the named field must be static on
     * the given type.
     */
    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate once; later calls return the cached instance, so onCreate
            // never runs twice for a class within a Host.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        // The cast holds because the entry under this name was built from this same class.
        return (T) service;
    }

    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // onBind runs here, once per action while the Host is built, and not when the app later
        // binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Registers metadata for a file that MediaMetadataRetriever reads. */
    static void tags(String path, int key, String value) {
        // The key is a MediaMetadataRetriever metadata key; the app must set its data source with
        // the same path string for the value to be found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), key, value);
    }

    /** Hands on the started services and runs the main looper until the condition holds. */
    void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            // The condition is checked only after a step, so even a condition that already holds
            // costs one step.
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last step
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // The pause lets work on other threads make progress in wall time before the next
            // step.
            sleep();
        }
    }

    /** Hands on the started services and runs the main looper until nothing happens for a while. */
    void settle() {
        // Returns only after 300 ms in which no step found work; each busy step restarts the
        // window, e.g. busy at 0 and 120 ms, then quiet, returns at about 420 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
    }

    private boolean step() {
        boolean busy = false;
        // Idling first runs messages posted by earlier work before the started-service queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop continues while intents remain, so services started from inside an
        // onStartCommand are delivered in the same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            try {
                // The intent's explicit component class selects which cached instance receives it.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each delivery runs the main-thread work that this service posted before
            // the next intent is handed on.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // True when any intent was delivered, or when the looper still holds scheduled messages,
        // such as delayed ones not yet due; both tell callers to keep looping.
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it; the calling loop still goes on.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Robolectric neither runs started services nor drains the main looper by itself, so tests drive
 * both here. runUntil loops, starting any service the app has queued and idling the main looper,
 * until a condition holds or ten seconds pass. Broadcasts are collected in the shared received
 * list, which await and last search newest first. Services are kept by class name so a second
 * start reuses the same instance, and close has to run after each test.
 */
package com.rennelin.remixlampung;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part in the tests: starts the services that the app starts, one instance per
 * class as Android keeps them, and records the local broadcasts that the test listens for.
 */
final class Host {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast heard, in arrival order; tests clear it when an earlier broadcast of the
     * same action would satisfy await too soon.
     */
    final List<Intent> received = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with each start, so every onStartCommand gets a new id, as it would from the system.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Intents without categories match regardless; adding DEFAULT also lets in those that
        // carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Stops what the test started. LocalBroadcastManager is one for the whole run, so a receiver
     * left registered would hear the next test's broadcasts.
     */
    void close() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    /** The last broadcast of that action, waiting for it while the started services run. */
    Intent await(String action) {
        runUntil(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        // Searched newest first, so after a repeated action the latest broadcast is the one
        // returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) return received.get(i);
        }
        return null;
    }

    /** Runs the main looper and starts every service the app asks for until done holds. */
    void runUntil(BooleanSupplier done) {
        // A ten-second wall-clock limit; the assertion fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started = nextStartedService();
            if (started != null) {
                start(started);
            } else {
                try {
                    // With nothing queued, background threads get a moment to post their work
                    // before the looper is idled.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Runs the posted main-thread work, which is where local broadcasts are delivered to
            // the receiver.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // create runs once per class; later intents go to the same instance, so its state
                // carries across starts.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // withIntent swaps in this start's intent before onStartCommand runs.
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }
}

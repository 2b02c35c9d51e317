/*
 * Stands in for the Android system in the tests. Intents that the app starts are captured by
 * Robolectric, parceled the way the system would parcel them, and run on fresh service instances,
 * while the main looper is idled so that broadcasts and posted work are delivered. idleUntil
 * repeats both steps until a condition holds or 10 seconds pass.
 */
package com.music.balti2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays Android's part for the tests: starts the services that the service starts, delivers broadcasts. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent action(String action) {
        // An explicit intent aimed at AudioCacheService, with the given action and no data.
        return new Intent(action, null, app(), AudioCacheService.class);
    }

    static ServiceController<AudioCacheService> start(Intent intent) {
        // Creates the service and delivers the intent once with start id 1; later starts in the
        // tests use other ids.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    static ServiceController<AudioCacheService> start() {
        return start(action("com.music.balti2.AudioCache.action.START"));
    }

    /** The service as a bound client has it. */
    static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // The service is reached through the returned binder, as a bound client in the same
        // process would reach it.
        return ((CacheBinder) controller.get().onBind(action("com.music.balti2.AudioCache.action.START"))).getService();
    }

    /** The intent as a started service gets it on Android: parceled through the system. */
    static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // A round trip through a Parcel turns Parcelable extras such as AudioCacheMap into new
        // objects decoded from bytes, so code that depends on the sender's instance fails here as
        // it would on a device.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the test class loader, app classes inside the extras could not be unparceled.
        copy.setExtrasClassLoader(Host.class.getClassLoader());
        return copy;
    }

    /**
     * Runs each service started since the last call; returns their class names. What these start
     * in turn waits for the next call.
     */
    @SuppressWarnings("unchecked")
    static List<String> runStartedServices() {
        List<Intent> started = new ArrayList<>();
        // The queue is drained before anything runs, so services started by these runs wait for
        // the next call.
        for(Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(next);
        }
        List<String> names = new ArrayList<>();
        for(Intent next : started) {
            String name = next.getComponent().getClassName();
            names.add(name);
            try {
                // Each run builds a new service instance from the class name, through reflection.
                Robolectric.buildService((Class<? extends Service>) Class.forName(name), parceled(next)).create().startCommand(0, 1);
            } catch(ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return names;
    }

    /** Idles the main looper, running started services, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while(true) {
            runStartedServices();
            // Idling the main looper delivers pending broadcasts and runs posted work such as
            // AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean()) return;
            if(System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives worker threads, such as downloads, time to make progress
                // between rounds.
                Thread.sleep(10);
            } catch(InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The broadcasts sent so far with this action. */
    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Covers every broadcast sent since the test began, in the order they were sent.
        for(Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if(action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }
}

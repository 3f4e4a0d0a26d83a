/*
 * Stands in for the device in Robolectric tests. The constructor creates AudioService and
 * AudioCacheService and registers each under its bind intent, so a screen that binds with an equal
 * intent gets the real service's binder. The controllers are kept in a map by class. pump
 * alternates between idling the main looper and taking the next intent the app started, which
 * handle delivers to a controller from that map or to one it creates. waitFor repeats pump until a
 * condition holds; open and openSaved build screens, and rows and text read back what a screen
 * shows.
 */
package com.dordevo.urdutafsir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part under Robolectric: binds the app's real services and hands them the started intents.
 */
final class AppHost {

    /**
     * The Robolectric application: services are registered on its shadow and started intents are
     * read back from it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The live service instances, kept so tests can query playback and cache state directly rather
     * than through a screen.
     */
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Controllers by service class. handle looks here first, so a started intent reaches the same
     * instance the screens are bound to instead of a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();

    AppHost() {
        // The registration is keyed on these intents, so their actions and components must equal
        // the ones the screens bind with.
        audioService = bind(new Intent("com.dordevo.urdutafsir.audio.action.START", null, app, AudioService.class));
        cacheService = bind(new Intent("com.dordevo.urdutafsir.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    // Binds the screens' bind intent to the real service
    @SuppressWarnings("unchecked")
    private <T extends Service> T bind(Intent intent) {
        ServiceController<T> controller;
        Class<T> type;

        try {
            // The service class is read back from the intent's component, so one intent both names
            // the class and keys the bind.
            type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // create() runs onCreate once; storing the controller in started lets later started
        // intents reuse this instance.
        controller = Robolectric.buildService(type).create();
        started.put(type, controller);
        // A bind with an equal intent receives this onBind result, the service's real binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
        return controller.get();
    }

    /** Opens a screen as its launcher entry does, and lets it settle */
    <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller;

        // setup() drives the activity through create, start, post-create, resume and visible; pump
        // then delivers whatever the screen posted or started while opening.
        controller = Robolectric.buildActivity(screen).setup();
        pump();
        return controller.get();
    }

    /** Saves the expandable screen's playlist file, fresh, with the given tracks, then opens the screen on it */
    Audio344239 openSaved(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        Playlist playlist;

        // Builds the playlist from the parallel arrays under the screen's path and title, then
        // writes it to the screen's file before the screen is created, replacing any earlier file.
        playlist = new Playlist.PlaylistExpander("Audio344239/playlist_818205_27966_344239", "Surah Al-Baqarah")
                .expand(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).writeFile(app, "Audio344239_playlist.json");
        return open(Audio344239.class);
    }

    /** Runs posted work and broadcasts, and hands each started intent to its service, until all is quiet */
    void pump() {
        Intent intent;

        // At most 50 rounds, so a service that keeps starting services cannot loop forever; after
        // 50 it returns even if intents remain. Each round idles the looper first, which may start
        // more services, then handles one intent.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // null means no started intent is pending, which is the quiet state this method waits
            // for.
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            handle(intent);
        }
    }

    /** Pumps until the condition holds (background tasks run on their own threads), failing after ten seconds */
    void waitFor(BooleanSupplier condition) {
        long end;

        // Deadline ten seconds from now. pump runs once first, so a condition already true after
        // it needs no sleep.
        end = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Background threads progress in real time, so the loop sleeps briefly and then
                // pumps again to deliver what they posted.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /**
     * Delivers one started intent to its service. An IntentService gets onHandleIntent called
     * directly on the test thread, so the work finishes before this returns. Other services go
     * through onStartCommand with flags 0 and start id 1.
     */
    @SuppressWarnings("unchecked")
    private void handle(Intent intent) {
        Class<? extends Service> type;
        ServiceController<? extends Service> controller;

        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller = started.get(type);
        // A service not bound in the constructor is created on its first started intent and kept
        // for later ones.
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            started.put(type, controller);
        }
        if (controller.get() instanceof IntentService) {
            try {
                Method method;

                // onHandleIntent is protected, hence the reflection. invoke dispatches to the
                // subclass's override.
                method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                method.setAccessible(true);
                method.invoke(controller.get(), intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        } else {
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The rows a screen's track list shows */
    static List<View> rows(Activity screen) {
        ViewGroup rows;
        List<View> result;

        // Takes the recycler's first child as the container whose children are the rows. The list
        // holds only the views present there, not every item of the adapter.
        rows = (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        result = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            result.add(rows.getChildAt(i));
        }
        return result;
    }

    /**
     * Reads the text of the TextView with this id under parent. It throws if no view has that id,
     * or if the view is not a TextView.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

package com.renvanor.avc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android does for the app under Robolectric: it creates the services the app binds or
 * starts and delivers their intents, and it plays media (every source lasts two seconds).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    Host() {
        // A new device: receivers of an earlier test's screens stay registered in the support
        // library's broadcast manager, which Robolectric does not reset.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source lasts 2000 ms and takes 10 ms to prepare, so tests idle 20 ms after a tap
        // before expecting playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        // This is bound before any screen starts, so each screen's bind returns the same service
        // and audio() is never null.
        bindable(AudioService.class);
    }

    /** Creates the service and lets the app bind to it. */
    <T extends Service> T bindable(Class<T> type) {
        // The instance is kept so that run() delivers start intents to it and does not build a
        // second one.
        T service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        // One binder, taken once, is handed out for every later bind of this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        return service;
    }

    AudioService audio() {
        return (AudioService) services.get(AudioService.class);
    }

    /** Starts a screen as the launcher would, with the services it asks for. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // setup() takes the screen to resumed; the intents it started on the way are then
        // delivered.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    /** Scrolls the screen's list to the row of a track. */
    static View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling alone does not lay the row out, so a measure and layout pass at the list's
        // current size follows. Without it the holder lookup returns null.
        list.scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // An index outside the adapter gives a null holder and fails here.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    void tapTrack(Activity screen, int index) {
        row(screen, index).performClick();
        run();
    }

    /** Long-presses a track and chooses the entry of the given group in its context menu. */
    void chooseFromContextMenu(Activity screen, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            // The first entry whose group matches is chosen; later entries of the same group are
            // never reached.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                run();
                return;
            }
        }
        // Fails the test when the menu offers nothing in that group.
        throw new AssertionError("No entry of group " + group);
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Records the local broadcasts of the given actions, with their STATE or STATUS extra. */
    List<String> record(String... actions) {
        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast that carries categories matches only if the filter lists all of them, so one
        // tagged DEFAULT would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the rest of the test. The next Host discards the
        // manager that holds it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The STATE extra wins over STATUS. For example, action
                // "com.renvanor.avc.broadcast.STATE_CHANGED" with STATE "Playing" records
                // "STATE_CHANGED Playing".
                String state = intent.getStringExtra("com.renvanor.avc.extra.STATE");
                String status = intent.getStringExtra("com.renvanor.avc.PlaylistManager.extra.STATUS");
                String action = intent.getAction();
                received.add(action.substring(action.lastIndexOf('.') + 1)
                        + (state != null ? " " + state : status != null ? " " + status : ""));
            }
        }, filter);
        return received;
    }

    /** Runs the main looper for the given time. */
    void idle(long millis) {
        // This moves the clock forward and runs what falls due; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Delivers every intent the app started, and those they start in turn. */
    @SuppressWarnings("unchecked")
    void run() {
        // Posted tasks run first, because they may start services.
        idle(0);
        // Services started while an intent is handled join the queue and are picked up by the same
        // loop.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            try {
                // Only explicit intents are expected; an intent without a component fails here.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = services.get(type);
                if (service != null) {
                    // Flags are always 0 and the start id is always 1.
                    service.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // Each intent gets a fresh IntentService, handled on the test thread and then
                    // destroyed.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    // This instance is neither kept nor destroyed.
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Broadcasts posted by the service reach receivers before the next intent is handled.
            idle(0);
        }
    }
}

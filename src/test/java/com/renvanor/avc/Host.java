package com.renvanor.avc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * What Android does for the app under Robolectric: it creates the services the app binds or
 * starts and delivers their intents, and it plays media (every source lasts two seconds).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        bindable(AudioService.class);
    }

    /** Creates the service and lets the app bind to it. */
    <T extends Service> T bindable(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        return service;
    }

    AudioService audio() {
        return (AudioService) services.get(AudioService.class);
    }

    /** Runs the main looper for the given time. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Delivers every intent the app started, and those they start in turn. */
    @SuppressWarnings("unchecked")
    void run() {
        idle(0);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = services.get(type);
                if (service != null) {
                    service.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
    }
}

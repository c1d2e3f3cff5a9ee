/*
 * Stands in for the Android system's service handling in Robolectric tests. install resets the
 * shared state and pre-binds the screens' bind intents to one lazily created instance per service
 * class. runStartedServices then drains the intents Robolectric recorded as started and delivers
 * each one to that same instance. Tests call install first, in setUp, because the instance map and
 * both intent lists are static and would otherwise carry over from earlier tests. idle and await
 * drive the main looper so posted work and background results reach the screens.
 */
package id.norlavan.gendingjawaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Android host's part under Robolectric, where startService only records the intent and
 * bindService connects only to what it was given: one real instance of each service, bound to the
 * screens' bind intents, and the started intents handed to those instances.
 */
final class Host {
    /**
     * One instance per service class, created on first lookup and reused for binds and starts, so
     * Host.service(AudioService.class) returns the instance the screens talk to.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric records a bind as a start too; these intents are only ever bound.
    private static final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Filled by the receivers that listen registers; install empties it, so it holds only the
     * current test's broadcasts.
     */
    static final List<Intent> broadcasts = new ArrayList<>();

    private Host() {}

    /** Every data source plays for two seconds. */
    static void install() {
        services.clear();
        broadcasts.clear();
        // The support library keeps one LocalBroadcastManager per process; a new one per test keeps
        // receivers of earlier tests' screens from hearing this test's broadcasts.
        try {
            // Nulling the private static singleton makes the next getInstance build a fresh
            // manager; if the field is missing, the AssertionError below fails the test rather
            // than keeping old receivers.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        bindOnly.clear();
        // START and the cache-service intent are marked bind-only, so their recorded starts are
        // skipped. PLAY is bound but not marked, so a PLAY intent the app starts still reaches
        // onStartCommand.
        bindOnly.add(bind(new Intent("id.norlavan.gendingjawaoffline.audio.action.START", null, app, AudioService.class)));
        bind(new Intent("id.norlavan.gendingjawaoffline.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bind(new Intent(app, AudioCacheService.class)));
    }

    /**
     * Creates or reuses the component's service and makes bindService with an intent matching this
     * one connect to that service's onBind binder; the intent is returned so install can record
     * it.
     */
    private static Intent bind(Intent intent) {
        Service service = service(intent.getComponent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // Goes through a ComponentName so the map key matches the one used for intents the app
        // starts; the cast holds because each instance is stored under its own class.
        return (T) service(new ComponentName(RuntimeEnvironment.getApplication(), type));
    }

    private static Service service(ComponentName component) {
        try {
            Class<?> type = Class.forName(component.getClassName());
            Service service = services.get(type);
            if (service == null) {
                // create() runs onCreate once; later lookups return the stored instance without
                // creating it again.
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts with these actions into {@link #broadcasts}. */
    static void listen(String... actions) {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so DEFAULT is added for broadcasts
        // that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);
    }

    /** Runs what the app started until nothing more is started; IntentServices run in line. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // At most 50 intents are handled per call; a service that keeps starting others stops
        // there silently instead of hanging the test. The round number doubles as the startId.
        for (int round = 0; round < 50; round++) {
            // Idling before each take lets posted work start further services, which this same
            // loop then picks up.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // filterEquals ignores extras, so any start whose action and component match a
            // bind-only intent is dropped.
            if (bindOnly.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            Service service = service(intent.getComponent());
            if (service instanceof IntentService) {
                try {
                    // The IntentService worker thread is bypassed: onHandleIntent runs on the test
                    // thread, so its effects are in place when this returns. getDeclaredMethod
                    // finds it only if the concrete service class declares it.
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for work on other threads (AsyncTasks, downloads). */
    static void await(BooleanSupplier condition) {
        // Polls every 10 ms and idles the main looper between checks so results posted back from
        // other threads are delivered; fails with "timed out" after five real seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

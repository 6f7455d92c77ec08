package start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.widget.EditText;

import net.zenvalin.android.client.view.ZenvaLinActivity;
import net.zenvalin.android.clnt.R;

import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.SFLFileSvrService;
import net.zenvalin.android.clnt.service.SFLGCMIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * What Android itself does for the app and Robolectric leaves out: it creates the app's own
 * services, hands their binders to the app's bindService calls, delivers startService intents to
 * them, and lets the main looper run while the app's background threads work.
 */
public class AppHost {

    private static AppHost current;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final java.util.Set<Service> running = new java.util.LinkedHashSet<>();
    private int startId;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new java.util.LinkedHashMap<>();

    public AppHost() {
        current = this;
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        // a phone has an ANDROID_ID, which the app's device id is made from
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c0e7d91b2f468");
        // the app read its device id in onCreate, before this could set the ANDROID_ID: read it again
        net.zenvalin.android.response.DefaultConnectionSettings state = ((net.zenvalin.android.clnt.ZenvaLinApplication) app).getAppState();
        if (state.getDeviceId().isEmpty())
            state.setDeviceId(net.zenvalin.android.client.common.AppPrefs.getDeviceId(app, net.zenvalin.android.client.common.AppPrefs.getInstance().getUserId()));
        for (Class<? extends Service> cls : java.util.Arrays.asList(SFLFileSvrService.class, SFLBGService.class,
                SFLGCMIntentService.class)) {
            Service s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
            // per intent: the plain setter would hand the last binder to every service's binding
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls),
                    s.onBind(new Intent(app, cls)));
        }
    }

    /**
     * The app's process ends, as at the end of a test: the services it started are destroyed, and
     * the file server a started SFLFileSvrService runs ends with the process instead of serving on
     * into the next test.
     */
    public void stop() {
        for (Service s : running)
            s.onDestroy();
        if (running.contains(services.get(SFLFileSvrService.class)))
            ((SFLFileSvrService) services.get(SFLFileSvrService.class)).stopFileServer();
    }

    /** Lets the main looper and the app's threads run for about ms milliseconds. */
    public void run(long ms) throws InterruptedException {
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent started;
            while ((started = shadow.getNextStartedService()) != null) {
                Class<?> cls = classOf(started);
                Service s = services.get(cls);
                if (s == null && cls != null && Service.class.isAssignableFrom(cls)) {
                    // a service the app starts on demand, such as the push-message IntentService
                    s = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
                    services.put(cls, s);
                }
                if (s != null) {
                    running.add(s);
                    s.onStartCommand(started, 0, ++startId);
                }
            }
            Thread.sleep(50);
        }
    }

    /** Runs until the screen opens another one (the first guide screen aside), at most ms milliseconds. */
    public Intent nextScreen(Activity screen, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            run(100);
            Intent next;
            while ((next = Shadows.shadowOf(screen).getNextStartedActivity()) != null)
                if (next.getComponent() != null && !next.getComponent().getClassName().endsWith("SFLGuidanceActivity"))
                    return next;
        }
        return null;
    }

    /** Logs in from the launcher as the login screen's user would and returns the device list it opens. */
    public Activity logIn(String id, String password) throws Exception {
        Activity login = open(nextScreen(Robolectric.buildActivity(ZenvaLinActivity.class).setup().get(), 5000));
        ((EditText) login.findViewById(R.id.sfllogin_idedit)).setText(id);
        ((EditText) login.findViewById(R.id.sfllogin_pwedit)).setText(password);
        login.findViewById(R.id.sfllogin_loginbtn).performClick();
        return open(nextScreen(login, 5000));
    }

    /**
     * Opens the screen an intent names, as the system would: a singleTop screen (by the manifest or
     * the intent's flag) that is on top, or below with CLEAR_TOP, gets the intent in onNewIntent,
     * the screens above it closed; otherwise a new screen.
     */
    public Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0)
                        .launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        java.util.List<Activity> stack = new java.util.ArrayList<>();
        for (Activity a : screens.keySet())
            if (!a.isFinishing())
                stack.add(a);
        int at = stack.size() - 1;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
            while (at >= 0 && stack.get(at).getClass() != cls)
                at--;
        if (singleTop && at >= 0 && stack.get(at).getClass() == cls) {
            for (Activity above : stack.subList(at + 1, stack.size())) {
                above.finish();
                screens.remove(above).close();
            }
            screens.get(stack.get(at)).newIntent(intent);
            return stack.get(at);
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** Opens the screen an intent names over the screen from, which pauses first and stops after, as the system does. */
    public Activity openFrom(Activity from, Intent intent) throws Exception {
        ActivityController<? extends Activity> under = screens.get(from);
        if (under != null)
            under.pause();
        Activity next = open(intent);
        if (under != null)
            under.stop();
        return next;
    }

    /** The user leaves the screen with the Home key: it pauses and stops, as the system does. */
    public void leave(Activity screen) {
        screens.get(screen).pause().stop();
    }

    /**
     * Android's BroadcastReceiver.peekService hands a receiver the binder of a running service;
     * Robolectric always answers null. Tests of receivers that peek name this in
     * @Config(shadows = ...).
     */
    @org.robolectric.annotation.Implements(android.content.BroadcastReceiver.class)
    public static class RunningServices extends org.robolectric.shadows.ShadowBroadcastReceiver {
        @org.robolectric.annotation.Implementation
        protected android.os.IBinder peekService(android.content.Context context, Intent service) {
            Service s = current == null ? null : current.services.get(classOf(service));
            return s == null ? null : s.onBind(service);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}

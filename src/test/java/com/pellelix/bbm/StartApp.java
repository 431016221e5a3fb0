/*
 * start() prepares the application and hands each activity intent to show(), which builds the
 * activity, prints its screen and saves a picture. settle() runs between every step, and it is
 * what turns queued service start requests into created services. The fields carry state across
 * those steps: the services created per component, a rising start id, the application shadow that
 * queues start requests, and the controller of the activity now on screen.
 */
package com.pellelix.bbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric the way Android does, playing the host's part: the manifest's
 * MAIN/LAUNCHER activity (or -Dactivity=Class with -Dextras=key=value,..., as `am start` would),
 * the services and activities it starts, and a click on each view id in -Dclick=id1,id2. Every
 * screen shown has its texts printed and a screenshot written to target/. A service is created
 * when it is started; an activity that binds one must come after its start (as from MainActivity).
 * ProcFsShadowProcess lists this machine's processes, so the app ranks them by the CPU they use.
 * Kept out of the normal test run by the pom.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcFsShadowProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * One Service per component, so a second start request reaches the same instance through
     * onStartCommand instead of creating another.
     */
    private final Map<ComponentName, Service> mServices = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so start ids run 1, 2, 3 across all services.
     */
    private int mStartId = 0;
    private ShadowApplication mShadowApp;
    /**
     * Null until the first show. After that the click loop reads the current activity from it, and
     * show pauses and stops it before building the next one.
     */
    private ActivityController<? extends Activity> mShown;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mShadowApp = shadowOf(app);
        // Set up the way the system starts manifest providers, so WorkManager has an instance
        // before any activity or service asks for one.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, app.getPackageName() + ".workmanager-init");
        System.out.println("== application: " + app.getClass().getName());
        // The system keeps a sticky battery broadcast; this one is a phone at 80 %, unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));

        Intent intent;
        String activity = System.getProperty("activity", "");
        if (activity.isEmpty()) {
            // The package manager resolves the manifest's MAIN/LAUNCHER activity; the app must
            // declare one for show to have a component.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // A name without a dot is taken as a simple class name in the activities package, so
            // -Dactivity=MainActivity becomes com.pellelix.bbm.lib.activities.MainActivity.
            intent = new Intent().setClassName(app, activity.contains(".") ? activity : "com.pellelix.bbm.lib.activities." + activity);
            for (String extra : System.getProperty("extras", "").split(",")) {
                if (extra.isEmpty()) continue;
                // The split is at the first '=' only, so a value may itself contain '='; every
                // non-empty entry needs an '='.
                String[] kv = extra.split("=", 2);
                // The type is guessed from the text: true or false become booleans, an optional
                // minus sign followed by digits becomes an int, and anything else is a String. For
                // example, -Dextras=uid=1000,name=x gives an int 1000 and a String "x".
                if (kv[1].equals("true") || kv[1].equals("false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else if (kv[1].matches("-?\\d+")) {
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
        }
        show(intent);

        // Clicks run in order against whatever activity is current, so a later id can act on a
        // screen that an earlier click opened.
        for (String click : System.getProperty("click", "").split(",")) {
            if (click.isEmpty()) continue;
            Activity current = mShown.get();
            System.out.println("== click " + click);
            // The id name is resolved at run time in the activity's package, so it must name a
            // view on the current screen.
            current.findViewById(current.getResources().getIdentifier(click, "id", current.getPackageName())).performClick();
            // settle runs before the check for a started activity, so an activity started by a
            // service that the click started is still followed.
            settle();
            // Only the first queued activity start is followed; a click that starts none leaves
            // the same screen current.
            Intent next = mShadowApp.getNextStartedActivity();
            if (next != null) {
                show(next);
            }
        }
    }

    private void show(Intent intent) throws Exception {
        if (mShown != null) {
            // The old activity is paused and stopped but not destroyed, as when a new activity
            // covers it.
            mShown.pause().stop();
        }
        System.out.println("== start activity " + intent.getComponent().getClassName() + " " + intent.getExtras());
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has a size by the time it is drawn.
        mShown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        settle();
        Activity activity = mShown.get();
        // An activity that finishes during creation has no screen to print or capture. It still
        // stays in mShown, so the next click looks it up there.
        if (activity.isFinishing()) {
            System.out.println("== " + activity.getClass().getSimpleName() + " finished itself");
            return;
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen " + activity.getClass().getSimpleName() + ":");
        printTexts(decor);
        printNotifications(activity);

        // Sized from the laid-out decor view. The target directory must already exist, because
        // FileOutputStream does not create directories.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Named by the simple class name, so showing the same activity twice overwrites its
        // earlier screenshot.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png.getAbsolutePath());
    }

    /**
     * Runs the main looper, starting each service that was asked for, until nothing new is due.
     */
    private void settle() throws Exception {
        // At most 10 rounds of one second each; a chain of services that keeps starting more is no
        // longer followed after that.
        for (int round = 0; round < 10; ++round) {
            // Idling first runs the posted work and delayed messages due within the second, which
            // is where startService requests get queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent started = mShadowApp.getNextStartedService();
            if (started == null) {
                return;
            }
            // Drains every request queued in this round before idling again.
            for (; started != null; started = mShadowApp.getNextStartedService()) {
                ComponentName cn = started.getComponent();
                System.out.println("== start service " + cn.getClassName());
                Service service = mServices.get(cn);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), started).create().get();
                    mServices.put(cn, service);
                    // The binder is registered for bindService before onStartCommand runs, so an
                    // activity that binds later gets this instance. onBind is called with the
                    // first start intent, once per component.
                    mShadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, service.onBind(started));
                }
                // A repeat start of an existing service only gets onStartCommand, as on a device.
                service.onStartCommand(started, 0, ++mStartId);
            }
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, so only texts actually on screen are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printNotifications(Context context) {
        // Lists every notification posted so far, not only new ones, so earlier notifications
        // appear again under each later screen.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}

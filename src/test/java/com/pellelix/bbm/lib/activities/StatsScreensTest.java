/*
 * Drives the stats list screen (ProcSuckMonActivity) and the detail screen (AppDetailActivity)
 * under Robolectric, using hand-built StatBean data. Each test publishes a bean through
 * NotifyingService.LATEST_STATS for the list, or through StatBeanSharer for the detail screen, and
 * then opens the activity. It then reads back the rendered rows, tables, action bar text or the
 * next started intent. startService creates a NotifyingService and registers its binder so the
 * activities can bind to it. tearDown destroys the service and clears the static fields and the
 * sharer, which would otherwise carry one test's data into the next. The helpers rows, names and
 * table flatten views into joined strings, so one equality or contains check covers a whole
 * screen.
 */
package com.pellelix.bbm.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsScreensTest {
    /**
     * Is 2^30 bytes, held as a long, so products such as 4 * GIB are computed in long and the test
     * values can pass Integer.MAX_VALUE without wrapping.
     */
    private static final long GIB = 1L << 30;

    private Application mApp;
    /**
     * Is created fresh in startService and destroyed in tearDown, so each test gets its own
     * service instance.
     */
    private ServiceController<NotifyingService> mService;

    @Before
    public void startService() {
        mApp = RuntimeEnvironment.getApplication();
        // Keeps the service from scheduling its restart worker, which needs WorkManager set up.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("preferences_startup_service_title", false).commit();
        // create() runs only onCreate; onStartCommand is never called here, so the tests rely on
        // the binder and the static fields rather than on a started service.
        mService = Robolectric.buildService(NotifyingService.class).create();
        // Robolectric binds only to a service it is given; hand it the running one.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, NotifyingService.class),
                mService.get().onBind(new Intent(mApp, NotifyingService.class)));
    }

    @After
    public void tearDown() {
        mService.destroy();
        // LATEST_STATS, STAT_REF and the sharer's beans are static, so without these resets a bean
        // published by one test would still be visible to the next.
        NotifyingService.LATEST_STATS = null;
        NotifyingService.STAT_REF = null;
        StatBeanSharer.getInstance().clearBeans();
    }

    /**
     * Builds one app entry with a single process name; every other field keeps its default, and
     * the tests set traffic fields such as bytesSent or bytesReceived afterwards where they need
     * them.
     */
    private static StatBean.AppStatBean app(int uid, String proc, double power, double cpuMs) {
        StatBean.AppStatBean b = new StatBean.AppStatBean();
        b.appUid = uid;
        b.appProcNames.add(proc);
        b.appPower = power;
        b.cpuUsageMs = cpuMs;
        return b;
    }

    /** Stats as the service publishes them: three apps and one kernel wakelock. */
    private static StatBean publishStats() {
        // App powers 10 + 30 + 20 add up to 60 against a powerSince of 100, which the list header
        // is expected to show as 60.0; the CPU times 300000, 5000 and 60000 ms rank the apps in a
        // different order than power does.
        StatBean stats = new StatBean();
        stats.powerSince = 100;
        stats.batRealtimeSinceMs = 2 * 3600 * 1000L;
        stats.appStats.put(10001, app(10001, "com.example.alpha", 10, 300000));
        stats.appStats.put(10002, app(10002, "com.example.beta", 30, 5000));
        stats.appStats.put(10003, app(10003, "com.example.gamma", 20, 60000));
        stats.appStats.get(10001).bytesSent = 4096;
        stats.kernelWakelocks.put("radio-interface", new StatBean.KernelLockBean("radio-interface", 50000, 42000, 7));
        // Sets the static field the list screen reads; the detail tests hand the same bean to
        // StatBeanSharer instead.
        NotifyingService.LATEST_STATS = stats;
        return stats;
    }

    /**
     * Creates and binds a fresh holder for every adapter position rather than reading the
     * RecyclerView's laid-out children, so rows that would be off screen are returned too; view
     * type 0 is passed for every position, so the helper assumes a single row layout.
     */
    private static List<View> rows(ProcSuckMonActivity activity) {
        RecyclerView list = activity.findViewById(R.id.idAppList);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * Appends each row's procName text followed by a comma, so two rows give "a,b," and every
     * expected string in the tests ends with a comma.
     */
    private static String names(List<View> rows) {
        StringBuilder sb = new StringBuilder();
        for (View row : rows) {
            sb.append(((TextView) row.findViewById(R.id.procName)).getText()).append(',');
        }
        return sb.toString();
    }

    private static ProcSuckMonActivity openList() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs the work posted during startup, so the list is filled before the test reads
        // it.
        ProcSuckMonActivity activity = Robolectric.buildActivity(ProcSuckMonActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** All the text of a table, one line per row, cells joined by '|'. */
    private static String table(AppDetailActivity activity, int id) {
        TableLayout table = activity.findViewById(id);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            if (child instanceof TableRow) {
                TableRow row = (TableRow) child;
                for (int j = 0; j < row.getChildCount(); j++) {
                    sb.append(((TextView) row.getChildAt(j)).getText()).append('|');
                }
            } else {
                sb.append(((TextView) child).getText());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static AppDetailActivity openDetail(StatBean stats, String modeExtra) {
        // The bean must be in the sharer before the activity is built, because the screen finishes
        // during setup when none is there (see detailWithoutStatBeanFinishes); no uid or wakelock
        // name is passed, so this helper only fits modes that do not pick a single entry.
        StatBeanSharer.getInstance().setStatBean(stats);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra(modeExtra, true);
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
    }

    @Test
    public void listRanksAppsByMetricAndRowOpensDetail() {
        publishStats();
        ProcSuckMonActivity activity = openList();

        // The default metric ranks by power, highest first: beta 30, gamma 20, alpha 10.
        assertEquals("com.example.beta,com.example.gamma,com.example.alpha,", names(rows(activity)));
        assertEquals(String.format(activity.getString(R.string.process_suck_mon_header), 60.0),
                ((TextView) activity.findViewById(R.id.procSuckMonHeader)).getText().toString());

        // The action bar's list navigation switches the metric to CPU.
        activity.onNavigationItemSelected(StatBean.AppStatCompareTo.CPU.ordinal(), 0);
        List<View> rows = rows(activity);
        // Ranked by CPU time the order flips to alpha 300000 ms, gamma 60000 ms, beta 5000 ms.
        assertEquals("com.example.alpha,com.example.gamma,com.example.beta,", names(rows));
        // In CPU mode the value column shows time in seconds, so alpha's 300000 ms is rendered as
        // 300 s.
        assertEquals(Utilities.createTimeString(300.0, activity),
                ((TextView) rows.get(0).findViewById(R.id.procPowerUtilized)).getText().toString());

        rows.get(0).performClick();
        // Robolectric records the started intent but does not launch it, so the test builds the
        // detail activity from that intent itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10001, started.getIntExtra("uid", 0));

        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, started).setup().get();
        assertEquals("com.example.alpha", ((TextView) detail.findViewById(R.id.procName)).getText().toString());
        String cells = table(detail, R.id.appDetailTable);
        assertTrue(cells, cells.contains(detail.getString(R.string.appdetail_cpu) + "|" + Utilities.createTimeString(300, detail) + "|"));
        assertTrue(cells, cells.contains(detail.getString(R.string.appdetail_appuid) + "|10001|"));
        // Alpha has one process name, so the process table holds a single row with a single cell.
        assertEquals("com.example.alpha|\n", table(detail, R.id.appDetailProcesses));
    }

    @Test
    public void kernelWakelockRowOpensWakelockDetail() {
        publishStats();
        ProcSuckMonActivity activity = openList();

        // The kernel wakelock view is the last entry of the navigation list, so its index is the
        // item count minus one.
        int kernelPosition = activity.getSupportActionBar().getNavigationItemCount() - 1;
        activity.onNavigationItemSelected(kernelPosition, 0);
        List<View> rows = rows(activity);
        assertEquals("radio-interface,", names(rows));

        rows.get(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("radio-interface", started.getStringExtra("wakelock_name"));
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, started).setup().get();
        String cells = table(detail, R.id.appDetailTable);
        // The bean's 42000 argument is expected as a 42-second keep-awake time and its 7 as the
        // wakelock count.
        assertTrue(cells, cells.contains(detail.getString(R.string.appdetail_keepawake) + "|" + Utilities.createTimeString(42, detail) + "|"));
        assertTrue(cells, cells.contains(detail.getString(R.string.appdetail_wakelocks) + "|7|"));
    }

    @Test
    public void reducedListWithoutGpsReachesKernelWakelocks() {
        // With no GPS feature and app stats not taken from Android's own stats, the metric list is
        // expected to shrink to four entries, with kernel wakelocks at index 3.
        shadowOf(mApp.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, false);
        publishStats().isBasedOnAndroidStatsForApps = false;
        ProcSuckMonActivity activity = openList();

        assertEquals(4, activity.getSupportActionBar().getNavigationItemCount());
        activity.onNavigationItemSelected(3, 0);
        assertEquals("radio-interface,", names(rows(activity)));
    }

    @Test
    public void metricPickerTitleKeepsItsSizeWhenRedrawn() {
        ProcSuckMonActivity.SortItemSelectorAdapter adapter = new ProcSuckMonActivity.SortItemSelectorAdapter(
                mApp, R.layout.action_bar_selector_doublerow, new CharSequence[] {"Power"});
        // Renders the same position twice, passing the first view back as convertView, so the test
        // can check that redrawing a recycled view leaves the title's text size unchanged.
        View view = adapter.getView(0, null, new FrameLayout(mApp));
        float size = ((TextView) view.findViewById(R.id.action_bar_title)).getTextSize();
        adapter.getView(0, view, new FrameLayout(mApp));
        assertEquals(size, ((TextView) view.findViewById(R.id.action_bar_title)).getTextSize(), 0.01);
    }

    @Test
    public void listWithNothingToShowShowsEmptyView() {
        StatBean stats = new StatBean();
        // The only app has zero power and zero CPU time, and powerSince is left unset, so there is
        // nothing to list and the header must work with a zero total.
        stats.appStats.put(10001, app(10001, "com.example.alpha", 0, 0));
        NotifyingService.LATEST_STATS = stats;
        ProcSuckMonActivity activity = openList();

        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.idAppList).getVisibility());
        // nothing has used power yet: 0 of 0 reads 0 %, not NaN
        assertEquals("Apps used 0.0% of the power", ((TextView) activity.findViewById(R.id.procSuckMonHeader)).getText().toString());
    }

    @Test
    public void manageButtonOpensSettingsForTheMode() {
        StatBean stats = publishStats();
        // Delta is added on top of the published bean and installed in the shadow package manager
        // with uid 10009, so the app detail screen can turn the uid into a package name for the
        // settings URI.
        stats.appStats.put(10009, app(10009, "com.example.delta", 5, 1000));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.delta";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.delta";
        info.applicationInfo.uid = 10009;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        // Maps uid 10009 to the package name that is expected after "package:" in the settings
        // intent's data.
        shadowOf(mApp.getPackageManager()).setPackagesForUid(10009, "com.example.delta");

        StatBeanSharer.getInstance().setStatBean(stats);
        Intent appIntent = new Intent(mApp, AppDetailActivity.class).putExtra("is_app_stat", true).putExtra("uid", 10009);
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, appIntent).setup().get();
        detail.findViewById(R.id.idManageButton).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.example.delta", started.getDataString());

        // The screen and wifi modes need no uid; their manage button opens a system settings page
        // rather than an app page.
        detail = openDetail(stats, "is_screen_stat");
        detail.findViewById(R.id.idManageButton).performClick();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(detail).getNextStartedActivity().getAction());

        detail = openDetail(stats, "is_wifi_stat");
        detail.findViewById(R.id.idManageButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(detail).getNextStartedActivity().getAction());

        StatBeanSharer.getInstance().setStatBean(stats);
        // A wakelock detail needs its name as an extra; the button is then expected to open a VIEW
        // intent whose URI contains that name.
        Intent wakelockIntent = new Intent(mApp, AppDetailActivity.class).putExtra("is_wakelock_stat", true).putExtra("wakelock_name", "radio-interface");
        detail = Robolectric.buildActivity(AppDetailActivity.class, wakelockIntent).setup().get();
        detail.findViewById(R.id.idManageButton).performClick();
        started = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString(), started.getDataString().contains("radio-interface"));
    }

    @Test
    public void everyDetailModeShowsItsTable() {
        StatBean stats = publishStats();
        stats.wifiOnMs = 90000;
        stats.screenOnMs = 1800000;
        // Index 2 of both brightness arrays is the bucket the screen table labels as medium; all
        // 1800000 ms of screen time and all the power sit there, so both of its columns read 100%.
        stats.screenOnBrightnessMs[2] = 1800000;
        stats.screenOnPowerBrightnessMs[2] = 12;
        // Index 1 of phoneRadioOnMs, 60000 ms, is expected as a phone-on time of 60 s.
        stats.phoneRadioOnMs[1] = 60000;
        stats.heldAwakeTimeMs = 120000;

        assertTrue(table(openDetail(stats, "is_wifi_stat"), R.id.appDetailTable).contains(
                mApp.getString(R.string.appdetail_wifiactive) + "|" + Utilities.createTimeString(90, mApp) + "|"));
        assertTrue(table(openDetail(stats, "is_screen_stat"), R.id.appDetailTable).contains(
                mApp.getString(R.string.appdetail_medium) + "|100%|100%|"));
        assertTrue(table(openDetail(stats, "is_radio_stat"), R.id.appDetailTable).contains(
                mApp.getString(R.string.appdetail_phoneon) + "|" + Utilities.createTimeString(60, mApp) + "|"));

        StatBean.HistoryItem item = new StatBean.HistoryItem(false);
        item.time = System.currentTimeMillis();
        item.batteryLevel = 80;
        ArrayList<StatBean.HistoryItem> history = new ArrayList<>();
        history.add(item);
        // The held-awake screen gets one history item through the sharer before it opens; its idle
        // row is expected to show heldAwakeTimeMs, 120000 ms, as 120 s.
        StatBeanSharer.getInstance().setHistoryItems(history);
        assertTrue(table(openDetail(stats, "is_held_awake_stat"), R.id.appDetailTable).contains(
                mApp.getString(R.string.main_idle_label) + "|" + Utilities.createTimeString(120, mApp) + "|"));
    }

    @Test
    public void exportStartsChooserWithHtml() {
        StatBean stats = publishStats();
        stats.wifiOnMs = 90000;
        AppDetailActivity detail = openDetail(stats, "is_wifi_stat");

        // Export is expected to start a chooser that wraps the real intent under EXTRA_INTENT, and
        // that inner intent carries the wifi detail as HTML text.
        shadowOf(detail).clickMenuItem(R.id.menuExport);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", send.getType());
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(mApp.getString(R.string.main_wifi_active_label)));
        // The label and the time are expected to follow each other directly in the exported text,
        // with nothing between them.
        assertTrue(text, text.contains(mApp.getString(R.string.appdetail_wifiactive) + Utilities.createTimeString(90, mApp)));
    }

    @Test
    public void detailWithoutStatBeanFinishes() {
        Intent intent = new Intent(mApp, AppDetailActivity.class).putExtra("is_app_stat", true).putExtra("uid", 10001);
        // No bean is placed in the sharer here, and tearDown cleared it after the previous test,
        // so the screen has nothing to show and must finish during setup.
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void byteTotalsPast2GibDoNotWrap() {
        StatBean stats = publishStats();
        // 4 GiB, and beta's 3 GiB - 4096 received below, each exceed Integer.MAX_VALUE, so summing
        // them in an int would wrap.
        stats.wifiBytesSent = 4 * GIB;
        stats.appStats.get(10002).bytesReceived = 3 * GIB - 4096;

        String cells = table(openDetail(stats, "is_wifi_stat"), R.id.appDetailTable);
        // Worked total: alpha's 4096 bytes sent plus beta's 3 GiB - 4096 received gives exactly 3
        // GiB for apps, and the 4 GiB wifi total minus that leaves 1 GiB for the system.
        assertTrue(cells, cells.contains(mApp.getString(R.string.appdetail_total_appssystem) + "|"
                + Utilities.createByteString(mApp, 3 * GIB) + " / " + Utilities.createByteString(mApp, GIB) + "|"));
    }

    @Test
    public void sinceTitleShowsSpansPast24Days() {
        StatBean stats = publishStats();
        // 30 days is 2592000000 ms, which is more than the 2147483647 ms an int can hold (about
        // 24.8 days).
        stats.batRealtimeSinceMs = 30L * 24 * 3600 * 1000;

        String expected = String.format(mApp.getString(R.string.process_suck_mon_title_suffix),
                Utilities.createTimeString(30 * 24 * 3600, mApp, false), mApp.getString(R.string.stats_since_unplugged));
        AppDetailActivity detail = openDetail(stats, "is_screen_stat");
        assertEquals(expected, detail.getSupportActionBar().getSubtitle().toString());

        // The list shows the same text under the metric picker in its action bar.
        ProcSuckMonActivity list = openList();
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window's view tree and expects exactly one view that holds the
        // subtitle text.
        list.getWindow().getDecorView().findViewsWithText(found, expected, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void averageDozeRatioIsFractionalAndSurvivesZeroTotal() {
        StatBean stats = publishStats();
        // The deep doze values are expected to give 25 s against 3600 s, which is a fractional
        // ratio; the light values contain a 0, and their row must still be built rather than
        // failing on a zero total.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("preferences_doze_time", "1,4,3600").putString("preferences_doze_time_light", "5,0,60").commit();
        // Sets an empty history list, so the held-awake screen opens with no history data at all.
        StatBeanSharer.getInstance().setHistoryItems(new ArrayList());

        String cells = table(openDetail(stats, "is_held_awake_stat"), R.id.appDetailPackages);
        assertTrue(cells, cells.contains(mApp.getString(R.string.appdetail_avg_doze_deep_label) + "|"
                + String.format(mApp.getString(R.string.main_avg_screenon_text),
                        Utilities.createTimeString(25.0, mApp, true, false), Utilities.createTimeString(3600, mApp, true, false)) + "|"));
        assertTrue(cells, cells.contains(mApp.getString(R.string.appdetail_avg_doze_light_label) + "|"));
    }
}

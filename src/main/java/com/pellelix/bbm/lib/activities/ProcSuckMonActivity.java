/*
 * Shows a ranked list of battery consumers from a StatBean, either per app UID for a chosen metric
 * or per kernel wakelock, in a RecyclerView. onCreate applies the theme and binds
 * NotifyingService. When the service connects, the connection picks the stats, builds the
 * action-bar drop-down and selects an entry; onNavigationItemSelected maps that entry to
 * mViewByValue and calls updateList. updateList turns the stats into row maps keyed "ICON",
 * "NAME", "UID", "POWER_PERCENT" and "RAW_VALUE", which MyAdapter binds, draws as bars against
 * their sum, and opens as AppDetailActivity on tap. UID labels and icons come from PackageManager
 * and are kept in a static, softly referenced cache, and the selected drop-down index survives in
 * a static field between pause and the next connection.
 */
package com.pellelix.bbm.lib.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.PinkiePie;
import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.AdViewWrapper;
import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.pro.R;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Vector;

//Process Suck Mon.
public class ProcSuckMonActivity extends AppCompatActivity implements ActionBar.OnNavigationListener {
  private static final String TAG = NotifyingService.class.getName();

  /**
   * Label, icon resource id and package labels for one UID, as built by getAndCacheUidDetail; the
   * resolved Drawable is kept here so later binds reuse it.
   */
  static class UidToDetail {
    int uid;
    String name;
    String packageName;
    int icon;
    HashMap<String, String> packageNames = new HashMap<String, String>();
    Drawable drawableIcon = null;

    /**
     * Resolves the icon only once, then caches it in drawableIcon. It looks the id up in
     * packageName's resources when that is set, otherwise in this app's resources, and falls back
     * to the default activity icon when no drawable results.
     */
    void loadIcon(ImageView drawableLocalForPackage, boolean clone) {
      if (drawableIcon == null && drawableLocalForPackage != null) {
        Context ctx = drawableLocalForPackage.getContext();
        if (icon != 0) {
          Drawable drawable = null;
          // For example, a system UID with no package gets icon ic_power_system from updateList
          // and a null packageName, so its icon is read through this app's own resources.
          if (packageName != null) {
            drawable = ctx.getPackageManager().getDrawable(packageName, icon, null);
          } else {
            drawable = ctx.getResources().getDrawable(icon);
          }
          if (drawable != null) {
            drawableIcon = drawable;
          }
        }
        if (drawableIcon == null) {
          drawableIcon = ctx.getPackageManager().getDefaultActivityIcon();
        }
      }
      // With clone true the view gets a fresh Drawable from the cached constant state, so changes
      // that view makes to its drawable don't reach the shared cached instance.
      if (clone) {
        drawableLocalForPackage.setImageDrawable(drawableIcon.getConstantState().newDrawable());
      } else {
        drawableLocalForPackage.setImageDrawable(drawableIcon);
      }
    }
  }

  /**
   * Holds a HashMap from boxed uid to UidToDetail. The soft reference lets the garbage collector
   * drop the whole map under memory pressure, after which lookups start from an empty map.
   */
  private static SoftReference msUidCache = null;

  /**
   * Returns the cached detail, or builds and caches it. With no packages, the name is the kernel
   * label for uid 0, the unaccounted-CPU label for -2, or getNameForUid otherwise. With one
   * package, its label is used. With several, the shared-user label of the first package that has
   * one is used. The name can stay null, and updateList fills it in then.
   */
  protected static UidToDetail getAndCacheUidDetail(int uid, Context ctx) {
    String uid2Name = null;
    HashMap uid2Map = null;
    if (msUidCache != null) {
      uid2Map = (HashMap) msUidCache.get();
    } else {
      uid2Map = new HashMap();
    }
    if (uid2Map == null) {
      uid2Map = new HashMap();
    }
    // The int uid is autoboxed to Integer, matching the put below, so repeated lookups hit the
    // same key.
    if (uid2Map.containsKey(uid)) {
      return (UidToDetail) uid2Map.get(uid);
    }
    PackageManager pm = ctx.getPackageManager();
    String[] packages = null;
    // A SecurityException leaves packages null, so the UID is then named as if it had no packages.
    try {
      packages = pm.getPackagesForUid(uid);
    } catch (SecurityException e) {
    }
    String pkgName = null;
    int iconId = 0;
    HashMap packageNames = new HashMap();
    if (packages == null) {
      // uid 0 is root and not associated with a package.
      if (uid == 0) {
        uid2Name = ctx.getResources().getString(R.string.process_kernel_label);
      } else {
        if (uid == -2) {
          uid2Name = ctx.getResources().getString(R.string.procsuckmon_unacounted_cpu_label);
        } else {
          uid2Name = pm.getNameForUid(uid);
        }
      }
    } else {
      // Labels start as copies of the package names, so a package whose label can't be loaded
      // keeps its package name as its label.
      String[] packageLabels = new String[packages.length];
      System.arraycopy(packages, 0, packageLabels, 0, packages.length);
      for (int i = 0, is = packageLabels.length; i < is; i++) {
        ApplicationInfo ainfo;
        try {
          ainfo = pm.getApplicationInfo(packageLabels[i], 0);
          CharSequence label = ainfo.loadLabel(pm);
          if (label != null) {
            packageLabels[i] = label.toString();
          }
          packageNames.put(packages[i], packageLabels[i]);
          // Later packages overwrite earlier ones, so the icon comes from the last package in
          // array order that has one. For packages a (icon), b (none) and c (icon), the icon is
          // taken from c.
          if (ainfo.icon != 0) {
            pkgName = packages[i];
            iconId = ainfo.icon;
          }
        } catch (PackageManager.NameNotFoundException e) {
        }
      }
      // When several packages share the UID and none has a resolvable shared-user label, uid2Name
      // stays null.
      if (packageLabels.length == 1) {
        uid2Name = packageLabels[0];
      } else {
        for (int i = 0, is = packages.length; i < is; i++) {
          String pkgName1 = packages[i];
          PackageInfo pi;
          try {
            pi = pm.getPackageInfo(pkgName1, 0);
          } catch (PackageManager.NameNotFoundException e) {
            continue;
          }
          // The first package whose shared-user label resolves gives the name and, if it has an
          // icon, replaces the icon chosen above; the loop stops there.
          if (pi.sharedUserLabel != 0) {
            CharSequence nm = pm.getText(pkgName1, pi.sharedUserLabel, pi.applicationInfo);
            if (nm != null) {
              uid2Name = nm.toString();
              if (pi.applicationInfo.icon != 0) {
                pkgName = pkgName1;
                iconId = pi.applicationInfo.icon;
              }
              break;
            }
          }
        }
      }
    }
    UidToDetail dtl = new UidToDetail();
    dtl.uid = uid;
    dtl.name = uid2Name;
    dtl.icon = iconId;
    dtl.packageName = pkgName;
    dtl.packageNames = packageNames;
    uid2Map.put(uid, dtl);
    // A new SoftReference wraps the map after every insertion, which also covers the first call
    // and the case where the old map was collected.
    msUidCache = new SoftReference(uid2Map);
    return dtl;
  }

  /**
   * Adapter over the row maps from updateList. mTotalRawValue is the sum of the selected metric
   * that updateList computed, and each row's bar shows its share of that sum.
   */
  public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

      public ViewHolder(View v) {
        super(v);
      }
    }

    private final List mDataset;
    private double mTotalRawValue;

    public MyAdapter(List<Map<String, ?>> dataset, double totalRawValue) {
      mDataset = dataset;
      mTotalRawValue = totalRawValue;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // create a new view
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.process_suck_mon_row, parent, false);

      // The row's inner table gets an arrow background, chosen by theme and mirrored for
      // right-to-left layouts.
      int arrowResId = mUseDarkTheme ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light;
      if (mIsRightToLeft) {
        arrowResId = mUseDarkTheme ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light;
      }
      v.findViewById(R.id.idInternalTable).setBackgroundResource(arrowResId);

      return new ViewHolder(v);
    }

    // Invoked by the layout manager.  Replace the contents of a view.
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

      // In app views "UID" holds the decimal uid. In the kernel wakelock view (mViewByValue null)
      // it holds the wakelock name, and procUid stays 0.
      final HashMap map = (HashMap) mDataset.get(position);
      final int procUid;
      String kernelWakelockID = null;

      if (mViewByValue != null) {
        procUid = Integer.parseInt((String) map.get("UID"));
      } else {
        procUid = 0;
        kernelWakelockID = (String) map.get("UID");
      }
      final String appName = (String) map.get("NAME");
      final String powerUtilized = (String) map.get("POWER_PERCENT");

      final String finalProcWakelockID = kernelWakelockID;

      // A tap hands the current stats, or an empty StatBean if none is loaded, to the
      // StatBeanSharer singleton before starting AppDetailActivity, so the detail screen works on
      // the same data. The extras say whether an app uid or a wakelock name is meant.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent detailActivity = new Intent().setClass(ProcSuckMonActivity.this, AppDetailActivity.class);

          StatBean stats = mStats != null ? mStats : new StatBean();

          StatBeanSharer.getInstance().setStatBean(stats);
          if (mViewByValue != null) {
            detailActivity.putExtra("uid", procUid);
            detailActivity.putExtra("is_app_stat", true);
          } else {
            detailActivity.putExtra("is_wakelock_stat", true);
            detailActivity.putExtra("wakelock_name", finalProcWakelockID);
          }
          Hashtable appProperties = new Hashtable();
          appProperties.put("APP_DETAIL_FOR", appName);
          appProperties.put("APP_DETAIL_FOR_VAL", powerUtilized);

          startActivity(detailActivity);
        }
      });

      // "ICON" holds a UidToDetail rather than a Drawable. Passing false shares its cached
      // drawable, and in the wakelock view every row shares the same UidToDetail.
      UidToDetail uid2Detail = (UidToDetail) map.get("ICON");
      uid2Detail.loadIcon((ImageView) holder.itemView.findViewById(R.id.procIcon), false);
      ((TextView) holder.itemView.findViewById(R.id.procName)).setText(appName);

      ((TextView) holder.itemView.findViewById(R.id.procPowerUtilized)).setText(powerUtilized);

      // The bar is the row's percentage of the total. RAW_VALUE 30 against a total of 120 gives
      // 25, and the int cast truncates fractions.
      double rawVal = (Double) map.get("RAW_VALUE");
      double percent = rawVal / mTotalRawValue * 100;

      ((ProgressBar) holder.itemView.findViewById(R.id.idPercentBar)).setProgress((int) percent);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
      return mDataset.size();
    }
  }

  /**
   * Static so it outlives an activity instance. onPause stores the drop-down index, the next
   * service connection uses it once and resets it to -1, and -1 means nothing to restore.
   */
  private static int SELECTED_NAV_ON_PAUSE = -1;

  /**
   * Metric used to sort and show app rows; null selects the kernel wakelock list.
   */
  private StatBean.AppStatCompareTo mViewByValue = StatBean.AppStatCompareTo.POWER;

  private SortItemSelectorAdapter mSortAdapter = null;
  /**
   * Stats shown on screen. They are set only in onServiceConnected, and updateList and
   * onNavigationItemSelected depend on this having happened.
   */
  private StatBean mStats = null;
  /**
   * Static, so onResume can reapply the status line to a new adapter.
   */
  private static String mStatusText = null;
  private boolean mUseDarkTheme = false;
  private boolean mIsRightToLeft = false;
  /**
   * Chooses between the menu arrays with and without GPS, and changes how drop-down positions are
   * mapped.
   */
  private boolean mIncludeGPS = true;

  /**
   * Its pause, resume and destroy calls follow the activity's own lifecycle callbacks.
   */
  private final AdViewWrapper mAdView = new AdViewWrapper();

  private NotifyingService mNotifyingService = null;

  /**
   * Performs the screen's main setup. Callbacks arrive on the main thread after onCreate has set
   * the layout, so the views looked up here exist.
   */
  ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      mNotifyingService = ((NotifyingService.NotifyingServiceBinder) service).getService();

      // LATEST_STATS takes precedence over asking the service. When a reference StatBean exists,
      // the result is reduced to the difference from it.
      if (NotifyingService.LATEST_STATS != null) {
        mStats = NotifyingService.LATEST_STATS;
      } else {
        mStats = mNotifyingService.getStats();
      }

      if (NotifyingService.STAT_REF != null) {
        mStats = StatBean.diffBean(mStats, NotifyingService.STAT_REF);
      }

      Intent batteryIntent = ProcSuckMonActivity.this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

      int percentDrain;
      percentDrain = com.pellelix.bbm.lib.Utilities.getMotorolaPercentDrain();
      if (percentDrain > 0) {
        batteryIntent.putExtra(BatteryManager.EXTRA_LEVEL, percentDrain);
        batteryIntent.putExtra(BatteryManager.EXTRA_SCALE, 100);
      }

      // Realtime in milliseconds; divided by 1000 below to give the seconds passed to
      // createTimeString.
      long batRealtime = mStats.batRealtimeSinceMs;

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      // Picks the "stats since" label in this order: screen off, then custom when STAT_REF is set,
      // then full charge, then unplugged, which is also the default value. So
      // "stats_since_full_charge" with a reference set shows the custom label.
      String statsSince = prefs.getString("preferences_stats_since_title", "stats_since_unplugged");
      boolean isStatsSinceCharged = "stats_since_full_charge".equals(statsSince);
      boolean isStatsSinceScreenOff = isStatsSinceCharged ? false : "stats_since_screen_off".equals(statsSince);
      int statsSinceText = isStatsSinceScreenOff ? R.string.stats_since_screen_off
          : NotifyingService.STAT_REF != null ? R.string.stats_since_custom
              : isStatsSinceCharged ? R.string.stats_since_charged
                  : R.string.stats_since_unplugged;

      ActionBar actionBar = ProcSuckMonActivity.this.getSupportActionBar();
      final int actionBarTextArrayId;
      if (mIncludeGPS) {
        actionBarTextArrayId = R.array.procsuckmon_viewby_text;
      } else {
        actionBarTextArrayId = R.array.procsuckmon_viewby_text_nogps;
      }

      // Stats not based on Android's app stats use the reduced kitkat array whether or not GPS
      // exists. onNavigationItemSelected remaps that array's positions.
      int actionbarTextKernelVsAndroidStatsId = mStats.isBasedOnAndroidStatsForApps ? actionBarTextArrayId : R.array.procsuckmon_viewby_text_kitkat;
      CharSequence[] actionBarText = getResources().getTextArray(actionbarTextKernelVsAndroidStatsId);

      if (mStats.kernelWakelocks.isEmpty()) {
        // Slice off the last element.
        actionBarText = Arrays.copyOf(actionBarText, actionBarText.length - 1);
      }

      // Gives the drop-down views a dark overlay on the action bar's themed context.
      ContextThemeWrapper context = new ContextThemeWrapper(
          ProcSuckMonActivity.this.getSupportActionBar().getThemedContext(), R.style.ThemeOverlay_AppCompat_Dark);

      mSortAdapter = new SortItemSelectorAdapter(context, R.layout.action_bar_selector_doublerow, actionBarText);

      mSortAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

      // List navigation replaces the title with the drop-down, and this activity receives
      // onNavigationItemSelected for each selection.
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      actionBar.setListNavigationCallbacks(mSortAdapter, ProcSuckMonActivity.this);

      // The saved index is used only once and is then cleared.
      if (SELECTED_NAV_ON_PAUSE >= 0) {
        // Re-select the navigation item if we've been here before.
        ProcSuckMonActivity.this.getSupportActionBar().setSelectedNavigationItem(SELECTED_NAV_ON_PAUSE);

        SELECTED_NAV_ON_PAUSE = -1;
      } else {
        // Default to the power view.
        actionBar.setSelectedNavigationItem(StatBean.AppStatCompareTo.POWER.ordinal());
      }

      actionBar.setDisplayShowTitleEnabled(false);

      // Status line: realtime as a time string plus the stats-since label. It is stored in the
      // static field and shown as the drop-down's second row.
      mStatusText = String.format(ProcSuckMonActivity.this.getText(R.string.process_suck_mon_title_suffix).toString(),
          com.pellelix.bbm.lib.Utilities.createTimeString((int) (batRealtime / 1000), getApplicationContext(), false),
          ProcSuckMonActivity.this.getText(statsSinceText).toString());

      // The window title is built from entry 0, not from the selected entry.
      ProcSuckMonActivity.this.setTitle(
          String.format(ProcSuckMonActivity.this.getText(R.string.process_suck_mon_title_prefix).toString(), mSortAdapter.getItem(0)));

      mSortAdapter.setStatusText(mStatusText);

      // Rebuilds the list even if the selection above left mViewByValue unchanged and so triggered
      // no rebuild.
      updateList();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      mNotifyingService = null;
    }
  };

  /**
   * Rebuilds all rows from mStats for the current view. It returns without effect until the
   * service connection has set mStats.
   */
  private void updateList() {
    if (mStats == null)
      return;
    final TextView procSuckMonHeaderView = (TextView) findViewById(R.id.procSuckMonHeader);
    final List mapList = new Vector();
    double mTotalPowerUsed, mTotalPercentSelectedValue;
    mTotalPowerUsed = mStats.powerSince;

    mTotalPercentSelectedValue = 0;

    // Utilities.entriesSortedByValues orders app beans by each bean's compareToValue, which is why
    // the loop below sets that field first.
    if (mViewByValue != null) {
      // Set all app stat beans to the current compare to value
      for (StatBean.AppStatBean b : mStats.appStats.values()) {
        // Stops at the first bean already carrying the value, relying on every bean having been
        // switched together on an earlier call.
        if (b.compareToValue != mViewByValue) {
          b.compareToValue = mViewByValue;
        } else {
          break;
        }
      }

      SortedSet<Map.Entry<Integer, StatBean.AppStatBean>> sortedEntries = com.pellelix.bbm.lib.Utilities.entriesSortedByValues(mStats.appStats);

      Map.Entry<Integer, StatBean.AppStatBean> entry;

      double totalPower = 0.0, percentVal;

      Iterator<Map.Entry<Integer, StatBean.AppStatBean>> iter = sortedEntries.iterator();

      while (iter.hasNext()) {
        entry = iter.next();
        // UID -1 is never listed, and neither is any entry without positive app power in any app
        // view, so an app with CPU time but zero power is absent from the CPU view too.
        if (entry.getKey().intValue() == -1) {
          continue;
        }
        if (entry.getValue().getAppPower() <= 0.0) {
          continue;
        }
        percentVal = entry.getValue().getAppPower() / mTotalPowerUsed * 100.0;
        // totalPower sums the power of entries that pass the checks above and feeds the header
        // percentage.
        totalPower += entry.getValue().getAppPower();

        UidToDetail procDetails = getAndCacheUidDetail(entry.getKey(), getApplicationContext());

        // A missing name falls back to the first process name, or "" when there is none. For a UID
        // below FIRST_APPLICATION_UID, such as 1000, it is wrapped in the Android-system label.
        // The result is written into the cached detail, so it persists for later lookups.
        if (procDetails.name == null) {
          String appProcName = entry.getValue().appProcNames.size() > 0 ? entry.getValue().appProcNames.get(0) : "";
          if (procDetails.uid < Process.FIRST_APPLICATION_UID) {
            appProcName = getApplicationContext().getString(R.string.process_suck_mon_android_system, appProcName);
          }
          procDetails.name = appProcName;
        }
        // Also written into the cached detail. packageName stays null, so loadIcon reads this id
        // from this app's resources.
        if (procDetails.icon == 0) {
          procDetails.icon = R.drawable.ic_power_system;
        }
        boolean hideRow = false;

        double totalValue = 0.0;
        String percentString = null;
        // Each case sets the raw value used for the bar and total, hides the row when that value
        // is zero, and formats the shown text. Time metrics are floored to whole seconds.
        switch (mViewByValue) {

          case POWER:
            percentVal = entry.getValue().getAppPower() / mTotalPowerUsed * 100.0;
            totalValue = percentVal;
            hideRow = percentVal == 0.0;
            percentString = String.format("%1$.1f%%", percentVal);
            break;
          case POWER_MINUS_CPU_FOREGROUND:
            percentVal = (entry.getValue().getAppPower() - entry.getValue().appPowerCpuForeground) / mTotalPowerUsed * 100.0;
            totalValue = percentVal;
            hideRow = percentVal == 0.0;
            percentString = String.format("%1$.1f%%", percentVal);
            break;
          case CPU:
            // For example, cpuUsageMs 65500 gives 65 seconds, and anything under 1000 ms gives 0,
            // which hides the row.
            totalValue = (int) Math.floor(entry.getValue().cpuUsageMs / 1000.0);
            hideRow = totalValue == 0;
            percentString = com.pellelix.bbm.lib.Utilities.createTimeString(totalValue, getApplicationContext());
            break;
          case CPU_MINUS_FOREGROUND:
            totalValue = (int) Math.floor((entry.getValue().cpuUsageMs - (entry.getValue().cpuUsageForegroundMs)) / 1000.0);
            hideRow = totalValue == 0;
            percentString = com.pellelix.bbm.lib.Utilities.createTimeString(totalValue, getApplicationContext());
            break;
          case WIFI_ON:
            totalValue = (int) Math.floor(entry.getValue().wifiOnMs / 1000);
            hideRow = totalValue == 0;
            percentString = com.pellelix.bbm.lib.Utilities.createTimeString(totalValue, getApplicationContext());
            break;
          case WAKE_LOCK:
            totalValue = (int) Math.floor(entry.getValue().partialWakeLockMs / 1000.0);
            hideRow = totalValue == 0;
            percentString = com.pellelix.bbm.lib.Utilities.createTimeString(totalValue, getApplicationContext());
            break;
          case TOTAL_BYTES:
            // Received plus sent bytes; the row is hidden only when the sum is zero.
            long bytes = (long) (entry.getValue().bytesReceived + entry.getValue().bytesSent);
            hideRow = bytes == 0;
            totalValue = bytes;
            percentString = com.pellelix.bbm.lib.Utilities.createByteString(this, bytes);
            break;
          case GPS:
            totalValue = (int) Math.floor(entry.getValue().sensorGpsMs / 1000.0);
            hideRow = totalValue == 0;
            percentString = com.pellelix.bbm.lib.Utilities.createTimeString(totalValue, getApplicationContext());
            break;
          case OTHER_SENSORS:
            totalValue = (int) Math.floor(entry.getValue().totalOtherSensorsUsed() / 1000.0);
            hideRow = totalValue == 0;
            percentString = com.pellelix.bbm.lib.Utilities.createTimeString(totalValue, getApplicationContext());
            break;
          case NUM_WAKEUPS:
            totalValue = entry.getValue().numWakeups;
            hideRow = totalValue == 0;
            percentString = Integer.toString(entry.getValue().numWakeups);
            break;
          // Any other metric leaves totalValue at 0 and shows the row with empty text.
          default:
            percentString = "";
            break;
        }
        // Added before the hide check, but rows are hidden only when their value is zero, so the
        // sum equals the sum over shown rows.
        mTotalPercentSelectedValue += totalValue;
        if (!hideRow) {
          Map mapRow = new HashMap();
          mapRow.put("ICON", procDetails);
          // A blank name falls back to the package name, which can itself be null.
          mapRow.put("NAME", (procDetails.name == null || procDetails.name.trim().equals("")) ? procDetails.packageName : procDetails.name);
          mapRow.put("UID", String.valueOf(procDetails.uid));
          mapRow.put("POWER_PERCENT", percentString);
          mapRow.put("RAW_VALUE", totalValue);
          mapList.add(mapRow);
        }
      }
      // Share of all power covered by the listed apps. With powerSince 200 and a listed sum of 150
      // the header shows 75.0; zero total power shows 0.0 instead of dividing.
      procSuckMonHeaderView.setText(String.format(getText(R.string.process_suck_mon_header).toString(), mTotalPowerUsed > 0 ? (totalPower / mTotalPowerUsed) * 100.0 : 0.0));
    } else {
      // Every wakelock row shares one UidToDetail whose icon is the resource behind a theme
      // attribute; with packageName null it is read from this app's resources.
      TypedValue iconSearch = new TypedValue();
      this.getTheme().resolveAttribute(R.attr.bbm_ic_settings_phone_idle, iconSearch, true);
      UidToDetail procDetails = new UidToDetail();
      procDetails.icon = iconSearch.resourceId;
      mTotalPercentSelectedValue = 0;
      // The sort reads this static compare mode. Sleep time is tried first, and if the first
      // sorted entry has zero sleep time, the mode switches to total time and the set is sorted
      // again.
      StatBean.sKernelLockCompareToValue = StatBean.KernelLockCompareTo.SLEEP_TIME_LOCKED;
      SortedSet<Map.Entry<String, StatBean.KernelLockBean>> sortedEntries =
          com.pellelix.bbm.lib.Utilities.entriesSortedByValues(mStats.kernelWakelocks);
      boolean useTotalTime = false;
      if (!sortedEntries.isEmpty()) {
        Map.Entry<String, StatBean.KernelLockBean> entry = sortedEntries.first();
        if (entry.getValue().m_wakelockSleepTime == 0) {
          useTotalTime = true;
          StatBean.sKernelLockCompareToValue = StatBean.KernelLockCompareTo.TOTAL_TIME_LOCKED;
          sortedEntries = com.pellelix.bbm.lib.Utilities.entriesSortedByValues(mStats.kernelWakelocks);
        }
      }

      for (Map.Entry<String, StatBean.KernelLockBean> entry : sortedEntries) {
        String wakeLockName = entry.getKey();
        // Both power manager wakelock names get the same user-apps label, so they can appear as
        // two rows with one name.
        if ("PowerManagerService".equals(wakeLockName) || "PowerManagerService.WakeLocks".equals(wakeLockName)) {
          wakeLockName = getResources().getString(R.string.procsuckmon_wakelock_user_apps);
        }
        StatBean.KernelLockBean bean = entry.getValue();
        // Entries with no positive time in the chosen measure are skipped and add nothing to the
        // total.
        long timeLocked = useTotalTime ? bean.m_wakelockTotalTime : bean.m_wakelockSleepTime;
        if (timeLocked <= 0) {
          continue;
        }
        Map mapRow = new HashMap();
        mapRow.put("ICON", procDetails);
        mapRow.put("NAME", wakeLockName);
        // The wakelock's own name, not the shown label, is what the click handler sends to the
        // detail screen.
        mapRow.put("UID", bean.m_wakelockName);
        // Long division before floor gives whole seconds, so 2500 ms becomes 2.
        double totalValue = (int) Math.floor(timeLocked / 1000);
        mapRow.put("POWER_PERCENT", com.pellelix.bbm.lib.Utilities.createTimeString(totalValue, getApplicationContext()));
        mapRow.put("RAW_VALUE", new Double(totalValue));
        mapList.add(mapRow);
        mTotalPercentSelectedValue += totalValue;
      }
      procSuckMonHeaderView.setText(R.string.procsuckmon_viewby_kernel_wakelocks);
    }

    // A new adapter replaces the old one on every rebuild instead of the existing one being
    // updated.
    MyAdapter adapter = new MyAdapter(mapList, mTotalPercentSelectedValue);

    RecyclerView list = (RecyclerView) findViewById(R.id.idAppList);

    list.setAdapter(adapter);

    // The empty view and the list are shown in turn, depending on whether any row survived.
    findViewById(android.R.id.empty).setVisibility(mapList.isEmpty() ? View.VISIBLE : View.GONE);
    findViewById(R.id.idAppList).setVisibility(mapList.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * Drop-down adapter whose collapsed view shows two rows: the prefixed metric name, and the
   * status line in text1.
   */
  static class SortItemSelectorAdapter extends ArrayAdapter {
    private CharSequence mStatusText = "";

    public SortItemSelectorAdapter(Context context, int resource, CharSequence[] objects) {
      super(context, resource, android.R.id.text1, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Only freshly inflated views get shrunk, so a recycled view isn't shrunk again.
      final boolean inflated = convertView == null;
      if (inflated) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.action_bar_selector_doublerow, parent, false);
      }

      // getView doesn't call the superclass, so the item text goes into the title with the prefix,
      // and text1 carries the status line instead.
      String sortBy = parent.getResources().getString(R.string.process_suck_mon_title_prefix, getItem(position));
      TextView status = (TextView) convertView.findViewById(android.R.id.text1);
      TextView textView = (TextView) convertView.findViewById(R.id.action_bar_title);
      textView.setText(sortBy);
      status.setText(mStatusText);

      // Manually shrink the action bar text, once per inflated view: a recycled view is shrunk
      // already
      Resources resources = this.getContext().getResources();
      // getTextSize returns pixels, and dividing by densityDpi/160 turns them back into units for
      // setTextSize. At 480 dpi a 60 px text gives 0.9 * 60 / 3 = 18.
      float scale = resources.getDisplayMetrics().densityDpi / 160.0f;
      if (inflated) textView.setTextSize(0.9f * textView.getTextSize() / scale);
      return convertView;
    }

    /**
     * Calls nothing that would redraw, so the new text appears when getView next runs.
     */
    public void setStatusText(CharSequence statusText) {
      mStatusText = statusText;
    }
  }

  /**
   * The theme is set before super.onCreate and setContentView, so the action bar and layout use
   * it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ColorPreference.ColorPreferenceValue colorPref =
        new ColorPreference.ColorPreferenceValue(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""));
    mUseDarkTheme = colorPref.isDarkAppTheme();
    setTheme(com.pellelix.bbm.lib.Utilities.getTheme(this, colorPref));

    super.onCreate(savedInstanceState);

    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // A fresh launch forgets any index saved by an earlier instance and so starts on the power
    // view.
    if (savedInstanceState == null) {
      SELECTED_NAV_ON_PAUSE = -1;
    }

    // Binding is asynchronous; the list is filled when onServiceConnected runs.
    bindService(new Intent(this, NotifyingService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

    setContentView(R.layout.process_suck_mon);

    // Checked once here, before any service callback reads it.
    mIncludeGPS = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

    // Read before any rows are created, because onCreateViewHolder picks the arrow direction from
    // it.
    mIsRightToLeft = this.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

    FrameLayout adLayout = (FrameLayout) findViewById(R.id.idAdLayout);
    PinkiePie.DianePie();

    RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.idAppList);

    mRecyclerView.setHasFixedSize(true);

    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);

    final TextView procSuckMonHeaderView = (TextView) findViewById(R.id.procSuckMonHeader);

    // The header is cleared when the service has no app stats yet.
    if (NotifyingService.LATEST_STATS == null || NotifyingService.LATEST_STATS.appStats.size() < 1) {
      procSuckMonHeaderView.setText("");
    } else {
      updateList();
    }
  }

  @Override
  protected void onDestroy() {
    mAdView.destroy();
    super.onDestroy();
    // Unbinds after super.onDestroy, matching the bindService in onCreate.
    unbindService(mServiceConnection);
  }

  /**
   * Maps a drop-down position to a view mode and rebuilds the list only when the mode changes. It
   * needs mStats, which the service connection sets before registering this listener, and it
   * always returns true.
   */
  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    Context ctx = getApplicationContext();
    boolean updateList = false;
    BatteryAveragePowerStats.getInstance(false, ctx);

    // Remap the positions of the reduced list shown when the stats aren't based on android's app stats.
    if (!mStats.isBasedOnAndroidStatsForApps) {
      // Reduced-list positions 1, 2 and 3 become 2, 4 and 9 (8 without GPS), so the comparisons
      // below against enum ordinals use the full list's numbering.
      if (itemPosition == 0) {
        itemPosition = 0;
      } else if (itemPosition == 1) {
        itemPosition = 2;
      } else if (itemPosition == 2) {
        itemPosition = 4;
      } else if (itemPosition == 3) {
        itemPosition = mIncludeGPS ? 9 : 8;
      }
    }

    if (itemPosition == StatBean.AppStatCompareTo.POWER.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.POWER;
      mViewByValue = StatBean.AppStatCompareTo.POWER;

    } else if (itemPosition == StatBean.AppStatCompareTo.POWER_MINUS_CPU_FOREGROUND.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.POWER_MINUS_CPU_FOREGROUND;
      mViewByValue = StatBean.AppStatCompareTo.POWER_MINUS_CPU_FOREGROUND;
    } else if (itemPosition == StatBean.AppStatCompareTo.CPU.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.CPU;
      mViewByValue = StatBean.AppStatCompareTo.CPU;
    } else if (itemPosition == StatBean.AppStatCompareTo.CPU_MINUS_FOREGROUND.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.CPU_MINUS_FOREGROUND;
      mViewByValue = StatBean.AppStatCompareTo.CPU_MINUS_FOREGROUND;
    } else if (itemPosition == StatBean.AppStatCompareTo.OTHER_SENSORS.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.OTHER_SENSORS;
      mViewByValue = StatBean.AppStatCompareTo.OTHER_SENSORS;
    } else if (itemPosition == StatBean.AppStatCompareTo.TOTAL_BYTES.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.TOTAL_BYTES;
      mViewByValue = StatBean.AppStatCompareTo.TOTAL_BYTES;
    } else if (itemPosition == StatBean.AppStatCompareTo.WAKE_LOCK.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.WAKE_LOCK;
      mViewByValue = StatBean.AppStatCompareTo.WAKE_LOCK;
    } else if (itemPosition == StatBean.AppStatCompareTo.NUM_WAKEUPS.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.NUM_WAKEUPS;
      mViewByValue = StatBean.AppStatCompareTo.NUM_WAKEUPS;
    } else if (mIncludeGPS && itemPosition == StatBean.AppStatCompareTo.GPS.ordinal()) {
      updateList = mViewByValue != StatBean.AppStatCompareTo.GPS;
      mViewByValue = StatBean.AppStatCompareTo.GPS;
    } else if ((mIncludeGPS && itemPosition == StatBean.AppStatCompareTo.GPS.ordinal() + 1) || (!mIncludeGPS && itemPosition == StatBean.AppStatCompareTo.GPS.ordinal())) {
      updateList = mViewByValue != null;
      mViewByValue = null;
    }
    if (updateList) {
      updateList();
    }
    return true;
  }

  @Override
  protected void onPause() {
    mAdView.pause();
    super.onPause();

    // Kept in the static field, so the next service connection can restore the selection.
    SELECTED_NAV_ON_PAUSE = ProcSuckMonActivity.this.getSupportActionBar().getSelectedNavigationIndex();
  }

  @Override
  protected void onResume() {
    super.onResume();

    mAdView.resume();

    // The status text is static, so it can come from an earlier service connection; it is
    // reapplied only once an adapter exists.
    if (mSortAdapter != null && mStatusText != null) {
      mSortAdapter.setStatusText(mStatusText);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}

/*
 * Drives the clock widget provider under Robolectric by sending it widget broadcasts and reading
 * back the views that the shadow widget manager keeps. Each test first writes preferences, through
 * save or directly, and then calls broadcast. broadcast addresses the provider explicitly and
 * drains the main looper, so the provider's work is finished before any assertion runs. The tests
 * cover drawing a saved widget, the fallback for an unsaved zone and a vanished launch app, the
 * minute alarm from enable to disable, and key cleanup on delete. installLauncherApp and save are
 * static so the other test classes can reuse them.
 */
package dh.widget.clock;

import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DELETED;
import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DISABLED;
import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_ENABLED;
import static android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WorldClockAppWidgetProviderTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    /**
     * Opened by the same name the provider uses, so values the test writes and values the provider
     * reads meet in one file.
     */
    private final SharedPreferences mPrefs =
            mApp.getSharedPreferences(WorldClockAppWidgetProvider.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Pinning the default zone keeps expected dates, and the "Time" label for the device zone,
        // the same on any machine that runs the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** Installs a package whose MAIN / LAUNCHER activity makes getLaunchIntentForPackage answer. */
    static void installLauncherApp(Context context, String packageName, String label) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        // The icon gives the widget's launch image a drawable, which tests assert is non-null.
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        // Lookups go by package and intent filter, so the ".Main" class name only has to be unique
        // within the package.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Writes a widget's six keys as the configuration screen's Save does. */
    static void save(Context context, int id, String zone, int color, String appPackage, String number) {
        // Keys are the bare id for the zone plus five suffixed keys. A null appPackage or number
        // stores false and an empty string: save(ctx, 7, "Asia/Tokyo", red, null, null) writes
        // 7_IS_LAUNCH_APP=false and 7_LAUNCH_APP_PKG_NAME="". commit is synchronous, so the values
        // are visible before the next broadcast.
        context.getSharedPreferences(WorldClockAppWidgetProvider.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Integer.toString(id), zone)
                .putInt(id + "_COLOR", color)
                .putBoolean(id + "_IS_LAUNCH_APP", appPackage != null)
                .putString(id + "_LAUNCH_APP_PKG_NAME", appPackage == null ? "" : appPackage)
                .putBoolean(id + "_IS_CALL_ACTION", number != null)
                .putString(id + "_CALL_ACTION_NUMBER_TAG", number == null ? "" : number)
                .commit();
    }

    private void broadcast(Intent intent) {
        // Setting the component makes this an explicit broadcast to the provider, and idling the
        // main looper runs onReceive before the caller asserts.
        mApp.sendBroadcast(intent.setComponent(new ComponentName(mApp, WorldClockAppWidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int widgetId, int viewId) {
        // Reads the text of one view from the widget's current inflated RemoteViews.
        return ((TextView) mWidgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void drawsSavedZoneColourDateAndActions() {
        installLauncherApp(mApp, "com.example.notes", "Notes");
        // 12-hour format, so the AM/PM field is filled and becomes part of the expected date
        // string.
        ShadowSettings.set24HourTimeFormat(false);
        int id = mWidgets.createWidget(WorldClockAppWidgetProvider.class, R.layout.widget_world_clock);
        save(mApp, id, "America/New_York", R.drawable.bg_ticket_2x1_green, "com.example.notes", "555-0100");

        broadcast(new Intent(ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));

        View view = mWidgets.getViewFor(id);
        // The expected text is built independently in the widget's zone. "MMM dd EEEE a" joined by
        // spaces mirrors the month, day, weekday and AM/PM views concatenated below.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd EEEE a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // The label keeps the text after the first slash and replaces underscores with spaces, so
        // America/New_York shows as "New York".
        assertEquals("New York", text(id, R.id.wgt_worldClock_TimezoneText));
        assertEquals(format.format(new Date()), text(id, R.id.wgt_worldClock_MonthText) + " "
                + text(id, R.id.wgt_worldClock_DayText) + " " + text(id, R.id.wgt_worldClock_WeekText) + " "
                + text(id, R.id.wgt_worldClock_AmPmText));
        // The TextClock gets the full zone ID, so the ticking time follows New York while the
        // label is shortened.
        assertEquals("America/New_York",
                ((TextClock) view.findViewById(R.id.wgt_worldClock_TextClock)).getTimeZone());
        ImageView background = view.findViewById(R.id.wgt_worldClock_BackgroundImage);
        // The colour preference holds a drawable resource id, checked through the drawable's
        // source resource.
        assertEquals(R.drawable.bg_ticket_2x1_green, shadowOf(background.getDrawable()).getCreatedFromResId());

        // Clicks run the pending intents set on the RemoteViews. The call icon opens the
        // confirmation activity with the number as an extra rather than dialling.
        view.findViewById(R.id.wgt_worldClock_ActionCallImage).performClick();
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WorldClockCallDialogAct.class.getName(), call.getComponent().getClassName());
        assertEquals("555-0100", call.getStringExtra(WorldClockAppWidgetProvider.CALL_ACTION_NUMBER_TAG));

        View appIcon = view.findViewById(R.id.wgt_worldClock_LaunchAppImage);
        assertEquals(View.VISIBLE, appIcon.getVisibility());
        assertNotNull(((ImageView) appIcon).getDrawable());
        appIcon.performClick();
        assertEquals("com.example.notes", shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void unsavedZoneFollowsDeviceAndGoneAppIsHiddenAndReset() {
        // 24-hour format, so the AM/PM view is expected to be empty.
        ShadowSettings.set24HourTimeFormat(true);
        int id = mWidgets.createWidget(WorldClockAppWidgetProvider.class, R.layout.widget_world_clock);
        // Only the launch-app keys are written, with a package that is not installed; zone and
        // colour stay unsaved.
        mPrefs.edit().putBoolean(id + "_IS_LAUNCH_APP", true).putString(id + "_LAUNCH_APP_PKG_NAME", "com.example.gone").commit();

        broadcast(new Intent(ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));

        View view = mWidgets.getViewFor(id);
        assertEquals("Time", text(id, R.id.wgt_worldClock_TimezoneText));
        assertEquals("", text(id, R.id.wgt_worldClock_AmPmText));
        ImageView background = view.findViewById(R.id.wgt_worldClock_BackgroundImage);
        // Brown is the background expected when no colour was saved.
        assertEquals(R.drawable.bg_ticket_2x1_brown, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.wgt_worldClock_LaunchAppImage).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.wgt_worldClock_ActionCallImage).getVisibility());
        // Defaults opposite to the expected values (true, and null) prove the provider actually
        // wrote false and "" back, rather than merely leaving the keys absent.
        assertFalse(mPrefs.getBoolean(id + "_IS_LAUNCH_APP", true));
        assertEquals("", mPrefs.getString(id + "_LAUNCH_APP_PKG_NAME", null));
    }

    @Test
    public void minuteAlarmRedrawsEveryWidgetUntilDisabled() {
        // Two widgets, so a single alarm firing has to redraw both.
        int[] ids = mWidgets.createWidgets(WorldClockAppWidgetProvider.class, R.layout.widget_world_clock, 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

        broadcast(new Intent(ACTION_APPWIDGET_ENABLED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The repeat interval is 60 * 1000 = 60000 ms, one minute.
        assertEquals(60 * 1000, alarm.getIntervalMs());

        // Zones are saved after enabling and before firing, so the labels checked after the fire
        // can only come from the alarm's redraw.
        save(mApp, ids[0], "Asia/Tokyo", R.drawable.bg_ticket_2x1_red, null, null);
        save(mApp, ids[1], "Europe/London", R.drawable.bg_ticket_2x1_yellow, null, null);
        alarms.fireAlarm(alarm);
        // fireAlarm delivers the alarm's pending intent; idling runs the resulting broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tokyo", text(ids[0], R.id.wgt_worldClock_TimezoneText));
        assertEquals("London", text(ids[1], R.id.wgt_worldClock_TimezoneText));

        broadcast(new Intent(ACTION_APPWIDGET_DISABLED));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void deletingAWidgetRemovesOnlyItsSixKeys() {
        // No widgets exist; only preference keys are written. Every key for 7 begins with "7" and
        // every key for 8 begins with "8", so the prefix check works because neither id is a
        // prefix of the other.
        save(mApp, 7, "Asia/Tokyo", R.drawable.bg_ticket_2x1_red, "com.example.notes", "1");
        save(mApp, 8, "Europe/London", R.drawable.bg_ticket_2x1_red, "com.example.notes", "2");

        broadcast(new Intent(ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

        for (String key : mPrefs.getAll().keySet()) {
            assertTrue(key, key.startsWith("8"));
        }
        // Six keys for widget 8 are left, so each of widget 7's six keys is gone and none of
        // widget 8's keys was touched.
        assertEquals(6, mPrefs.getAll().size());
    }
}

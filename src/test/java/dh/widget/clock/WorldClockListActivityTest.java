/*
 * Checks the list screen that shows one row per configured widget. placeWidgets creates widgets
 * and saves a zone and a red background for each; only the first widget also gets a launch app and
 * a call number. Rows are read by asking the adapter for a new view at a position. The tests cover
 * listing and minute-tick refresh, the empty-state hint with the alarm stopping, sorting from the
 * toolbar menu, and the actions behind each row's images.
 */
package dh.widget.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WorldClockListActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        WorldClockAppWidgetProviderTest.installLauncherApp(mApp, "com.example.notes", "Notes");
    }

    private WorldClockListActivity open() {
        WorldClockListActivity act = Robolectric.buildActivity(WorldClockListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private static View row(WorldClockListActivity act, int position) {
        ListView list = act.findViewById(R.id.act_worldClock_ListView);
        // A null convertView makes the adapter inflate a new row, so it reflects the adapter's
        // current order.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private int[] placeWidgets(String... zones) {
        int[] ids = mWidgets.createWidgets(WorldClockAppWidgetProvider.class, R.layout.widget_world_clock, zones.length);
        for (int i = 0; i < zones.length; i++) {
            // Only index 0 gets an app and a number, so later rows are expected to hide both
            // icons.
            WorldClockAppWidgetProviderTest.save(mApp, ids[i], zones[i], R.drawable.bg_ticket_2x1_red,
                    i == 0 ? "com.example.notes" : null, i == 0 ? "555-0100" : null);
        }
        return ids;
    }

    @Test
    public void listsEverySavedWidgetAndRedrawsOnTheMinuteTick() {
        placeWidgets("Asia/Tokyo", "Europe/London");
        // An extra widget with no saved keys; the count of 2 below shows that unsaved widgets are
        // left off the list.
        mWidgets.createWidget(WorldClockAppWidgetProvider.class, R.layout.widget_world_clock);

        WorldClockListActivity act = open();

        ListView list = act.findViewById(R.id.act_worldClock_ListView);
        assertEquals(2, list.getAdapter().getCount());
        View tokyo = row(act, 0);
        // No AM/PM field here, unlike the widget: rows are checked for month, day and weekday
        // only.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd EEEE", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals("Tokyo", text(tokyo, R.id.act_worldClockListItem_TimeZoneText));
        assertEquals(format.format(new Date()), text(tokyo, R.id.act_worldClockListItem_MonthText) + " "
                + text(tokyo, R.id.act_worldClockListItem_DayText) + " " + text(tokyo, R.id.act_worldClockListItem_WeekText));
        assertEquals("555-0100", text(tokyo, R.id.act_worldClockListItem_CallNumberText));
        assertEquals("Notes", text(tokyo, R.id.act_worldClockListItem_LaunchAppText));
        View london = row(act, 1);
        assertEquals("London", text(london, R.id.act_worldClockListItem_TimeZoneText));
        assertEquals(View.INVISIBLE, london.findViewById(R.id.act_worldClockListItem_CallNumberImage).getVisibility());
        assertEquals(View.INVISIBLE, london.findViewById(R.id.act_worldClockListItem_LaunchAppImage).getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.act_worldClock_AddWidgetText).getVisibility());
        // Opening the list with widgets present leaves exactly one alarm scheduled.
        assertEquals(1, mAlarms.getScheduledAlarms().size());

        // A one-element array serves as a counter the anonymous observer can change.
        final int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The test broadcasts the minute tick itself; the list is expected to notify its adapter's
        // observers.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes[0] > 0);
    }

    @Test
    public void withNoWidgetTheHintShowsAndTheAlarmStops() {
        // The alarm is started beforehand, so the empty list stopping it can be observed.
        WorldClockAppWidgetProvider.startAlarm(mApp);

        WorldClockListActivity act = open();

        assertEquals(View.VISIBLE, act.findViewById(R.id.act_worldClock_AddWidgetText).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.act_worldClock_BlankImage).getVisibility());
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void menuSortsByZoneIgnoringCaseAndBackByWidgetOrder() {
        // Labels are Tokyo, EST and Egypt. A sort by zone ID ignoring case compares "asia/tokyo" <
        // "egypt" < "est", giving Tokyo, Egypt, EST. A case-sensitive sort would put EST before
        // Egypt, because 'S' sorts before 'g'.
        placeWidgets("Asia/Tokyo", "EST", "Egypt");
        WorldClockListActivity act = open();
        Toolbar toolbar = act.findViewById(R.id.act_worldClock_Toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.act_worldClock_menu_SortByTimezone, 0);
        assertEquals("Tokyo", text(row(act, 0), R.id.act_worldClockListItem_TimeZoneText));
        assertEquals("Egypt", text(row(act, 1), R.id.act_worldClockListItem_TimeZoneText));
        assertEquals("EST", text(row(act, 2), R.id.act_worldClockListItem_TimeZoneText));

        // Back in widget order: Tokyo, EST, Egypt.
        toolbar.getMenu().performIdentifierAction(R.id.act_worldClock_menu_SortByOrder, 0);
        assertEquals("EST", text(row(act, 1), R.id.act_worldClockListItem_TimeZoneText));
        assertEquals("Egypt", text(row(act, 2), R.id.act_worldClockListItem_TimeZoneText));
    }

    @Test
    public void rowActionsOpenConfigCallDialogAndTheApp() {
        int[] ids = placeWidgets("Asia/Tokyo");
        WorldClockListActivity act = open();
        View tokyo = row(act, 0);

        // Tapping the row background opens the configuration screen for that row's widget id.
        tokyo.findViewById(R.id.act_worldClockListItem_BackgroundImage).performClick();
        Intent config = shadowOf(act).getNextStartedActivity();
        assertEquals(WorldClockConfigAct.class.getName(), config.getComponent().getClassName());
        assertEquals(ids[0], config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        tokyo.findViewById(R.id.act_worldClockListItem_CallNumberImage).performClick();
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(WorldClockCallDialogAct.class.getName(), call.getComponent().getClassName());
        assertEquals("555-0100", call.getStringExtra(WorldClockAppWidgetProvider.CALL_ACTION_NUMBER_TAG));

        tokyo.findViewById(R.id.act_worldClockListItem_LaunchAppImage).performClick();
        assertEquals("com.example.notes", shadowOf(act).getNextStartedActivity().getComponent().getPackageName());
    }
}

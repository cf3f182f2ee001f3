/*
 * Exercises the widget configuration screen: opening it for a widget id, picking a colour, zone,
 * launch app and call number, then Save or Cancel. Save is checked through three outputs: the six
 * preference keys, the redrawn widget view, and the RESULT_OK intent that carries the id.
 * Reopening for the same id then checks that every setting is restored. setUp installs two
 * launcher apps and creates one widget, and each test uses that widget's id.
 */
package dh.widget.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WorldClockConfigActTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    private final SharedPreferences mPrefs =
            mApp.getSharedPreferences(WorldClockAppWidgetProvider.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * Comes from createWidget, so the widget manager knows this id and Save can redraw its view.
     */
    private int mId;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Zebra is installed before Alpha, so an alphabetical app list cannot be explained by
        // install order.
        WorldClockAppWidgetProviderTest.installLauncherApp(mApp, "com.example.zebra", "Zebra");
        WorldClockAppWidgetProviderTest.installLauncherApp(mApp, "com.example.alpha", "Alpha");
        mId = mWidgets.createWidget(WorldClockAppWidgetProvider.class, R.layout.widget_world_clock);
    }

    private WorldClockConfigAct open(int id) {
        // The id arrives as EXTRA_APPWIDGET_ID, the way a host passes it to a configuration
        // activity. Idling lets work posted during setup finish before views are read.
        WorldClockConfigAct act = Robolectric.buildActivity(WorldClockConfigAct.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private void select(Spinner spinner, int position) {
        // Spinner selection callbacks are posted to the looper, hence the idle after setSelection.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String label(Spinner apps, int position) {
        // The app spinner's items are ApplicationInfo objects whose nonLocalizedLabel was set by
        // installLauncherApp.
        return ((ApplicationInfo) apps.getItemAtPosition(position)).nonLocalizedLabel.toString();
    }

    @Test
    public void savesEverySettingRedrawsTheWidgetAndReopensWithThem() {
        WorldClockConfigAct act = open(mId);
        ImageView preview = act.findViewById(R.id.cfg_worldClock_PreviewImage);
        act.findViewById(R.id.cfg_worldClock_GreenImageBtn).performClick();
        // The preview changes as soon as a colour is tapped, before anything is saved.
        assertEquals(R.drawable.bg_ticket_2x1_green, shadowOf(preview.getDrawable()).getCreatedFromResId());

        ToggleButton myTime = act.findViewById(R.id.cfg_worldClock_MyTimeToggleBtn);
        // A new widget starts in "my time" mode; turning it off is expected to enable the zone
        // spinner.
        assertTrue(myTime.isChecked());
        myTime.performClick();
        Spinner zones = act.findViewById(R.id.cfg_worldClock_TimezoneSpinner);
        assertTrue(zones.isEnabled());
        // The position is looked up in TimeZone.getAvailableIDs, on the assumption that the
        // spinner lists those IDs in that order.
        select(zones, Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Tokyo"));

        ((CheckBox) act.findViewById(R.id.cfg_worldClock_LaunchAppCheckBox)).setChecked(true);
        Spinner apps = act.findViewById(R.id.cfg_worldClock_LaunchAppListSpinner);
        // Alpha first and Zebra last shows the list is sorted by label, not kept in install order.
        assertEquals("Alpha", label(apps, 0));
        assertEquals("Zebra", label(apps, apps.getCount() - 1));
        select(apps, apps.getCount() - 1);

        ((CheckBox) act.findViewById(R.id.cfg_worldClock_CallActionCheckBox)).setChecked(true);
        // The edit image opens an AlertDialog with an EditText; its positive button hands the
        // number back to the screen.
        act.findViewById(R.id.cfg_worldClock_CallEditImageView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dig_callNumber_EditText)).setText("555-0100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        act.findViewById(R.id.cfg_worldClock_SaveButton).performClick();

        assertEquals("Asia/Tokyo", mPrefs.getString(Integer.toString(mId), null));
        assertEquals(R.drawable.bg_ticket_2x1_green, mPrefs.getInt(mId + "_COLOR", 0));
        assertTrue(mPrefs.getBoolean(mId + "_IS_LAUNCH_APP", false));
        assertEquals("com.example.zebra", mPrefs.getString(mId + "_LAUNCH_APP_PKG_NAME", null));
        assertTrue(mPrefs.getBoolean(mId + "_IS_CALL_ACTION", false));
        assertEquals("555-0100", mPrefs.getString(mId + "_CALL_ACTION_NUMBER_TAG", null));
        // The widget is redrawn by Save itself, with no broadcast from the test.
        assertEquals("Tokyo", ((TextView) mWidgets.getViewFor(mId).findViewById(R.id.wgt_worldClock_TimezoneText)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The result intent must carry the same widget id, or the host would not keep the new
        // widget.
        assertEquals(mId, shadowOf(act).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(act.isFinishing());

        // A second screen for the same id has to rebuild its whole state from the saved
        // preferences.
        WorldClockConfigAct again = open(mId);
        preview = again.findViewById(R.id.cfg_worldClock_PreviewImage);
        assertEquals(R.drawable.bg_ticket_2x1_green, shadowOf(preview.getDrawable()).getCreatedFromResId());
        ToggleButton myTimeAgain = again.findViewById(R.id.cfg_worldClock_MyTimeToggleBtn);
        assertFalse(myTimeAgain.isChecked());
        assertEquals("Asia/Tokyo", ((Spinner) again.findViewById(R.id.cfg_worldClock_TimezoneSpinner)).getSelectedItem());
        assertTrue(((CheckBox) again.findViewById(R.id.cfg_worldClock_LaunchAppCheckBox)).isChecked());
        // apps is reassigned inside the argument list. Java evaluates arguments left to right, so
        // getSelectedItemPosition already reads the new screen's spinner.
        assertEquals("Zebra", label(apps = again.findViewById(R.id.cfg_worldClock_LaunchAppListSpinner), apps.getSelectedItemPosition()));
        assertTrue(((CheckBox) again.findViewById(R.id.cfg_worldClock_CallActionCheckBox)).isChecked());
        assertEquals("555-0100", ((TextView) again.findViewById(R.id.cfg_worldClock_CallNumberTextView)).getText().toString());

        // My time on and off again, spinner untouched: the spinner's zone is saved.
        myTimeAgain.performClick();
        myTimeAgain.performClick();
        again.findViewById(R.id.cfg_worldClock_SaveButton).performClick();
        assertEquals("Asia/Tokyo", mPrefs.getString(Integer.toString(mId), null));
    }

    @Test
    public void cancelSavesNothingAndAnInvalidIdCloses() {
        WorldClockConfigAct act = open(mId);
        act.findViewById(R.id.cfg_worldClock_RedImageBtn).performClick();
        // Tapping red before Cancel shows that an unsaved choice does not reach the preferences.
        act.findViewById(R.id.cfg_worldClock_CancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
        assertTrue(mPrefs.getAll().isEmpty());

        // An invalid id makes the screen finish at once.
        assertTrue(open(AppWidgetManager.INVALID_APPWIDGET_ID).isFinishing());
    }

    @Test
    public void myTimeOnSavesTimeAndAMissingSavedAppFallsBackToTheFirst() {
        // A saved zone of "Time" means "my time" mode, and com.example.gone is not installed.
        WorldClockAppWidgetProviderTest.save(mApp, mId, "Time", R.drawable.bg_ticket_2x1_red, "com.example.gone", null);
        WorldClockConfigAct act = open(mId);
        Spinner apps = act.findViewById(R.id.cfg_worldClock_LaunchAppListSpinner);
        // The missing app falls back to position 0, which is Alpha after sorting.
        assertEquals(0, apps.getSelectedItemPosition());

        assertTrue(((ToggleButton) act.findViewById(R.id.cfg_worldClock_MyTimeToggleBtn)).isChecked());
        // The spinner is moved while "my time" is still on, and the saved zone must stay "Time".
        select(act.findViewById(R.id.cfg_worldClock_TimezoneSpinner),
                Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Tokyo"));
        act.findViewById(R.id.cfg_worldClock_SaveButton).performClick();

        assertEquals("Time", mPrefs.getString(Integer.toString(mId), null));
        assertEquals("com.example.alpha", mPrefs.getString(mId + "_LAUNCH_APP_PKG_NAME", null));
    }
}

/*
 * Lists the placed clock widgets of WorldClockAppWidgetProvider with their saved settings.
 * updateClockList asks AppWidgetManager for the provider's widget ids and shows a placeholder when
 * there are none. It starts or stops the provider's alarm, releases ids that have no saved zone
 * and builds a WorldClockDataModel for each remaining id. Menu items sort that list in place, and
 * a receiver for the per-minute time tick redraws the rows.
 */
package dh.widget.clock;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WorldClockListActivity extends AppCompatActivity {

    /**
     * Used as the default when a widget id has no zone key. Getting it back means the id was never
     * saved from the config screen.
     */
    private static final String PHANTOM_WIDGET_TAG = "PHANTOM_WIDGET";

    /**
     * The menu sorts this list in place and then notifies the adapter.
     */
    private ArrayList<WorldClockDataModel> mWorldClockDataModelList;
    private WorldClockListAdapter mWorldClockListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_clock);

        // Add the toolbar to the activity
        Toolbar toolbar = findViewById(R.id.act_worldClock_Toolbar);
        setSupportActionBar(toolbar);

        updateClockList();
        registerReceiver(mTimeTickInfoReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_world_clock_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case R.id.act_worldClock_menu_SortByTimezone:
                Collections.sort(mWorldClockDataModelList, new Comparator<WorldClockDataModel>() {
                    @Override
                    public int compare(WorldClockDataModel o1, WorldClockDataModel o2) {
                        // Device-time entries hold the string "Time" and sort among the zone ids,
                        // e.g. "Asia/Seoul", then "Time", then "UTC".
                        return o1.getTimeZone().compareToIgnoreCase(o2.getTimeZone());
                    }
                });
                mWorldClockListAdapter.notifyDataSetChanged();
                return true;

            case R.id.act_worldClock_menu_SortByOrder:
                Collections.sort(mWorldClockDataModelList, new Comparator<WorldClockDataModel>() {
                    @Override
                    public int compare(WorldClockDataModel o1, WorldClockDataModel o2) {
                        // Sorts by ascending widget id: for ids 12 and 30 the result is -18, so 12
                        // comes first.
                        return o1.getAppWidgetId()-o2.getAppWidgetId();
                    }
                });
                mWorldClockListAdapter.notifyDataSetChanged();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateClockList() {

        SharedPreferences sharedPrefs = getSharedPreferences("dh.widget.clock.WorldClockAppWidgetProvider", Context.MODE_PRIVATE);
        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(getApplicationContext());

        TextView   txAddWidget = findViewById(R.id.act_worldClock_AddWidgetText);
        TextView   txAddWidgetMore = findViewById(R.id.act_worldClock_AddWidgetMoreText);
        ImageView  imgBlankImage = findViewById(R.id.act_worldClock_BlankImage);

        ComponentName widgetComp =
                new ComponentName(getApplicationContext(), WorldClockAppWidgetProvider.class);
        // Returns every id bound to this provider, including ids whose configuration was
        // cancelled.
        int[] widgetIds = appWidgetMgr.getAppWidgetIds(widgetComp);

        if (widgetIds.length > 0) {
            txAddWidget.setVisibility(View.INVISIBLE);
            txAddWidgetMore.setVisibility(View.INVISIBLE);
            imgBlankImage.setVisibility(View.INVISIBLE);
            // The provider's alarm runs only while at least one widget is placed.
            WorldClockAppWidgetProvider.startAlarm(getApplicationContext());

        } else {
            txAddWidget.setVisibility(View.VISIBLE);
            txAddWidgetMore.setVisibility(View.VISIBLE);
            imgBlankImage.setVisibility(View.VISIBLE);
            WorldClockAppWidgetProvider.stopAlarm(getApplicationContext());
        }

        mWorldClockDataModelList = new ArrayList<>();
        boolean bLaunchApp;
        String launchAppPkgName;
        boolean bCallAction;
        String callNumber;

        for (int widgetId : widgetIds) {
            String timeZone =
                    sharedPrefs.getString(Integer.toString(widgetId), PHANTOM_WIDGET_TAG);
            if (timeZone.equalsIgnoreCase(PHANTOM_WIDGET_TAG)) {
                AppWidgetHost lWidgetHost =
                        new AppWidgetHost(getApplicationContext(), 1);
                // Releases an unconfigured id so it no longer comes back from getAppWidgetIds.
                lWidgetHost.deleteAppWidgetId(widgetId);
            } else {
                int ticketColor =
                        sharedPrefs.getInt(widgetId + "_COLOR", R.drawable.bg_ticket_2x1_brown);
                bLaunchApp = sharedPrefs.getBoolean(widgetId + "_IS_LAUNCH_APP", false);
                launchAppPkgName = sharedPrefs.getString(widgetId + "_LAUNCH_APP_PKG_NAME", "");
                bCallAction = sharedPrefs.getBoolean(widgetId + "_IS_CALL_ACTION", false);
                callNumber = sharedPrefs.getString(widgetId + "_CALL_ACTION_NUMBER_TAG", "");

                mWorldClockDataModelList.add(
                        new WorldClockDataModel(widgetId, timeZone,
                        ticketColor, bLaunchApp, launchAppPkgName, bCallAction, callNumber));
            }
        }

        // A new list and adapter are built on every call, so each onResume reloads everything from
        // preferences.
        mWorldClockListAdapter = WorldClockListAdapter.getInstance(this, mWorldClockDataModelList);
        ListView listViewClock = findViewById(R.id.act_worldClock_ListView);
        listViewClock.setAdapter(mWorldClockListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateClockList();
        registerReceiver(mTimeTickInfoReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so ticks are received only while the screen is
        // in front.
        unregisterReceiver(mTimeTickInfoReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list closes whenever it is hidden, so returning to it starts a new activity.
        finish();
    }

    /**
     * Broadcast receiver to receive TIME_TICK,
     * Update the clock views on every minute tick
     */
    private BroadcastReceiver mTimeTickInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is reloaded here; the rows are only redrawn so the displayed times move on.
            // Changed settings appear only after updateClockList runs again.
            mWorldClockListAdapter.notifyDataSetChanged();
        }
    };
}

/*
 * Builds one row view for each world-clock entry in a list. Each row shows the date parts and zone
 * label for that entry's time zone, plus an optional call number and an optional app icon, and
 * taps open the configuration screen, a call dialog or the chosen app. One WorldDateAndTimeInfo
 * object is shared by every row. Each getView call resets its time, 12/24-hour mode and zone
 * before reading any value from it. Instances come only from getInstance, because the constructor
 * is private.
 */
package dh.widget.clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.List;

class WorldClockListAdapter extends ArrayAdapter<WorldClockDataModel>
{
    private Context mContext;
    /**
     * Reused for every row, so each getView call must overwrite its time, hour mode and zone
     * before reading; otherwise a row would show values left over from the previous one.
     */
    private WorldDateAndTimeInfo mWorldDateAndTimeInfo;

    private WorldClockListAdapter(Context context, List<WorldClockDataModel> list)
    {
        // ArrayAdapter keeps the list and serves getItem; the layout ID given here is the same one
        // getView inflates itself.
        super(context, R.layout.activity_world_clock_list_item, list);
        mWorldDateAndTimeInfo = new WorldDateAndTimeInfo();
        mContext = context;
    }

    /**
     * Use this to instantiate a WorldClockListAdapter and return the WorldClockListAdapter.
     * @param context the Context Argument.
     * @param list the List Argument
     * @return returns an object of this class. WorldClockListAdapter.
     */
    static WorldClockListAdapter getInstance(Context context, List<WorldClockDataModel> list)
    {
        return new WorldClockListAdapter(context, list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final WorldClockDataModel worldClockDataModel = getItem(position);
        // A null entry returns convertView unchanged, which may itself be null, and no row is
        // built.
        if (worldClockDataModel == null)
            return convertView;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new view is inflated on every call and convertView is ignored, so each row gets fresh
        // children and listeners; attachToRoot is false because the parent adds the row itself.
        View elementView = inflater.inflate(R.layout.activity_world_clock_list_item, parent, false);
        ImageView imgViewBackgroundImage = elementView.findViewById(R.id.act_worldClockListItem_BackgroundImage);
        TextClock txtClock = elementView.findViewById(R.id.act_worldClockListItem_TextClock);
        TextView lblAmPmText = elementView.findViewById(R.id.act_worldClockListItem_AmPmText);
        TextView lblMonthText = elementView.findViewById(R.id.act_worldClockListItem_MonthText);
        TextView lblDayText = elementView.findViewById(R.id.act_worldClockListItem_DayText);
        TextView lblWeekText = elementView.findViewById(R.id.act_worldClockListItem_WeekText);
        TextView lblTimeZone = elementView.findViewById(R.id.act_worldClockListItem_TimeZoneText);
        ImageView imgViewLaunchAppImage = elementView.findViewById(R.id.act_worldClockListItem_LaunchAppImage);
        TextView lblLaunchAppText = elementView.findViewById(R.id.act_worldClockListItem_LaunchAppText);
        ImageView imgViewCallNumberImage = elementView.findViewById(R.id.act_worldClockListItem_CallNumberImage);
        TextView lblCallNumberText = elementView.findViewById(R.id.act_worldClockListItem_CallNumberText);
        //
        // NOW get the date and time values of the alternate time zone.
        //
        if(mWorldDateAndTimeInfo == null)
            mWorldDateAndTimeInfo = new WorldDateAndTimeInfo();
        // The clock snapshot and the hour-mode flag must be set before the getters below, since
        // every getter formats the stored Date.
        mWorldDateAndTimeInfo.setCurrentTime();
        // If the device uses 24-hour time, this passes false, so getAmPm returns an empty string
        // and the AM/PM label is blank.
        mWorldDateAndTimeInfo.setIs12HourFormat(DateFormat.is24HourFormat(mContext) == false);
        String timeZone = worldClockDataModel.getTimeZone();
        // An ID equal to "Time", in any case, maps to the device's default zone; any other ID goes
        // to TimeZone.getTimeZone.
        mWorldDateAndTimeInfo.setTimeZone(timeZone);
        imgViewBackgroundImage.setImageDrawable(mContext.getResources().getDrawable(worldClockDataModel.getTicketColorResId(), null));
        // The TextClock gets the resolved zone ID and keeps ticking on its own, while the labels
        // below are fixed snapshots that change only when getView runs again.
        txtClock.setTimeZone(mWorldDateAndTimeInfo.getTimeZone());
        lblAmPmText.setText(mWorldDateAndTimeInfo.getAmPm());
        lblMonthText.setText(mWorldDateAndTimeInfo.getMonthShort());
        lblDayText.setText(mWorldDateAndTimeInfo.getDayInMonth());
        lblWeekText.setText(mWorldDateAndTimeInfo.getDayOfWeek());
        // Shows "Time" for the device zone; otherwise it shows the text after the first slash with
        // underscores made spaces, e.g. "America/New_York" becomes "New York".
        lblTimeZone.setText(mWorldDateAndTimeInfo.getShortTimeZone_Simple());
        //
        // NOW try to determine if the call action number should be shown.
        //
        if (worldClockDataModel.isCallAction())
        {
            imgViewCallNumberImage.setVisibility(View.VISIBLE);
            lblCallNumberText.setVisibility(View.VISIBLE);
            lblCallNumberText.setText(worldClockDataModel.getCallNumber());
        }
        else
        {
            // INVISIBLE rather than GONE keeps the space reserved, so rows with and without a call
            // number keep the same layout.
            imgViewCallNumberImage.setVisibility(View.INVISIBLE);
            lblCallNumberText.setVisibility(View.INVISIBLE);
        }
        //
        // NOW attempt to show the start icons.
        //
        if (worldClockDataModel.isLaunchApp())
        {
            // Both views are made visible before the lookup and hidden again when the package
            // is no longer installed.
            try
            {
                imgViewLaunchAppImage.setVisibility(View.VISIBLE);
                lblLaunchAppText.setVisibility(View.VISIBLE);
                PackageManager packageManager = mContext.getPackageManager();
                final String packageName = worldClockDataModel.getLaunchAppPkgName();
                ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
                imgViewLaunchAppImage.setImageDrawable(ai.loadIcon(packageManager));
                lblLaunchAppText.setText(ai.loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException nameNotFoundException)
            {
                // The stack trace is logged and the row still renders with the app views hidden.
                nameNotFoundException.printStackTrace();
                imgViewLaunchAppImage.setVisibility(View.INVISIBLE);
                lblLaunchAppText.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            imgViewLaunchAppImage.setVisibility(View.INVISIBLE);
            lblLaunchAppText.setVisibility(View.INVISIBLE);
        }
        //
        // NOW handle click events, for parts of this layout.
        //
        imgViewBackgroundImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent appConfigIntent = new Intent(mContext, WorldClockConfigAct.class);
                // The entry's widget ID goes under the standard app-widget extra key, so the
                // configuration screen knows which widget it edits.
                appConfigIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, worldClockDataModel.getAppWidgetId());
                mContext.startActivity(appConfigIntent);
            }
        });
        //
        imgViewCallNumberImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent callDialogIntent = new Intent(mContext, WorldClockCallDialogAct.class);
                // With this flag the start works even when mContext is not an Activity context.
                callDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The number travels under a literal key string, so the receiving screen has to
                // read the same string.
                callDialogIntent.putExtra("_CALL_ACTION_NUMBER_TAG", worldClockDataModel.getCallNumber());
                mContext.startActivity(callDialogIntent);
            }
        });
        //
        imgViewLaunchAppImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PackageManager packageManager = mContext.getPackageManager();
                // The package name is read from the captured entry at tap time, not when the row
                // was built.
                final String appPkgName = worldClockDataModel.getLaunchAppPkgName();
                final Intent intent = packageManager.getLaunchIntentForPackage(appPkgName);
                // The app may have been uninstalled or have no launcher entry.
                if (intent != null)
                    mContext.startActivity(intent);
            }
        });

        // The returned view always carries all three click listeners, even when its call or app
        // views are hidden.
        return elementView;
    }

}

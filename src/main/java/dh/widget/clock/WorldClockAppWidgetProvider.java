/*
 * Draws world-clock home-screen widgets from per-widget settings in SharedPreferences and keeps
 * them current. When the first widget is added, a repeating one-minute alarm starts. The alarm
 * broadcasts AUTO_UPDATE back to this receiver, which redraws every widget; the alarm is cancelled
 * when the last widget goes. For each widget id, updateAppWidget reads the time zone, background,
 * launch-app and call-action settings and fills one static WorldDateAndTimeInfo shared by all
 * widgets. It then pushes a RemoteViews to the manager. onDeleted removes each deleted widget's
 * keys so that a reused id starts from the defaults.
 */
package dh.widget.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Objects;

/**
 * Implementation of App Widget functionality.
 */
public class WorldClockAppWidgetProvider extends AppWidgetProvider {
    /**
     * Custom broadcast action that ties the alarm's intent in startAlarm and stopAlarm to the
     * check in onReceive.
     */
    public static  final String ACTION_AUTO_UPDATE      = "AUTO_UPDATE";
    public static  final String SHARED_PREFS_NAME       = "dh.widget.clock.WorldClockAppWidgetProvider";
    /**
     * Suffixes appended to a widget id to form its preference keys: widget 7 keeps its background
     * under "7_COLOR", while its time zone is stored under the bare key "7".
     */
    public static  final String COLOR_TAG               = "_COLOR";
    public static  final String IS_LAUNCH_APP_TAG       = "_IS_LAUNCH_APP";
    public static  final String LAUNCH_APP_PKG_NAME_TAG = "_LAUNCH_APP_PKG_NAME";
    public static  final String IS_CALL_ACTION_TAG      = "_IS_CALL_ACTION";
    public static  final String CALL_ACTION_NUMBER_TAG  = "_CALL_ACTION_NUMBER_TAG";
    public static  final int DEFAULT_TICKET_COLOR_RES_ID= R.drawable.bg_ticket_2x1_brown;
    public static  final boolean DEFAULT_IS_LAUNCH_APP  = false;
    public static  final boolean DEFAULT_IS_CALL_ACTION = false;
    public static  final String DEFAULT_LAUNCH_APP_PKG_NAME = "";
    public static  final String DEFAULT_CALL_ACTION_NUMBER = "";
    /**
     * Request code shared by startAlarm and stopAlarm, so that the cancel finds the same
     * PendingIntent.
     */
    private static final int ALARM_ID    = 1001;
    /**
     * 60 * 1000 = 60,000 ms, which is one minute, used both as the first delay and as the repeat
     * period.
     */
    private static final int INTERVAL_MILLIS = 60 * 1000;

    /**
     * A single holder reused for every widget. Each update sets the time and zone again before
     * reading from it, so earlier values never carry over.
     */
    private static WorldDateAndTimeInfo mWorldDateAndTimeInfo = new WorldDateAndTimeInfo();

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Removes the bare time-zone key and all five suffixed keys for every deleted id.
        for (int id: appWidgetIds) {
            editor.remove(Integer.toString(id));
            editor.remove(id+COLOR_TAG);
            editor.remove(id+IS_LAUNCH_APP_TAG);
            editor.remove(id+LAUNCH_APP_PKG_NAME_TAG);
            editor.remove(id+IS_CALL_ACTION_TAG);
            editor.remove(id+CALL_ACTION_NUMBER_TAG);
        }
        // apply writes in the background and does not report failure.
        editor.apply();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // The framework calls onDisabled when the last instance of this widget is removed, so no
        // alarm outlives the widgets.
        stopAlarm(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The framework calls onEnabled when the first instance is placed, which starts the single
        // shared alarm.
        startAlarm(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass turns standard widget broadcasts into onUpdate, onDeleted, onEnabled and
        // onDisabled; the custom alarm action passes through here unhandled and is checked below.
        super.onReceive(context, intent);

        //アラームによるonReceiveの場合のアクションはこちら
        if (Objects.equals(intent.getAction(), ACTION_AUTO_UPDATE)){
            updateAppWidgetAll(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * 指定のウィジットだけをupdateする場合はこちら
     * @param context 必要です
     * @param appWidgetManager 必要です
     * @param appWidgetId 必要です
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        //インスタンスがなければここで生成する
        if (mWorldDateAndTimeInfo == null) {
            // Recreates the shared holder if the static field is null.
            mWorldDateAndTimeInfo = new WorldDateAndTimeInfo();
        }
        //現在時刻をこのタイミングで再設定
        mWorldDateAndTimeInfo.setCurrentTime();
        //12時間表記かどうかによってテキストの表記を変える
        mWorldDateAndTimeInfo.setIs12HourFormat(!DateFormat.is24HourFormat(context));

        //****** 保存済みの情報をロード開始 ******
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // 保存済みのタイムゾーンID、背景色などを読み出す
        // デフォルトは "Time"
        String wkTimeZone = sharedPref.getString(Integer.toString(appWidgetId), "Time");
        // Missing keys fall back to the brown ticket background, no launch app, no call action and
        // empty strings; the time zone falls back to "Time".
        int      wkColorRes    = sharedPref.getInt(appWidgetId + COLOR_TAG, DEFAULT_TICKET_COLOR_RES_ID);
        boolean  wkIsLaunchApp = sharedPref.getBoolean(appWidgetId + IS_LAUNCH_APP_TAG, DEFAULT_IS_LAUNCH_APP);
        String   wkLaunchAppPkgName = sharedPref.getString(appWidgetId + LAUNCH_APP_PKG_NAME_TAG, DEFAULT_LAUNCH_APP_PKG_NAME);
        boolean  wkIsCallAction = sharedPref.getBoolean(appWidgetId + IS_CALL_ACTION_TAG, DEFAULT_IS_CALL_ACTION);
        String   wkCallNumber = sharedPref.getString(appWidgetId + CALL_ACTION_NUMBER_TAG, DEFAULT_CALL_ACTION_NUMBER);
        //****** 保存済みの情報をロード終了 ******

        // What Date/Time to be displayed
        mWorldDateAndTimeInfo.setTimeZone(wkTimeZone);

        // A fresh RemoteViews is built on each update, so every view's visibility and click target
        // is set explicitly in both branches below.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_world_clock);

        // --- Set background ---
        views.setImageViewResource(R.id.wgt_worldClock_BackgroundImage, wkColorRes);

        // ---Set Time Zone---
        views.setTextViewText (R.id.wgt_worldClock_TimezoneText, mWorldDateAndTimeInfo.getShortTimeZone_Simple());

        // Month, Day of Month, Day of Week
        views.setTextViewText(R.id.wgt_worldClock_MonthText, mWorldDateAndTimeInfo.getMonthShort());
        // The date texts are static values; they refresh only on the next alarm or system update.
        views.setTextViewText(R.id.wgt_worldClock_DayText, mWorldDateAndTimeInfo.getDayInMonth());
        views.setTextViewText(R.id.wgt_worldClock_WeekText, mWorldDateAndTimeInfo.getDayOfWeek());
        views.setTextViewText(R.id.wgt_worldClock_AmPmText, mWorldDateAndTimeInfo.getAmPm());

        //Set TextClock setting
        views.setString(R.id.wgt_worldClock_TextClock, "setTimeZone", mWorldDateAndTimeInfo.getTimeZone());

        // --- Launch setting start ---
        // 起動するアプリが設定されている場合の動作を設定
        if (wkIsLaunchApp){
            PackageManager packageManager = context.getPackageManager();

            // Returns null when the package is not installed or has no launcher activity; the else
            // branch then clears the setting.
            Intent launchApp = packageManager.getLaunchIntentForPackage(wkLaunchAppPkgName);
            if (launchApp != null) {
                views.setViewVisibility(R.id.wgt_worldClock_LaunchAppImage, View.VISIBLE);
                try {
                    // RemoteViews needs a bitmap, so the icon is converted. If the lookup fails,
                    // the icon is left unset but the click target is still wired.
                    views.setImageViewBitmap(R.id.wgt_worldClock_LaunchAppImage
                            , drawableToBitmap(packageManager.getApplicationIcon(wkLaunchAppPkgName)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // NEW_TASK is required because the activity starts from the home screen, not from
                // an activity context.
                launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                views.setOnClickPendingIntent(R.id.wgt_worldClock_LaunchAppImage, PendingIntent.getActivity(context, 0, launchApp, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            else{
                //起動するアプリは存在していない
                views.setViewVisibility(R.id.wgt_worldClock_LaunchAppImage, View.INVISIBLE);
                //Widgetに設定された情報を初期化
                SharedPreferences.Editor editor = sharedPref.edit();
                // Resets the launch setting, so later updates skip the package lookup and keep the
                // icon hidden.
                editor.putBoolean(appWidgetId + IS_LAUNCH_APP_TAG, false);
                editor.putString(appWidgetId + LAUNCH_APP_PKG_NAME_TAG, "");
                editor.apply();
            }
        }
        else{
            views.setViewVisibility(R.id.wgt_worldClock_LaunchAppImage, View.INVISIBLE);
        }
        // --- Launch setting end ---

        // --- Call action setting start ---
        if (wkIsCallAction){
            views.setViewVisibility(R.id.wgt_worldClock_ActionCallImage, View.VISIBLE);

            //Calling Dialog を設定するアクティビティを呼ぶintent
            Intent callDialogActIntent = new Intent(context, WorldClockCallDialogAct.class);
            callDialogActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The dialog activity reads the number from this extra.
            callDialogActIntent.putExtra(CALL_ACTION_NUMBER_TAG, wkCallNumber);

            // 独自のデータを追加
            callDialogActIntent.setData( Uri.parse( callDialogActIntent.toUri(Intent.URI_INTENT_SCHEME) ) );

            // PendingIntents are matched on action, data and component but not on extras. The data
            // set just above embeds this intent's own URI, including the number. Without it,
            // widgets sharing request code 0 would resolve to one PendingIntent, and
            // FLAG_UPDATE_CURRENT would overwrite every widget's number with the last one.
            views.setOnClickPendingIntent(R.id.wgt_worldClock_ActionCallImage,
                    PendingIntent.getActivity(context, 0, callDialogActIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else{
            views.setViewVisibility(R.id.wgt_worldClock_ActionCallImage, View.INVISIBLE);
        }
        // --- Call action setting end ---

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Widget全体をupdateする場合はこちら
     */
    static void updateAppWidgetAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, WorldClockAppWidgetProvider.class);
        // Returns the ids of every placed instance of this provider; an empty array means nothing
        // is redrawn.
        int[] ids = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : ids) updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * 画像をDrawableからBitmapに変更するためのメソッド
     * @param drawable 変換前の画像
     * @return 変換後の画像
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        final Bitmap bitmap;

        // A BitmapDrawable already holding a bitmap is returned as is, without copying.
        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        // Intrinsic size is -1 for drawables without one, such as plain colors, so a 1x1 bitmap is
        // used. Otherwise, an icon of intrinsic size 96x96 yields a 96x96 ARGB bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // サイズが無効な場合
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // draw paints only inside the bounds, so they must cover the whole canvas or the result
        // stays blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * アラームで指定した定期間隔ごとにアプリを更新するためのアラームを設定するメソッド
     * @param context
     */
    static void startAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();
        // The first trigger is scheduled one minute from now, not immediately.
        calendar.add(Calendar.MILLISECOND, INTERVAL_MILLIS);
        Intent intent = new Intent(context, WorldClockAppWidgetProvider.class);
        intent.setAction(ACTION_AUTO_UPDATE);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code and intent before
        // creating the new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; an alarm due while asleep is delivered at the next wake.
        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL_MILLIS, pendingIntent);
    }

    /**
     * 稼働しているアラームをクリアするためのメソッド
     * @param context
     */
    static void stopAlarm(Context context) {
        // startAlarmと同じIntentでないとアラームが一致しない
        Intent intent = new Intent(context, WorldClockAppWidgetProvider.class);
        intent.setAction(ACTION_AUTO_UPDATE);
        // The intent matches startAlarm's in action, component and request code, so the cancel
        // below removes the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }
}

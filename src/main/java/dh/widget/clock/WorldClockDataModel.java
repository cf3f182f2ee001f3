/*
 * Holds one widget's saved settings as WorldClockListActivity reads them from preferences, exposed
 * through package-private getters and with no setters.
 */
package dh.widget.clock;

class WorldClockDataModel {

    private int miAppWidgetId;
    /**
     * Either the "Time" marker for device time or a TimeZone id, exactly as stored.
     */
    private String msTimeZone;
    /**
     * Holds a drawable resource id read from "<id>_COLOR".
     */
    private int miTicketColorResId;
    private boolean mbIsLaunchApp;
    private String msLaunchAppPkgName;
    private boolean mbIsCallAction;
    private String msCallNumber;

    WorldClockDataModel(int    appWidgetId,
                        String timeZone, int ticketColorResId,
                        boolean bLaunchApp, String launchAppPkgName,
                        boolean bCallAction, String callNumber) {
        miAppWidgetId = appWidgetId;
        msTimeZone = timeZone;
        miTicketColorResId = ticketColorResId;
        mbIsLaunchApp = bLaunchApp;
        msLaunchAppPkgName = launchAppPkgName;
        mbIsCallAction = bCallAction;
        msCallNumber = callNumber;
    }

    int getAppWidgetId() {
        return miAppWidgetId;
    }

    String getTimeZone() {
        return msTimeZone;
    }

    int getTicketColorResId() {
        return miTicketColorResId;
    }

    boolean isLaunchApp() {
        return mbIsLaunchApp;
    }

    String getLaunchAppPkgName() {
        return msLaunchAppPkgName;
    }

    boolean isCallAction() {
        return mbIsCallAction;
    }

    String getCallNumber() {
        return msCallNumber;
    }
}

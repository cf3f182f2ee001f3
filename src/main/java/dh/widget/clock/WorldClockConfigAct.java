/*
 * Lets the user configure one home-screen clock widget: its background drawable, either device
 * time or a chosen time zone, an optional app to launch and an optional phone number. onCreate
 * wires the listeners, fills the zone spinner and, when the launching intent carries a widget id,
 * loads that widget's saved values from the shared preferences file. The click, check and
 * selection callbacks keep the member fields in step with the controls. Save writes the fields
 * back under the same keys, asks WorldClockAppWidgetProvider to redraw the widget and returns
 * RESULT_OK with the id. Every other exit leaves RESULT_CANCELED.
 */
package dh.widget.clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class WorldClockConfigAct extends AppCompatActivity implements View.OnClickListener,
                                                                      AdapterView.OnItemSelectedListener,
                                                                      CompoundButton.OnCheckedChangeListener {

    /**
     * Prefixes every preference key for this widget: for id 17 the keys are "17_COLOR",
     * "17_IS_LAUNCH_APP" and so on, while the zone itself is stored under the bare "17".
     */
    private int      miAppWidgetId       = 0;
    /**
     * "Time" is the marker for following the device's own zone; any other value is a TimeZone id
     * taken from the spinner.
     */
    private String   msTimeZone          = "Time";
    /**
     * Holds a drawable resource id that is stored unchanged under "<id>_COLOR" and applied to the
     * preview image.
     */
    private int      miTicketColorResId  = R.drawable.bg_ticket_2x1_brown;
    private boolean  mbIsLaunchApp       = false;
    /**
     * Written by onItemSelected for the launch spinner and loaded in onCreate; it is saved even
     * while mbIsLaunchApp is false.
     */
    private String   msLaunchAppPkgName  = "";
    private boolean  mbIsCallAction      = false;
    /**
     * Holds the text typed in the call-number dialog, stored exactly as entered.
     */
    private String   msCallActionNumber  = "";

    private Spinner     mSprTimeZones;
    private Spinner     mSprLaunchApp;
    private ToggleButton mtBtnMyTime;
    private ImageView    miVwPreview;
    private CheckBox     mcBoxLaunchApp;
    private ProgressBar  mpBarLaunchApp;
    private ImageView    miVwCallEdit;
    private TextView     mtViewCallNumber;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 기본 결과를 취소로 설정함.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.config_world_clock);

        // Add the toolbar to the activity
        Toolbar toolbar = findViewById(R.id.cfg_worldClock_Toolbar);
        setSupportActionBar(toolbar);

        miVwPreview = findViewById(R.id.cfg_worldClock_PreviewImage);
        findViewById(R.id.cfg_worldClock_YellowImageBtn).setOnClickListener(this);
        findViewById(R.id.cfg_worldClock_RedImageBtn).setOnClickListener(this);
        findViewById(R.id.cfg_worldClock_GreenImageBtn).setOnClickListener(this);
        findViewById(R.id.cfg_worldClock_BrownImageBtn).setOnClickListener(this);
        findViewById(R.id.cfg_worldClock_LightgreyImageBtn).setOnClickListener(this);
        findViewById(R.id.cfg_worldClock_DarkgreyImageBtn).setOnClickListener(this);

        mSprTimeZones = findViewById(R.id.cfg_worldClock_TimezoneSpinner);
        mSprTimeZones.setOnItemSelectedListener(this);

        ArrayAdapter<String> timeZoneListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        timeZoneListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Adds one entry per id that TimeZone knows, so getPosition later maps a stored zone id
        // back to a spinner row.
        for (String timeZoneName : TimeZone.getAvailableIDs()) {
            timeZoneListAdapter.add(timeZoneName);
        }
        mSprTimeZones.setAdapter(timeZoneListAdapter);
        // Stays disabled while the "my time" toggle is on; onCheckedChanged enables it when the
        // toggle is cleared.
        mSprTimeZones.setEnabled(false);

        mtBtnMyTime = findViewById(R.id.cfg_worldClock_MyTimeToggleBtn);
        mtBtnMyTime.setOnCheckedChangeListener(this);

        // Launch App Check Box
        mcBoxLaunchApp = findViewById(R.id.cfg_worldClock_LaunchAppCheckBox);
        mcBoxLaunchApp.setEnabled(true);
        mcBoxLaunchApp.setOnCheckedChangeListener(this);
        // The box starts unchecked, so this call changes nothing and the listener attached above
        // is not triggered.
        mcBoxLaunchApp.setChecked(false);

        mSprLaunchApp = findViewById(R.id.cfg_worldClock_LaunchAppListSpinner);
        mSprLaunchApp.setOnItemSelectedListener(this);
        mSprLaunchApp.setVisibility(View.INVISIBLE);

        mpBarLaunchApp = findViewById(R.id.cfg_worldClock_LaunchAppListProgressBar);
        mpBarLaunchApp.setVisibility(View.INVISIBLE);  // Indeterminate progress bar를 숨김.

        // Call Action Check Box
        CheckBox cbCallAction = findViewById(R.id.cfg_worldClock_CallActionCheckBox);
        cbCallAction.setEnabled(true);
        cbCallAction.setOnCheckedChangeListener(this);
        cbCallAction.setChecked(false);

        // Image View
        miVwCallEdit = findViewById(R.id.cfg_worldClock_CallEditImageView);
        miVwCallEdit.setOnClickListener(this);
        miVwCallEdit.setEnabled(false);
        // Alpha 50 out of 255 dims the edit icon while call action is off; 200 is used when it is
        // on.
        miVwCallEdit.setImageAlpha(50);

        // Text View
        mtViewCallNumber = findViewById(R.id.cfg_worldClock_CallNumberTextView);
        mtViewCallNumber.setEnabled(false);

        // Cancel button
        findViewById(R.id.cfg_worldClock_CancelButton).setOnClickListener(this);

        // OK, Save Button
        findViewById(R.id.cfg_worldClock_SaveButton).setOnClickListener(this);

        // the id of this widget.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras no saved values are loaded and every field keeps its initial value.
        if (extras != null) {
            miAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            if (miAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }

            // The file name must match the one used in Save and in WorldClockListActivity.
            SharedPreferences sharedPrefs = getSharedPreferences("dh.widget.clock.WorldClockAppWidgetProvider", Context.MODE_PRIVATE);
            // The default brown matches the field's initial value, so a widget with no saved color
            // shows the same preview either way.
            miTicketColorResId = sharedPrefs.getInt(miAppWidgetId + "_COLOR", R.drawable.bg_ticket_2x1_brown);
            miVwPreview.setImageResource(miTicketColorResId);


            // A missing key falls back to the "Time" marker, so a newly placed widget starts on
            // device time.
            msTimeZone = sharedPrefs.getString(Integer.toString(miAppWidgetId), "Time");
            if (msTimeZone.equalsIgnoreCase("Time")) {
                // If the toggle's state changes, onCheckedChanged runs immediately, disables the
                // spinner and sets msTimeZone to "Time".
                mtBtnMyTime.setChecked(true);
                mSprTimeZones.setEnabled(false);
                String deviceTimeZone = TimeZone.getDefault().getID();
                // Selects the device's zone so that clearing the toggle later starts from it
                // instead of the first id in the list.
                int spinnerPosition = timeZoneListAdapter.getPosition(deviceTimeZone);
                mSprTimeZones.setSelection(spinnerPosition);
            } else {
                // If the toggle's state changes, onCheckedChanged enables the spinner and copies
                // its current item into msTimeZone. The setSelection below then moves the spinner
                // to the saved zone.
                mtBtnMyTime.setChecked(false);
                mSprTimeZones.setEnabled(true);
                int spinnerPosition = timeZoneListAdapter.getPosition(msTimeZone);
                mSprTimeZones.setSelection(spinnerPosition);
            }

            mbIsLaunchApp = sharedPrefs.getBoolean(miAppWidgetId + "_IS_LAUNCH_APP", false);
            if (mbIsLaunchApp) {
                // This fires onCheckedChanged, which finds no adapter on the launch spinner and
                // builds the list before msLaunchAppPkgName is read. The explicit call below
                // therefore rebuilds the list, so the saved package can be found and selected.
                mcBoxLaunchApp.setChecked(true);
                msLaunchAppPkgName = sharedPrefs.getString(miAppWidgetId + "_LAUNCH_APP_PKG_NAME", "");
                updateLaunchAppInWidget();
            }

            mbIsCallAction = sharedPrefs.getBoolean(miAppWidgetId + "_IS_CALL_ACTION", false);
            if (mbIsCallAction) {
                // The listener enables the edit icon and number in the same way. The lines below
                // repeat those steps so the state matches even when the box was already checked.
                cbCallAction.setChecked(true);
                miVwCallEdit.setEnabled(true);
                miVwCallEdit.setImageAlpha(200);
                mtViewCallNumber.setEnabled(true);

                // The key suffix must match the one written by Save and the one read by
                // WorldClockListActivity.
                msCallActionNumber = sharedPrefs.getString(miAppWidgetId + "_CALL_ACTION_NUMBER_TAG", "");
                mtViewCallNumber.setText(msCallActionNumber);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen closes as soon as it is hidden, for example by the home button, so unsaved
        // choices are dropped and the canceled result stands.
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each color button sets both the stored resource id and the preview, so the preview
        // always shows what Save will write.
        switch (v.getId()) {
            case R.id.cfg_worldClock_YellowImageBtn:
                miTicketColorResId = R.drawable.bg_ticket_2x1_yellow;
                miVwPreview.setImageResource(R.drawable.bg_ticket_2x1_yellow);
                break;

            case R.id.cfg_worldClock_RedImageBtn:
                miTicketColorResId = R.drawable.bg_ticket_2x1_red;
                miVwPreview.setImageResource(R.drawable.bg_ticket_2x1_red);
                break;

            case R.id.cfg_worldClock_GreenImageBtn:
                miTicketColorResId = R.drawable.bg_ticket_2x1_green;
                miVwPreview.setImageResource(R.drawable.bg_ticket_2x1_green);
                break;

            case R.id.cfg_worldClock_BrownImageBtn:
                miTicketColorResId = R.drawable.bg_ticket_2x1_brown;
                miVwPreview.setImageResource(R.drawable.bg_ticket_2x1_brown);
                break;

            case R.id.cfg_worldClock_LightgreyImageBtn:
                miTicketColorResId = R.drawable.bg_ticket_2x1_lightgrey;
                miVwPreview.setImageResource(R.drawable.bg_ticket_2x1_lightgrey);
                break;

            case R.id.cfg_worldClock_DarkgreyImageBtn:
                miTicketColorResId = R.drawable.bg_ticket_2x1_darkgrey;
                miVwPreview.setImageResource(R.drawable.bg_ticket_2x1_darkgrey);
                break;

            case R.id.cfg_worldClock_SaveButton:

                // onItemSelected writes msTimeZone even while the toggle is on, so the marker is
                // forced here to keep device time in effect.
                if (mtBtnMyTime.isChecked()) {
                    msTimeZone = "Time";
                }

                SharedPreferences sharedPrefs = getSharedPreferences("dh.widget.clock.WorldClockAppWidgetProvider", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPrefs.edit();
                // The package name and number are written even when their flags are false, so they
                // return if the option is switched on again later.
                editor.putString(Integer.toString(miAppWidgetId), msTimeZone);
                editor.putInt(miAppWidgetId + "_COLOR", miTicketColorResId);
                editor.putBoolean(miAppWidgetId + "_IS_LAUNCH_APP", mbIsLaunchApp);
                editor.putString(miAppWidgetId + "_LAUNCH_APP_PKG_NAME", msLaunchAppPkgName);
                editor.putBoolean(miAppWidgetId + "_IS_CALL_ACTION", mbIsCallAction);
                editor.putString(miAppWidgetId + "_CALL_ACTION_NUMBER_TAG", msCallActionNumber);
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                editor.apply();

                AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(this);
                // The widget is redrawn only after the new values have been stored.
                WorldClockAppWidgetProvider.updateAppWidget(this, appWidgetMgr, miAppWidgetId);

                intent = new Intent();
                // The widget host expects the same widget id back with RESULT_OK before it keeps
                // the widget.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, miAppWidgetId);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.cfg_worldClock_CancelButton:
                finish();
                break;

            case R.id.cfg_worldClock_CallEditImageView:
                // Get the layout inflater
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                // No parent is passed because the dialog supplies its own container for the view.
                View callNumberView = inflater.inflate(R.layout.dialog_call_number, null);
                builder.setView(callNumberView);
                final EditText callNumberEditText = callNumberView.findViewById(R.id.dig_callNumber_EditText);
                // Prefills the dialog with the current number so it can be edited rather than
                // retyped.
                callNumberEditText.setText(msCallActionNumber);

                // Add action buttons
                builder.setPositiveButton(getResources().getText(R.string.save),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the dialog's Save changes the number, and it still stays in
                                // memory until the screen's Save button stores it.
                                msCallActionNumber = callNumberEditText.getText().toString();
                                mtViewCallNumber.setText(msCallActionNumber);
                            }
                        });

                builder.setNegativeButton(getResources().getText(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });

                // Create Alert
                AlertDialog callNumDialog = builder.create();
                callNumDialog.show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves all three compound buttons and branches on the view id. It also runs
        // for the setChecked calls in onCreate whenever they change a state.
        if (buttonView.getId() == R.id.cfg_worldClock_MyTimeToggleBtn) {
            if (isChecked) {
                mSprTimeZones.setEnabled(false);
                msTimeZone = "Time";
            } else {
                mSprTimeZones.setEnabled(true);
                // Turning the toggle off takes the zone the spinner holds.
                msTimeZone = mSprTimeZones.getSelectedItem().toString();
            }
        }

        if (buttonView.getId() == R.id.cfg_worldClock_LaunchAppCheckBox) {

            // Only this flag decides what Save stores; the chosen package name is kept when the
            // box is cleared.
            mbIsLaunchApp = isChecked;

            if (isChecked) {
                // 스피너에 App List 가 없으면 목록을 채우고, 이미 채워져 있다면
                // Spinner 를 보이게 함.
                if (mSprLaunchApp.getAdapter() == null) {
                    // The package query runs only once per screen; later toggles only show or hide
                    // the spinner, which keeps its adapter.
                    updateLaunchAppInWidget();
                } else {
                    mSprLaunchApp.setVisibility(View.VISIBLE);
                }

            } else {
                // Checkbox 가 해제되면 Spinner 를 숨김.
                mSprLaunchApp.setVisibility(View.INVISIBLE);
            }
        }

        if (buttonView.getId() == R.id.cfg_worldClock_CallActionCheckBox) {
            if (isChecked) {
                // Mirrors the enabled state and alpha values set in onCreate for a saved call
                // action.
                mbIsCallAction = true;
                miVwCallEdit.setEnabled(true);
                miVwCallEdit.setImageAlpha(200);
                mtViewCallNumber.setEnabled(true);
            } else {
                mbIsCallAction = false;
                miVwCallEdit.setEnabled(false);
                miVwCallEdit.setImageAlpha(50);
                mtViewCallNumber.setEnabled(false);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.cfg_worldClock_TimezoneSpinner) {
            msTimeZone = parent.getItemAtPosition(position).toString();
        }

        if (parent.getId() == R.id.cfg_worldClock_LaunchAppListSpinner) {
            ApplicationInfo selectedApplicationInfo =
                    (ApplicationInfo) parent.getItemAtPosition(position);
            msLaunchAppPkgName = selectedApplicationInfo.packageName;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Shows each ApplicationInfo as the app's icon and label, both in the closed spinner and in
     * its drop-down. It keeps its own reference to the list so rows can be read by position.
     */
    private class LaunchAppListAdapter extends ArrayAdapter<ApplicationInfo> {

        private List<ApplicationInfo> mApplicationInfoList;

        LaunchAppListAdapter(Context context, int textViewResourceId, List<ApplicationInfo> aInfoList) {
            super(context, textViewResourceId, aInfoList);
            mApplicationInfoList = aInfoList;
        }

        @Override
        public View getView(int pos, View cView, ViewGroup parent) {
            // The recycled view is ignored, so every call inflates a new row and loads the icon
            // and label again.
            return getLaunchAppView(pos, parent);
        }

        @Override
        public View getDropDownView(int pos, View cView, ViewGroup parent) {
            return getLaunchAppView(pos, parent);
        }

        View getLaunchAppView(int pos, ViewGroup parent) {
            ApplicationInfo selectedApplicationInfo = mApplicationInfoList.get(pos);

            LayoutInflater layoutInflater = getLayoutInflater();
            View applicationInfoView =
                    layoutInflater.inflate(R.layout.config_spinner_app_list_item, parent, false);

            TextView appNameText =
                    applicationInfoView.findViewById(R.id.cfg_spinner_AppItemNameText);
            ImageView appIconImage =
                    applicationInfoView.findViewById(R.id.cfg_spinner_AppItemImage);
            appIconImage.setImageDrawable(selectedApplicationInfo.loadIcon(getPackageManager()));
            appNameText.setText(selectedApplicationInfo.loadLabel(getPackageManager()));

            return applicationInfoView;
        }
    }

    private ArrayList<ApplicationInfo> getLaunchableAppInfoList() {
        // Returns installed apps that have a launch intent, sorted by label without regard to
        // case.
        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<ApplicationInfo> lAppInfoList = new ArrayList<>();

        // getLaunchIntentForPackage returns null for packages without a launcher entry, so
        // services and libraries are skipped.
        for (ApplicationInfo applicationInfo : packages) {
            //add only launchable apps
            if (pm.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                lAppInfoList.add(applicationInfo);
            }
        }

        //Sort by Label Name
        Collections.sort(lAppInfoList, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo lAppInfo1, ApplicationInfo lAppInfo2) {
                // Labels are loaded again on every comparison. Ignoring case puts "camera" before
                // "Maps", while plain compareTo would put "Maps" first because 'M' is 77 and 'c'
                // is 99.
                String lsLabelName1 = lAppInfo1.loadLabel(pm).toString();
                String lsLabelName2 = lAppInfo2.loadLabel(pm).toString();

                return lsLabelName1.compareToIgnoreCase(lsLabelName2);
            }
        });

        return lAppInfoList;
    }

    private void updateLaunchAppInWidget() {
        // Rebuilds the launch spinner from the package manager and selects msLaunchAppPkgName. The
        // check box is disabled until the new adapter is in place.
        mSprLaunchApp.setVisibility(View.INVISIBLE); //spinner 를 먼저 숨기고
        mpBarLaunchApp.setVisibility(View.VISIBLE);
        mcBoxLaunchApp.setEnabled(false);  // check box 를 업데이트 하는 동안 비활성화

        //사용자가 실행할 수 있는 모든 앱 목록을 수신하고 기본적으로 레이블 이름을 기준으로 정렬합니다.
        // 실행할 응용프로그램을 선택할 수 있는 스피너.
        ArrayList<ApplicationInfo> appInfos = getLaunchableAppInfoList();
        int selectedPosition = 0;
        LaunchAppListAdapter launchAppListAdapter = new LaunchAppListAdapter(getApplicationContext(),
                R.layout.config_spinner_app_list_item, appInfos);

        // Leaves selectedPosition at the index of the first case-insensitive match, or at size
        // when none matches. For example, with three apps and no match it ends at 3.
        for (selectedPosition = 0; selectedPosition < appInfos.size(); selectedPosition++) {
            if (appInfos.get(selectedPosition).packageName.equalsIgnoreCase(msLaunchAppPkgName)) {
                break;
            }
        }
        // 저장된 앱이 목록에 없으면 첫 항목을 선택
        if (selectedPosition >= appInfos.size()) {
            // That out-of-range 3 becomes 0, so the first app is selected.
            selectedPosition = 0;
        }
        mSprLaunchApp.setVisibility(View.VISIBLE);
        mpBarLaunchApp.setVisibility(View.INVISIBLE);
        mSprLaunchApp.setAdapter(launchAppListAdapter);
        // Once the spinner reports this selection through onItemSelected, msLaunchAppPkgName takes
        // the selected app's name. A saved name that is not in the list is then replaced by the
        // first app's name.
        mSprLaunchApp.setSelection(selectedPosition);
        mcBoxLaunchApp.setEnabled(true);
    }
}

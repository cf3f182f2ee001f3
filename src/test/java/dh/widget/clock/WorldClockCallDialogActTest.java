/*
 * Checks the call confirmation activity that the widget opens. The activity must show the number
 * from the CALL_ACTION_NUMBER_TAG extra and start ACTION_CALL when CALL_PHONE is held. Without the
 * permission it must request CALL_PHONE, and it must fall back to ACTION_DIAL when the request is
 * denied or comes back empty. Each test builds the activity through its lifecycle with open, then
 * clicks its buttons or calls the permission callback directly.
 */
package dh.widget.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WorldClockCallDialogActTest {

    private static WorldClockCallDialogAct open(Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist before
        // findViewById.
        return Robolectric.buildActivity(WorldClockCallDialogAct.class, intent).setup().get();
    }

    private static Intent withNumber(String number) {
        return new Intent(RuntimeEnvironment.getApplication(), WorldClockCallDialogAct.class)
                .putExtra(WorldClockAppWidgetProvider.CALL_ACTION_NUMBER_TAG, number);
    }

    @Test
    public void showsTheNumberCallsItWhenGrantedAndCancelCloses() {
        // With the permission granted in advance, the call button should start the call without
        // requesting anything.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        WorldClockCallDialogAct act = open(withNumber("555-0100"));
        assertEquals("555-0100",
                ((TextView) act.findViewById(R.id.act_callDialogCallNumberTextView)).getText().toString());

        act.findViewById(R.id.act_callDialogCallButton).performClick();
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into a tel: URI unchanged.
        assertEquals("tel:555-0100", call.getDataString());

        act.findViewById(R.id.act_callDialogCancelButton).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void withoutPermissionItAsksAndCallsWhenGrantedElseOpensTheDialer() {
        // No permission is granted here, so the click is expected to record a request instead of
        // starting an activity.
        WorldClockCallDialogAct act = open(withNumber("555-0100"));
        act.findViewById(R.id.act_callDialogCallButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        // Robolectric only records the request, so the test delivers the result by calling the
        // callback itself.
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        // Empty arrays, as delivered when a request is interrupted, must also lead to the dialer.
        act.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(Intent.ACTION_DIAL, shadowOf(act).getNextStartedActivity().getAction());

        // The permission is granted in the shadow as well as in the result array, so the call is
        // expected whether the activity reads the array or checks the permission again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
    }

    @Test
    public void anIntentWithoutNumberShowsEmptyText() {
        // With no extra at all, the number view shows an empty string rather than "null".
        WorldClockCallDialogAct act = open(new Intent(RuntimeEnvironment.getApplication(), WorldClockCallDialogAct.class));
        assertEquals("", ((TextView) act.findViewById(R.id.act_callDialogCallNumberTextView)).getText().toString());
    }
}

/*
 * Robolectric tests that the package's launch intent opens AudioRecordActivity. With permissions
 * already granted, nothing is requested and initialisation runs at once. Without them, the
 * activity asks with request code 0 for PermisionUtil's list and holds initialisation back until
 * the result. A denial finishes the activity; a grant runs initialisation.
 */
package com.norretec.ut33udptest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Signs that initialisation ran: the rate spinner holds four entries with 48000 selected, and
     * the IP field shows getIP(), or is empty when that returns null.
     */
    private static void assertInitRan(AudioRecordActivity activity) {
        Spinner rates = activity.findViewById(R.id.samlpe_rate);
        assertEquals(4, rates.getCount());
        assertEquals("48000", rates.getSelectedItem());
        String ip = AudioRecordActivity.getIP();
        assertEquals(ip == null ? "" : ip, ((EditText) activity.findViewById(R.id.sendIp)).getText().toString());
    }

    @Test
    public void launcherStartsScreenWithOwnAddress() {
        assertEquals(AudioRecordActivity.class.getName(), Screen.launchIntent().getComponent().getClassName());
        AudioRecordActivity activity = Screen.launch(true).get();
        // Null means no permission request was made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertInitRan(activity);
    }

    @Test
    public void withoutPermissionsAsksThenDenialFinishesAndGrantRunsInit() {
        String[] asked = new PermisionUtil().PERMISSIONS_STORAGE;
        AudioRecordActivity denied = Screen.launch(false).get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);
        // An empty spinner shows that initialisation waits for the permission result.
        assertEquals(0, ((Spinner) denied.findViewById(R.id.samlpe_rate)).getCount());
        denied.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        // A second, separate launch is needed because the denied activity is already finishing.
        AudioRecordActivity granted = Screen.launch(false).get();
        granted.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(granted.isFinishing());
        assertInitRan(granted);
    }
}

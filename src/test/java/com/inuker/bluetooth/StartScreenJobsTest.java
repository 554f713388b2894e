/*
 * Checks three jobs of ConnectTypeActivity, the first screen opened by Harness.startApp. These are
 * opening and closing the policy screen, the developer password prompt raised by tapping the
 * version text, and exit on a second back press. Each test starts from Harness.reset with
 * Bluetooth on. Robolectric's ShadowDialog and ShadowToast expose the latest dialog and toast for
 * the assertions.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import com.inuker.bluetooth.NEWBLE.ServicePolicyInfoActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The privacy policy, developer mode and leaving from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenJobsTest {
    private ConnectTypeActivity app;

    @Before
    public void setUp() {
        Harness.reset();
        Harness.bluetoothOn();
        app = Harness.startApp().get();
    }

    @After
    public void tearDown() {
        Harness.finish();
    }

    private void tapVersion(int times) {
        for (int i = 0; i < times; i++) app.findViewById(R.id.tvVersion).performClick();
    }

    @Test
    public void policyOpensFromTheStartScreenAndGoesBack() {
        app.findViewById(R.id.tvYinSi).performClick();
        // The start screen only sends an intent. The policy activity is built from that intent by
        // hand so its text and back button can be checked.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ServicePolicyInfoActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ServicePolicyInfoActivity> policy = Robolectric.buildActivity(ServicePolicyInfoActivity.class, next).setup();
        TextView text = policy.get().findViewById(R.id.tvPolicy);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().length() > 0);
        policy.get().findViewById(R.id.tvBack).performClick();
        assertTrue(policy.get().isFinishing());
        policy.pause().stop().destroy();
    }

    @Test
    public void fiveVersionTapsAskTheDeveloperPasswordAndAWrongOneIsRefused() {
        // The dialog appears only on the fifth tap; four taps leave none.
        tapVersion(4);
        assertNull(ShadowDialog.getLatestDialog());
        tapVersion(1);
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check.isShowing());
        ((EditText) check.findViewById(R.id.edPwd)).setText("000000");
        // A wrong password keeps the dialog open, shows the error toast and stores nothing under
        // IS_DEVELOPER_CHECKED.
        check.findViewById(R.id.tvConfirm).performClick();
        assertTrue(check.isShowing());
        assertEquals(app.getString(R.string.mima_cuowu), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE);
        assertFalse(SharedPreferencesUtil.queryBooleanValue(prefs, "IS_DEVELOPER_CHECKED"));
        check.dismiss();

        // Once the flag is stored, five more taps raise no new dialog, so the latest dialog is
        // still the old one.
        SharedPreferencesUtil.keepShared(prefs, "IS_DEVELOPER_CHECKED", true);
        tapVersion(5);
        assertEquals(check, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backTwiceWithinASecondExits() throws Exception {
        // The sleep puts more than a second between start and the first press, which only shows
        // the toast. A second press straight after finishes the activity.
        Thread.sleep(1100);
        app.onBackPressed();
        assertFalse(app.isFinishing());
        assertEquals(app.getString(R.string.zaici_tuichu), ShadowToast.getTextOfLatestToast());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}

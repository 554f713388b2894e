/*
 * Checks that the launcher intent for the app's package resolves first to ConnectTypeActivity.
 * Once started, that screen must show the three connection mode entries, a count and the version
 * text. Bluetooth is not switched on here, and no pack is added.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Before
    public void setUp() {
        Harness.reset();
    }

    @After
    public void tearDown() {
        Harness.finish();
    }

    @Test
    public void launcherOpensStartScreenWithModeTabsCountAndVersion() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(ConnectTypeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name);
        ConnectTypeActivity activity = Harness.startApp().get();
        for (int id : new int[]{R.id.llSingleUnit, R.id.llParallel, R.id.llSeries}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // With no pack added, the count reads 0.
        assertEquals("0", ((TextView) activity.findViewById(R.id.tvNumber)).getText().toString());
        assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
    }
}

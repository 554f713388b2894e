/*
 * Drives MainControlActivity through Harness against one BatteryPack added to BatteryStandIn, and
 * checks two things. Each tab click must put the matching child screen inside the activity group.
 * The set-register read must repeat on a 5 s timer. Reads are counted in pack.requests(), which
 * holds every frame the pack received as hex text. So the test compares counts before and after
 * each idle period rather than totals.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.inuker.bluetooth.NEWBLE.LiveDataActivity;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.NEWBLE.SetValueActivity;
import com.inuker.bluetooth.NEWBLE.ZhuDongJunHengActivity;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.standin.BatteryPack;
import com.inuker.bluetooth.standin.BatteryStandIn;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The three tabs of MainControlActivity and its 5 s reads of the selected pack. */
@RunWith(RobolectricTestRunner.class)
public class MainControlTest {
    @Before
    public void setUp() {
        Harness.reset();
        Harness.bluetoothOn();
    }

    @After
    public void tearDown() {
        Harness.finish();
    }

    @Test
    public void tabsHostTheThreeScreensAndTheSetRegistersAreReadEveryFiveSeconds() {
        BatteryPack pack = BatteryStandIn.add(new BatteryPack("DL-BMS-6", "C0:00:00:00:00:06"));
        Harness.startApp();
        ActivityController<MainControlActivity> controller = Harness.connect(pack);
        MainControlActivity main = controller.get();
        assertSame(main, MainControlActivity.getInstance());
        Class<?>[] screens = {LiveDataActivity.class, SetValueActivity.class, ZhuDongJunHengActivity.class};
        // The order 0, 2, 1, 0 visits every tab and comes back to the first, so switching is
        // checked in both directions and onto an already built child. screens is indexed by tab,
        // while getNowShowViewNumber counts from 1.
        for (int tab : new int[]{0, 2, 1, 0}) {
            main.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
            Activity child = main.getCurrentActivity();
            assertTrue(screens[tab].isInstance(child));
            assertSame(main, child.getParent());
            assertEquals(tab + 1, main.getNowShowViewNumber());
        }

        // This is the read frame for 41 registers starting at 128, which is 0x80 through 0xA8: the
        // whole set block the pack is seeded with.
        String read = CreateCtrDataHelper.Companion.getReadDataByLocNumber(128, 41);
        int reads = Collections.frequency(pack.requests(), read);
        // One 5 s period must add exactly one such read.
        Harness.idle(5000);
        assertEquals(reads + 1, Collections.frequency(pack.requests(), read));
        // While the OTA flag is set, the timer sends no read.
        main.setOTAing(true);
        Harness.idle(5000);
        assertEquals(reads + 1, Collections.frequency(pack.requests(), read));
        main.setOTAing(false);
        // A paused activity sends no read either.
        controller.pause();
        Harness.idle(5000);
        assertEquals(reads + 1, Collections.frequency(pack.requests(), read));
        // Resuming sends the read at once: idle(0) runs only tasks already due, yet the count
        // rises by one.
        controller.resume();
        Harness.idle(0);
        assertEquals(reads + 2, Collections.frequency(pack.requests(), read));
    }
}

package com.inuker.bluetooth;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.DataAnalysisHelper;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.standin.BatteryPack;
import com.inuker.bluetooth.standin.BatteryStandIn;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The shared test harness: starts the app like a user, with the battery stand-in as the packs. */
public final class Harness {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Clears the stand-in, the preferences and the app's statics (call in @Before); animations are off, as on a
     * test phone, so time moves only in idle(ms). */
    public static void reset() {
        started.clear();
        ValueAnimator.setDurationScale(0);
        BatteryStandIn.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE).edit().clear().commit();
        DataAnalysisHelper.Companion.getDeviceStateMap().clear();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(ConnectTypeActivity.class, "connectTypeActivity", null);
        ReflectionHelpers.setStaticField(MainControlActivity.class, "mainControlActivity", null);
    }

    public static void bluetoothOn() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** The start screen, created and resumed, its first tasks run. */
    public static ActivityController<ConnectTypeActivity> startApp() {
        ActivityController<ConnectTypeActivity> c = Robolectric.buildActivity(ConnectTypeActivity.class).setup();
        started.add(c);
        idle(0);
        return c;
    }

    /**
     * Connects a pack as a tap on the scan list does (nowSelectDevice, then setBleCombination(mac, true)) after a
     * mode was chosen (single, if none was), stops the start screen as the phone does and returns the
     * MainControlActivity it started, created and resumed.
     */
    public static ActivityController<MainControlActivity> connect(BatteryPack pack) {
        ConnectTypeActivity app = ConnectTypeActivity.getInstance();
        if (app.getValueBySharedPreferences("CONNECT_TYPE").isEmpty()) app.saveValueBySharedPreferences("CONNECT_TYPE", "0");
        SearchResult device = new SearchResult(pack.address, pack.name);
        device.versions = BaseVolume.bytesToHexString(pack.scanRecord());
        for (SearchResult r : app.searchBle) {
            if (r.getAddress().equalsIgnoreCase(pack.address)) device = r;
        }
        app.nowSelectDevice = device;
        app.setBleCombination(pack.address, true);
        idle(1000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainControlActivity.class.getName(), next.getComponent().getClassName());
        for (ActivityController<?> c : started) {
            if (c.get() == app) c.pause().stop();
        }
        ActivityController<MainControlActivity> main = Robolectric.buildActivity(MainControlActivity.class, next).setup();
        started.add(main);
        idle(0);
        return main;
    }

    /** Runs the main looper for ms milliseconds of clock time (0: what is due now). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Pauses, stops and destroys what the harness started, newest first. */
    public static void finish() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            Stage s = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get());
            if (s == Stage.DESTROYED) continue;
            if (s == Stage.RESUMED) c.pause();
            if (s != Stage.STOPPED) c.stop();
            c.destroy();
        }
        started.clear();
        idle(0);
    }
}

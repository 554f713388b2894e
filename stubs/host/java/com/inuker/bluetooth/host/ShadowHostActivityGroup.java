// Robolectric host shadows (test/start support, not app code).
package com.inuker.bluetooth.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

/**
 * Lets the real ActivityGroup and its LocalActivityManager host child activities, and makes
 * getParent() answer the real parent: for the group itself, and for each child from before its
 * onCreate (a child keeps Robolectric's ShadowActivity, which answers the parent it was given).
 */
@Implements(ActivityGroup.class)
public class ShadowHostActivityGroup extends ShadowActivity {
    private static final ActivityLifecycleCallback CHILDREN = (activity, stage) -> {
        Activity parent = reflector(ParentReflector.class, activity).getParent();
        if (stage == Stage.PRE_ON_CREATE && parent != null) {
            ((ShadowActivity) Shadow.extract(activity)).setParent(parent);
        }
    };

    @RealObject
    private Activity realGroup;

    public ShadowHostActivityGroup() {
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(CHILDREN);
    }

    @Implementation
    @Override
    protected Activity getParent() {
        return reflector(ParentReflector.class, realGroup).getParent();
    }

    @ForType(Activity.class)
    interface ParentReflector {
        @Accessor("mParent")
        Activity getParent();
    }
}

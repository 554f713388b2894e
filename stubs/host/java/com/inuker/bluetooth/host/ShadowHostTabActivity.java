// Robolectric host shadows (test/start support, not app code).
package com.inuker.bluetooth.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's TabActivity shadow: getTabHost() is the real @android:id/tabhost. */
@Implements(TabActivity.class)
public class ShadowHostTabActivity extends ShadowHostActivityGroup {
}

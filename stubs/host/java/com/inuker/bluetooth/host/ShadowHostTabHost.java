// Robolectric host shadows (test/start support, not app code).
package com.inuker.bluetooth.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's recording TabHost shadow: the real TabHost adds tabs and switches them. */
@Implements(TabHost.class)
public class ShadowHostTabHost extends ShadowViewGroup {
}

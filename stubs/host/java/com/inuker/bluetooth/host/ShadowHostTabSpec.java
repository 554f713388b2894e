// Robolectric host shadows (test/start support, not app code).
package com.inuker.bluetooth.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's recording TabSpec shadow: the real spec keeps its indicator and content. */
@Implements(TabHost.TabSpec.class)
public class ShadowHostTabSpec {
}

/*
 * performClick sets the opened flag and reports the opening. The next time the window regains
 * focus while the flag is set, the flag is cleared and a close is reported. A close is therefore
 * reported only after a click, and focus changes without a prior click report nothing.
 */
package com.inuker.bluetooth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports when its drop-down opens (on click) and closes (when the window gets
 * the focus back).
 */
public class CustomSpinner extends Spinner {
    private OnSpinnerEventsListener listener;
    /**
     * Set only in performClick and cleared on the first regained focus after it, so a second focus
     * return reports nothing.
     */
    private boolean opened;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        opened = true;
        if (listener != null) {
            listener.onSpinnerOpened();
        }
        // The listener hears about the opening before the Spinner's own click handling runs.
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (opened && hasWindowFocus) {
            opened = false;
            if (listener != null) {
                listener.onSpinnerClosed();
            }
        }
    }

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }
}

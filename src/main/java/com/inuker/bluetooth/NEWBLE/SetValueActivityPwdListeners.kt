/*
 * Three CheckPwdDialog listeners, each carrying a pending action. The entered password is not read
 * here. When onClick is called, it marks the password as checked on MainControlActivity, so later
 * taps skip the dialog, and then runs the action.
 */
package com.inuker.bluetooth.NEWBLE

import android.view.View
import com.inuker.bluetooth.view.CheckPwdDialog

// A right control password marks the session as checked, then does what the click asked for.

class OnInitUI2SelectDianChiPwdListener(private val activity: SetValueActivity, private val view: View) : CheckPwdDialog.onClickListener {
    override fun onClick(pwd: String) {
        MainControlActivity.getInstance().setCheckedPwd(true)
        activity.deviceSelectMenu(view)
    }

    /**
     * Cancelling drops the pending action and leaves the password unchecked.
     */
    override fun onCancel() {
    }
}

class OnInitUI5VersionsPwdListener(private val activity: SetValueActivity) : CheckPwdDialog.onClickListener {
    override fun onClick(pwd: String) {
        MainControlActivity.getInstance().setCheckedPwd(true)
        activity.startOTA()
    }

    override fun onCancel() {
    }
}

/**
 * Holds the same location, value, view and tips that the click would have passed straight to
 * sureCtrAction.
 */
class OnSetClickListener5PwdListener(private val activity: SetValueActivity, private val loc: Int, private val value: Int, private val view: View, private val tips: String) : CheckPwdDialog.onClickListener {
    override fun onClick(pwd: String) {
        MainControlActivity.getInstance().setCheckedPwd(true)
        activity.sureCtrAction(loc, value, view, tips)
    }

    override fun onCancel() {
    }
}

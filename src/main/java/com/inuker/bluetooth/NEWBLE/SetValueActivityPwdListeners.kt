package com.inuker.bluetooth.NEWBLE

import android.view.View
import com.inuker.bluetooth.view.CheckPwdDialog

// A right control password marks the session as checked, then does what the click asked for.

class SetValueActivityInitUi2ClickPwdListener(private val activity: SetValueActivity, private val view: View) : CheckPwdDialog.onClickListener {
    override fun onClick(pwd: String) {
        MainControlActivity.getInstance().setCheckedPwd(true)
        activity.deviceSelectMenu(view)
    }

    override fun onCancel() {
    }
}

class SetValueActivityInitUi5Click4Listener(private val activity: SetValueActivity) : CheckPwdDialog.onClickListener {
    override fun onClick(pwd: String) {
        MainControlActivity.getInstance().setCheckedPwd(true)
        activity.startOTA()
    }

    override fun onCancel() {
    }
}

class SetValueActivityOnSetClickListener5OnClick1(private val activity: SetValueActivity, private val loc: Int, private val value: Int, private val view: View, private val tips: String) : CheckPwdDialog.onClickListener {
    override fun onClick(pwd: String) {
        MainControlActivity.getInstance().setCheckedPwd(true)
        activity.sureCtrAction(loc, value, view, tips)
    }

    override fun onCancel() {
    }
}

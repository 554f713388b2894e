/*
 * Toggles the switch shown by imgChongSwitch on page five. It reads the clicked view's tag as the
 * current state, flips the tag on the switch image and picks the matching confirmation text. It
 * then passes code 0xa5, the new state and that text to sureCtrAction, either directly or through
 * the password dialog's listener.
 */
package com.inuker.bluetooth.NEWBLE

import android.view.View
import android.widget.ImageView
import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.CheckPwdDialog

class OnInitUI5Chong(private val activity: SetValueActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        var sw = 0
        var tips= ""
        // A tag of "true" means the switch is on, so sw 0 asks to turn it off; any other tag,
        // including null (which becomes "null"), gives sw 1.
        if (v.tag.toString().toBoolean()) {
            sw = 0
            val imgPage5 = activity.view5.findViewById<ImageView>(R.id.imgChongSwitch)
            imgPage5.tag = false
            tips= activity.getString(R.string.queding_tingchong)
        } else {
            sw = 1
            val imgPage5 = activity.view5.findViewById<ImageView>(R.id.imgChongSwitch)
            imgPage5.tag = true
            tips= activity.getString(R.string.queding_kaichong)
        }
        // Without a checked password, OnSetClickListener5PwdListener carries the same code, state,
        // view and text until the dialog invokes it.
        if (MainControlActivity.getInstance()!!.isCheckedPwd()) {
            activity.sureCtrAction(0xa5, sw, v, tips)
        } else {
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            dialog.setOldPwd(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strControlPwd)
            dialog.setOnClickListener(OnSetClickListener5PwdListener(activity, 0xa5, sw, v, tips))
            dialog.show()
        }
    }
}

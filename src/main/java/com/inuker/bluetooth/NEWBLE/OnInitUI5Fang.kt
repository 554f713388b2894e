/*
 * Toggles the switch shown by imgFangSwitch on page five, as the imgChongSwitch handler does but
 * with code 0xa6. The clicked view's tag gives the current state, the image tag is flipped, and
 * the stop or start text is chosen before sureCtrAction runs, either directly or after the
 * password dialog.
 */
package com.inuker.bluetooth.NEWBLE

import android.view.View
import android.widget.ImageView
import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.CheckPwdDialog

class OnInitUI5Fang(private val activity: SetValueActivity) : View.OnClickListener {


    override fun onClick(v: View) {
        var sw=0
        var tips= ""
        // A "true" tag yields sw 0 (turn off), while anything else, null included, yields sw 1
        // (turn on).
        if (v.tag.toString().toBoolean()) {
            sw=0
            val imgPage5 = activity.view5.findViewById<ImageView>(R.id.imgFangSwitch)
            imgPage5.tag = false
            tips= activity.getString(R.string.queding_tingfang)
        } else {
            sw = 1
            val imgPage5 = activity.findViewById<ImageView>(R.id.imgFangSwitch)
            imgPage5.tag = true
            tips= activity.getString(R.string.queding_kaifang)
        }
        // Code 0xa6 goes with sw and the tip, either straight to sureCtrAction or stored in the
        // dialog listener.
        if (MainControlActivity.getInstance()!!.isCheckedPwd()) {
            activity.sureCtrAction(0xa6, sw, v, tips)
        } else {
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            dialog.setOldPwd(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strControlPwd)
            dialog.setOnClickListener(OnSetClickListener5PwdListener(activity, 0xa6, sw, v, tips))
            dialog.show()
        }
    }


}

/*
 * Handles page-five command buttons whose tag holds a hex command code. It chooses a confirmation
 * text for that code and passes the code, the value 0 and the text to sureCtrAction, either at
 * once or after a password dialog.
 */
package com.inuker.bluetooth.NEWBLE

import android.view.View
import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.CheckPwdDialog

class OnSetClickListener5(private val activity: SetValueActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The tag is parsed in base 16, so "f2" gives 0xf2 (242); a missing or non-hex tag throws
        // NumberFormatException.
        val loc = v?.tag.toString().toInt(16)
        var tips= ""
        // Codes other than 0xf0, 0xf2 and 0xf3 keep an empty text but are still sent.
        when (loc) {
            0xf0 -> {
                tips= activity.getString(R.string.queding_chongqi)
            }
            0xf2 -> {
                tips= activity.getString(R.string.queding_qingling)
            }
            0xf3 -> {
                tips= activity.getString(R.string.queding_huifu)
            }
        }
        if (MainControlActivity.getInstance()!!.isCheckedPwd()) {
            activity.sureCtrAction(loc, 0, v!!, tips)
        } else {
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            dialog.setOldPwd(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strControlPwd)
            dialog.setOnClickListener(OnSetClickListener5PwdListener(activity, loc, 0, v!!, tips))
            dialog.show()
        }
    }
}

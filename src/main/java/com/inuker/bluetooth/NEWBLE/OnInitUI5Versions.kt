/*
 * Handles the firmware-update button. When the settings screen flags an update as needed, it
 * starts the OTA at once if the password was already checked, and otherwise only after the
 * password dialog. When no update is needed, the tap does nothing.
 */
package com.inuker.bluetooth.NEWBLE

import android.view.View
import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.CheckPwdDialog

class OnInitUI5Versions(private val activity: SetValueActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        //升级
        if (activity.needOTA) {
            if (MainControlActivity.getInstance()!!.isCheckedPwd()) {
                activity.startOTA()
            } else {
                val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
                dialog.setOldPwd(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strControlPwd)
                dialog.setOnClickListener(OnInitUI5VersionsPwdListener(activity))
                dialog.show()
            }
        }
    }
}

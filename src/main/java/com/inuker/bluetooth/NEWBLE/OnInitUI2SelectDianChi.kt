/*
 * Handles a click on the page-two selector: if its companion text view is visible, it opens the
 * device select menu, either at once when the password is already checked or after a password
 * dialog that is given the stored control password.
 */
package com.inuker.bluetooth.NEWBLE

import android.view.View
import android.widget.TextView
import com.inuker.bluetooth.R
import com.inuker.bluetooth.data.DataAnalysisHelper
import com.inuker.bluetooth.view.CheckPwdDialog

class OnInitUI2SelectDianChi(private val activity: SetValueActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        val tvCtrV2 = activity.view2.findViewById<TextView>(R.id.tvDianLeiV2)
        // 电流控件隐藏时不响应
        if(tvCtrV2.visibility== View.INVISIBLE){
            return
        }
        if (MainControlActivity.getInstance()!!.isCheckedPwd()) {
            activity.deviceSelectMenu(v)
        } else {
            val dialog = CheckPwdDialog(activity.mContext, R.style.dialog_style)
            // The !! throws if the selected device has no entry in the state map.
            dialog.setOldPwd(DataAnalysisHelper.getDeviceStateMap()[ConnectTypeActivity.getInstance().nowSelectDevice.address]!!.strControlPwd)
            dialog.setOnClickListener(OnInitUI2SelectDianChiPwdListener(activity, v))
            dialog.show()
        }
    }
}

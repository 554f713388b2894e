/*
 * Sends a read request built from 209 and 2 to the selected device's connection on click.
 */
package com.inuker.bluetooth.NEWBLE

import android.view.View
import com.inuker.bluetooth.data.CreateCtrDataHelper

// 获取当前的协议类型

object ReadCommunicationModeProtocolTypeListener : View.OnClickListener {

    override fun onClick(v: View?) {
        // 获取当前的协议类型
        val data = CreateCtrDataHelper.getReadDataByLocNumber(209, 2)
            // With no connection stored for that address, the safe call skips sending.
            ConnectTypeActivity.getInstance().bleCombination[ConnectTypeActivity.getInstance().nowSelectDevice.address]?.startSendData(data)
    }
}

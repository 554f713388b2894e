package com.inuker.bluetooth.NEWBLE

import com.inuker.bluetooth.R

/**
 * Runs 5 s after the OTA threads' stop message: closes the progress, tells the user and closes the
 * main control screen, since the pack restarts and must be connected again.
 */
class OTASucceedRunnableTask(private val activity: SetValueActivity) : Runnable {
    override fun run() {
        activity.loadingDialog.dismissAndTime()
        activity.showToast(activity.getString(R.string.ota_jieshu))
        MainControlActivity.getInstance()?.finish()
    }
}

/*
 * Runnable that opens ConnectTypeActivity, then closes the owner's activity.
 */
package com.inuker.bluetooth.NEWBLE

import android.content.Intent

class WelcomeGpsRunnable(val owner: OpenGpsCheck) : Runnable {

    override fun run() {

        owner.activity.startActivity(Intent(owner.activity.mContext,ConnectTypeActivity().javaClass))
        // Finishing keeps Back from returning to this activity.
        owner.activity.finish()

    }
}

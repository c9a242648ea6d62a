/*
 * Opens the lock screen activity whenever the screen-off broadcast arrives; any other action is
 * ignored.
 */
package com.selretro.wisdom.lock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        handleCommandIntent(intent, context)
    }

    private fun handleCommandIntent(intent: Intent, context: Context) {
        if (Intent.ACTION_SCREEN_OFF == intent.action) {
            var lockIntent = Intent(context, LockActivity::class.java)
            // A receiver's context is not an activity, so starting one needs the new-task flag.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(lockIntent)
        }
    }
}

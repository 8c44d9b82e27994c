package at.fenvaria.eventbert.beacon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the alarm MainActivity.scheduleBeaconServiceTermination sets for the end of the day:
 * beacon tracking stops then.
 */
class BeaconServiceStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        context.stopService(Intent(context, EVBBeaconService::class.java))
    }
}

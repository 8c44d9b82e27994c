package at.fenvaria.eventbert.notification

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.mapviewitem.MapViewItem

/**
 * Proximity alerts for the synced map items: ProximityReceiver gets a broadcast when the device
 * enters or leaves an item's circle (range metres around its position). Only items with an enter
 * or a leave message get an alert.
 */
object ProximityNotificationUtils {

    /**
     * Needs the fine location permission; without it no alert is registered.
     */
    fun setProximityAlerts(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (item in SyncManager.mapViewItemList ?: return) {
            val header = item.mapViewItemHeader
            if (!header.deleted && hasMessage(item)) {
                // An expiration of -1 keeps the alert until it is removed.
                locationManager.addProximityAlert(header.latitude, header.longitude, header.range.toFloat(), -1, buildPendingIntent(context, item))
            }
        }
    }

    /**
     * Removing an alert needs a PendingIntent that matches the registered one: the same receiver,
     * action and request code (the map item id).
     */
    fun cancelProximityAlerts(context: Context) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (item in SyncManager.mapViewItemList ?: return) {
            if (hasMessage(item)) {
                locationManager.removeProximityAlert(buildPendingIntent(context, item))
            }
        }
    }

    private fun hasMessage(item: MapViewItem): Boolean {
        return item.mapViewItemHeader.onEnterMessage != null || item.mapViewItemHeader.onLeaveMessage != null
    }

    private fun buildPendingIntent(context: Context, item: MapViewItem): PendingIntent {
        val intent = Intent(context, ProximityReceiver::class.java)
        intent.setAction(ProximityReceiver.PROXIMITY_ALERT)
        intent.putExtra(ProximityReceiver.MAP_ITEM_ID, item.mapViewItemHeader.id)
        intent.putExtra(ProximityReceiver.LOCATION_TITLE, item.mapViewItemHeader.title)
        intent.putExtra(ProximityReceiver.ENTERING_MESSAGE, item.mapViewItemHeader.onEnterMessage)
        intent.putExtra(ProximityReceiver.LEAVING_MESSAGE, item.mapViewItemHeader.onLeaveMessage)
        // The location manager adds KEY_PROXIMITY_ENTERING when it sends the intent, which an
        // immutable PendingIntent would drop. FLAG_UPDATE_CURRENT keeps the registered one, so
        // cancelling finds it.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, item.mapViewItemHeader.id.toInt(), intent, flags)
    }
}

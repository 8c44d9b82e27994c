package at.fenvaria.eventbert.beacon

import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Region

/**
 * Registered through EVBBeaconService.registerBeaconRangedCallback; called after every ranging
 * cycle with the nearest beacon and the room it was found in (null when none).
 */
interface BeaconRangingCallback {
    fun onBeaconRanged(beacons: Collection<Beacon>, region: Region, nearestBeacon: Beacon?, currentRoom: AgendaItemRoom?)
}

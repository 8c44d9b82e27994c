package at.fenvaria.eventbert.apiclient

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.ChallengeBeaconRegion

@Dao
abstract class ChallengeBeaconRegionDao {
    @Query("SELECT * FROM challenge_beacon_region")
    abstract fun getAllChallengeBeaconRegions(): List<ChallengeBeaconRegion>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(challengeBeaconRegions: List<ChallengeBeaconRegion>)
}

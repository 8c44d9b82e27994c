package at.fenvaria.eventbert.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import at.fenvaria.eventbert.apiclient.ChallengeBeaconRegionDao
import at.fenvaria.eventbert.apiclient.RoomBeaconRegionDao
import at.fenvaria.eventbert.dao.AgendaItemDao
import at.fenvaria.eventbert.dao.AgendaItemRoomDao
import at.fenvaria.eventbert.dao.BeaconRegionDao
import at.fenvaria.eventbert.dao.BlogDao
import at.fenvaria.eventbert.dao.CalendarDao
import at.fenvaria.eventbert.dao.CalendarEventDao
import at.fenvaria.eventbert.dao.CollectionDao
import at.fenvaria.eventbert.dao.ContentObjectDao
import at.fenvaria.eventbert.dao.FavoriteDao
import at.fenvaria.eventbert.dao.LoggedBeaconDao
import at.fenvaria.eventbert.dao.MapViewItemDao
import at.fenvaria.eventbert.dao.MarketPlaceDao
import at.fenvaria.eventbert.dao.MenuItemDao
import at.fenvaria.eventbert.dao.NotificationDao
import at.fenvaria.eventbert.dao.QuizDao
import at.fenvaria.eventbert.dao.StylingDao
import at.fenvaria.eventbert.dao.TimelineDao
import at.fenvaria.eventbert.dao.TimelinePostingDao
import at.fenvaria.eventbert.dao.TimelineReactionDao

/**
 * Room keeps one table per entity listed here. Changing this list or any entity's columns needs a
 * higher version, which must stay equal to DatabaseHandler.db_version. The builder in
 * DatabaseHandler registers no migrations, so every version change drops all tables and their
 * rows.
 */
@Database(
    entities = [
        StylingContainer::class,
        RoomFloorContainer::class,
        AgendaItemRoomContainer::class,
        AgendaItemHeaderContainer::class,
        AgendaItemContainer::class,
        MenuItemContainer::class,
        BlogPostContainer::class,
        BlogHeaderContainer::class,
        NotificationContainer::class,
        QuizContainer::class,
        QuizResponseEntryContainer::class,
        QuizResponseContainer::class,
        QuestionPageContainer::class,
        QuestionContainer::class,
        BeaconRegionContainer::class,
        MarketPlaceContainer::class,
        MarketPlaceEntryContainer::class,
        LoggedBeaconContainer::class,
        MapViewItemContainer::class,
        ContentObjectContainer::class,
        CollectionContainer::class,
        ChallengePageContainer::class,
        ChallengeBeaconRegionContainer::class,
        TimelineContainer::class,
        TimelinePostingContainer::class,
        TimelineReactionContainer::class,
        FavoriteContainer::class,
        CalendarContainer::class,
        CalendarEventContainer::class,
    ], version = 41)
/**
 * Room applies these converters to every entity and DAO of this database, for column types it
 * cannot store directly.
 */
@TypeConverters(RoomTypeConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun stylingDao(): StylingDao
    abstract fun roomDao(): AgendaItemRoomDao
    abstract fun agendaItemDao(): AgendaItemDao
    abstract fun menuItemDao(): MenuItemDao
    abstract fun blogDao(): BlogDao
    abstract fun notificationDao(): NotificationDao
    abstract fun quizDao(): QuizDao
    abstract fun beaconRegionDao(): BeaconRegionDao
    abstract fun marketPlaceDao(): MarketPlaceDao
    abstract fun loggedBeaconDao(): LoggedBeaconDao
    abstract fun mapViewItemDao(): MapViewItemDao
    abstract fun contentObjectDao(): ContentObjectDao
    abstract fun collectionDao(): CollectionDao
    abstract fun challengeBeaconRegionDao(): ChallengeBeaconRegionDao
    abstract fun roomBeaconRegionDao(): RoomBeaconRegionDao
    abstract fun timelineDao(): TimelineDao
    abstract fun timelinePostingDao(): TimelinePostingDao
    abstract fun timelineReactionDao(): TimelineReactionDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun calendarDao(): CalendarDao
    abstract fun calendarEventDao(): CalendarEventDao
}

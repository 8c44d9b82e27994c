/*
 * Declares the Room database for the app: every class in the entity list becomes a table, and the
 * schema version comes from DatabaseHandler.db_version. The abstract DAO accessors are implemented
 * by Room, and callers reach them through the instance that DatabaseHandler.createDB builds and
 * getDB returns. Any change to the entity list, or to an entity's fields, changes the schema, so
 * it has to go together with a raise of db_version. DatabaseHandler registers no Migration
 * objects, so a raised version drops and recreates every table listed here on the next open.
 */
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
import at.fenvaria.eventbert.data.Answer
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.ChallengeBeaconRegion
import at.fenvaria.eventbert.data.Choice
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.EstimationAnswer
import at.fenvaria.eventbert.data.Hint
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.Region
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader
import at.fenvaria.eventbert.data.agendaitem.BeaconRegion
import at.fenvaria.eventbert.data.agendaitem.FavoriteCrossReference
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion
import at.fenvaria.eventbert.data.beacon.LoggedBeacon
import at.fenvaria.eventbert.data.blog.BlogContentCrossReference
import at.fenvaria.eventbert.data.blog.BlogHeader
import at.fenvaria.eventbert.data.calendar.CalendarEventContentCrossReference
import at.fenvaria.eventbert.data.calendar.CalendarEventHeader
import at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader
import at.fenvaria.eventbert.data.collection.CollectionHeader
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemContentCrossReference
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemHeader
import at.fenvaria.eventbert.data.marketplace.MarketPlaceHeader
import at.fenvaria.eventbert.data.marketplace.MarketPlacePosting
import at.fenvaria.eventbert.data.marketplace.MarketPlacePostingCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCalendarCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemHeader
import at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference
import at.fenvaria.eventbert.data.timeline.TimelineHeader
import at.fenvaria.eventbert.data.timeline.TimelinePosting
import at.fenvaria.eventbert.data.timeline.TimelinePostingCrossReference
import at.fenvaria.eventbert.data.timeline.TimelineReaction

/**
 * The entity list and the version are checked together when the database is opened. With the
 * destructive fallback set in DatabaseHandler.createDB, a device holding version 40 that opens
 * version 41 loses all rows in all of these tables, not only in the changed one. Cross-reference
 * classes hold the links between headers, such as menu items to blogs or agenda items to rooms, so
 * a new kind of link needs its own class here.
 */
@Database(
    entities = [
        MenuItemHeader::class,
        MenuItemBlogCrossReference::class,
        MenuItemCalendarCrossReference::class,
        MenuItemCollectionCrossReference::class,
        MenuItemContentCrossReference::class,
        MenuItemQuizCrossReference::class,
        Styling::class,
        Notification::class,
        ContentObject::class,
        AgendaItemHeader::class,
        AgendaItemContentCrossReference::class,
        AgendaItemRoomCrossReference::class,
        FavoriteHeader::class,
        FavoriteCrossReference::class,
        AgendaItemRoomHeader::class,
        RoomBeaconRegion::class,
        AgendaItemRoomBeaconRegionCrossReference::class,
        BeaconRegion::class,
        Quiz::class,
        Challenge::class,
        Region::class,
        ChallengeBeaconRegion::class,
        EstimationAnswer::class,
        Choice::class,
        Answer::class,
        Hint::class,
        CollectionHeader::class,
        CollectionQuizCrossReference::class,
        EventbertCalendarHeader::class,
        EventbertCalendarCalendarEventCrossReference::class,
        CalendarEventHeader::class,
        CalendarEventContentCrossReference::class,
        BlogHeader::class,
        BlogContentCrossReference::class,
        MarketPlaceHeader::class,
        MarketPlacePosting::class,
        MarketPlacePostingCrossReference::class,
        MapViewItemHeader::class,
        MapViewItemContentCrossReference::class,
        TimelineHeader::class,
        TimelinePosting::class,
        TimelinePostingCrossReference::class,
        TimelineReaction::class,
        LoggedBeacon::class,
    ], version = DatabaseHandler.db_version)
/**
 * The converters apply to the whole database, so every entity field and DAO query parameter can
 * use them. A type that SQLite cannot store and that Converters does not handle will not pass
 * Room's checks.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun stylingDao(): StylingDao
    // "room" here means an agenda item room (AgendaItemRoomDao), not the Room library.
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
    // This accessor and roomBeaconRegionDao return DAO types from the apiclient package, unlike
    // the rest, which come from the dao package.
    abstract fun challengeBeaconRegionDao(): ChallengeBeaconRegionDao
    abstract fun roomBeaconRegionDao(): RoomBeaconRegionDao
    abstract fun timelineDao(): TimelineDao
    abstract fun timelinePostingDao(): TimelinePostingDao
    abstract fun timelineReactionDao(): TimelineReactionDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun calendarDao(): CalendarDao
    abstract fun calendarEventDao(): CalendarEventDao
}

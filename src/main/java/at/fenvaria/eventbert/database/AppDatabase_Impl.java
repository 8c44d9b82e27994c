/*
 * Implements the app's Room database: it creates and checks the SQLite schema, handles the
 * open-helper lifecycle, clears every table on request and hands out one lazily built DAO per
 * accessor. On a new file RoomOpenHelper runs createAllTables and then onCreate, and on every open
 * onOpen turns on foreign keys and starts invalidation tracking. After migrations,
 * onValidateSchema compares each expected table layout with the stored one and stops at the first
 * difference. The entity tables are listed in five places (create, drop, validate, invalidation
 * tracker, clear), and the lists must agree. The DAO getters share this object's monitor and cache
 * their instances in volatile fields.
 */
package at.fenvaria.eventbert.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import at.fenvaria.eventbert.apiclient.ChallengeBeaconRegionDao;
import at.fenvaria.eventbert.apiclient.ChallengeBeaconRegionDao_Impl;
import at.fenvaria.eventbert.apiclient.RoomBeaconRegionDao;
import at.fenvaria.eventbert.apiclient.RoomBeaconRegionDao_Impl;
import at.fenvaria.eventbert.dao.AgendaItemDao;
import at.fenvaria.eventbert.dao.AgendaItemDao_Impl;
import at.fenvaria.eventbert.dao.AgendaItemRoomDao;
import at.fenvaria.eventbert.dao.AgendaItemRoomDao_Impl;
import at.fenvaria.eventbert.dao.BeaconRegionDao;
import at.fenvaria.eventbert.dao.BeaconRegionDao_Impl;
import at.fenvaria.eventbert.dao.BlogDao;
import at.fenvaria.eventbert.dao.BlogDao_Impl;
import at.fenvaria.eventbert.dao.CalendarDao;
import at.fenvaria.eventbert.dao.CalendarDao_Impl;
import at.fenvaria.eventbert.dao.CalendarEventDao;
import at.fenvaria.eventbert.dao.CalendarEventDao_Impl;
import at.fenvaria.eventbert.dao.CollectionDao;
import at.fenvaria.eventbert.dao.CollectionDao_Impl;
import at.fenvaria.eventbert.dao.ContentObjectDao;
import at.fenvaria.eventbert.dao.ContentObjectDao_Impl;
import at.fenvaria.eventbert.dao.FavoriteDao;
import at.fenvaria.eventbert.dao.FavoriteDao_Impl;
import at.fenvaria.eventbert.dao.LoggedBeaconDao;
import at.fenvaria.eventbert.dao.LoggedBeaconDao_Impl;
import at.fenvaria.eventbert.dao.MapViewItemDao;
import at.fenvaria.eventbert.dao.MapViewItemDao_Impl;
import at.fenvaria.eventbert.dao.MarketPlaceDao;
import at.fenvaria.eventbert.dao.MarketPlaceDao_Impl;
import at.fenvaria.eventbert.dao.MenuItemDao;
import at.fenvaria.eventbert.dao.MenuItemDao_Impl;
import at.fenvaria.eventbert.dao.NotificationDao;
import at.fenvaria.eventbert.dao.NotificationDao_Impl;
import at.fenvaria.eventbert.dao.QuizDao;
import at.fenvaria.eventbert.dao.QuizDao_Impl;
import at.fenvaria.eventbert.dao.StylingDao;
import at.fenvaria.eventbert.dao.StylingDao_Impl;
import at.fenvaria.eventbert.dao.TimelineDao;
import at.fenvaria.eventbert.dao.TimelineDao_Impl;
import at.fenvaria.eventbert.dao.TimelinePostingDao;
import at.fenvaria.eventbert.dao.TimelinePostingDao_Impl;
import at.fenvaria.eventbert.dao.TimelineReactionDao;
import at.fenvaria.eventbert.dao.TimelineReactionDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends AppDatabase and implements the DAO accessors it declares, plus RoomDatabase's schema,
 * invalidation, clearing, converter and migration hooks; every DAO it returns is built with this
 * database object.
 */
@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is set at most once by its getter. volatile makes the write
   * inside the synchronized block visible to the unlocked first read in other threads, which the
   * double-checked getters rely on to never return a half-built DAO.
   */
  private volatile AgendaItemDao _agendaItemDao;

  private volatile MapViewItemDao _mapViewItemDao;

  private volatile MenuItemDao _menuItemDao;

  private volatile ContentObjectDao _contentObjectDao;

  private volatile FavoriteDao _favoriteDao;

  /**
   * Backs roomDao(); the field name follows its AgendaItemRoomDao type, not the getter's name.
   */
  private volatile AgendaItemRoomDao _agendaItemRoomDao;

  private volatile StylingDao _stylingDao;

  private volatile QuizDao _quizDao;

  private volatile BeaconRegionDao _beaconRegionDao;

  private volatile CollectionDao _collectionDao;

  /**
   * This DAO type and the ChallengeBeaconRegionDao below are imported from the apiclient package,
   * while the other DAO types come from the dao package.
   */
  private volatile RoomBeaconRegionDao _roomBeaconRegionDao;

  private volatile ChallengeBeaconRegionDao _challengeBeaconRegionDao;

  private volatile BlogDao _blogDao;

  private volatile NotificationDao _notificationDao;

  private volatile CalendarDao _calendarDao;

  private volatile CalendarEventDao _calendarEventDao;

  private volatile MarketPlaceDao _marketPlaceDao;

  private volatile TimelineDao _timelineDao;

  private volatile TimelinePostingDao _timelinePostingDao;

  private volatile TimelineReactionDao _timelineReactionDao;

  /**
   * Last cached DAO. No line in this class resets any of these fields, so for the lifetime of this
   * database object each getter keeps returning the first instance it built.
   */
  private volatile LoggedBeaconDao _loggedBeaconDao;

  /**
   * Builds the open helper that Room uses for all access to the file. The schema callbacks below
   * are wrapped in a RoomOpenHelper, that callback goes into a configuration with the context and
   * database name, and the factory supplied through the builder configuration creates the helper.
   * Nothing is opened here: the file is created, upgraded or validated the first time a readable
   * or writable database is requested from the returned helper.
   */
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(
      @NonNull final DatabaseConfiguration configuration) {
    // RoomOpenHelper drives the delegate: 41 is the schema version it hands to the platform
    // helper, and the two strings after the delegate are the identity hash and the legacy hash. On
    // open the identity hash stored in room_master_table is compared with the first string.
    // createAllTables writes that same value, so the two literals must always change together or
    // an existing file will be rejected.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(41) {
      // Runs when the file has no schema yet, and again after dropAllTables during a destructive
      // migration. Each statement uses IF NOT EXISTS, so an object that is already present is
      // skipped rather than raising an error. Statement order is free: SQLite accepts a REFERENCES
      // clause to a table created later in this method, because foreign keys are checked only when
      // rows change.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // menuitem_header is keyed on menuItemId without AUTOINCREMENT, so every inserted row must
        // bring its own id, and a second row with the same id conflicts. icon, url, headerImg,
        // quiz_position, publishDate and unpublishDate are the only nullable columns. time_line,
        // deleted and disable_pull_to_refresh are required integers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `menuitem_header` (`menuItemId` INTEGER NOT NULL, `title` TEXT NOT NULL, `icon` TEXT, `seqnbr` INTEGER NOT NULL, `type` TEXT NOT NULL, `url` TEXT, `time_line` INTEGER NOT NULL, `headerImg` TEXT, `deleted` INTEGER NOT NULL, `quiz_position` TEXT, `publishDate` TEXT, `unpublishDate` TEXT, `disable_pull_to_refresh` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`))");
        // The composite primary key (menuItemId, blogId) rejects a duplicate pair and also serves
        // lookups that start from a menu item. No foreign key is declared, so a row may name a
        // menuItemId or blogId that has no header row, and deleting a header leaves its pairs in
        // place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemBlogCrossReference` (`menuItemId` INTEGER NOT NULL, `blogId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `blogId`))");
        // The reversed (blogId, menuItemId) index serves lookups that start from a blog, which the
        // primary key's leading menuItemId column cannot answer on its own.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemBlogCrossRefIndex` ON `MenuItemBlogCrossReference` (`blogId`, `menuItemId`)");
        // Calendar pairs use the same layout as the blog pairs: a composite key against duplicates
        // and no foreign key to menuitem_header or eventbertcalendar_header.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemCalendarCrossReference` (`menuItemId` INTEGER NOT NULL, `calendarId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `calendarId`))");
        // Reverse index for finding the menu items attached to a given calendarId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemCalendarCrossRefIndex` ON `MenuItemCalendarCrossReference` (`calendarId`, `menuItemId`)");
        // Collection pairs follow the same pattern with no foreign keys, although
        // collection_header is referenced by a foreign key from CollectionQuizCrossReference.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemCollectionCrossReference` (`menuItemId` INTEGER NOT NULL, `collectionId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `collectionId`))");
        // Reverse index for lookups by collectionId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemCollectionCrossRefIndex` ON `MenuItemCollectionCrossReference` (`collectionId`, `menuItemId`)");
        // Unlike the three pair tables above, this one declares foreign keys to menuitem_header
        // and content. Once onOpen enables enforcement, NO ACTION means that deleting or re-keying
        // a parent row that still has pairs here fails at the end of that statement, or at commit
        // when checks are deferred. Inserting a pair whose parent is missing fails in the same
        // way.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemContentCrossReference` (`menuItemId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `contentId`), FOREIGN KEY(`menuItemId`) REFERENCES `menuitem_header`(`menuItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by contentId. Besides lookups from content, SQLite can use an index led by
        // the child column when it checks a delete from content against this table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemContentCrossRefIndex` ON `MenuItemContentCrossReference` (`contentId`, `menuItemId`)");
        // Quiz pairs reference both menuitem_header and quiz, so the same rule holds for both
        // parents: neither can be deleted while pairs here still point at it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MenuItemQuizCrossReference` (`menuItemId` INTEGER NOT NULL, `quizId` INTEGER NOT NULL, PRIMARY KEY(`menuItemId`, `quizId`), FOREIGN KEY(`menuItemId`) REFERENCES `menuitem_header`(`menuItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`quizId`) REFERENCES `quiz`(`quizId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by quizId, which also serves the foreign key check when a quiz row is
        // deleted.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `menuItemQuizCrossRefIndex` ON `MenuItemQuizCrossReference` (`quizId`, `menuItemId`)");
        // styling stores one row per id. Every color and size column up to agendaHourHeight, and
        // agendaIgnoreTimeZones, is NOT NULL and must be supplied on insert. The splash screen,
        // settings button, onboarding, map pin and eventApp columns may be null. statusBarDarkMode
        // is a nullable INTEGER, so it can hold null as well as zero and non-zero values.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `styling` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `navBarTintColor` TEXT NOT NULL, `navBarBackgroundColor` TEXT NOT NULL, `navBarTitleColor` TEXT NOT NULL, `navBarTitleFontSize` INTEGER NOT NULL, `tabBarTintColor` TEXT NOT NULL, `tabBarBackgroundColor` TEXT NOT NULL, `tabBarBarTintColor` TEXT NOT NULL, `tabBarItemTextColor` TEXT NOT NULL, `tabBarItemFontSize` INTEGER NOT NULL, `agendaEventTextColor` TEXT NOT NULL, `agendaEventTextSize` INTEGER NOT NULL, `agendaHourHeight` INTEGER NOT NULL, `splashScreenBackgroundColor` TEXT, `splashScreenLogo` TEXT, `settingsButtonColor` TEXT, `statusBarDarkMode` INTEGER, `onboardingBackgroundColor` TEXT, `onboardingTitleColor` TEXT, `onboardingTextColor` TEXT, `agendaIgnoreTimeZones` INTEGER NOT NULL, `map_view_pin_color` TEXT, `eventApp` TEXT, PRIMARY KEY(`id`))");
        // notification is one of the AUTOINCREMENT tables. When a row is inserted with a null id,
        // SQLite picks a key above any it has used before and records it in sqlite_sequence, so
        // ids of removed notifications are never handed out again. date is a nullable INTEGER,
        // type is required, and isRead is a required integer.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER, `title` TEXT, `description` TEXT, `icon` TEXT, `buttonLink` TEXT, `image` TEXT, `type` TEXT NOT NULL, `isRead` INTEGER NOT NULL)");
        // content is the parent row for the MenuItem, AgendaItem, CalendarEvent, Blog and
        // MapViewItem content pair tables and for favorite_cross_reference. While any of those
        // pairs exist, the content row cannot be deleted under enforced foreign keys. The NOT NULL
        // deleted column is an ordinary value on the row, so setting it removes nothing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `content` (`contentId` INTEGER NOT NULL, `title` TEXT NOT NULL, `contentUrl` TEXT NOT NULL, `markdown` TEXT, `publishDate` TEXT, `unpublishDate` TEXT, `category` TEXT NOT NULL, `type` TEXT, `headerImg` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`contentId`))");
        // agendaitem_header puts its key, agendaItemId, in the third column. Column order does not
        // matter to validation, which compares columns through a map keyed by name. mStartTime and
        // mEndTime are nullable INTEGERs. mColor, mTextColor, mAllDay, seqnbr, typeId, title and
        // color are required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `agendaitem_header` (`headerImg` TEXT, `deleted` INTEGER NOT NULL, `agendaItemId` INTEGER NOT NULL, `mStartTime` INTEGER, `mEndTime` INTEGER, `mName` TEXT, `mLocation` TEXT, `mColor` INTEGER NOT NULL, `mTextColor` INTEGER NOT NULL, `mAllDay` INTEGER NOT NULL, `seqnbr` INTEGER NOT NULL, `typeId` INTEGER NOT NULL, `title` TEXT NOT NULL, `color` INTEGER NOT NULL, `viewtype` TEXT, PRIMARY KEY(`agendaItemId`))");
        // Links agenda items to content and references both tables, so neither parent of an
        // existing pair can be deleted while enforcement is on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AgendaItemContentCrossReference` (`agendaItemId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`agendaItemId`, `contentId`), FOREIGN KEY(`agendaItemId`) REFERENCES `agendaitem_header`(`agendaItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by contentId for finding the agenda items that show a content row.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `agendaItemContentCrossRefIndex` ON `AgendaItemContentCrossReference` (`contentId`, `agendaItemId`)");
        // Agenda item to room pairs carry no foreign keys, so a roomId here need not exist in
        // room_header and deleting a room leaves these pairs behind.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AgendaItemRoomCrossReference` (`agendaItemId` INTEGER NOT NULL, `roomId` INTEGER NOT NULL, PRIMARY KEY(`agendaItemId`, `roomId`))");
        // Reverse index by roomId for listing the agenda items in a room.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `agendaItemRoomCrossRefIndex` ON `AgendaItemRoomCrossReference` (`roomId`, `agendaItemId`)");
        // favorite_header gets its id from AUTOINCREMENT and puts no uniqueness rule on
        // agendaItemId and contentId. The same pair can therefore be stored in several rows,
        // unlike favorite_cross_reference, whose key forbids that.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorite_header` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `agendaItemId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, `roomName` TEXT NOT NULL, `wasUpdated` INTEGER NOT NULL)");
        // favorite_cross_reference is keyed on the (agendaItemId, contentId) pair and references
        // agendaitem_header and content. Under enforcement, a pair can be inserted only when both
        // parents already exist, and it blocks deletion of either parent.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorite_cross_reference` (`agendaItemId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`agendaItemId`, `contentId`), FOREIGN KEY(`agendaItemId`) REFERENCES `agendaitem_header`(`agendaItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by contentId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `favoriteCrossReferenceIndex` ON `favorite_cross_reference` (`contentId`, `agendaItemId`)");
        // room_header rows are the parents referenced by AgendaItemRoomBeaconRegionCrossReference.
        // plan, description, onEnterMessage and onLeaveMessage are optional, and deleted is
        // required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `room_header` (`roomId` INTEGER NOT NULL, `title` TEXT NOT NULL, `plan` TEXT, `description` TEXT, `onEnterMessage` TEXT, `onLeaveMessage` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`roomId`))");
        // room_beacon_region is keyed on beaconRegionId alone, so one beacon region id can belong
        // to only one conference_room value. A second insert with the same id conflicts with the
        // first row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `room_beacon_region` (`conference_room` INTEGER NOT NULL, `beaconRegionId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `distance` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`beaconRegionId`))");
        // This pair table links room_header to room_beacon_region and references both. The room
        // and the beacon region row must therefore exist before a pair is inserted, and neither
        // can be deleted while pairs remain.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AgendaItemRoomBeaconRegionCrossReference` (`roomId` INTEGER NOT NULL, `beaconRegionId` INTEGER NOT NULL, PRIMARY KEY(`roomId`, `beaconRegionId`), FOREIGN KEY(`roomId`) REFERENCES `room_header`(`roomId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`beaconRegionId`) REFERENCES `room_beacon_region`(`beaconRegionId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by beaconRegionId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `agendaItemRoomBeaconRegionCrossRefIndex` ON `AgendaItemRoomBeaconRegionCrossReference` (`beaconRegionId`, `roomId`)");
        // beacon_region has the room_beacon_region columns without conference_room. The tables are
        // separate, so the same beaconRegionId can appear in both without any conflict.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `beacon_region` (`beaconRegionId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `distance` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`beaconRegionId`))");
        // quiz keeps challenges as a nullable TEXT column on the row, and challenge rows sit in
        // their own table. No foreign key ties the two together in this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `quiz` (`quizId` INTEGER NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `image` TEXT, `success_level` INTEGER NOT NULL, `challenges` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`quizId`))");
        // challenge is the widest table. After its 17 plain columns come four prefixed groups:
        // active_region_ and anser_region_ with six columns each, and active_beacon_ and
        // answer_region_ with eight each, giving 45. Every prefixed column is nullable, so a whole
        // group can be absent as nulls. hints, estimation_answers, choices and answers are
        // required TEXT columns, separate from the hint, estimation_answer, choice and answer
        // tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `challenge` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `image` TEXT NOT NULL, `type` TEXT NOT NULL, `getReadyMessage` TEXT NOT NULL, `hideTitle` INTEGER NOT NULL, `text` TEXT NOT NULL, `question` TEXT NOT NULL, `points` INTEGER NOT NULL, `seqnbr` INTEGER NOT NULL, `successMessage` TEXT NOT NULL, `failMessage` TEXT NOT NULL, `hints` TEXT NOT NULL, `estimation_answers` TEXT NOT NULL, `choices` TEXT NOT NULL, `answers` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `active_region_id` INTEGER, `active_region_latitude` REAL, `active_region_longitude` REAL, `active_region_range` REAL, `active_region_address` TEXT, `active_region_challenge` INTEGER, `anser_region_id` INTEGER, `anser_region_latitude` REAL, `anser_region_longitude` REAL, `anser_region_range` REAL, `anser_region_address` TEXT, `anser_region_challenge` INTEGER, `active_beacon_beaconRegionId` INTEGER, `active_beacon_uuid` TEXT, `active_beacon_major` INTEGER, `active_beacon_minor` INTEGER, `active_beacon_distance` TEXT, `active_beacon_created_at` TEXT, `active_beacon_updated_at` TEXT, `active_beacon_deleted` INTEGER, `answer_region_beaconRegionId` INTEGER, `answer_region_uuid` TEXT, `answer_region_major` INTEGER, `answer_region_minor` INTEGER, `answer_region_distance` TEXT, `answer_region_created_at` TEXT, `answer_region_updated_at` TEXT, `answer_region_deleted` INTEGER, PRIMARY KEY(`id`))");
        // region rows are keyed by id and carry a required challenge integer. Their latitude,
        // longitude, range and address columns match the active_region_ group in challenge, but
        // they are NOT NULL here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `region` (`id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `range` REAL NOT NULL, `address` TEXT NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // challenge_beacon_region matches room_beacon_region with challenge in place of
        // conference_room. It is likewise keyed by beaconRegionId alone, so one region id belongs
        // to one challenge value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `challenge_beacon_region` (`challenge` INTEGER NOT NULL, `beaconRegionId` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `distance` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`beaconRegionId`))");
        // estimation_answer stores a REAL minValue and maxValue pair with points and a challenge
        // integer, all required. No foreign key links it to challenge.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `estimation_answer` (`id` INTEGER NOT NULL, `minValue` REAL NOT NULL, `maxValue` REAL NOT NULL, `points` INTEGER NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // choice rows hold text, a required accepted integer and a challenge integer, keyed by id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `choice` (`id` INTEGER NOT NULL, `choice` TEXT NOT NULL, `accepted` INTEGER NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // answer rows hold required text and a challenge integer, keyed by id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `answer` (`id` INTEGER NOT NULL, `answer` TEXT NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // hint rows hold a required title and text and a challenge integer, keyed by id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hint` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `challenge` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // collection_header keeps required_content_collections as nullable TEXT. numPages and
        // deleted are required integers, and contentCollectionUrl is required text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `collection_header` (`collectionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `contentCollectionUrl` TEXT NOT NULL, `headerImg` TEXT, `numPages` INTEGER NOT NULL, `required_content_collections` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`collectionId`))");
        // Pairs collections with quizzes and references both parents, so under enforcement a
        // collection or quiz with pairs here cannot be deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CollectionQuizCrossReference` (`collectionId` INTEGER NOT NULL, `quizId` INTEGER NOT NULL, PRIMARY KEY(`collectionId`, `quizId`), FOREIGN KEY(`collectionId`) REFERENCES `collection_header`(`collectionId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`quizId`) REFERENCES `quiz`(`quizId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by quizId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `collectionQuizCrossRefIndex` ON `CollectionQuizCrossReference` (`quizId`, `collectionId`)");
        // Calendar headers with a required seqnbr and deleted flag. headerImg and icon may be
        // null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `eventbertcalendar_header` (`calendarId` INTEGER NOT NULL, `title` TEXT NOT NULL, `headerImg` TEXT, `icon` TEXT, `seqnbr` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`calendarId`))");
        // Calendar to event pairs declare no foreign keys, so removing a calendarevent_header row
        // leaves its pairs here in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EventbertCalendarCalendarEventCrossReference` (`calendarId` INTEGER NOT NULL, `calendarEventId` INTEGER NOT NULL, PRIMARY KEY(`calendarId`, `calendarEventId`))");
        // Reverse index for finding the calendars that contain an event.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `eventbertCalendarCalendarEventCrossRefIndex` ON `EventbertCalendarCalendarEventCrossReference` (`calendarEventId`, `calendarId`)");
        // calendarevent_header stores startDate and endDate as nullable TEXT, while
        // agendaitem_header holds its times in INTEGER columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `calendarevent_header` (`calendarEventId` INTEGER NOT NULL, `title` TEXT NOT NULL, `startDate` TEXT, `endDate` TEXT, `allDay` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`calendarEventId`))");
        // Links calendar events to content with foreign keys to both parents.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CalendarEventContentCrossReference` (`calendarEventId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`calendarEventId`, `contentId`), FOREIGN KEY(`calendarEventId`) REFERENCES `calendarevent_header`(`calendarEventId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by contentId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `calendarEventContentCrossRefIndex` ON `CalendarEventContentCrossReference` (`contentId`, `calendarEventId`)");
        // blog_header holds a required title and deleted flag. headerImg may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `blog_header` (`blogId` INTEGER NOT NULL, `title` TEXT NOT NULL, `headerImg` TEXT, `deleted` INTEGER NOT NULL, PRIMARY KEY(`blogId`))");
        // Blog to content pairs reference both parents, so the NO ACTION rule covers deletes from
        // blog_header and from content.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BlogContentCrossReference` (`blogId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`blogId`, `contentId`), FOREIGN KEY(`blogId`) REFERENCES `blog_header`(`blogId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by contentId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `blogContentCrossRefIndex` ON `BlogContentCrossReference` (`contentId`, `blogId`)");
        // marketplace_header has no deleted column, unlike most header tables here.
        // searchableCustomFields is nullable TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `marketplace_header` (`marketPlaceId` INTEGER NOT NULL, `title` TEXT NOT NULL, `headerImg` TEXT, `searchableCustomFields` TEXT, PRIMARY KEY(`marketPlaceId`))");
        // marketplaceposting holds its market place as the required marketPlace integer as well as
        // through MarketPlacePostingCrossReference pairs. No constraint keeps the two in
        // agreement. Every text column up to sortString is NOT NULL; publishDate, unpublishDate,
        // details and customFields may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `marketplaceposting` (`marketPlacePostingId` INTEGER NOT NULL, `title` TEXT NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `description` TEXT NOT NULL, `headerImg` TEXT NOT NULL, `publishDate` TEXT, `unpublishDate` TEXT, `searchableFullText` TEXT NOT NULL, `sortString` TEXT NOT NULL, `eventApp` INTEGER NOT NULL, `owner` INTEGER NOT NULL, `marketPlace` INTEGER NOT NULL, `details` TEXT, `customFields` TEXT, PRIMARY KEY(`marketPlacePostingId`))");
        // Market place to posting pairs reference both marketplace_header and marketplaceposting.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MarketPlacePostingCrossReference` (`marketPlaceId` INTEGER NOT NULL, `marketPlacePostingId` INTEGER NOT NULL, PRIMARY KEY(`marketPlaceId`, `marketPlacePostingId`), FOREIGN KEY(`marketPlaceId`) REFERENCES `marketplace_header`(`marketPlaceId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`marketPlacePostingId`) REFERENCES `marketplaceposting`(`marketPlacePostingId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by marketPlacePostingId for finding the market places that list a posting.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `marketPlacePostingCrossRefIndex` ON `MarketPlacePostingCrossReference` (`marketPlacePostingId`, `marketPlaceId`)");
        // mapviewitem_header requires latitude, longitude and range as REAL, plus the deleted
        // flag. Every text column, including the title, may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mapviewitem_header` (`mapViewItemId` INTEGER NOT NULL, `title` TEXT, `address` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `range` REAL NOT NULL, `onLeaveMessage` TEXT, `onEnterMessage` TEXT, `publishDate` TEXT, `unpublishDate` TEXT, `created_at` TEXT, `updated_at` TEXT, `deleted` INTEGER NOT NULL, `map_view_pin_color` TEXT, PRIMARY KEY(`mapViewItemId`))");
        // Links map view items to content and references both tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MapViewItemContentCrossReference` (`mapViewItemId` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`mapViewItemId`, `contentId`), FOREIGN KEY(`mapViewItemId`) REFERENCES `mapviewitem_header`(`mapViewItemId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`contentId`) REFERENCES `content`(`contentId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by contentId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `mapViewItemContentCrossRefIndex` ON `MapViewItemContentCrossReference` (`contentId`, `mapViewItemId`)");
        // timeline_header needs only its key. title and the timestamps are nullable TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_header` (`timelineId` INTEGER NOT NULL, `title` TEXT, `created_at` TEXT, `updated_at` TEXT, PRIMARY KEY(`timelineId`))");
        // timeline_posting has two integer key-like columns: timelinePostingId is the primary key,
        // while id is a separate required column followed by nullable name, email and profile_img
        // columns. parent is a nullable integer without a foreign key, so it may hold an id that
        // is not stored in this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_posting` (`timelinePostingId` INTEGER NOT NULL, `text` TEXT, `parent` INTEGER, `image` TEXT, `deleted` INTEGER NOT NULL, `created_at` TEXT, `updated_at` TEXT, `id` INTEGER NOT NULL, `first_name` TEXT, `last_name` TEXT, `email` TEXT, `profile_img` TEXT, PRIMARY KEY(`timelinePostingId`))");
        // Timeline to posting pairs reference timeline_header and timeline_posting.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TimelinePostingCrossReference` (`timelineId` INTEGER NOT NULL, `timelinePostingId` INTEGER NOT NULL, PRIMARY KEY(`timelineId`, `timelinePostingId`), FOREIGN KEY(`timelineId`) REFERENCES `timeline_header`(`timelineId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`timelinePostingId`) REFERENCES `timeline_posting`(`timelinePostingId`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Reverse index by timelinePostingId.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `timelinePostingCrossRefIndex` ON `TimelinePostingCrossReference` (`timelinePostingId`, `timelineId`)");
        // timeline_reaction keeps posting and author as required integers with no foreign key to
        // timeline_posting, so reactions can outlive the postings they name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `timeline_reaction` (`timelineReactionId` INTEGER NOT NULL, `posting` INTEGER NOT NULL, `author` INTEGER NOT NULL, `type` TEXT, `deleted` INTEGER NOT NULL, `created_at` TEXT, `updated_at` TEXT, PRIMARY KEY(`timelineReactionId`))");
        // The logged_beacon key is INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL, which is
        // why validation expects notNull false for loggedBeaconId. As a rowid alias it still never
        // stores null: inserting null makes SQLite assign the next id. synced is a required
        // integer, and time_stamp and eventApp are required TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `logged_beacon` (`loggedBeaconId` INTEGER PRIMARY KEY AUTOINCREMENT, `uuid` TEXT NOT NULL, `major` INTEGER NOT NULL, `minor` INTEGER NOT NULL, `signal_strength` REAL NOT NULL, `device_id` TEXT NOT NULL, `time_stamp` TEXT NOT NULL, `eventApp` TEXT NOT NULL, `synced` INTEGER NOT NULL)");
        // room_master_table sits outside the entity lists. This class never drops, clears or
        // validates it, so the identity row survives dropAllTables and clearAllTables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed key 42 keeps a single identity row: running
        // createAllTables again overwrites that row instead of failing on the primary key. The
        // hash literal must equal the first string passed to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd80e9d29f3e90aa04d9c6fcf74e4a626')");
      }

      // Used when RoomOpenHelper falls back to a destructive migration. Every entity table is
      // dropped, with all its rows, and the helper then rebuilds the schema through
      // createAllTables. Indices go away with their tables, so no separate DROP INDEX is needed.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // IF EXISTS keeps the drop from failing when the older file never had a table from this
        // list.
        _db.execSQL("DROP TABLE IF EXISTS `menuitem_header`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemBlogCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemCalendarCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemCollectionCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `MenuItemQuizCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `styling`");
        _db.execSQL("DROP TABLE IF EXISTS `notification`");
        _db.execSQL("DROP TABLE IF EXISTS `content`");
        _db.execSQL("DROP TABLE IF EXISTS `agendaitem_header`");
        _db.execSQL("DROP TABLE IF EXISTS `AgendaItemContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `AgendaItemRoomCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `favorite_header`");
        _db.execSQL("DROP TABLE IF EXISTS `favorite_cross_reference`");
        _db.execSQL("DROP TABLE IF EXISTS `room_header`");
        _db.execSQL("DROP TABLE IF EXISTS `room_beacon_region`");
        _db.execSQL("DROP TABLE IF EXISTS `AgendaItemRoomBeaconRegionCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `beacon_region`");
        _db.execSQL("DROP TABLE IF EXISTS `quiz`");
        _db.execSQL("DROP TABLE IF EXISTS `challenge`");
        _db.execSQL("DROP TABLE IF EXISTS `region`");
        _db.execSQL("DROP TABLE IF EXISTS `challenge_beacon_region`");
        _db.execSQL("DROP TABLE IF EXISTS `estimation_answer`");
        _db.execSQL("DROP TABLE IF EXISTS `choice`");
        _db.execSQL("DROP TABLE IF EXISTS `answer`");
        _db.execSQL("DROP TABLE IF EXISTS `hint`");
        _db.execSQL("DROP TABLE IF EXISTS `collection_header`");
        _db.execSQL("DROP TABLE IF EXISTS `CollectionQuizCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `eventbertcalendar_header`");
        _db.execSQL("DROP TABLE IF EXISTS `EventbertCalendarCalendarEventCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `calendarevent_header`");
        _db.execSQL("DROP TABLE IF EXISTS `CalendarEventContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `blog_header`");
        _db.execSQL("DROP TABLE IF EXISTS `BlogContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `marketplace_header`");
        _db.execSQL("DROP TABLE IF EXISTS `marketplaceposting`");
        _db.execSQL("DROP TABLE IF EXISTS `MarketPlacePostingCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `mapviewitem_header`");
        _db.execSQL("DROP TABLE IF EXISTS `MapViewItemContentCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `timeline_header`");
        _db.execSQL("DROP TABLE IF EXISTS `timeline_posting`");
        _db.execSQL("DROP TABLE IF EXISTS `TimelinePostingCrossReference`");
        _db.execSQL("DROP TABLE IF EXISTS `timeline_reaction`");
        _db.execSQL("DROP TABLE IF EXISTS `logged_beacon`");
        // Registered callbacks hear onDestructiveMigration only after every table is gone. The
        // guard covers a null callback list.
        if (mCallbacks != null) {
          // The size is read once before the loop, so the callback list is expected not to change
          // while the callbacks run.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a new file and hands the open database to each registered
      // callback's onCreate, in list order.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any create or migration. The order matters. mDatabase is set
      // first so base-class code called from the callbacks sees this connection. Foreign keys are
      // then switched on, and the invalidation tracker is set up before any user callback can
      // write.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // mDatabase is the base-class field that holds the current connection. Assigning it here
        // keeps it pointing at the connection that was just opened.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares change tracking on this connection so that writes through the DAOs can notify
        // observers of the tables listed in createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // User callbacks run last, after foreign keys and tracking are active on the
            // connection.
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before RoomOpenHelper applies migration steps to an existing file.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers Room installed, so the migration statements
        // that follow do not fire them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing extra runs after migrations; the schema check happens separately through
      // onValidateSchema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      // Compares the file's schema with the expected one, table by table in a fixed order, and
      // returns at the first difference. Each block builds a TableInfo from expected columns,
      // foreign keys and indices, reads the stored one with TableInfo.read, and compares them with
      // equals. A false result carries an Expected/Found message naming the table and its entity
      // class, and RoomOpenHelper treats it as a failed migration.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase _db) {
        // Initial capacity equals the column count, 13 here. The map is keyed by column name, so
        // neither the put order nor the column order in the CREATE statement affects the
        // comparison.
        final HashMap<String, TableInfo.Column> _columnsMenuitemHeader = new HashMap<String, TableInfo.Column>(13);
        // Column arguments are name, declared type, notNull, primary key position, default value
        // and origin. Position 1 makes menuItemId the only key column, 0 means a column outside
        // the key, and null means no default value is expected.
        _columnsMenuitemHeader.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("seqnbr", new TableInfo.Column("seqnbr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("time_line", new TableInfo.Column("time_line", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("quiz_position", new TableInfo.Column("quiz_position", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("publishDate", new TableInfo.Column("publishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("unpublishDate", new TableInfo.Column("unpublishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuitemHeader.put("disable_pull_to_refresh", new TableInfo.Column("disable_pull_to_refresh", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean the stored table must have no foreign keys and no indices; an extra
        // index added to menuitem_header by hand would fail this check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuitemHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMenuitemHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMenuitemHeader = new TableInfo("menuitem_header", _columnsMenuitemHeader, _foreignKeysMenuitemHeader, _indicesMenuitemHeader);
        // TableInfo.read inspects the live table. A table that is missing reads with no columns
        // and therefore fails the comparison as well.
        final TableInfo _existingMenuitemHeader = TableInfo.read(_db, "menuitem_header");
        // Any difference in type, nullability, key position, foreign keys or indices makes the two
        // infos unequal. For example, a stored title column without NOT NULL would return false
        // from this block.
        if (!_infoMenuitemHeader.equals(_existingMenuitemHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "menuitem_header(at.fenvaria.eventbert.data.menuitem.MenuItemHeader).\n"
                  + " Expected:\n" + _infoMenuitemHeader + "\n"
                  + " Found:\n" + _existingMenuitemHeader);
        }
        // Pair tables give their two key columns positions 1 and 2, matching PRIMARY
        // KEY(menuItemId, blogId). Swapping the positions would describe a different key and fail.
        final HashMap<String, TableInfo.Column> _columnsMenuItemBlogCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemBlogCrossRef.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemBlogCrossRef.put("blogId", new TableInfo.Column("blogId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected here, matching the CREATE statement for this pair table.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemBlogCrossRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMenuItemBlogCrossRef = new HashSet<TableInfo.Index>(1);
        // Index arguments are name, unique flag, ordered column list and sort orders. The unique
        // flag is false, and the expected column order (blogId, menuItemId) must match the CREATE
        // INDEX statement.
        _indicesMenuItemBlogCrossRef.add(new TableInfo.Index("menuItemBlogCrossRefIndex", false, Arrays.asList("blogId", "menuItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMenuItemBlogCrossRef = new TableInfo("MenuItemBlogCrossReference", _columnsMenuItemBlogCrossRef, _foreignKeysMenuItemBlogCrossRef, _indicesMenuItemBlogCrossRef);
        final TableInfo _existingMenuItemBlogCrossRef = TableInfo.read(_db, "MenuItemBlogCrossReference");
        if (!_infoMenuItemBlogCrossRef.equals(_existingMenuItemBlogCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemBlogCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemBlogCrossRef + "\n"
                  + " Found:\n" + _existingMenuItemBlogCrossRef);
        }
        // Calendar pairs are checked the same way: two key positions, no foreign keys and one
        // reverse index.
        final HashMap<String, TableInfo.Column> _columnsMenuItemCalendarCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemCalendarCrossRef.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemCalendarCrossRef.put("calendarId", new TableInfo.Column("calendarId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemCalendarCrossRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMenuItemCalendarCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesMenuItemCalendarCrossRef.add(new TableInfo.Index("menuItemCalendarCrossRefIndex", false, Arrays.asList("calendarId", "menuItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMenuItemCalendarCrossRef = new TableInfo("MenuItemCalendarCrossReference", _columnsMenuItemCalendarCrossRef, _foreignKeysMenuItemCalendarCrossRef, _indicesMenuItemCalendarCrossRef);
        final TableInfo _existingMenuItemCalendarCrossRef = TableInfo.read(_db, "MenuItemCalendarCrossReference");
        if (!_infoMenuItemCalendarCrossRef.equals(_existingMenuItemCalendarCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemCalendarCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemCalendarCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemCalendarCrossRef + "\n"
                  + " Found:\n" + _existingMenuItemCalendarCrossRef);
        }
        // Collection pairs: key positions 1 and 2, no foreign keys, reverse index on
        // (collectionId, menuItemId).
        final HashMap<String, TableInfo.Column> _columnsMenuItemCollectionCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemCollectionCrossRef.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemCollectionCrossRef.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemCollectionCrossRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMenuItemCollectionCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesMenuItemCollectionCrossRef.add(new TableInfo.Index("menuItemCollectionCrossRefIndex", false, Arrays.asList("collectionId", "menuItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMenuItemCollectionCrossRef = new TableInfo("MenuItemCollectionCrossReference", _columnsMenuItemCollectionCrossRef, _foreignKeysMenuItemCollectionCrossRef, _indicesMenuItemCollectionCrossRef);
        final TableInfo _existingMenuItemCollectionCrossRef = TableInfo.read(_db, "MenuItemCollectionCrossReference");
        if (!_infoMenuItemCollectionCrossRef.equals(_existingMenuItemCollectionCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemCollectionCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemCollectionCrossRef + "\n"
                  + " Found:\n" + _existingMenuItemCollectionCrossRef);
        }
        // This is the first expected table with foreign keys, sized for the two it declares.
        final HashMap<String, TableInfo.Column> _columnsMenuItemContentCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemContentCrossRef.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemContentCrossRef.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemContentCrossRef = new HashSet<TableInfo.ForeignKey>(2);
        // ForeignKey arguments are parent table, on-delete action, on-update action, child columns
        // and parent columns. A stored key with a different action, such as CASCADE, would fail
        // validation.
        _foreignKeysMenuItemContentCrossRef.add(new TableInfo.ForeignKey("menuitem_header", "NO ACTION", "NO ACTION", Arrays.asList("menuItemId"), Arrays.asList("menuItemId")));
        _foreignKeysMenuItemContentCrossRef.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesMenuItemContentCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesMenuItemContentCrossRef.add(new TableInfo.Index("menuItemContentCrossRefIndex", false, Arrays.asList("contentId", "menuItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMenuItemContentCrossRef = new TableInfo("MenuItemContentCrossReference", _columnsMenuItemContentCrossRef, _foreignKeysMenuItemContentCrossRef, _indicesMenuItemContentCrossRef);
        final TableInfo _existingMenuItemContentCrossRef = TableInfo.read(_db, "MenuItemContentCrossReference");
        if (!_infoMenuItemContentCrossRef.equals(_existingMenuItemContentCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemContentCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemContentCrossRef + "\n"
                  + " Found:\n" + _existingMenuItemContentCrossRef);
        }
        // Quiz pairs expect foreign keys to menuitem_header and quiz, plus the (quizId,
        // menuItemId) index.
        final HashMap<String, TableInfo.Column> _columnsMenuItemQuizCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsMenuItemQuizCrossRef.put("menuItemId", new TableInfo.Column("menuItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMenuItemQuizCrossRef.put("quizId", new TableInfo.Column("quizId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMenuItemQuizCrossRef = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysMenuItemQuizCrossRef.add(new TableInfo.ForeignKey("menuitem_header", "NO ACTION", "NO ACTION", Arrays.asList("menuItemId"), Arrays.asList("menuItemId")));
        _foreignKeysMenuItemQuizCrossRef.add(new TableInfo.ForeignKey("quiz", "NO ACTION", "NO ACTION", Arrays.asList("quizId"), Arrays.asList("quizId")));
        final HashSet<TableInfo.Index> _indicesMenuItemQuizCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesMenuItemQuizCrossRef.add(new TableInfo.Index("menuItemQuizCrossRefIndex", false, Arrays.asList("quizId", "menuItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMenuItemQuizCrossRef = new TableInfo("MenuItemQuizCrossReference", _columnsMenuItemQuizCrossRef, _foreignKeysMenuItemQuizCrossRef, _indicesMenuItemQuizCrossRef);
        final TableInfo _existingMenuItemQuizCrossRef = TableInfo.read(_db, "MenuItemQuizCrossReference");
        if (!_infoMenuItemQuizCrossRef.equals(_existingMenuItemQuizCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "MenuItemQuizCrossReference(at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference).\n"
                  + " Expected:\n" + _infoMenuItemQuizCrossRef + "\n"
                  + " Found:\n" + _existingMenuItemQuizCrossRef);
        }
        // styling expects 24 columns; id is the only key column, and statusBarDarkMode is the only
        // INTEGER column allowed to be null.
        final HashMap<String, TableInfo.Column> _columnsStyling = new HashMap<String, TableInfo.Column>(24);
        _columnsStyling.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("navBarTintColor", new TableInfo.Column("navBarTintColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("navBarBackgroundColor", new TableInfo.Column("navBarBackgroundColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("navBarTitleColor", new TableInfo.Column("navBarTitleColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("navBarTitleFontSize", new TableInfo.Column("navBarTitleFontSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarTintColor", new TableInfo.Column("tabBarTintColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarBackgroundColor", new TableInfo.Column("tabBarBackgroundColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarBarTintColor", new TableInfo.Column("tabBarBarTintColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarItemTextColor", new TableInfo.Column("tabBarItemTextColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("tabBarItemFontSize", new TableInfo.Column("tabBarItemFontSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("agendaEventTextColor", new TableInfo.Column("agendaEventTextColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("agendaEventTextSize", new TableInfo.Column("agendaEventTextSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("agendaHourHeight", new TableInfo.Column("agendaHourHeight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("splashScreenBackgroundColor", new TableInfo.Column("splashScreenBackgroundColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("splashScreenLogo", new TableInfo.Column("splashScreenLogo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("settingsButtonColor", new TableInfo.Column("settingsButtonColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("statusBarDarkMode", new TableInfo.Column("statusBarDarkMode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("onboardingBackgroundColor", new TableInfo.Column("onboardingBackgroundColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("onboardingTitleColor", new TableInfo.Column("onboardingTitleColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("onboardingTextColor", new TableInfo.Column("onboardingTextColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("agendaIgnoreTimeZones", new TableInfo.Column("agendaIgnoreTimeZones", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("map_view_pin_color", new TableInfo.Column("map_view_pin_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStyling.put("eventApp", new TableInfo.Column("eventApp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStyling = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStyling = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStyling = new TableInfo("styling", _columnsStyling, _foreignKeysStyling, _indicesStyling);
        final TableInfo _existingStyling = TableInfo.read(_db, "styling");
        if (!_infoStyling.equals(_existingStyling)) {
          return new RoomOpenHelper.ValidationResult(false, "styling(at.fenvaria.eventbert.data.Styling).\n"
                  + " Expected:\n" + _infoStyling + "\n"
                  + " Found:\n" + _existingStyling);
        }
        // notification's id is expected with notNull true because its CREATE statement says NOT
        // NULL. logged_beacon is the contrast, with the same AUTOINCREMENT key expected as
        // nullable.
        final HashMap<String, TableInfo.Column> _columnsNotification = new HashMap<String, TableInfo.Column>(9);
        _columnsNotification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("buttonLink", new TableInfo.Column("buttonLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotification.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotification = new TableInfo("notification", _columnsNotification, _foreignKeysNotification, _indicesNotification);
        final TableInfo _existingNotification = TableInfo.read(_db, "notification");
        if (!_infoNotification.equals(_existingNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "notification(at.fenvaria.eventbert.data.Notification).\n"
                  + " Expected:\n" + _infoNotification + "\n"
                  + " Found:\n" + _existingNotification);
        }
        // content expects 10 columns: contentId, title, contentUrl, category and deleted are
        // required, the rest nullable.
        final HashMap<String, TableInfo.Column> _columnsContent = new HashMap<String, TableInfo.Column>(10);
        _columnsContent.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("contentUrl", new TableInfo.Column("contentUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("markdown", new TableInfo.Column("markdown", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("publishDate", new TableInfo.Column("publishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("unpublishDate", new TableInfo.Column("unpublishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContent.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContent = new TableInfo("content", _columnsContent, _foreignKeysContent, _indicesContent);
        final TableInfo _existingContent = TableInfo.read(_db, "content");
        if (!_infoContent.equals(_existingContent)) {
          return new RoomOpenHelper.ValidationResult(false, "content(at.fenvaria.eventbert.data.ContentObject).\n"
                  + " Expected:\n" + _infoContent + "\n"
                  + " Found:\n" + _existingContent);
        }
        // agendaitem_header lists agendaItemId third, as in its CREATE statement, but the
        // name-keyed map would match in any order.
        final HashMap<String, TableInfo.Column> _columnsAgendaitemHeader = new HashMap<String, TableInfo.Column>(15);
        _columnsAgendaitemHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("agendaItemId", new TableInfo.Column("agendaItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mStartTime", new TableInfo.Column("mStartTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mEndTime", new TableInfo.Column("mEndTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mName", new TableInfo.Column("mName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mLocation", new TableInfo.Column("mLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mColor", new TableInfo.Column("mColor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mTextColor", new TableInfo.Column("mTextColor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("mAllDay", new TableInfo.Column("mAllDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("seqnbr", new TableInfo.Column("seqnbr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("typeId", new TableInfo.Column("typeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaitemHeader.put("viewtype", new TableInfo.Column("viewtype", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgendaitemHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAgendaitemHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAgendaitemHeader = new TableInfo("agendaitem_header", _columnsAgendaitemHeader, _foreignKeysAgendaitemHeader, _indicesAgendaitemHeader);
        final TableInfo _existingAgendaitemHeader = TableInfo.read(_db, "agendaitem_header");
        if (!_infoAgendaitemHeader.equals(_existingAgendaitemHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "agendaitem_header(at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader).\n"
                  + " Expected:\n" + _infoAgendaitemHeader + "\n"
                  + " Found:\n" + _existingAgendaitemHeader);
        }
        // Agenda item to content pairs expect both foreign keys and the (contentId, agendaItemId)
        // index.
        final HashMap<String, TableInfo.Column> _columnsAgendaItemContentCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsAgendaItemContentCrossRef.put("agendaItemId", new TableInfo.Column("agendaItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaItemContentCrossRef.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgendaItemContentCrossRef = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysAgendaItemContentCrossRef.add(new TableInfo.ForeignKey("agendaitem_header", "NO ACTION", "NO ACTION", Arrays.asList("agendaItemId"), Arrays.asList("agendaItemId")));
        _foreignKeysAgendaItemContentCrossRef.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesAgendaItemContentCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesAgendaItemContentCrossRef.add(new TableInfo.Index("agendaItemContentCrossRefIndex", false, Arrays.asList("contentId", "agendaItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAgendaItemContentCrossRef = new TableInfo("AgendaItemContentCrossReference", _columnsAgendaItemContentCrossRef, _foreignKeysAgendaItemContentCrossRef, _indicesAgendaItemContentCrossRef);
        final TableInfo _existingAgendaItemContentCrossRef = TableInfo.read(_db, "AgendaItemContentCrossReference");
        if (!_infoAgendaItemContentCrossRef.equals(_existingAgendaItemContentCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "AgendaItemContentCrossReference(at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference).\n"
                  + " Expected:\n" + _infoAgendaItemContentCrossRef + "\n"
                  + " Found:\n" + _existingAgendaItemContentCrossRef);
        }
        // Agenda item to room pairs expect no foreign keys, only the reverse index.
        final HashMap<String, TableInfo.Column> _columnsAgendaItemRoomCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsAgendaItemRoomCrossRef.put("agendaItemId", new TableInfo.Column("agendaItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaItemRoomCrossRef.put("roomId", new TableInfo.Column("roomId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgendaItemRoomCrossRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAgendaItemRoomCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesAgendaItemRoomCrossRef.add(new TableInfo.Index("agendaItemRoomCrossRefIndex", false, Arrays.asList("roomId", "agendaItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAgendaItemRoomCrossRef = new TableInfo("AgendaItemRoomCrossReference", _columnsAgendaItemRoomCrossRef, _foreignKeysAgendaItemRoomCrossRef, _indicesAgendaItemRoomCrossRef);
        final TableInfo _existingAgendaItemRoomCrossRef = TableInfo.read(_db, "AgendaItemRoomCrossReference");
        if (!_infoAgendaItemRoomCrossRef.equals(_existingAgendaItemRoomCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "AgendaItemRoomCrossReference(at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference).\n"
                  + " Expected:\n" + _infoAgendaItemRoomCrossRef + "\n"
                  + " Found:\n" + _existingAgendaItemRoomCrossRef);
        }
        // favorite_header expects five required columns and neither foreign keys nor indices.
        final HashMap<String, TableInfo.Column> _columnsFavoriteHeader = new HashMap<String, TableInfo.Column>(5);
        _columnsFavoriteHeader.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteHeader.put("agendaItemId", new TableInfo.Column("agendaItemId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteHeader.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteHeader.put("roomName", new TableInfo.Column("roomName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteHeader.put("wasUpdated", new TableInfo.Column("wasUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoriteHeader = new TableInfo("favorite_header", _columnsFavoriteHeader, _foreignKeysFavoriteHeader, _indicesFavoriteHeader);
        final TableInfo _existingFavoriteHeader = TableInfo.read(_db, "favorite_header");
        if (!_infoFavoriteHeader.equals(_existingFavoriteHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "favorite_header(at.fenvaria.eventbert.data.agendaitem.FavoriteHeader).\n"
                  + " Expected:\n" + _infoFavoriteHeader + "\n"
                  + " Found:\n" + _existingFavoriteHeader);
        }
        // favorite_cross_reference expects the pair key, foreign keys to agendaitem_header and
        // content, and favoriteCrossReferenceIndex.
        final HashMap<String, TableInfo.Column> _columnsFavoriteCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsFavoriteCrossReference.put("agendaItemId", new TableInfo.Column("agendaItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteCrossReference.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysFavoriteCrossReference.add(new TableInfo.ForeignKey("agendaitem_header", "NO ACTION", "NO ACTION", Arrays.asList("agendaItemId"), Arrays.asList("agendaItemId")));
        _foreignKeysFavoriteCrossReference.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesFavoriteCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesFavoriteCrossReference.add(new TableInfo.Index("favoriteCrossReferenceIndex", false, Arrays.asList("contentId", "agendaItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoFavoriteCrossReference = new TableInfo("favorite_cross_reference", _columnsFavoriteCrossReference, _foreignKeysFavoriteCrossReference, _indicesFavoriteCrossReference);
        final TableInfo _existingFavoriteCrossReference = TableInfo.read(_db, "favorite_cross_reference");
        if (!_infoFavoriteCrossReference.equals(_existingFavoriteCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "favorite_cross_reference(at.fenvaria.eventbert.data.agendaitem.FavoriteCrossReference).\n"
                  + " Expected:\n" + _infoFavoriteCrossReference + "\n"
                  + " Found:\n" + _existingFavoriteCrossReference);
        }
        // room_header expects seven columns with roomId at key position 1.
        final HashMap<String, TableInfo.Column> _columnsRoomHeader = new HashMap<String, TableInfo.Column>(7);
        _columnsRoomHeader.put("roomId", new TableInfo.Column("roomId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("plan", new TableInfo.Column("plan", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("onEnterMessage", new TableInfo.Column("onEnterMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("onLeaveMessage", new TableInfo.Column("onLeaveMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomHeader = new TableInfo("room_header", _columnsRoomHeader, _foreignKeysRoomHeader, _indicesRoomHeader);
        final TableInfo _existingRoomHeader = TableInfo.read(_db, "room_header");
        if (!_infoRoomHeader.equals(_existingRoomHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "room_header(at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader).\n"
                  + " Expected:\n" + _infoRoomHeader + "\n"
                  + " Found:\n" + _existingRoomHeader);
        }
        // In room_beacon_region the key column beaconRegionId is listed second, after
        // conference_room, but still carries position 1.
        final HashMap<String, TableInfo.Column> _columnsRoomBeaconRegion = new HashMap<String, TableInfo.Column>(9);
        _columnsRoomBeaconRegion.put("conference_room", new TableInfo.Column("conference_room", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("beaconRegionId", new TableInfo.Column("beaconRegionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("major", new TableInfo.Column("major", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("distance", new TableInfo.Column("distance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoomBeaconRegion.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomBeaconRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomBeaconRegion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomBeaconRegion = new TableInfo("room_beacon_region", _columnsRoomBeaconRegion, _foreignKeysRoomBeaconRegion, _indicesRoomBeaconRegion);
        final TableInfo _existingRoomBeaconRegion = TableInfo.read(_db, "room_beacon_region");
        if (!_infoRoomBeaconRegion.equals(_existingRoomBeaconRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "room_beacon_region(at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion).\n"
                  + " Expected:\n" + _infoRoomBeaconRegion + "\n"
                  + " Found:\n" + _existingRoomBeaconRegion);
        }
        // This pair table expects foreign keys to room_header and room_beacon_region, matching its
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAgendaItemRoomBeaconRegionCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsAgendaItemRoomBeaconRegionCrossRef.put("roomId", new TableInfo.Column("roomId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgendaItemRoomBeaconRegionCrossRef.put("beaconRegionId", new TableInfo.Column("beaconRegionId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgendaItemRoomBeaconRegionCrossRef = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysAgendaItemRoomBeaconRegionCrossRef.add(new TableInfo.ForeignKey("room_header", "NO ACTION", "NO ACTION", Arrays.asList("roomId"), Arrays.asList("roomId")));
        _foreignKeysAgendaItemRoomBeaconRegionCrossRef.add(new TableInfo.ForeignKey("room_beacon_region", "NO ACTION", "NO ACTION", Arrays.asList("beaconRegionId"), Arrays.asList("beaconRegionId")));
        final HashSet<TableInfo.Index> _indicesAgendaItemRoomBeaconRegionCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesAgendaItemRoomBeaconRegionCrossRef.add(new TableInfo.Index("agendaItemRoomBeaconRegionCrossRefIndex", false, Arrays.asList("beaconRegionId", "roomId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAgendaItemRoomBeaconRegionCrossRef = new TableInfo("AgendaItemRoomBeaconRegionCrossReference", _columnsAgendaItemRoomBeaconRegionCrossRef, _foreignKeysAgendaItemRoomBeaconRegionCrossRef, _indicesAgendaItemRoomBeaconRegionCrossRef);
        final TableInfo _existingAgendaItemRoomBeaconRegionCrossRef = TableInfo.read(_db, "AgendaItemRoomBeaconRegionCrossReference");
        if (!_infoAgendaItemRoomBeaconRegionCrossRef.equals(_existingAgendaItemRoomBeaconRegionCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "AgendaItemRoomBeaconRegionCrossReference(at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference).\n"
                  + " Expected:\n" + _infoAgendaItemRoomBeaconRegionCrossRef + "\n"
                  + " Found:\n" + _existingAgendaItemRoomBeaconRegionCrossRef);
        }
        // beacon_region expects the eight beacon columns, all required.
        final HashMap<String, TableInfo.Column> _columnsBeaconRegion = new HashMap<String, TableInfo.Column>(8);
        _columnsBeaconRegion.put("beaconRegionId", new TableInfo.Column("beaconRegionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("major", new TableInfo.Column("major", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("distance", new TableInfo.Column("distance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconRegion.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeaconRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeaconRegion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconRegion = new TableInfo("beacon_region", _columnsBeaconRegion, _foreignKeysBeaconRegion, _indicesBeaconRegion);
        final TableInfo _existingBeaconRegion = TableInfo.read(_db, "beacon_region");
        if (!_infoBeaconRegion.equals(_existingBeaconRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "beacon_region(at.fenvaria.eventbert.data.agendaitem.BeaconRegion).\n"
                  + " Expected:\n" + _infoBeaconRegion + "\n"
                  + " Found:\n" + _existingBeaconRegion);
        }
        // quiz expects seven columns; image and challenges are the nullable ones.
        final HashMap<String, TableInfo.Column> _columnsQuiz = new HashMap<String, TableInfo.Column>(7);
        _columnsQuiz.put("quizId", new TableInfo.Column("quizId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("success_level", new TableInfo.Column("success_level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("challenges", new TableInfo.Column("challenges", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuiz.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuiz = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuiz = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuiz = new TableInfo("quiz", _columnsQuiz, _foreignKeysQuiz, _indicesQuiz);
        final TableInfo _existingQuiz = TableInfo.read(_db, "quiz");
        if (!_infoQuiz.equals(_existingQuiz)) {
          return new RoomOpenHelper.ValidationResult(false, "quiz(at.fenvaria.eventbert.data.Quiz).\n"
                  + " Expected:\n" + _infoQuiz + "\n"
                  + " Found:\n" + _existingQuiz);
        }
        // challenge expects 45 columns. All 28 prefixed columns are nullable, and every unprefixed
        // one is required.
        final HashMap<String, TableInfo.Column> _columnsChallenge = new HashMap<String, TableInfo.Column>(45);
        _columnsChallenge.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("image", new TableInfo.Column("image", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("getReadyMessage", new TableInfo.Column("getReadyMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("hideTitle", new TableInfo.Column("hideTitle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("question", new TableInfo.Column("question", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("points", new TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("seqnbr", new TableInfo.Column("seqnbr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("successMessage", new TableInfo.Column("successMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("failMessage", new TableInfo.Column("failMessage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("hints", new TableInfo.Column("hints", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("estimation_answers", new TableInfo.Column("estimation_answers", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("choices", new TableInfo.Column("choices", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answers", new TableInfo.Column("answers", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_id", new TableInfo.Column("active_region_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_latitude", new TableInfo.Column("active_region_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_longitude", new TableInfo.Column("active_region_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_range", new TableInfo.Column("active_region_range", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_address", new TableInfo.Column("active_region_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_region_challenge", new TableInfo.Column("active_region_challenge", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_id", new TableInfo.Column("anser_region_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_latitude", new TableInfo.Column("anser_region_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_longitude", new TableInfo.Column("anser_region_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_range", new TableInfo.Column("anser_region_range", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_address", new TableInfo.Column("anser_region_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("anser_region_challenge", new TableInfo.Column("anser_region_challenge", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_beaconRegionId", new TableInfo.Column("active_beacon_beaconRegionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_uuid", new TableInfo.Column("active_beacon_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_major", new TableInfo.Column("active_beacon_major", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_minor", new TableInfo.Column("active_beacon_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_distance", new TableInfo.Column("active_beacon_distance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_created_at", new TableInfo.Column("active_beacon_created_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_updated_at", new TableInfo.Column("active_beacon_updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("active_beacon_deleted", new TableInfo.Column("active_beacon_deleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_beaconRegionId", new TableInfo.Column("answer_region_beaconRegionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_uuid", new TableInfo.Column("answer_region_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_major", new TableInfo.Column("answer_region_major", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_minor", new TableInfo.Column("answer_region_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_distance", new TableInfo.Column("answer_region_distance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_created_at", new TableInfo.Column("answer_region_created_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_updated_at", new TableInfo.Column("answer_region_updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallenge.put("answer_region_deleted", new TableInfo.Column("answer_region_deleted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChallenge = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChallenge = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChallenge = new TableInfo("challenge", _columnsChallenge, _foreignKeysChallenge, _indicesChallenge);
        final TableInfo _existingChallenge = TableInfo.read(_db, "challenge");
        if (!_infoChallenge.equals(_existingChallenge)) {
          return new RoomOpenHelper.ValidationResult(false, "challenge(at.fenvaria.eventbert.data.Challenge).\n"
                  + " Expected:\n" + _infoChallenge + "\n"
                  + " Found:\n" + _existingChallenge);
        }
        // region expects six required columns keyed by id.
        final HashMap<String, TableInfo.Column> _columnsRegion = new HashMap<String, TableInfo.Column>(6);
        _columnsRegion.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("range", new TableInfo.Column("range", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRegion.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRegion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRegion = new TableInfo("region", _columnsRegion, _foreignKeysRegion, _indicesRegion);
        final TableInfo _existingRegion = TableInfo.read(_db, "region");
        if (!_infoRegion.equals(_existingRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "region(at.fenvaria.eventbert.data.Region).\n"
                  + " Expected:\n" + _infoRegion + "\n"
                  + " Found:\n" + _existingRegion);
        }
        // challenge_beacon_region expects challenge at position 0 and beaconRegionId at position
        // 1.
        final HashMap<String, TableInfo.Column> _columnsChallengeBeaconRegion = new HashMap<String, TableInfo.Column>(9);
        _columnsChallengeBeaconRegion.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("beaconRegionId", new TableInfo.Column("beaconRegionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("major", new TableInfo.Column("major", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("distance", new TableInfo.Column("distance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChallengeBeaconRegion.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChallengeBeaconRegion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChallengeBeaconRegion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChallengeBeaconRegion = new TableInfo("challenge_beacon_region", _columnsChallengeBeaconRegion, _foreignKeysChallengeBeaconRegion, _indicesChallengeBeaconRegion);
        final TableInfo _existingChallengeBeaconRegion = TableInfo.read(_db, "challenge_beacon_region");
        if (!_infoChallengeBeaconRegion.equals(_existingChallengeBeaconRegion)) {
          return new RoomOpenHelper.ValidationResult(false, "challenge_beacon_region(at.fenvaria.eventbert.data.ChallengeBeaconRegion).\n"
                  + " Expected:\n" + _infoChallengeBeaconRegion + "\n"
                  + " Found:\n" + _existingChallengeBeaconRegion);
        }
        // estimation_answer expects REAL minValue and maxValue and three required integers.
        final HashMap<String, TableInfo.Column> _columnsEstimationAnswer = new HashMap<String, TableInfo.Column>(5);
        _columnsEstimationAnswer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEstimationAnswer.put("minValue", new TableInfo.Column("minValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEstimationAnswer.put("maxValue", new TableInfo.Column("maxValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEstimationAnswer.put("points", new TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEstimationAnswer.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEstimationAnswer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEstimationAnswer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEstimationAnswer = new TableInfo("estimation_answer", _columnsEstimationAnswer, _foreignKeysEstimationAnswer, _indicesEstimationAnswer);
        final TableInfo _existingEstimationAnswer = TableInfo.read(_db, "estimation_answer");
        if (!_infoEstimationAnswer.equals(_existingEstimationAnswer)) {
          return new RoomOpenHelper.ValidationResult(false, "estimation_answer(at.fenvaria.eventbert.data.EstimationAnswer).\n"
                  + " Expected:\n" + _infoEstimationAnswer + "\n"
                  + " Found:\n" + _existingEstimationAnswer);
        }
        // choice expects four required columns keyed by id.
        final HashMap<String, TableInfo.Column> _columnsChoice = new HashMap<String, TableInfo.Column>(4);
        _columnsChoice.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChoice.put("choice", new TableInfo.Column("choice", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChoice.put("accepted", new TableInfo.Column("accepted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChoice.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChoice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChoice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChoice = new TableInfo("choice", _columnsChoice, _foreignKeysChoice, _indicesChoice);
        final TableInfo _existingChoice = TableInfo.read(_db, "choice");
        if (!_infoChoice.equals(_existingChoice)) {
          return new RoomOpenHelper.ValidationResult(false, "choice(at.fenvaria.eventbert.data.Choice).\n"
                  + " Expected:\n" + _infoChoice + "\n"
                  + " Found:\n" + _existingChoice);
        }
        // answer expects three required columns keyed by id.
        final HashMap<String, TableInfo.Column> _columnsAnswer = new HashMap<String, TableInfo.Column>(3);
        _columnsAnswer.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("answer", new TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnswer.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnswer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnswer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnswer = new TableInfo("answer", _columnsAnswer, _foreignKeysAnswer, _indicesAnswer);
        final TableInfo _existingAnswer = TableInfo.read(_db, "answer");
        if (!_infoAnswer.equals(_existingAnswer)) {
          return new RoomOpenHelper.ValidationResult(false, "answer(at.fenvaria.eventbert.data.Answer).\n"
                  + " Expected:\n" + _infoAnswer + "\n"
                  + " Found:\n" + _existingAnswer);
        }
        // hint expects four required columns keyed by id.
        final HashMap<String, TableInfo.Column> _columnsHint = new HashMap<String, TableInfo.Column>(4);
        _columnsHint.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHint.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHint.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHint.put("challenge", new TableInfo.Column("challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHint = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHint = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHint = new TableInfo("hint", _columnsHint, _foreignKeysHint, _indicesHint);
        final TableInfo _existingHint = TableInfo.read(_db, "hint");
        if (!_infoHint.equals(_existingHint)) {
          return new RoomOpenHelper.ValidationResult(false, "hint(at.fenvaria.eventbert.data.Hint).\n"
                  + " Expected:\n" + _infoHint + "\n"
                  + " Found:\n" + _existingHint);
        }
        // collection_header expects seven columns; headerImg and required_content_collections may
        // be null.
        final HashMap<String, TableInfo.Column> _columnsCollectionHeader = new HashMap<String, TableInfo.Column>(7);
        _columnsCollectionHeader.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("contentCollectionUrl", new TableInfo.Column("contentCollectionUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("numPages", new TableInfo.Column("numPages", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("required_content_collections", new TableInfo.Column("required_content_collections", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollectionHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollectionHeader = new TableInfo("collection_header", _columnsCollectionHeader, _foreignKeysCollectionHeader, _indicesCollectionHeader);
        final TableInfo _existingCollectionHeader = TableInfo.read(_db, "collection_header");
        if (!_infoCollectionHeader.equals(_existingCollectionHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "collection_header(at.fenvaria.eventbert.data.collection.CollectionHeader).\n"
                  + " Expected:\n" + _infoCollectionHeader + "\n"
                  + " Found:\n" + _existingCollectionHeader);
        }
        // Collection to quiz pairs expect foreign keys to collection_header and quiz and the
        // (quizId, collectionId) index.
        final HashMap<String, TableInfo.Column> _columnsCollectionQuizCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsCollectionQuizCrossRef.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionQuizCrossRef.put("quizId", new TableInfo.Column("quizId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionQuizCrossRef = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysCollectionQuizCrossRef.add(new TableInfo.ForeignKey("collection_header", "NO ACTION", "NO ACTION", Arrays.asList("collectionId"), Arrays.asList("collectionId")));
        _foreignKeysCollectionQuizCrossRef.add(new TableInfo.ForeignKey("quiz", "NO ACTION", "NO ACTION", Arrays.asList("quizId"), Arrays.asList("quizId")));
        final HashSet<TableInfo.Index> _indicesCollectionQuizCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesCollectionQuizCrossRef.add(new TableInfo.Index("collectionQuizCrossRefIndex", false, Arrays.asList("quizId", "collectionId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCollectionQuizCrossRef = new TableInfo("CollectionQuizCrossReference", _columnsCollectionQuizCrossRef, _foreignKeysCollectionQuizCrossRef, _indicesCollectionQuizCrossRef);
        final TableInfo _existingCollectionQuizCrossRef = TableInfo.read(_db, "CollectionQuizCrossReference");
        if (!_infoCollectionQuizCrossRef.equals(_existingCollectionQuizCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "CollectionQuizCrossReference(at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference).\n"
                  + " Expected:\n" + _infoCollectionQuizCrossRef + "\n"
                  + " Found:\n" + _existingCollectionQuizCrossRef);
        }
        // eventbertcalendar_header expects six columns keyed by calendarId.
        final HashMap<String, TableInfo.Column> _columnsEventbertcalendarHeader = new HashMap<String, TableInfo.Column>(6);
        _columnsEventbertcalendarHeader.put("calendarId", new TableInfo.Column("calendarId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("seqnbr", new TableInfo.Column("seqnbr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventbertcalendarHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventbertcalendarHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEventbertcalendarHeader = new TableInfo("eventbertcalendar_header", _columnsEventbertcalendarHeader, _foreignKeysEventbertcalendarHeader, _indicesEventbertcalendarHeader);
        final TableInfo _existingEventbertcalendarHeader = TableInfo.read(_db, "eventbertcalendar_header");
        if (!_infoEventbertcalendarHeader.equals(_existingEventbertcalendarHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "eventbertcalendar_header(at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader).\n"
                  + " Expected:\n" + _infoEventbertcalendarHeader + "\n"
                  + " Found:\n" + _existingEventbertcalendarHeader);
        }
        // Calendar to event pairs expect no foreign keys and the (calendarEventId, calendarId)
        // index.
        final HashMap<String, TableInfo.Column> _columnsEventbertcalendarCalendarEventCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsEventbertcalendarCalendarEventCrossRef.put("calendarId", new TableInfo.Column("calendarId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventbertcalendarCalendarEventCrossRef.put("calendarEventId", new TableInfo.Column("calendarEventId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEventbertcalendarCalendarEventCrossRef = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEventbertcalendarCalendarEventCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesEventbertcalendarCalendarEventCrossRef.add(new TableInfo.Index("eventbertCalendarCalendarEventCrossRefIndex", false, Arrays.asList("calendarEventId", "calendarId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoEventbertcalendarCalendarEventCrossRef = new TableInfo("EventbertCalendarCalendarEventCrossReference", _columnsEventbertcalendarCalendarEventCrossRef, _foreignKeysEventbertcalendarCalendarEventCrossRef, _indicesEventbertcalendarCalendarEventCrossRef);
        final TableInfo _existingEventbertcalendarCalendarEventCrossRef = TableInfo.read(_db, "EventbertCalendarCalendarEventCrossReference");
        if (!_infoEventbertcalendarCalendarEventCrossRef.equals(_existingEventbertcalendarCalendarEventCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "EventbertCalendarCalendarEventCrossReference(at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference).\n"
                  + " Expected:\n" + _infoEventbertcalendarCalendarEventCrossRef + "\n"
                  + " Found:\n" + _existingEventbertcalendarCalendarEventCrossRef);
        }
        // calendarevent_header expects startDate and endDate as nullable TEXT.
        final HashMap<String, TableInfo.Column> _columnsCalendareventHeader = new HashMap<String, TableInfo.Column>(6);
        _columnsCalendareventHeader.put("calendarEventId", new TableInfo.Column("calendarEventId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("startDate", new TableInfo.Column("startDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("endDate", new TableInfo.Column("endDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("allDay", new TableInfo.Column("allDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendareventHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalendareventHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCalendareventHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCalendareventHeader = new TableInfo("calendarevent_header", _columnsCalendareventHeader, _foreignKeysCalendareventHeader, _indicesCalendareventHeader);
        final TableInfo _existingCalendareventHeader = TableInfo.read(_db, "calendarevent_header");
        if (!_infoCalendareventHeader.equals(_existingCalendareventHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "calendarevent_header(at.fenvaria.eventbert.data.calendar.CalendarEventHeader).\n"
                  + " Expected:\n" + _infoCalendareventHeader + "\n"
                  + " Found:\n" + _existingCalendareventHeader);
        }
        // Calendar event to content pairs expect foreign keys to calendarevent_header and content.
        final HashMap<String, TableInfo.Column> _columnsCalendarEventContentCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsCalendarEventContentCrossRef.put("calendarEventId", new TableInfo.Column("calendarEventId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarEventContentCrossRef.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalendarEventContentCrossRef = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysCalendarEventContentCrossRef.add(new TableInfo.ForeignKey("calendarevent_header", "NO ACTION", "NO ACTION", Arrays.asList("calendarEventId"), Arrays.asList("calendarEventId")));
        _foreignKeysCalendarEventContentCrossRef.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesCalendarEventContentCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesCalendarEventContentCrossRef.add(new TableInfo.Index("calendarEventContentCrossRefIndex", false, Arrays.asList("contentId", "calendarEventId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoCalendarEventContentCrossRef = new TableInfo("CalendarEventContentCrossReference", _columnsCalendarEventContentCrossRef, _foreignKeysCalendarEventContentCrossRef, _indicesCalendarEventContentCrossRef);
        final TableInfo _existingCalendarEventContentCrossRef = TableInfo.read(_db, "CalendarEventContentCrossReference");
        if (!_infoCalendarEventContentCrossRef.equals(_existingCalendarEventContentCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "CalendarEventContentCrossReference(at.fenvaria.eventbert.data.calendar.CalendarEventContentCrossReference).\n"
                  + " Expected:\n" + _infoCalendarEventContentCrossRef + "\n"
                  + " Found:\n" + _existingCalendarEventContentCrossRef);
        }
        // blog_header expects four columns with blogId as the key.
        final HashMap<String, TableInfo.Column> _columnsBlogHeader = new HashMap<String, TableInfo.Column>(4);
        _columnsBlogHeader.put("blogId", new TableInfo.Column("blogId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlogHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlogHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlogHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlogHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlogHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlogHeader = new TableInfo("blog_header", _columnsBlogHeader, _foreignKeysBlogHeader, _indicesBlogHeader);
        final TableInfo _existingBlogHeader = TableInfo.read(_db, "blog_header");
        if (!_infoBlogHeader.equals(_existingBlogHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "blog_header(at.fenvaria.eventbert.data.blog.BlogHeader).\n"
                  + " Expected:\n" + _infoBlogHeader + "\n"
                  + " Found:\n" + _existingBlogHeader);
        }
        // Blog to content pairs expect foreign keys to blog_header and content and the (contentId,
        // blogId) index.
        final HashMap<String, TableInfo.Column> _columnsBlogContentCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsBlogContentCrossRef.put("blogId", new TableInfo.Column("blogId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlogContentCrossRef.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlogContentCrossRef = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysBlogContentCrossRef.add(new TableInfo.ForeignKey("blog_header", "NO ACTION", "NO ACTION", Arrays.asList("blogId"), Arrays.asList("blogId")));
        _foreignKeysBlogContentCrossRef.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesBlogContentCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesBlogContentCrossRef.add(new TableInfo.Index("blogContentCrossRefIndex", false, Arrays.asList("contentId", "blogId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoBlogContentCrossRef = new TableInfo("BlogContentCrossReference", _columnsBlogContentCrossRef, _foreignKeysBlogContentCrossRef, _indicesBlogContentCrossRef);
        final TableInfo _existingBlogContentCrossRef = TableInfo.read(_db, "BlogContentCrossReference");
        if (!_infoBlogContentCrossRef.equals(_existingBlogContentCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "BlogContentCrossReference(at.fenvaria.eventbert.data.blog.BlogContentCrossReference).\n"
                  + " Expected:\n" + _infoBlogContentCrossRef + "\n"
                  + " Found:\n" + _existingBlogContentCrossRef);
        }
        // marketplace_header expects four columns and no deleted flag.
        final HashMap<String, TableInfo.Column> _columnsMarketplaceHeader = new HashMap<String, TableInfo.Column>(4);
        _columnsMarketplaceHeader.put("marketPlaceId", new TableInfo.Column("marketPlaceId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceHeader.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceHeader.put("headerImg", new TableInfo.Column("headerImg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceHeader.put("searchableCustomFields", new TableInfo.Column("searchableCustomFields", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMarketplaceHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMarketplaceHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMarketplaceHeader = new TableInfo("marketplace_header", _columnsMarketplaceHeader, _foreignKeysMarketplaceHeader, _indicesMarketplaceHeader);
        final TableInfo _existingMarketplaceHeader = TableInfo.read(_db, "marketplace_header");
        if (!_infoMarketplaceHeader.equals(_existingMarketplaceHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "marketplace_header(at.fenvaria.eventbert.data.marketplace.MarketPlaceHeader).\n"
                  + " Expected:\n" + _infoMarketplaceHeader + "\n"
                  + " Found:\n" + _existingMarketplaceHeader);
        }
        // marketplaceposting expects 16 columns, with headerImg required here although it is
        // nullable in the other header tables.
        final HashMap<String, TableInfo.Column> _columnsMarketplaceposting = new HashMap<String, TableInfo.Column>(16);
        _columnsMarketplaceposting.put("marketPlacePostingId", new TableInfo.Column("marketPlacePostingId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("headerImg", new TableInfo.Column("headerImg", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("publishDate", new TableInfo.Column("publishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("unpublishDate", new TableInfo.Column("unpublishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("searchableFullText", new TableInfo.Column("searchableFullText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("sortString", new TableInfo.Column("sortString", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("eventApp", new TableInfo.Column("eventApp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("owner", new TableInfo.Column("owner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("marketPlace", new TableInfo.Column("marketPlace", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("details", new TableInfo.Column("details", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketplaceposting.put("customFields", new TableInfo.Column("customFields", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMarketplaceposting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMarketplaceposting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMarketplaceposting = new TableInfo("marketplaceposting", _columnsMarketplaceposting, _foreignKeysMarketplaceposting, _indicesMarketplaceposting);
        final TableInfo _existingMarketplaceposting = TableInfo.read(_db, "marketplaceposting");
        if (!_infoMarketplaceposting.equals(_existingMarketplaceposting)) {
          return new RoomOpenHelper.ValidationResult(false, "marketplaceposting(at.fenvaria.eventbert.data.marketplace.MarketPlacePosting).\n"
                  + " Expected:\n" + _infoMarketplaceposting + "\n"
                  + " Found:\n" + _existingMarketplaceposting);
        }
        // Market place to posting pairs expect foreign keys to both parent tables.
        final HashMap<String, TableInfo.Column> _columnsMarketPlacePostingCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsMarketPlacePostingCrossReference.put("marketPlaceId", new TableInfo.Column("marketPlaceId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarketPlacePostingCrossReference.put("marketPlacePostingId", new TableInfo.Column("marketPlacePostingId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMarketPlacePostingCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysMarketPlacePostingCrossReference.add(new TableInfo.ForeignKey("marketplace_header", "NO ACTION", "NO ACTION", Arrays.asList("marketPlaceId"), Arrays.asList("marketPlaceId")));
        _foreignKeysMarketPlacePostingCrossReference.add(new TableInfo.ForeignKey("marketplaceposting", "NO ACTION", "NO ACTION", Arrays.asList("marketPlacePostingId"), Arrays.asList("marketPlacePostingId")));
        final HashSet<TableInfo.Index> _indicesMarketPlacePostingCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesMarketPlacePostingCrossReference.add(new TableInfo.Index("marketPlacePostingCrossRefIndex", false, Arrays.asList("marketPlacePostingId", "marketPlaceId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMarketPlacePostingCrossReference = new TableInfo("MarketPlacePostingCrossReference", _columnsMarketPlacePostingCrossReference, _foreignKeysMarketPlacePostingCrossReference, _indicesMarketPlacePostingCrossReference);
        final TableInfo _existingMarketPlacePostingCrossReference = TableInfo.read(_db, "MarketPlacePostingCrossReference");
        if (!_infoMarketPlacePostingCrossReference.equals(_existingMarketPlacePostingCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "MarketPlacePostingCrossReference(at.fenvaria.eventbert.data.marketplace.MarketPlacePostingCrossReference).\n"
                  + " Expected:\n" + _infoMarketPlacePostingCrossReference + "\n"
                  + " Found:\n" + _existingMarketPlacePostingCrossReference);
        }
        // mapviewitem_header expects 14 columns; only the key, the three REAL columns and deleted
        // are required.
        final HashMap<String, TableInfo.Column> _columnsMapviewitemHeader = new HashMap<String, TableInfo.Column>(14);
        _columnsMapviewitemHeader.put("mapViewItemId", new TableInfo.Column("mapViewItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("range", new TableInfo.Column("range", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("onLeaveMessage", new TableInfo.Column("onLeaveMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("onEnterMessage", new TableInfo.Column("onEnterMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("publishDate", new TableInfo.Column("publishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("unpublishDate", new TableInfo.Column("unpublishDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapviewitemHeader.put("map_view_pin_color", new TableInfo.Column("map_view_pin_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapviewitemHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMapviewitemHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMapviewitemHeader = new TableInfo("mapviewitem_header", _columnsMapviewitemHeader, _foreignKeysMapviewitemHeader, _indicesMapviewitemHeader);
        final TableInfo _existingMapviewitemHeader = TableInfo.read(_db, "mapviewitem_header");
        if (!_infoMapviewitemHeader.equals(_existingMapviewitemHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "mapviewitem_header(at.fenvaria.eventbert.data.mapviewitem.MapViewItemHeader).\n"
                  + " Expected:\n" + _infoMapviewitemHeader + "\n"
                  + " Found:\n" + _existingMapviewitemHeader);
        }
        // Map view item to content pairs expect foreign keys to mapviewitem_header and content.
        final HashMap<String, TableInfo.Column> _columnsMapViewItemContentCrossRef = new HashMap<String, TableInfo.Column>(2);
        _columnsMapViewItemContentCrossRef.put("mapViewItemId", new TableInfo.Column("mapViewItemId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapViewItemContentCrossRef.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMapViewItemContentCrossRef = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysMapViewItemContentCrossRef.add(new TableInfo.ForeignKey("mapviewitem_header", "NO ACTION", "NO ACTION", Arrays.asList("mapViewItemId"), Arrays.asList("mapViewItemId")));
        _foreignKeysMapViewItemContentCrossRef.add(new TableInfo.ForeignKey("content", "NO ACTION", "NO ACTION", Arrays.asList("contentId"), Arrays.asList("contentId")));
        final HashSet<TableInfo.Index> _indicesMapViewItemContentCrossRef = new HashSet<TableInfo.Index>(1);
        _indicesMapViewItemContentCrossRef.add(new TableInfo.Index("mapViewItemContentCrossRefIndex", false, Arrays.asList("contentId", "mapViewItemId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMapViewItemContentCrossRef = new TableInfo("MapViewItemContentCrossReference", _columnsMapViewItemContentCrossRef, _foreignKeysMapViewItemContentCrossRef, _indicesMapViewItemContentCrossRef);
        final TableInfo _existingMapViewItemContentCrossRef = TableInfo.read(_db, "MapViewItemContentCrossReference");
        if (!_infoMapViewItemContentCrossRef.equals(_existingMapViewItemContentCrossRef)) {
          return new RoomOpenHelper.ValidationResult(false, "MapViewItemContentCrossReference(at.fenvaria.eventbert.data.mapviewitem.MapViewItemContentCrossReference).\n"
                  + " Expected:\n" + _infoMapViewItemContentCrossRef + "\n"
                  + " Found:\n" + _existingMapViewItemContentCrossRef);
        }
        // timeline_header expects four columns; only timelineId is required.
        final HashMap<String, TableInfo.Column> _columnsTimelineHeader = new HashMap<String, TableInfo.Column>(4);
        _columnsTimelineHeader.put("timelineId", new TableInfo.Column("timelineId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineHeader.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineHeader.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineHeader.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelineHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimelineHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimelineHeader = new TableInfo("timeline_header", _columnsTimelineHeader, _foreignKeysTimelineHeader, _indicesTimelineHeader);
        final TableInfo _existingTimelineHeader = TableInfo.read(_db, "timeline_header");
        if (!_infoTimelineHeader.equals(_existingTimelineHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "timeline_header(at.fenvaria.eventbert.data.timeline.TimelineHeader).\n"
                  + " Expected:\n" + _infoTimelineHeader + "\n"
                  + " Found:\n" + _existingTimelineHeader);
        }
        // timeline_posting expects 12 columns; id is required but has key position 0, because
        // timelinePostingId alone is the primary key.
        final HashMap<String, TableInfo.Column> _columnsTimelinePosting = new HashMap<String, TableInfo.Column>(12);
        _columnsTimelinePosting.put("timelinePostingId", new TableInfo.Column("timelinePostingId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("parent", new TableInfo.Column("parent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePosting.put("profile_img", new TableInfo.Column("profile_img", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelinePosting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimelinePosting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimelinePosting = new TableInfo("timeline_posting", _columnsTimelinePosting, _foreignKeysTimelinePosting, _indicesTimelinePosting);
        final TableInfo _existingTimelinePosting = TableInfo.read(_db, "timeline_posting");
        if (!_infoTimelinePosting.equals(_existingTimelinePosting)) {
          return new RoomOpenHelper.ValidationResult(false, "timeline_posting(at.fenvaria.eventbert.data.timeline.TimelinePosting).\n"
                  + " Expected:\n" + _infoTimelinePosting + "\n"
                  + " Found:\n" + _existingTimelinePosting);
        }
        // Timeline to posting pairs expect foreign keys to timeline_header and timeline_posting.
        final HashMap<String, TableInfo.Column> _columnsTimelinePostingCrossReference = new HashMap<String, TableInfo.Column>(2);
        _columnsTimelinePostingCrossReference.put("timelineId", new TableInfo.Column("timelineId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelinePostingCrossReference.put("timelinePostingId", new TableInfo.Column("timelinePostingId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelinePostingCrossReference = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysTimelinePostingCrossReference.add(new TableInfo.ForeignKey("timeline_header", "NO ACTION", "NO ACTION", Arrays.asList("timelineId"), Arrays.asList("timelineId")));
        _foreignKeysTimelinePostingCrossReference.add(new TableInfo.ForeignKey("timeline_posting", "NO ACTION", "NO ACTION", Arrays.asList("timelinePostingId"), Arrays.asList("timelinePostingId")));
        final HashSet<TableInfo.Index> _indicesTimelinePostingCrossReference = new HashSet<TableInfo.Index>(1);
        _indicesTimelinePostingCrossReference.add(new TableInfo.Index("timelinePostingCrossRefIndex", false, Arrays.asList("timelinePostingId", "timelineId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoTimelinePostingCrossReference = new TableInfo("TimelinePostingCrossReference", _columnsTimelinePostingCrossReference, _foreignKeysTimelinePostingCrossReference, _indicesTimelinePostingCrossReference);
        final TableInfo _existingTimelinePostingCrossReference = TableInfo.read(_db, "TimelinePostingCrossReference");
        if (!_infoTimelinePostingCrossReference.equals(_existingTimelinePostingCrossReference)) {
          return new RoomOpenHelper.ValidationResult(false, "TimelinePostingCrossReference(at.fenvaria.eventbert.data.timeline.TimelinePostingCrossReference).\n"
                  + " Expected:\n" + _infoTimelinePostingCrossReference + "\n"
                  + " Found:\n" + _existingTimelinePostingCrossReference);
        }
        // timeline_reaction expects posting, author and deleted as required integers, with no
        // foreign keys.
        final HashMap<String, TableInfo.Column> _columnsTimelineReaction = new HashMap<String, TableInfo.Column>(7);
        _columnsTimelineReaction.put("timelineReactionId", new TableInfo.Column("timelineReactionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineReaction.put("posting", new TableInfo.Column("posting", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineReaction.put("author", new TableInfo.Column("author", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineReaction.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineReaction.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineReaction.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimelineReaction.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimelineReaction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimelineReaction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimelineReaction = new TableInfo("timeline_reaction", _columnsTimelineReaction, _foreignKeysTimelineReaction, _indicesTimelineReaction);
        final TableInfo _existingTimelineReaction = TableInfo.read(_db, "timeline_reaction");
        if (!_infoTimelineReaction.equals(_existingTimelineReaction)) {
          return new RoomOpenHelper.ValidationResult(false, "timeline_reaction(at.fenvaria.eventbert.data.timeline.TimelineReaction).\n"
                  + " Expected:\n" + _infoTimelineReaction + "\n"
                  + " Found:\n" + _existingTimelineReaction);
        }
        // logged_beacon is the last table checked; its key column is expected with notNull false
        // and position 1.
        final HashMap<String, TableInfo.Column> _columnsLoggedBeacon = new HashMap<String, TableInfo.Column>(9);
        _columnsLoggedBeacon.put("loggedBeaconId", new TableInfo.Column("loggedBeaconId", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggedBeacon.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggedBeacon.put("major", new TableInfo.Column("major", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggedBeacon.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggedBeacon.put("signal_strength", new TableInfo.Column("signal_strength", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggedBeacon.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggedBeacon.put("time_stamp", new TableInfo.Column("time_stamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggedBeacon.put("eventApp", new TableInfo.Column("eventApp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLoggedBeacon.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLoggedBeacon = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLoggedBeacon = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLoggedBeacon = new TableInfo("logged_beacon", _columnsLoggedBeacon, _foreignKeysLoggedBeacon, _indicesLoggedBeacon);
        final TableInfo _existingLoggedBeacon = TableInfo.read(_db, "logged_beacon");
        if (!_infoLoggedBeacon.equals(_existingLoggedBeacon)) {
          return new RoomOpenHelper.ValidationResult(false, "logged_beacon(at.fenvaria.eventbert.data.beacon.LoggedBeacon).\n"
                  + " Expected:\n" + _infoLoggedBeacon + "\n"
                  + " Found:\n" + _existingLoggedBeacon);
        }
        // Reached only when every table matched, so the result is valid and carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d80e9d29f3e90aa04d9c6fcf74e4a626", "7a48120d3ed5b3b4c74190aae23eb82b");
    // Only the context, database name and callback are set. With a null name,
    // SupportSQLiteOpenHelper works on an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration, so the SQLite implementation can be
    // swapped without changing this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Tells the invalidation tracker which tables exist, so observers are notified when DAO writes
   * touch them.
   */
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables are mapped.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // No database views are declared, so no view needs to be mapped to its underlying tables.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the table names exactly. Observers can only name tables from this
    // list, so a new entity table has to be added here as well.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "menuitem_header","MenuItemBlogCrossReference","MenuItemCalendarCrossReference","MenuItemCollectionCrossReference","MenuItemContentCrossReference","MenuItemQuizCrossReference","styling","notification","content","agendaitem_header","AgendaItemContentCrossReference","AgendaItemRoomCrossReference","favorite_header","favorite_cross_reference","room_header","room_beacon_region","AgendaItemRoomBeaconRegionCrossReference","beacon_region","quiz","challenge","region","challenge_beacon_region","estimation_answer","choice","answer","hint","collection_header","CollectionQuizCrossReference","eventbertcalendar_header","EventbertCalendarCalendarEventCrossReference","calendarevent_header","CalendarEventContentCrossReference","blog_header","BlogContentCrossReference","marketplace_header","marketplaceposting","MarketPlacePostingCrossReference","mapviewitem_header","MapViewItemContentCrossReference","timeline_header","timeline_posting","TimelinePostingCrossReference","timeline_reaction","logged_beacon");
  }

  /**
   * Empties every entity table in one transaction, then checkpoints and compacts the file.
   * room_master_table is left alone, so the identity hash survives. DELETE does not reset
   * sqlite_sequence, so after clearing, new notification, favorite_header and logged_beacon ids
   * continue above the old maximum.
   */
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the builder allowed main-thread queries, since a
    // full clear and VACUUM can take a long time.
    super.assertNotMainThread();
    // Asking for the writable database opens the file, with create, migration and onOpen as
    // needed, if no connection is open yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through the database object rather than the raw connection, so Room's
      // own transaction handling sees it.
      super.beginTransaction();
      // Deferring foreign key checks to commit lets the deletes run in any order. For example,
      // menuitem_header is emptied before MenuItemContentCrossReference, which would otherwise
      // fail at once because pairs still point at it. By commit both tables are empty, so no
      // violation remains.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Parent tables may be emptied before their pair tables because the foreign key check is
      // deferred.
      _db.execSQL("DELETE FROM `menuitem_header`");
      _db.execSQL("DELETE FROM `MenuItemBlogCrossReference`");
      _db.execSQL("DELETE FROM `MenuItemCalendarCrossReference`");
      _db.execSQL("DELETE FROM `MenuItemCollectionCrossReference`");
      _db.execSQL("DELETE FROM `MenuItemContentCrossReference`");
      _db.execSQL("DELETE FROM `MenuItemQuizCrossReference`");
      _db.execSQL("DELETE FROM `styling`");
      _db.execSQL("DELETE FROM `notification`");
      // Here the content pairs are deleted before content itself; with the deferred check, either
      // order reaches the same empty state.
      _db.execSQL("DELETE FROM `AgendaItemContentCrossReference`");
      _db.execSQL("DELETE FROM `favorite_cross_reference`");
      _db.execSQL("DELETE FROM `content`");
      _db.execSQL("DELETE FROM `agendaitem_header`");
      _db.execSQL("DELETE FROM `AgendaItemRoomCrossReference`");
      _db.execSQL("DELETE FROM `favorite_header`");
      _db.execSQL("DELETE FROM `AgendaItemRoomBeaconRegionCrossReference`");
      _db.execSQL("DELETE FROM `room_header`");
      _db.execSQL("DELETE FROM `room_beacon_region`");
      _db.execSQL("DELETE FROM `beacon_region`");
      _db.execSQL("DELETE FROM `quiz`");
      _db.execSQL("DELETE FROM `challenge`");
      _db.execSQL("DELETE FROM `region`");
      _db.execSQL("DELETE FROM `challenge_beacon_region`");
      _db.execSQL("DELETE FROM `estimation_answer`");
      _db.execSQL("DELETE FROM `choice`");
      _db.execSQL("DELETE FROM `answer`");
      _db.execSQL("DELETE FROM `hint`");
      _db.execSQL("DELETE FROM `CollectionQuizCrossReference`");
      _db.execSQL("DELETE FROM `collection_header`");
      _db.execSQL("DELETE FROM `eventbertcalendar_header`");
      _db.execSQL("DELETE FROM `EventbertCalendarCalendarEventCrossReference`");
      _db.execSQL("DELETE FROM `CalendarEventContentCrossReference`");
      _db.execSQL("DELETE FROM `calendarevent_header`");
      _db.execSQL("DELETE FROM `BlogContentCrossReference`");
      _db.execSQL("DELETE FROM `blog_header`");
      _db.execSQL("DELETE FROM `MarketPlacePostingCrossReference`");
      _db.execSQL("DELETE FROM `marketplace_header`");
      _db.execSQL("DELETE FROM `marketplaceposting`");
      _db.execSQL("DELETE FROM `MapViewItemContentCrossReference`");
      _db.execSQL("DELETE FROM `mapviewitem_header`");
      _db.execSQL("DELETE FROM `TimelinePostingCrossReference`");
      _db.execSQL("DELETE FROM `timeline_header`");
      _db.execSQL("DELETE FROM `timeline_posting`");
      _db.execSQL("DELETE FROM `timeline_reaction`");
      _db.execSQL("DELETE FROM `logged_beacon`");
      // Reached only when every delete succeeded. If any statement throws, the transaction is
      // never marked successful and endTransaction rolls everything back.
      super.setTransactionSuccessful();
    } finally {
      // Runs on success and failure alike, committing or rolling back the transaction.
      super.endTransaction();
      // In write-ahead-log mode, the checkpoint copies logged changes into the main file. The
      // returned cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot run VACUUM inside a transaction. If the caller still has an outer
      // transaction open, compaction is skipped rather than failing.
      if (!_db.inTransaction()) {
        // VACUUM rebuilds the file without the freed pages, so the file shrinks after the bulk
        // delete.
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * at build time that those converters were supplied to the database builder.
   */
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AgendaItemDao.class, AgendaItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MapViewItemDao.class, MapViewItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MenuItemDao.class, MenuItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContentObjectDao.class, ContentObjectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteDao.class, FavoriteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AgendaItemRoomDao.class, AgendaItemRoomDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StylingDao.class, StylingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QuizDao.class, QuizDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BeaconRegionDao.class, BeaconRegionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CollectionDao.class, CollectionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomBeaconRegionDao.class, RoomBeaconRegionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChallengeBeaconRegionDao.class, ChallengeBeaconRegionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BlogDao.class, BlogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NotificationDao.class, NotificationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CalendarDao.class, CalendarDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CalendarEventDao.class, CalendarEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MarketPlaceDao.class, MarketPlaceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TimelineDao.class, TimelineDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TimelinePostingDao.class, TimelinePostingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TimelineReactionDao.class, TimelineReactionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LoggedBeaconDao.class, LoggedBeaconDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * This class requires no auto-migration spec classes, so the set stays empty.
   */
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Supplies no automatic migrations; any move to a newer schema version relies on migrations
   * passed in through the builder configuration, or on destructive fallback.
   */
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // An empty list; the specs map argument is not read.
    return Arrays.asList();
  }

  /**
   * Double-checked lazy creation, used by every getter below. A read without the lock returns the
   * cached DAO once it exists. Otherwise the lock is taken and the field checked again, so two
   * threads racing on the first call still end up with one shared instance.
   */
  @Override
  public AgendaItemDao agendaItemDao() {
    // Fast path: after the first creation no lock is taken, and the volatile read sees the fully
    // built object.
    if (_agendaItemDao != null) {
      return _agendaItemDao;
    } else {
      // Every getter locks the same object, so a first-time creation briefly blocks first-time
      // creations in other getters too.
      synchronized(this) {
        // A second check is needed because another thread may have built the DAO while this one
        // was waiting for the lock.
        if(_agendaItemDao == null) {
          // The DAO receives this database object, so it runs its queries on this instance's
          // connection and transactions.
          _agendaItemDao = new AgendaItemDao_Impl(this);
        }
        return _agendaItemDao;
      }
    }
  }

  /**
   * Same lazy pattern, caching the MapViewItemDao in _mapViewItemDao.
   */
  @Override
  public MapViewItemDao mapViewItemDao() {
    if (_mapViewItemDao != null) {
      return _mapViewItemDao;
    } else {
      synchronized(this) {
        if(_mapViewItemDao == null) {
          _mapViewItemDao = new MapViewItemDao_Impl(this);
        }
        return _mapViewItemDao;
      }
    }
  }

  /**
   * Same lazy pattern for MenuItemDao; the first caller builds it, later callers get the same
   * object.
   */
  @Override
  public MenuItemDao menuItemDao() {
    if (_menuItemDao != null) {
      return _menuItemDao;
    } else {
      synchronized(this) {
        if(_menuItemDao == null) {
          _menuItemDao = new MenuItemDao_Impl(this);
        }
        return _menuItemDao;
      }
    }
  }

  /**
   * Same lazy pattern for ContentObjectDao, cached in _contentObjectDao.
   */
  @Override
  public ContentObjectDao contentObjectDao() {
    if (_contentObjectDao != null) {
      return _contentObjectDao;
    } else {
      synchronized(this) {
        if(_contentObjectDao == null) {
          _contentObjectDao = new ContentObjectDao_Impl(this);
        }
        return _contentObjectDao;
      }
    }
  }

  /**
   * Same lazy pattern for FavoriteDao.
   */
  @Override
  public FavoriteDao favoriteDao() {
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized(this) {
        if(_favoriteDao == null) {
          _favoriteDao = new FavoriteDao_Impl(this);
        }
        return _favoriteDao;
      }
    }
  }

  /**
   * roomDao returns an AgendaItemRoomDao. Its cache field is named after that type rather than
   * after the method.
   */
  @Override
  public AgendaItemRoomDao roomDao() {
    if (_agendaItemRoomDao != null) {
      return _agendaItemRoomDao;
    } else {
      synchronized(this) {
        if(_agendaItemRoomDao == null) {
          _agendaItemRoomDao = new AgendaItemRoomDao_Impl(this);
        }
        return _agendaItemRoomDao;
      }
    }
  }

  /**
   * Same lazy pattern for StylingDao.
   */
  @Override
  public StylingDao stylingDao() {
    if (_stylingDao != null) {
      return _stylingDao;
    } else {
      synchronized(this) {
        if(_stylingDao == null) {
          _stylingDao = new StylingDao_Impl(this);
        }
        return _stylingDao;
      }
    }
  }

  /**
   * Same lazy pattern for QuizDao, cached in _quizDao.
   */
  @Override
  public QuizDao quizDao() {
    if (_quizDao != null) {
      return _quizDao;
    } else {
      synchronized(this) {
        if(_quizDao == null) {
          _quizDao = new QuizDao_Impl(this);
        }
        return _quizDao;
      }
    }
  }

  /**
   * Same lazy pattern for BeaconRegionDao.
   */
  @Override
  public BeaconRegionDao beaconRegionDao() {
    if (_beaconRegionDao != null) {
      return _beaconRegionDao;
    } else {
      synchronized(this) {
        if(_beaconRegionDao == null) {
          _beaconRegionDao = new BeaconRegionDao_Impl(this);
        }
        return _beaconRegionDao;
      }
    }
  }

  /**
   * Same lazy pattern for CollectionDao.
   */
  @Override
  public CollectionDao collectionDao() {
    if (_collectionDao != null) {
      return _collectionDao;
    } else {
      synchronized(this) {
        if(_collectionDao == null) {
          _collectionDao = new CollectionDao_Impl(this);
        }
        return _collectionDao;
      }
    }
  }

  /**
   * Builds the RoomBeaconRegionDao implementation from the apiclient package with the same
   * double-checked caching.
   */
  @Override
  public RoomBeaconRegionDao roomBeaconRegionDao() {
    if (_roomBeaconRegionDao != null) {
      return _roomBeaconRegionDao;
    } else {
      synchronized(this) {
        if(_roomBeaconRegionDao == null) {
          _roomBeaconRegionDao = new RoomBeaconRegionDao_Impl(this);
        }
        return _roomBeaconRegionDao;
      }
    }
  }

  /**
   * Same lazy pattern for ChallengeBeaconRegionDao, also from the apiclient package.
   */
  @Override
  public ChallengeBeaconRegionDao challengeBeaconRegionDao() {
    if (_challengeBeaconRegionDao != null) {
      return _challengeBeaconRegionDao;
    } else {
      synchronized(this) {
        if(_challengeBeaconRegionDao == null) {
          _challengeBeaconRegionDao = new ChallengeBeaconRegionDao_Impl(this);
        }
        return _challengeBeaconRegionDao;
      }
    }
  }

  /**
   * Same lazy pattern for BlogDao.
   */
  @Override
  public BlogDao blogDao() {
    if (_blogDao != null) {
      return _blogDao;
    } else {
      synchronized(this) {
        if(_blogDao == null) {
          _blogDao = new BlogDao_Impl(this);
        }
        return _blogDao;
      }
    }
  }

  /**
   * Same lazy pattern for NotificationDao.
   */
  @Override
  public NotificationDao notificationDao() {
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        if(_notificationDao == null) {
          _notificationDao = new NotificationDao_Impl(this);
        }
        return _notificationDao;
      }
    }
  }

  /**
   * Same lazy pattern for CalendarDao.
   */
  @Override
  public CalendarDao calendarDao() {
    if (_calendarDao != null) {
      return _calendarDao;
    } else {
      synchronized(this) {
        if(_calendarDao == null) {
          _calendarDao = new CalendarDao_Impl(this);
        }
        return _calendarDao;
      }
    }
  }

  /**
   * Same lazy pattern for CalendarEventDao.
   */
  @Override
  public CalendarEventDao calendarEventDao() {
    if (_calendarEventDao != null) {
      return _calendarEventDao;
    } else {
      synchronized(this) {
        if(_calendarEventDao == null) {
          _calendarEventDao = new CalendarEventDao_Impl(this);
        }
        return _calendarEventDao;
      }
    }
  }

  /**
   * Same lazy pattern for MarketPlaceDao.
   */
  @Override
  public MarketPlaceDao marketPlaceDao() {
    if (_marketPlaceDao != null) {
      return _marketPlaceDao;
    } else {
      synchronized(this) {
        if(_marketPlaceDao == null) {
          _marketPlaceDao = new MarketPlaceDao_Impl(this);
        }
        return _marketPlaceDao;
      }
    }
  }

  /**
   * Same lazy pattern for TimelineDao.
   */
  @Override
  public TimelineDao timelineDao() {
    if (_timelineDao != null) {
      return _timelineDao;
    } else {
      synchronized(this) {
        if(_timelineDao == null) {
          _timelineDao = new TimelineDao_Impl(this);
        }
        return _timelineDao;
      }
    }
  }

  /**
   * Same lazy pattern for TimelinePostingDao.
   */
  @Override
  public TimelinePostingDao timelinePostingDao() {
    if (_timelinePostingDao != null) {
      return _timelinePostingDao;
    } else {
      synchronized(this) {
        if(_timelinePostingDao == null) {
          _timelinePostingDao = new TimelinePostingDao_Impl(this);
        }
        return _timelinePostingDao;
      }
    }
  }

  /**
   * Same lazy pattern for TimelineReactionDao.
   */
  @Override
  public TimelineReactionDao timelineReactionDao() {
    if (_timelineReactionDao != null) {
      return _timelineReactionDao;
    } else {
      synchronized(this) {
        if(_timelineReactionDao == null) {
          _timelineReactionDao = new TimelineReactionDao_Impl(this);
        }
        return _timelineReactionDao;
      }
    }
  }

  /**
   * Same lazy pattern for LoggedBeaconDao, the last accessor; like the others, it holds the lock
   * only until the first instance exists.
   */
  @Override
  public LoggedBeaconDao loggedBeaconDao() {
    if (_loggedBeaconDao != null) {
      return _loggedBeaconDao;
    } else {
      synchronized(this) {
        if(_loggedBeaconDao == null) {
          _loggedBeaconDao = new LoggedBeaconDao_Impl(this);
        }
        return _loggedBeaconDao;
      }
    }
  }
}

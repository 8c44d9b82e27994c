/*
 * Stores agenda item headers, content objects and the two link tables in SQLite through Room, and
 * reads headers back as AgendaItem objects with their linked content attached. Writes go through
 * one insertion adapter per entity. Each adapter's bind fills its INSERT OR REPLACE placeholders
 * in column order, and each write runs in its own transaction. Every read runs inside a
 * transaction and walks its header cursor twice. The first pass registers each agendaItemId with
 * an empty list. The shared relation helper then fills those lists from the content join, and the
 * second pass builds the items around them. The Converters field turns Calendar values into the
 * stored long timestamps and back, on both the write and the read paths.
 */
package at.fenvaria.eventbert.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.fenvaria.eventbert.data.ContentObject;
import at.fenvaria.eventbert.data.agendaitem.AgendaItem;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemType;
import at.fenvaria.eventbert.database.Converters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Concrete AgendaItemDao backed by a RoomDatabase. The insertion adapters and the shared delete
 * statement are built once in the constructor and reused on every call. Read queries are taken
 * from Room's query pool on each call and handed back when the call finishes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AgendaItemDao_Impl extends AgendaItemDao {
  // Database that every statement runs against. It also provides the begin,
  // setTransactionSuccessful and end calls that wrap each method.
  private final RoomDatabase __db;

  // Writes agendaitem_header rows and flattens the embedded AgendaItemType into the typeId, title,
  // color and viewtype columns of the same row.
  private final EntityInsertionAdapter<AgendaItemHeader> __insertionAdapterOfAgendaItemHeader;

  // Converts between Calendar and the long stored in mStartTime and mEndTime. Both the header
  // adapter's bind and every read path use this one instance.
  private final Converters __converters = new Converters();

  // Writes content rows, either alone or together with a header in the two-argument insert.
  private final EntityInsertionAdapter<ContentObject> __insertionAdapterOfContentObject;

  // Writes the junction rows that the relation helper joins on to find an item's content.
  private final EntityInsertionAdapter<AgendaItemContentCrossReference> __insertionAdapterOfAgendaItemContentCrossReference;

  // Writes agenda item to room links. No read method in this class queries that table.
  private final EntityInsertionAdapter<AgendaItemRoomCrossReference> __insertionAdapterOfAgendaItemRoomCrossReference;

  // One compiled DELETE statement shared across calls. deleteAgendaItemReferences acquires it,
  // binds it and releases it each time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAgendaItemReferences;

  public AgendaItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a row that clashes on a primary or unique key is deleted and written
    // again instead of failing. Inserting a header again therefore overwrites the stored one.
    this.__insertionAdapterOfAgendaItemHeader = new EntityInsertionAdapter<AgendaItemHeader>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `agendaitem_header` (`headerImg`,`deleted`,`agendaItemId`,`mStartTime`,`mEndTime`,`mName`,`mLocation`,`mColor`,`mTextColor`,`mAllDay`,`seqnbr`,`typeId`,`title`,`color`,`viewtype`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AgendaItemHeader value) {
        // Placeholder indexes start at 1 and must follow the column order in createQuery:
        // headerImg is 1 and viewtype is 15. Each nullable string binds NULL when absent.
        if (value.getHeaderImg() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getHeaderImg());
        }
        // Booleans are stored as 0 or 1. The read paths turn any nonzero value back into true.
        final int _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getId());
        // Both times are stored as the long the converter produces. The range filter in
        // getAgendaItemsCurrentlyRunning compares these numbers directly.
        stmt.bindLong(4, __converters.calendarToTimestamp(value.getStartTime()));
        stmt.bindLong(5, __converters.calendarToTimestamp(value.getEndTime()));
        if (value.getName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName());
        }
        if (value.getLocation() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLocation());
        }
        stmt.bindLong(8, value.getColor());
        stmt.bindLong(9, value.getTextColor());
        final int _tmp_1 = value.isAllDay() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        // seqnbr can be null here and is then written as NULL.
        if (value.getSeqnbr() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getSeqnbr());
        }
        // The type is embedded, so its four fields fill placeholders 12 to 15 of the same row. A
        // null type writes NULL into all four.
        final AgendaItemType _tmpType = value.getType();
        if (_tmpType != null) {
          stmt.bindLong(12, _tmpType.getTypeId());
          if (_tmpType.getTitle() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpType.getTitle());
          }
          stmt.bindLong(14, _tmpType.getColor());
          if (_tmpType.getViewtype() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpType.getViewtype());
          }
        } else {
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
      }
    };
    // Writes content rows. A content object that clashes on a key replaces the stored row, so
    // inserting it again updates every column.
    this.__insertionAdapterOfContentObject = new EntityInsertionAdapter<ContentObject>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `content` (`contentId`,`title`,`contentUrl`,`markdown`,`publishDate`,`unpublishDate`,`category`,`type`,`headerImg`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContentObject value) {
        // contentId is bound first, then nine columns in createQuery order. The eight string
        // columns bind NULL when absent, and deleted is stored as 0 or 1.
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getContentUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContentUrl());
        }
        if (value.getMarkdown() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMarkdown());
        }
        if (value.getPublishDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPublishDate());
        }
        if (value.getUnpublishDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUnpublishDate());
        }
        if (value.getCategory() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCategory());
        }
        if (value.getType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getType());
        }
        if (value.getHeaderImg() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getHeaderImg());
        }
        final int _tmp = value.getDeleted() ? 1 : 0;
        stmt.bindLong(10, _tmp);
      }
    };
    // An agenda item and a content row are linked by one row holding both ids. The relation
    // helper's INNER JOIN reads exactly these rows.
    this.__insertionAdapterOfAgendaItemContentCrossReference = new EntityInsertionAdapter<AgendaItemContentCrossReference>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AgendaItemContentCrossReference` (`agendaItemId`,`contentId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AgendaItemContentCrossReference value) {
        stmt.bindLong(1, value.getAgendaItemId());
        stmt.bindLong(2, value.getContentId());
      }
    };
    // Links an agenda item to a room by id. Replacing a row that clashes on a key leaves one row
    // in the table.
    this.__insertionAdapterOfAgendaItemRoomCrossReference = new EntityInsertionAdapter<AgendaItemRoomCrossReference>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AgendaItemRoomCrossReference` (`agendaItemId`,`roomId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AgendaItemRoomCrossReference value) {
        stmt.bindLong(1, value.getAgendaItemId());
        stmt.bindLong(2, value.getRoomId());
      }
    };
    // Removes only the content links of one item. Room links, the header row and the content rows
    // themselves stay.
    this.__preparedStmtOfDeleteAgendaItemReferences = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AgendaItemContentCrossReference WHERE agendaItemId = ?";
        return _query;
      }
    };
  }

  // Writes one header inside a transaction. If the adapter throws, endTransaction runs without the
  // success mark and the insert is rolled back.
  @Override
  public void insert(final AgendaItemHeader agendaItemHeader) {
    // Room's check that this blocking method is not called from inside a coroutine-based
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAgendaItemHeader.insert(agendaItemHeader);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes the header and its content list in one transaction, so either every row is stored or
  // none is. No AgendaItemContentCrossReference rows are written here. The content only appears in
  // reads of this item after link rows are inserted through the cross-reference overload.
  @Override
  public void insert(final AgendaItemHeader agendaItemHeader,
      final List<ContentObject> content) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAgendaItemHeader.insert(agendaItemHeader);
      // Each element of the list runs through the same INSERT OR REPLACE statement. An empty list
      // writes no content rows.
      __insertionAdapterOfContentObject.insert(content);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Single link row in its own transaction. Inserting the same pair again runs INSERT OR REPLACE
  // rather than failing on a key clash.
  @Override
  public void insert(final AgendaItemContentCrossReference agendaItemContentCrossReference) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAgendaItemContentCrossReference.insert(agendaItemContentCrossReference);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Single room link in its own transaction, committed only if the adapter does not throw.
  @Override
  public void insert(final AgendaItemRoomCrossReference agendaItemRoomCrossReference) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAgendaItemRoomCrossReference.insert(agendaItemRoomCrossReference);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every content link whose agendaItemId equals id. An id with no links deletes zero rows
  // and raises no error.
  @Override
  public void deleteAgendaItemReferences(final long id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound before the transaction starts. It is released in finally so
    // the next caller can acquire it again even after a failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAgendaItemReferences.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAgendaItemReferences.release(_stmt);
    }
  }

  // Returns every header, soft-deleted ones included, each paired with its linked content. An
  // empty table gives an empty list.
  @Override
  public List<AgendaItem> getAllAgendaItems() {
    final String _sql = "SELECT * FROM agendaitem_header";
    // Zero bind arguments, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The header query and the follow-up content query run in one transaction, so both see the
    // same database state.
    __db.beginTransaction();
    try {
      // The last argument passes no cancellation signal.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // Columns are looked up by name, so SELECT * maps correctly whatever order the table
        // stores them in. A missing column throws instead of reading the wrong one.
        final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "mLocation");
        final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
        final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mTextColor");
        final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
        final int _cursorIndexOfSeqnbr = CursorUtil.getColumnIndexOrThrow(_cursor, "seqnbr");
        final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfColor_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
        final int _cursorIndexOfViewtype = CursorUtil.getColumnIndexOrThrow(_cursor, "viewtype");
        // Maps agendaItemId to a list. The relation helper fills each list in place, and the same
        // list object is later handed to that id's AgendaItem.
        final LongSparseArray<ArrayList<ContentObject>> _collectionContent = new LongSparseArray<ArrayList<ContentObject>>();
        // First pass registers one empty list per distinct id. A repeated id reuses the existing
        // list instead of replacing it.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<ContentObject> _tmpContentCollection = _collectionContent.get(_tmpKey);
          if (_tmpContentCollection == null) {
            _tmpContentCollection = new ArrayList<ContentObject>();
            _collectionContent.put(_tmpKey, _tmpContentCollection);
          }
        }
        // Rewinds to before the first row, so the second loop's moveToNext starts again at row 0.
        _cursor.moveToPosition(-1);
        // Fills every list in the map from the content join. It must run after the first pass,
        // because ids not in the map are never queried.
        __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_collectionContent);
        // Capacity equals the row count, since each header row yields one item.
        final List<AgendaItem> _result = new ArrayList<AgendaItem>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final AgendaItem _item;
          final AgendaItemHeader _tmpAgendaItemHeader;
          final String _tmpHeaderImg;
          // String columns check isNull first, so a NULL cell becomes a null field rather than an
          // empty string.
          if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
            _tmpHeaderImg = null;
          } else {
            _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          // deleted is read as an int, and any nonzero value counts as true. This matches the 0 or
          // 1 written by bind.
          _tmp = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp != 0;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final Calendar _tmpStartTime;
          final long _tmp_1;
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
          // The converter turns the stored long back into a Calendar. This reverses
          // calendarToTimestamp in the header adapter.
          _tmpStartTime = __converters.calendarFromTimestamp(_tmp_1);
          final Calendar _tmpEndTime;
          final long _tmp_2;
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
          _tmpEndTime = __converters.calendarFromTimestamp(_tmp_2);
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          }
          final int _tmpColor;
          _tmpColor = _cursor.getInt(_cursorIndexOfColor);
          final long _tmpSeqnbr;
          _tmpSeqnbr = _cursor.getLong(_cursorIndexOfSeqnbr);
          final long _tmpTypeId;
          // typeId, title, color and viewtype are the embedded type's columns, read in the same
          // row as the header.
          _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final int _tmpColor_1;
          _tmpColor_1 = _cursor.getInt(_cursorIndexOfColor_1);
          final String _tmpViewtype;
          if (_cursor.isNull(_cursorIndexOfViewtype)) {
            _tmpViewtype = null;
          } else {
            _tmpViewtype = _cursor.getString(_cursorIndexOfViewtype);
          }
          // An AgendaItemType is rebuilt from the four embedded columns for every row.
          final AgendaItemType _tmpType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpColor_1,_tmpViewtype);
          // textColor and allDay are not constructor arguments, so setters apply them right after
          // construction.
          _tmpAgendaItemHeader = new AgendaItemHeader(_tmpId,_tmpName,_tmpLocation,_tmpStartTime,_tmpEndTime,_tmpColor,_tmpType,_tmpHeaderImg,_tmpDeleted,_tmpSeqnbr);
          _tmpAgendaItemHeader.setTextColor(_cursor.getInt(_cursorIndexOfTextColor));
          final boolean _tmp_3;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfAllDay);
          _tmp_3 = _tmp_4 != 0;
          _tmpAgendaItemHeader.setAllDay(_tmp_3);
          final ArrayList<ContentObject> _tmpContentCollection_1;
          // The id is read again to look up this row's list. A fresh empty list is used only if
          // the map holds no entry for it.
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          _tmpContentCollection_1 = _collectionContent.get(_tmpKey_1);
          final ArrayList<ContentObject> _tmpContent = _tmpContentCollection_1 != null ? _tmpContentCollection_1 : new ArrayList<ContentObject>();
          // The content list is the same object the helper filled, not a copy.
          _item = new AgendaItem(_tmpAgendaItemHeader,_tmpContent);
          _result.add(_item);
        }
        // The success mark lets endTransaction commit normally. The reads change no rows.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Cursor and pooled query are released even if mapping a row throws.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Same mapping as getAllAgendaItems, but rows whose deleted flag is 1 are skipped. bind only
  // writes 0 or 1, so every row stored with 0 is kept.
  @Override
  public List<AgendaItem> getAllNonDeletedAgendaItems() {
    final String _sql = "SELECT * FROM agendaitem_header WHERE deleted != 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Header read and content fetch share the transaction opened above.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "mLocation");
        final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
        final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mTextColor");
        final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
        final int _cursorIndexOfSeqnbr = CursorUtil.getColumnIndexOrThrow(_cursor, "seqnbr");
        final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfColor_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
        final int _cursorIndexOfViewtype = CursorUtil.getColumnIndexOrThrow(_cursor, "viewtype");
        final LongSparseArray<ArrayList<ContentObject>> _collectionContent = new LongSparseArray<ArrayList<ContentObject>>();
        // The first pass sees only rows that passed the filter, so content is fetched just for
        // non-deleted items.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<ContentObject> _tmpContentCollection = _collectionContent.get(_tmpKey);
          if (_tmpContentCollection == null) {
            _tmpContentCollection = new ArrayList<ContentObject>();
            _collectionContent.put(_tmpKey, _tmpContentCollection);
          }
        }
        _cursor.moveToPosition(-1);
        // Content rows are not filtered by their own deleted flag. The join returns every linked
        // content row.
        __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_collectionContent);
        final List<AgendaItem> _result = new ArrayList<AgendaItem>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final AgendaItem _item;
          final AgendaItemHeader _tmpAgendaItemHeader;
          final String _tmpHeaderImg;
          if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
            _tmpHeaderImg = null;
          } else {
            _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp != 0;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final Calendar _tmpStartTime;
          final long _tmp_1;
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
          _tmpStartTime = __converters.calendarFromTimestamp(_tmp_1);
          final Calendar _tmpEndTime;
          final long _tmp_2;
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
          _tmpEndTime = __converters.calendarFromTimestamp(_tmp_2);
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          }
          final int _tmpColor;
          _tmpColor = _cursor.getInt(_cursorIndexOfColor);
          final long _tmpSeqnbr;
          _tmpSeqnbr = _cursor.getLong(_cursorIndexOfSeqnbr);
          final long _tmpTypeId;
          _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final int _tmpColor_1;
          _tmpColor_1 = _cursor.getInt(_cursorIndexOfColor_1);
          final String _tmpViewtype;
          if (_cursor.isNull(_cursorIndexOfViewtype)) {
            _tmpViewtype = null;
          } else {
            _tmpViewtype = _cursor.getString(_cursorIndexOfViewtype);
          }
          final AgendaItemType _tmpType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpColor_1,_tmpViewtype);
          _tmpAgendaItemHeader = new AgendaItemHeader(_tmpId,_tmpName,_tmpLocation,_tmpStartTime,_tmpEndTime,_tmpColor,_tmpType,_tmpHeaderImg,_tmpDeleted,_tmpSeqnbr);
          _tmpAgendaItemHeader.setTextColor(_cursor.getInt(_cursorIndexOfTextColor));
          final boolean _tmp_3;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfAllDay);
          _tmp_3 = _tmp_4 != 0;
          _tmpAgendaItemHeader.setAllDay(_tmp_3);
          final ArrayList<ContentObject> _tmpContentCollection_1;
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          // Looks up the list registered for this id in the first pass.
          _tmpContentCollection_1 = _collectionContent.get(_tmpKey_1);
          final ArrayList<ContentObject> _tmpContent = _tmpContentCollection_1 != null ? _tmpContentCollection_1 : new ArrayList<ContentObject>();
          _item = new AgendaItem(_tmpAgendaItemHeader,_tmpContent);
          _result.add(_item);
        }
        // Commits the read-only transaction before the list is returned.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns a cold Flow. It runs the query when collected and runs it again whenever Room reports
  // a change to any of the three listed tables, emitting a fresh list each time.
  @Override
  public Flow<List<AgendaItem>> getAllNonDeletedAgendaItemsAsFlow() {
    final String _sql = "SELECT * FROM agendaitem_header WHERE deleted != 1";
    // The query is acquired once per flow and reused by every run of call. For that reason it is
    // released in finalize rather than after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // true makes Room run the callable inside a transaction. The table names are what the
    // invalidation tracker watches, so a change to AgendaItemRoomCrossReference alone triggers no
    // new emission.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"AgendaItemContentCrossReference","content","agendaitem_header"}, new Callable<List<AgendaItem>>() {
      @Override
      public List<AgendaItem> call() throws Exception {
        // Each run opens its own transaction, so the header read and the content fetch of one
        // emission see one state.
        __db.beginTransaction();
        try {
          // Each emission runs the same bound statement again from the start.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
            final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
            final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
            final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "mLocation");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
            final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mTextColor");
            final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
            final int _cursorIndexOfSeqnbr = CursorUtil.getColumnIndexOrThrow(_cursor, "seqnbr");
            final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfColor_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfViewtype = CursorUtil.getColumnIndexOrThrow(_cursor, "viewtype");
            // A new map is built on every run, so lists from an earlier emission are never reused
            // or appended to.
            final LongSparseArray<ArrayList<ContentObject>> _collectionContent = new LongSparseArray<ArrayList<ContentObject>>();
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
              ArrayList<ContentObject> _tmpContentCollection = _collectionContent.get(_tmpKey);
              if (_tmpContentCollection == null) {
                _tmpContentCollection = new ArrayList<ContentObject>();
                _collectionContent.put(_tmpKey, _tmpContentCollection);
              }
            }
            _cursor.moveToPosition(-1);
            // Fills the content lists for this emission only.
            __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_collectionContent);
            final List<AgendaItem> _result = new ArrayList<AgendaItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final AgendaItem _item;
              final AgendaItemHeader _tmpAgendaItemHeader;
              final String _tmpHeaderImg;
              if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
                _tmpHeaderImg = null;
              } else {
                _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
              }
              final boolean _tmpDeleted;
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfDeleted);
              _tmpDeleted = _tmp != 0;
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final Calendar _tmpStartTime;
              final long _tmp_1;
              _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
              _tmpStartTime = __converters.calendarFromTimestamp(_tmp_1);
              final Calendar _tmpEndTime;
              final long _tmp_2;
              _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
              _tmpEndTime = __converters.calendarFromTimestamp(_tmp_2);
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final String _tmpLocation;
              if (_cursor.isNull(_cursorIndexOfLocation)) {
                _tmpLocation = null;
              } else {
                _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
              }
              final int _tmpColor;
              _tmpColor = _cursor.getInt(_cursorIndexOfColor);
              final long _tmpSeqnbr;
              _tmpSeqnbr = _cursor.getLong(_cursorIndexOfSeqnbr);
              final long _tmpTypeId;
              _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
              final String _tmpTitle;
              if (_cursor.isNull(_cursorIndexOfTitle)) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              final int _tmpColor_1;
              _tmpColor_1 = _cursor.getInt(_cursorIndexOfColor_1);
              final String _tmpViewtype;
              if (_cursor.isNull(_cursorIndexOfViewtype)) {
                _tmpViewtype = null;
              } else {
                _tmpViewtype = _cursor.getString(_cursorIndexOfViewtype);
              }
              final AgendaItemType _tmpType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpColor_1,_tmpViewtype);
              _tmpAgendaItemHeader = new AgendaItemHeader(_tmpId,_tmpName,_tmpLocation,_tmpStartTime,_tmpEndTime,_tmpColor,_tmpType,_tmpHeaderImg,_tmpDeleted,_tmpSeqnbr);
              _tmpAgendaItemHeader.setTextColor(_cursor.getInt(_cursorIndexOfTextColor));
              final boolean _tmp_3;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfAllDay);
              _tmp_3 = _tmp_4 != 0;
              _tmpAgendaItemHeader.setAllDay(_tmp_3);
              final ArrayList<ContentObject> _tmpContentCollection_1;
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
              _tmpContentCollection_1 = _collectionContent.get(_tmpKey_1);
              final ArrayList<ContentObject> _tmpContent = _tmpContentCollection_1 != null ? _tmpContentCollection_1 : new ArrayList<ContentObject>();
              _item = new AgendaItem(_tmpAgendaItemHeader,_tmpContent);
              _result.add(_item);
            }
            // The success mark lets this emission's transaction end normally before the list is
            // returned.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // Only the cursor is closed here. The statement stays acquired for the next run.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Returns the pooled query once the callable object is garbage collected, which can only
      // happen after the flow stops holding it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns non-deleted items whose time span strictly contains date. For example, with date
  // stored as 1000, an item from 900 to 1100 matches. Items starting at 1000 or ending at 1000 do
  // not match, because both comparisons are strict.
  @Override
  public List<AgendaItem> getAgendaItemsCurrentlyRunning(final Calendar date) {
    final String _sql = "SELECT * FROM agendaitem_header WHERE deleted != 1 AND mStartTime < ? AND mEndTime > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The same timestamp fills both placeholders, once for the start bound and once for the end
    // bound.
    _statement.bindLong(_argIndex, __converters.calendarToTimestamp(date));
    _argIndex = 2;
    _statement.bindLong(_argIndex, __converters.calendarToTimestamp(date));
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The cursor holds only the headers that passed the deleted and time filters.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "mLocation");
        final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
        final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mTextColor");
        final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
        final int _cursorIndexOfSeqnbr = CursorUtil.getColumnIndexOrThrow(_cursor, "seqnbr");
        final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfColor_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
        final int _cursorIndexOfViewtype = CursorUtil.getColumnIndexOrThrow(_cursor, "viewtype");
        final LongSparseArray<ArrayList<ContentObject>> _collectionContent = new LongSparseArray<ArrayList<ContentObject>>();
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<ContentObject> _tmpContentCollection = _collectionContent.get(_tmpKey);
          if (_tmpContentCollection == null) {
            _tmpContentCollection = new ArrayList<ContentObject>();
            _collectionContent.put(_tmpKey, _tmpContentCollection);
          }
        }
        _cursor.moveToPosition(-1);
        // The relation fetch only sees ids of rows that passed the time filter.
        __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_collectionContent);
        final List<AgendaItem> _result = new ArrayList<AgendaItem>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final AgendaItem _item;
          final AgendaItemHeader _tmpAgendaItemHeader;
          final String _tmpHeaderImg;
          if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
            _tmpHeaderImg = null;
          } else {
            _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp != 0;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final Calendar _tmpStartTime;
          final long _tmp_1;
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
          _tmpStartTime = __converters.calendarFromTimestamp(_tmp_1);
          final Calendar _tmpEndTime;
          final long _tmp_2;
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
          _tmpEndTime = __converters.calendarFromTimestamp(_tmp_2);
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          }
          final int _tmpColor;
          _tmpColor = _cursor.getInt(_cursorIndexOfColor);
          final long _tmpSeqnbr;
          _tmpSeqnbr = _cursor.getLong(_cursorIndexOfSeqnbr);
          final long _tmpTypeId;
          _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final int _tmpColor_1;
          _tmpColor_1 = _cursor.getInt(_cursorIndexOfColor_1);
          final String _tmpViewtype;
          if (_cursor.isNull(_cursorIndexOfViewtype)) {
            _tmpViewtype = null;
          } else {
            _tmpViewtype = _cursor.getString(_cursorIndexOfViewtype);
          }
          final AgendaItemType _tmpType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpColor_1,_tmpViewtype);
          _tmpAgendaItemHeader = new AgendaItemHeader(_tmpId,_tmpName,_tmpLocation,_tmpStartTime,_tmpEndTime,_tmpColor,_tmpType,_tmpHeaderImg,_tmpDeleted,_tmpSeqnbr);
          _tmpAgendaItemHeader.setTextColor(_cursor.getInt(_cursorIndexOfTextColor));
          final boolean _tmp_3;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfAllDay);
          _tmp_3 = _tmp_4 != 0;
          _tmpAgendaItemHeader.setAllDay(_tmp_3);
          final ArrayList<ContentObject> _tmpContentCollection_1;
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          _tmpContentCollection_1 = _collectionContent.get(_tmpKey_1);
          final ArrayList<ContentObject> _tmpContent = _tmpContentCollection_1 != null ? _tmpContentCollection_1 : new ArrayList<ContentObject>();
          _item = new AgendaItem(_tmpAgendaItemHeader,_tmpContent);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the item with this agendaItemId, deleted or not. Returns null when no row matches.
  @Override
  public AgendaItem getAgendaItemById(final long id) {
    final String _sql = "SELECT * FROM agendaitem_header WHERE agendaItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id fills the single placeholder of the WHERE clause.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfHeaderImg = CursorUtil.getColumnIndexOrThrow(_cursor, "headerImg");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "mLocation");
        final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mColor");
        final int _cursorIndexOfTextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "mTextColor");
        final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "mAllDay");
        final int _cursorIndexOfSeqnbr = CursorUtil.getColumnIndexOrThrow(_cursor, "seqnbr");
        final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "typeId");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfColor_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
        final int _cursorIndexOfViewtype = CursorUtil.getColumnIndexOrThrow(_cursor, "viewtype");
        final LongSparseArray<ArrayList<ContentObject>> _collectionContent = new LongSparseArray<ArrayList<ContentObject>>();
        // The first pass collects every matching id, so content is fetched for all matching rows
        // even though only the first is mapped.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<ContentObject> _tmpContentCollection = _collectionContent.get(_tmpKey);
          if (_tmpContentCollection == null) {
            _tmpContentCollection = new ArrayList<ContentObject>();
            _collectionContent.put(_tmpKey, _tmpContentCollection);
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_collectionContent);
        final AgendaItem _result;
        // moveToFirst doubles as the empty check. When it returns false, no header has this id and
        // the method returns null.
        if(_cursor.moveToFirst()) {
          final AgendaItem _item;
          final AgendaItemHeader _tmpAgendaItemHeader;
          final String _tmpHeaderImg;
          if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
            _tmpHeaderImg = null;
          } else {
            _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp != 0;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final Calendar _tmpStartTime;
          final long _tmp_1;
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartTime);
          _tmpStartTime = __converters.calendarFromTimestamp(_tmp_1);
          final Calendar _tmpEndTime;
          final long _tmp_2;
          _tmp_2 = _cursor.getLong(_cursorIndexOfEndTime);
          _tmpEndTime = __converters.calendarFromTimestamp(_tmp_2);
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          }
          final int _tmpColor;
          _tmpColor = _cursor.getInt(_cursorIndexOfColor);
          final long _tmpSeqnbr;
          _tmpSeqnbr = _cursor.getLong(_cursorIndexOfSeqnbr);
          final long _tmpTypeId;
          _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final int _tmpColor_1;
          _tmpColor_1 = _cursor.getInt(_cursorIndexOfColor_1);
          final String _tmpViewtype;
          if (_cursor.isNull(_cursorIndexOfViewtype)) {
            _tmpViewtype = null;
          } else {
            _tmpViewtype = _cursor.getString(_cursorIndexOfViewtype);
          }
          final AgendaItemType _tmpType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpColor_1,_tmpViewtype);
          _tmpAgendaItemHeader = new AgendaItemHeader(_tmpId,_tmpName,_tmpLocation,_tmpStartTime,_tmpEndTime,_tmpColor,_tmpType,_tmpHeaderImg,_tmpDeleted,_tmpSeqnbr);
          _tmpAgendaItemHeader.setTextColor(_cursor.getInt(_cursorIndexOfTextColor));
          final boolean _tmp_3;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfAllDay);
          _tmp_3 = _tmp_4 != 0;
          _tmpAgendaItemHeader.setAllDay(_tmp_3);
          final ArrayList<ContentObject> _tmpContentCollection_1;
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          _tmpContentCollection_1 = _collectionContent.get(_tmpKey_1);
          final ArrayList<ContentObject> _tmpContent = _tmpContentCollection_1 != null ? _tmpContentCollection_1 : new ArrayList<ContentObject>();
          _item = new AgendaItem(_tmpAgendaItemHeader,_tmpContent);
          _result = _item;
        } else {
          // No matching header, so null is returned instead of an item.
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Lists converter classes that must be supplied from outside. It is empty; the Converters
  // instance used here comes from this class's own field initializer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in _map, keyed by agendaItemId, with the content rows linked to that id
  // through AgendaItemContentCrossReference. Lists are appended to in place, so callers see the
  // results through the references they registered. A key with no links keeps its empty list.
  private void __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(
      final LongSparseArray<ArrayList<ContentObject>> _map) {
    // Nothing to look up. Returning here also avoids building an IN clause with no placeholders.
    if (_map.isEmpty()) {
      return;
    }
    // Larger maps are split so that no single query binds more than 999 parameters, SQLite's
    // traditional default limit on host parameters. For example, 2500 keys run as batches of 999,
    // 999 and 502. Each batch goes through a recursive call that takes the query path below.
    if (_map.size() > 999) {
      LongSparseArray<ArrayList<ContentObject>> _tmpInnerMap = new LongSparseArray<ArrayList<ContentObject>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The inner map shares the original list objects, so rows added for a batch land in the
        // caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full batch is fetched and a new map is started, with the counter reset to 0.
        if (_tmpIndex == 999) {
          __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<ContentObject>>(999);
          _tmpIndex = 0;
        }
      }
      // Fetches the last partial batch. With exactly 1998 keys, the second batch was already
      // fetched inside the loop and this branch is skipped.
      if (_tmpIndex > 0) {
        __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_tmpInnerMap);
      }
      // Returns here instead of falling through to the query path, which would bind all keys at
      // once.
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The junction's agendaItemId is selected last so each content row can be routed to its owning
    // item. A content row linked to several items comes back once per link and is added to each of
    // their lists.
    _stringBuilder.append("SELECT `content`.`contentId` AS `contentId`,`content`.`title` AS `title`,`content`.`contentUrl` AS `contentUrl`,`content`.`markdown` AS `markdown`,`content`.`publishDate` AS `publishDate`,`content`.`unpublishDate` AS `unpublishDate`,`content`.`category` AS `category`,`content`.`type` AS `type`,`content`.`headerImg` AS `headerImg`,`content`.`deleted` AS `deleted`,_junction.`agendaItemId` FROM `AgendaItemContentCrossReference` AS _junction INNER JOIN `content` ON (_junction.`contentId` = `content`.`contentId`) WHERE _junction.`agendaItemId` IN (");
    final int _inputSize = _map.size();
    // Appends one placeholder per key, separated by commas. With 3 keys the clause ends IN
    // (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in map order starting at index 1. The number bound equals the argument count
    // given to acquire.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // Runs without a transaction of its own. Every caller here already holds one.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Fixed positions follow the SELECT list: the ten content columns are 0 to 9 and the
      // junction agendaItemId is 10.
      final int _itemKeyIndex = 10;
      final int _cursorIndexOfContentId = 0;
      final int _cursorIndexOfTitle = 1;
      final int _cursorIndexOfContentUrl = 2;
      final int _cursorIndexOfMarkdown = 3;
      final int _cursorIndexOfPublishDate = 4;
      final int _cursorIndexOfUnpublishDate = 5;
      final int _cursorIndexOfCategory = 6;
      final int _cursorIndexOfType = 7;
      final int _cursorIndexOfHeaderImg = 8;
      final int _cursorIndexOfDeleted = 9;
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        // A row whose key is not in this map is skipped. The IN clause asks only for keys in the
        // map, so this only guards the lookup.
        final ArrayList<ContentObject> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final ContentObject _item_1;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfContentId);
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final String _tmpContentUrl;
          if (_cursor.isNull(_cursorIndexOfContentUrl)) {
            _tmpContentUrl = null;
          } else {
            _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
          }
          final String _tmpMarkdown;
          if (_cursor.isNull(_cursorIndexOfMarkdown)) {
            _tmpMarkdown = null;
          } else {
            _tmpMarkdown = _cursor.getString(_cursorIndexOfMarkdown);
          }
          final String _tmpPublishDate;
          if (_cursor.isNull(_cursorIndexOfPublishDate)) {
            _tmpPublishDate = null;
          } else {
            _tmpPublishDate = _cursor.getString(_cursorIndexOfPublishDate);
          }
          final String _tmpUnpublishDate;
          if (_cursor.isNull(_cursorIndexOfUnpublishDate)) {
            _tmpUnpublishDate = null;
          } else {
            _tmpUnpublishDate = _cursor.getString(_cursorIndexOfUnpublishDate);
          }
          final String _tmpCategory;
          if (_cursor.isNull(_cursorIndexOfCategory)) {
            _tmpCategory = null;
          } else {
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
          }
          final String _tmpType;
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final String _tmpHeaderImg;
          if (_cursor.isNull(_cursorIndexOfHeaderImg)) {
            _tmpHeaderImg = null;
          } else {
            _tmpHeaderImg = _cursor.getString(_cursorIndexOfHeaderImg);
          }
          final boolean _tmpDeleted;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfDeleted);
          // deleted maps any nonzero value to true, matching the 0 or 1 bound by the content
          // adapter.
          _tmpDeleted = _tmp != 0;
          _item_1 = new ContentObject(_tmpId,_tmpTitle,_tmpContentUrl,_tmpMarkdown,_tmpPublishDate,_tmpUnpublishDate,_tmpCategory,_tmpType,_tmpHeaderImg,_tmpDeleted);
          // Appending changes the list held by the caller's map, which is also the list its
          // AgendaItem receives.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // The cursor is closed even if mapping a row throws.
      _cursor.close();
    }
  }
}

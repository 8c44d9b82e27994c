/*
 * Stores, removes and reads favorites in a SQLite database through Room. Each favorite is a
 * favorite_header row, and favorite_cross_reference rows link an agenda item id to a content id.
 * Writes go through insertion, deletion and shared delete statements set up once in the
 * constructor, and each write runs in its own transaction on the one database handle. Reads select
 * favorite_header rows and collect the content and agenda item ids they carry. They then load
 * those related rows in bulk through the junction table and combine header, content and agenda
 * item into one Favorite per row. The same read runs once, as a list or a single lookup, or as a
 * Flow that runs again whenever any of the four tables involved changes.
 */
package at.fenvaria.eventbert.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import at.fenvaria.eventbert.data.ContentObject;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader;
import at.fenvaria.eventbert.data.agendaitem.AgendaItemType;
import at.fenvaria.eventbert.data.agendaitem.Favorite;
import at.fenvaria.eventbert.data.agendaitem.FavoriteCrossReference;
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader;
import at.fenvaria.eventbert.database.Converters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteDao_Impl extends FavoriteDao {
  // Database handle shared by every adapter and statement below; all transactions in this class
  // are opened and ended on it.
  private final RoomDatabase __db;

  // Writes the junction rows that link an agenda item id to a content id. Both relationship reads
  // join through this table, so a favorite gets its content and agenda item only when such a link
  // exists.
  private final EntityInsertionAdapter<FavoriteCrossReference> __insertionAdapterOfFavoriteCrossReference;

  // Writes favorite_header rows. The deletion adapter below matches rows by id alone.
  private final EntityInsertionAdapter<FavoriteHeader> __insertionAdapterOfFavoriteHeader;

  private final EntityDeletionOrUpdateAdapter<FavoriteHeader> __deletionAdapterOfFavoriteHeader;

  // Each SharedSQLiteStatement holds one SQL text and hands its compiled statement to one caller
  // at a time through acquire and release. The delete methods bind their arguments to it and give
  // it back in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFavorites;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFavoriteReferences;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFavoriteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFavoriteByIds;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFavoriteCrossReference;

  // Turns stored long timestamps into Calendar values when agenda item rows are read back.
  private final Converters __converters = new Converters();

  // Only the SQL text and bind logic of each adapter and statement are set here. The statements
  // are compiled when they are first acquired, so nothing runs against the database until a method
  // below is called.
  public FavoriteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoriteCrossReference = new EntityInsertionAdapter<FavoriteCrossReference>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a link that conflicts on a primary or unique key replaces the existing
        // row instead of raising an error.
        return "INSERT OR REPLACE INTO `favorite_cross_reference` (`agendaItemId`,`contentId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteCrossReference value) {
        // Placeholders are 1-based: agendaItemId fills the first ? and contentId the second,
        // matching the column order in the query.
        stmt.bindLong(1, value.getAgendaItemId());
        stmt.bindLong(2, value.getContentId());
      }
    };
    this.__insertionAdapterOfFavoriteHeader = new EntityInsertionAdapter<FavoriteHeader>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, which leaves the key for SQLite to assign.
        // Any nonzero id is stored as given and, through OR REPLACE, overwrites a row it conflicts
        // with.
        return "INSERT OR REPLACE INTO `favorite_header` (`id`,`agendaItemId`,`contentId`,`roomName`,`wasUpdated`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteHeader value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAgendaItemId());
        stmt.bindLong(3, value.getContentId());
        // A null room name is bound as SQL NULL instead of being passed to bindString.
        if (value.getRoomName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRoomName());
        }
        // SQLite has no boolean type, so wasUpdated is stored as 1 or 0; the reads below treat any
        // nonzero value as true.
        final int _tmp = value.getWasUpdated() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfFavoriteHeader = new EntityDeletionOrUpdateAdapter<FavoriteHeader>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, so the other fields of the passed header do not have to agree
        // with the stored row.
        return "DELETE FROM `favorite_header` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteHeader value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Clears every favorite header. Junction rows are left in place; they have their own statement
    // below.
    this.__preparedStmtOfDeleteAllFavorites = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_header";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllFavoriteReferences = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_cross_reference";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFavoriteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_header WHERE id = ?";
        return _query;
      }
    };
    // Deletes headers by the agenda item and content pair rather than by id; every row with that
    // pair is removed.
    this.__preparedStmtOfDeleteFavoriteByIds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_header WHERE agendaItemId = ? AND contentId = ?";
        return _query;
      }
    };
    // Removes the junction link for a pair. Deleting the header alone leaves this link in place,
    // so removing a favorite completely takes both kinds of delete.
    this.__preparedStmtOfDeleteFavoriteCrossReference = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_cross_reference WHERE agendaItemId = ? AND contentId = ?";
        return _query;
      }
    };
  }

  // Inserts one link in its own transaction and returns the row id that insertAndReturnId reports.
  // If the adapter throws, setTransactionSuccessful is never reached, so endTransaction rolls the
  // insert back.
  @Override
  public long insert(final FavoriteCrossReference type) {
    // Throws instead of proceeding when this blocking call would mix with an active suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFavoriteCrossReference.insertAndReturnId(type);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Stores the header with OR REPLACE; an id of 0 becomes a new row, as bound in the adapter. No
  // id is returned, so a caller needing the stored id has to read the row back, for example
  // through getFavoriteByIds.
  @Override
  public void insert(final FavoriteHeader favoriteHeader) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavoriteHeader.insert(favoriteHeader);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by the header's id in one transaction. A header whose id has no row deletes nothing
  // and does not fail.
  @Override
  public void delete(final FavoriteHeader fav) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFavoriteHeader.handle(fav);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every header row in one transaction. The junction rows stay until
  // deleteAllFavoriteReferences runs.
  @Override
  public void deleteAllFavorites() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released after endTransaction in
    // the finally block, so it is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFavorites.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllFavorites.release(_stmt);
    }
  }

  // Clears every junction row. Afterwards the reads still return each header, but with null
  // content and agenda item, because both relationship fetches join through this table.
  @Override
  public void deleteAllFavoriteReferences() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFavoriteReferences.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllFavoriteReferences.release(_stmt);
    }
  }

  // Follows the same acquire, bind, execute, release order as the other deletes. Binding before
  // beginTransaction only fills the placeholder; the delete itself runs inside the transaction.
  @Override
  public void deleteFavoriteById(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFavoriteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFavoriteById.release(_stmt);
    }
  }

  // Removes every header with this pair. For agendaItemId 5 and contentId 9 the statement runs as
  // agendaItemId = 5 AND contentId = 9. The matching junction row is not touched.
  @Override
  public void deleteFavoriteByIds(final long agendaItemId, final long contentId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFavoriteByIds.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, agendaItemId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, contentId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFavoriteByIds.release(_stmt);
    }
  }

  @Override
  public void deleteFavoriteCrossReference(final long agendaItemId, final long contentId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFavoriteCrossReference.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, agendaItemId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, contentId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFavoriteCrossReference.release(_stmt);
    }
  }

  // Returns a Flow that runs the favorites query when collected and again after each change to
  // favorite_cross_reference, content, agendaitem_header or favorite_header, emitting a fresh list
  // each time.
  @Override
  public Flow<List<Favorite>> getFavoritesFlow() {
    final String _sql = "SELECT * FROM favorite_header";
    // The query has no parameters, so it is acquired with zero arguments and reused by every rerun
    // of the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The true flag makes each run happen inside a transaction. The table list sets which tables
    // the flow watches. It includes the joined tables, so edits to content or agenda items also
    // refresh the list.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"favorite_cross_reference","content","agendaitem_header","favorite_header"}, new Callable<List<Favorite>>() {
      @Override
      public List<Favorite> call() throws Exception {
        // One transaction spans the header query and both relationship queries, so all three read
        // the same state of the tables.
        __db.beginTransaction();
        try {
          // The cursor is closed in the inner finally and the transaction ended in the outer one,
          // so both happen even if mapping a row throws.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // Column positions are looked up by name because SELECT * returns columns in table
            // order. A missing column throws here instead of yielding misplaced values.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAgendaItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
            final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
            final int _cursorIndexOfRoomName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomName");
            final int _cursorIndexOfWasUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "wasUpdated");
            // Ids are first stored with null values. The fetch helpers then replace each null with
            // the related object, and each distinct id is kept once even when several favorites
            // share it.
            final LongSparseArray<ContentObject> _collectionContent = new LongSparseArray<ContentObject>();
            final LongSparseArray<AgendaItemHeader> _collectionAgendaitem_header = new LongSparseArray<AgendaItemHeader>();
            // First pass: collect the distinct content and agenda item ids the headers refer to,
            // skipping NULL ids.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfContentId)) {
                final long _tmpKey = _cursor.getLong(_cursorIndexOfContentId);
                _collectionContent.put(_tmpKey, null);
              }
              if (!_cursor.isNull(_cursorIndexOfAgendaItemId)) {
                final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAgendaItemId);
                _collectionAgendaitem_header.put(_tmpKey_1, null);
              }
            }
            // Rewinds to before the first row; without this the second loop would start past the
            // end and return an empty list.
            _cursor.moveToPosition(-1);
            // Loads the related rows with one query per table instead of one per favorite. An id
            // with no junction link or target row stays mapped to null.
            __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_collectionContent);
            __fetchRelationshipagendaitemHeaderAsatFenvariaEventbertDataAgendaitemAgendaItemHeader(_collectionAgendaitem_header);
            final List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Favorite _item;
              final FavoriteHeader _tmpFav;
              final boolean _tmp_1;
              // The header is treated as absent only when all five of its columns are NULL.
              // Otherwise all five are read, and a NULL roomName stays null.
              _tmp_1 = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfAgendaItemId) && _cursor.isNull(_cursorIndexOfContentId) && _cursor.isNull(_cursorIndexOfRoomName) && _cursor.isNull(_cursorIndexOfWasUpdated);
              if (!_tmp_1) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final long _tmpAgendaItemId;
                _tmpAgendaItemId = _cursor.getLong(_cursorIndexOfAgendaItemId);
                final long _tmpContentId;
                _tmpContentId = _cursor.getLong(_cursorIndexOfContentId);
                final String _tmpRoomName;
                if (_cursor.isNull(_cursorIndexOfRoomName)) {
                  _tmpRoomName = null;
                } else {
                  _tmpRoomName = _cursor.getString(_cursorIndexOfRoomName);
                }
                final boolean _tmpWasUpdated;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfWasUpdated);
                // Any nonzero stored value counts as true, so 1 and 2 both read back as wasUpdated
                // = true.
                _tmpWasUpdated = _tmp_2 != 0;
                _tmpFav = new FavoriteHeader(_tmpId,_tmpAgendaItemId,_tmpContentId,_tmpRoomName,_tmpWasUpdated);
              } else  {
                _tmpFav = null;
              }
              final ContentObject _tmpReference;
              // A related object is looked up only for a non-null id. An id the fetch did not fill
              // yields null, so a Favorite can hold a header with no content or no agenda item.
              if (!_cursor.isNull(_cursorIndexOfContentId)) {
                final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfContentId);
                _tmpReference = _collectionContent.get(_tmpKey_2);
              } else {
                _tmpReference = null;
              }
              final AgendaItemHeader _tmpReference_1;
              if (!_cursor.isNull(_cursorIndexOfAgendaItemId)) {
                final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfAgendaItemId);
                _tmpReference_1 = _collectionAgendaitem_header.get(_tmpKey_3);
              } else {
                _tmpReference_1 = null;
              }
              _item = new Favorite(_tmpFav,_tmpReference,_tmpReference_1);
              _result.add(_item);
            }
            // Marks the read transaction successful so that endTransaction commits it instead of
            // rolling it back.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Because every emission reuses the statement, it is returned to the pool only when the
      // callable is finalized, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking, one-shot form of the flow read above: same query and same two-pass loading. Here the
  // statement is released as soon as the cursor is closed.
  @Override
  public List<Favorite> getFavorites() {
    final String _sql = "SELECT * FROM favorite_header";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfAgendaItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
        final int _cursorIndexOfRoomName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomName");
        final int _cursorIndexOfWasUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "wasUpdated");
        final LongSparseArray<ContentObject> _collectionContent = new LongSparseArray<ContentObject>();
        final LongSparseArray<AgendaItemHeader> _collectionAgendaitem_header = new LongSparseArray<AgendaItemHeader>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfContentId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfContentId);
            _collectionContent.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAgendaItemId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAgendaItemId);
            _collectionAgendaitem_header.put(_tmpKey_1, null);
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_collectionContent);
        __fetchRelationshipagendaitemHeaderAsatFenvariaEventbertDataAgendaitemAgendaItemHeader(_collectionAgendaitem_header);
        // Sized to the row count, because every row, including one whose header columns are all
        // NULL, yields exactly one Favorite.
        final List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final Favorite _item;
          final FavoriteHeader _tmpFav;
          final boolean _tmp;
          _tmp = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfAgendaItemId) && _cursor.isNull(_cursorIndexOfContentId) && _cursor.isNull(_cursorIndexOfRoomName) && _cursor.isNull(_cursorIndexOfWasUpdated);
          if (!_tmp) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpAgendaItemId;
            _tmpAgendaItemId = _cursor.getLong(_cursorIndexOfAgendaItemId);
            final long _tmpContentId;
            _tmpContentId = _cursor.getLong(_cursorIndexOfContentId);
            final String _tmpRoomName;
            if (_cursor.isNull(_cursorIndexOfRoomName)) {
              _tmpRoomName = null;
            } else {
              _tmpRoomName = _cursor.getString(_cursorIndexOfRoomName);
            }
            final boolean _tmpWasUpdated;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWasUpdated);
            _tmpWasUpdated = _tmp_1 != 0;
            _tmpFav = new FavoriteHeader(_tmpId,_tmpAgendaItemId,_tmpContentId,_tmpRoomName,_tmpWasUpdated);
          } else  {
            _tmpFav = null;
          }
          final ContentObject _tmpReference;
          if (!_cursor.isNull(_cursorIndexOfContentId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfContentId);
            _tmpReference = _collectionContent.get(_tmpKey_2);
          } else {
            _tmpReference = null;
          }
          final AgendaItemHeader _tmpReference_1;
          if (!_cursor.isNull(_cursorIndexOfAgendaItemId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfAgendaItemId);
            _tmpReference_1 = _collectionAgendaitem_header.get(_tmpKey_3);
          } else {
            _tmpReference_1 = null;
          }
          _item = new Favorite(_tmpFav,_tmpReference,_tmpReference_1);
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

  // Returns the first header matching both ids, combined with its content and agenda item, or null
  // when nothing matches. If several rows match, ids from all of them are fetched, but only the
  // first row is returned.
  @Override
  public Favorite getFavoriteByIds(final long agendaItemId, final long contentId) {
    final String _sql = "SELECT * FROM favorite_header WHERE agendaItemId = ? AND contentId = ?";
    // Two placeholders, filled in order: agendaItemId at index 1 and contentId at index 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, agendaItemId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, contentId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfAgendaItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "agendaItemId");
        final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
        final int _cursorIndexOfRoomName = CursorUtil.getColumnIndexOrThrow(_cursor, "roomName");
        final int _cursorIndexOfWasUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "wasUpdated");
        final LongSparseArray<ContentObject> _collectionContent = new LongSparseArray<ContentObject>();
        final LongSparseArray<AgendaItemHeader> _collectionAgendaitem_header = new LongSparseArray<AgendaItemHeader>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfContentId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfContentId);
            _collectionContent.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAgendaItemId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAgendaItemId);
            _collectionAgendaitem_header.put(_tmpKey_1, null);
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_collectionContent);
        __fetchRelationshipagendaitemHeaderAsatFenvariaEventbertDataAgendaitemAgendaItemHeader(_collectionAgendaitem_header);
        final Favorite _result;
        // moveToFirst is false on an empty result, which makes the method return null rather than
        // a Favorite.
        if (_cursor.moveToFirst()) {
          final FavoriteHeader _tmpFav;
          final boolean _tmp;
          _tmp = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfAgendaItemId) && _cursor.isNull(_cursorIndexOfContentId) && _cursor.isNull(_cursorIndexOfRoomName) && _cursor.isNull(_cursorIndexOfWasUpdated);
          if (!_tmp) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpAgendaItemId;
            _tmpAgendaItemId = _cursor.getLong(_cursorIndexOfAgendaItemId);
            final long _tmpContentId;
            _tmpContentId = _cursor.getLong(_cursorIndexOfContentId);
            final String _tmpRoomName;
            if (_cursor.isNull(_cursorIndexOfRoomName)) {
              _tmpRoomName = null;
            } else {
              _tmpRoomName = _cursor.getString(_cursorIndexOfRoomName);
            }
            final boolean _tmpWasUpdated;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfWasUpdated);
            _tmpWasUpdated = _tmp_1 != 0;
            _tmpFav = new FavoriteHeader(_tmpId,_tmpAgendaItemId,_tmpContentId,_tmpRoomName,_tmpWasUpdated);
          } else  {
            _tmpFav = null;
          }
          final ContentObject _tmpReference;
          if (!_cursor.isNull(_cursorIndexOfContentId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfContentId);
            _tmpReference = _collectionContent.get(_tmpKey_2);
          } else {
            _tmpReference = null;
          }
          final AgendaItemHeader _tmpReference_1;
          if (!_cursor.isNull(_cursorIndexOfAgendaItemId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfAgendaItemId);
            _tmpReference_1 = _collectionAgendaitem_header.get(_tmpKey_3);
          } else {
            _tmpReference_1 = null;
          }
          _result = new Favorite(_tmpFav,_tmpReference,_tmpReference_1);
        } else {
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

  // Returns an empty list, so this class lists no converter classes as required. The Converters
  // instance it uses is created by the class itself.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each key of the map with the content row linked to it through favorite_cross_reference,
  // or leaves it null when no link or content row exists. The map is both the input and the
  // output.
  private void __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(
      final LongSparseArray<ContentObject> _map) {
    // An empty key set would need no lookup at all, so the method returns before building an IN ()
    // query.
    if (_map.isEmpty()) {
      return;
    }
    // SQLite caps the number of bound parameters, so a larger key set is split into chunks of at
    // most MAX_BIND_PARAMETER_CNT keys. Each chunk is fetched by a recursive call and copied back
    // into the full map. With 2,000 keys and a limit of 999, the chunks hold 999, 999 and 2 keys.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ContentObject> _tmpInnerMap = new LongSparseArray<ContentObject>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is fetched at once and a fresh map started, so each recursive call stays
        // within the limit and takes the direct query path below.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_tmpInnerMap);
          // putAll overwrites the null placeholders in the full map with the objects found for
          // this chunk.
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ContentObject>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Fetches the final partial chunk; this is skipped when the key count is an exact multiple
      // of the limit.
      if (_tmpIndex > 0) {
        __fetchRelationshipcontentAsatFenvariaEventbertDataContentObject(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Joins through the junction table, so only content rows that a cross-reference points to come
    // back. The junction's contentId is added as the last column to tell which key each row
    // belongs to.
    _stringBuilder.append("SELECT `content`.`contentId` AS `contentId`,`content`.`title` AS `title`,`content`.`contentUrl` AS `contentUrl`,`content`.`markdown` AS `markdown`,`content`.`publishDate` AS `publishDate`,`content`.`unpublishDate` AS `unpublishDate`,`content`.`category` AS `category`,`content`.`type` AS `type`,`content`.`headerImg` AS `headerImg`,`content`.`deleted` AS `deleted`,_junction.`contentId` FROM `favorite_cross_reference` AS _junction INNER JOIN `content` ON (_junction.`contentId` = `content`.`contentId`) WHERE _junction.`contentId` IN (");
    final int _inputSize = _map.size();
    // Adds one ? per key, separated by commas; three keys give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the keys in the map's key order, from index 1 up to the key count, one per
    // placeholder.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // _junction.contentId;
      final int _itemKeyIndex = 10;
      // ContentObject.contentId;
      final int _cursorIndexOfContentId = 0;
      // ContentObject.title;
      final int _cursorIndexOfTitle = 1;
      // ContentObject.contentUrl;
      final int _cursorIndexOfContentUrl = 2;
      // ContentObject.markdown;
      final int _cursorIndexOfMarkdown = 3;
      // ContentObject.publishDate;
      final int _cursorIndexOfPublishDate = 4;
      // ContentObject.unpublishDate;
      final int _cursorIndexOfUnpublishDate = 5;
      // ContentObject.category;
      final int _cursorIndexOfCategory = 6;
      // ContentObject.type;
      final int _cursorIndexOfType = 7;
      // ContentObject.headerImg;
      final int _cursorIndexOfHeaderImg = 8;
      // ContentObject.deleted;
      final int _cursorIndexOfDeleted = 9;
      // The positions above are fixed by the SELECT list, with the junction key as the eleventh
      // column at position 10; reordering that list means changing them. A content row linked by
      // several junction rows comes back once per link, and each later copy overwrites the same
      // entry.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Only keys that were asked for receive a value, which keeps the map limited to the
          // requested ids.
          if (_map.containsKey(_tmpKey)) {
            final ContentObject _item_1;
            final long _tmpContentId;
            _tmpContentId = _cursor.getLong(_cursorIndexOfContentId);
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
            // Stored as an integer; any nonzero value reads as deleted = true.
            _tmpDeleted = _tmp != 0;
            _item_1 = new ContentObject(_tmpContentId,_tmpTitle,_tmpContentUrl,_tmpMarkdown,_tmpPublishDate,_tmpUnpublishDate,_tmpCategory,_tmpType,_tmpHeaderImg,_tmpDeleted);
            // Replaces the null placeholder for this id with the content object just built.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Uses the same empty check, chunking and fill-in as the content fetch, but loads agenda item
  // headers joined through the junction's agendaItemId.
  private void __fetchRelationshipagendaitemHeaderAsatFenvariaEventbertDataAgendaitemAgendaItemHeader(
      final LongSparseArray<AgendaItemHeader> _map) {
    if (_map.isEmpty()) {
      return;
    }
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<AgendaItemHeader> _tmpInnerMap = new LongSparseArray<AgendaItemHeader>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipagendaitemHeaderAsatFenvariaEventbertDataAgendaitemAgendaItemHeader(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<AgendaItemHeader>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipagendaitemHeaderAsatFenvariaEventbertDataAgendaitemAgendaItemHeader(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The junction's agendaItemId is selected last, at position 15, as each row's key. typeId,
    // title, color and viewtype make up the agenda item's embedded type.
    _stringBuilder.append("SELECT `agendaitem_header`.`headerImg` AS `headerImg`,`agendaitem_header`.`deleted` AS `deleted`,`agendaitem_header`.`agendaItemId` AS `agendaItemId`,`agendaitem_header`.`mStartTime` AS `mStartTime`,`agendaitem_header`.`mEndTime` AS `mEndTime`,`agendaitem_header`.`mName` AS `mName`,`agendaitem_header`.`mLocation` AS `mLocation`,`agendaitem_header`.`mColor` AS `mColor`,`agendaitem_header`.`mTextColor` AS `mTextColor`,`agendaitem_header`.`mAllDay` AS `mAllDay`,`agendaitem_header`.`seqnbr` AS `seqnbr`,`agendaitem_header`.`typeId` AS `typeId`,`agendaitem_header`.`title` AS `title`,`agendaitem_header`.`color` AS `color`,`agendaitem_header`.`viewtype` AS `viewtype`,_junction.`agendaItemId` FROM `favorite_cross_reference` AS _junction INNER JOIN `agendaitem_header` ON (_junction.`agendaItemId` = `agendaitem_header`.`agendaItemId`) WHERE _junction.`agendaItemId` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // _junction.agendaItemId;
      final int _itemKeyIndex = 15;
      // AgendaItemHeader.headerImg;
      final int _cursorIndexOfHeaderImg = 0;
      // AgendaItemHeader.deleted;
      final int _cursorIndexOfDeleted = 1;
      // AgendaItemHeader.agendaItemId;
      final int _cursorIndexOfAgendaItemId = 2;
      // AgendaItemHeader.mStartTime;
      final int _cursorIndexOfMStartTime = 3;
      // AgendaItemHeader.mEndTime;
      final int _cursorIndexOfMEndTime = 4;
      // AgendaItemHeader.mName;
      final int _cursorIndexOfMName = 5;
      // AgendaItemHeader.mLocation;
      final int _cursorIndexOfMLocation = 6;
      // AgendaItemHeader.mColor;
      final int _cursorIndexOfMColor = 7;
      // AgendaItemHeader.mTextColor;
      final int _cursorIndexOfMTextColor = 8;
      // AgendaItemHeader.mAllDay;
      final int _cursorIndexOfMAllDay = 9;
      // AgendaItemHeader.seqnbr;
      final int _cursorIndexOfSeqnbr = 10;
      // AgendaItemHeader.agendaItemType.typeId;
      final int _cursorIndexOfTypeId = 11;
      // AgendaItemHeader.agendaItemType.title;
      final int _cursorIndexOfTitle = 12;
      // AgendaItemHeader.agendaItemType.color;
      final int _cursorIndexOfColor = 13;
      // AgendaItemHeader.agendaItemType.viewtype;
      final int _cursorIndexOfViewtype = 14;
      // As with content, positions 0 to 14 follow the SELECT list order exactly, so changing that
      // order means changing them.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey;
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          if (_map.containsKey(_tmpKey)) {
            final AgendaItemHeader _item_1;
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
            final long _tmpAgendaItemId;
            _tmpAgendaItemId = _cursor.getLong(_cursorIndexOfAgendaItemId);
            final long _tmp_1;
            _tmp_1 = _cursor.getLong(_cursorIndexOfMStartTime);
            // Start and end times are stored as long timestamps and turned into Calendar values by
            // the shared converter.
            final Calendar _tmpMStartTime = __converters.calendarFromTimestamp(_tmp_1);
            final long _tmp_3;
            _tmp_3 = _cursor.getLong(_cursorIndexOfMEndTime);
            final Calendar _tmpMEndTime = __converters.calendarFromTimestamp(_tmp_3);
            final String _tmpMName;
            if (_cursor.isNull(_cursorIndexOfMName)) {
              _tmpMName = null;
            } else {
              _tmpMName = _cursor.getString(_cursorIndexOfMName);
            }
            final String _tmpMLocation;
            if (_cursor.isNull(_cursorIndexOfMLocation)) {
              _tmpMLocation = null;
            } else {
              _tmpMLocation = _cursor.getString(_cursorIndexOfMLocation);
            }
            final int _tmpMColor;
            _tmpMColor = _cursor.getInt(_cursorIndexOfMColor);
            final long _tmpSeqnbr;
            _tmpSeqnbr = _cursor.getLong(_cursorIndexOfSeqnbr);
            final AgendaItemType _tmpAgendaItemType;
            final long _tmpTypeId;
            _tmpTypeId = _cursor.getLong(_cursorIndexOfTypeId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpViewtype;
            if (_cursor.isNull(_cursorIndexOfViewtype)) {
              _tmpViewtype = null;
            } else {
              _tmpViewtype = _cursor.getString(_cursorIndexOfViewtype);
            }
            // The four type columns are grouped into one AgendaItemType, which is passed to the
            // header constructor.
            _tmpAgendaItemType = new AgendaItemType(_tmpTypeId,_tmpTitle,_tmpColor,_tmpViewtype);
            _item_1 = new AgendaItemHeader(_tmpAgendaItemId,_tmpMName,_tmpMLocation,_tmpMStartTime,_tmpMEndTime,_tmpMColor,_tmpAgendaItemType,_tmpHeaderImg,_tmpDeleted,_tmpSeqnbr);
            // Text color and the all-day flag are not constructor arguments, so they are set on
            // the built header afterwards. mAllDay is stored as an integer where nonzero means
            // true.
            final int _tmpMTextColor;
            _tmpMTextColor = _cursor.getInt(_cursorIndexOfMTextColor);
            _item_1.setTextColor(_tmpMTextColor);
            final boolean _tmpMAllDay;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfMAllDay);
            _tmpMAllDay = _tmp_5 != 0;
            _item_1.setAllDay(_tmpMAllDay);
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}

/*
 * Stores and reads a channel catalog, a single metadata row and a watch history in SQLite through
 * Room. Every write except replace hands a lambda to DBUtil.performSuspending, and the three
 * insert adapters built in the constructor supply the SQL and copy entity fields into its
 * placeholders. Each read prepares a statement, resolves column indexes by name, steps through the
 * rows into new entity objects and closes the statement in a finally block. replace is the one
 * method that opens a transaction itself, running the parent class's replace inside it so that its
 * steps commit or roll back together.
 */
package com.draranix.mardinitv;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CatalogDao_Impl extends CatalogDao {
    /**
     * The database every method runs against; each adapter and query goes through connections it
     * hands out.
     */
    private final RoomDatabase __db;
    /**
     * Each adapter pairs one INSERT OR REPLACE statement with a bind method, is built once here
     * and is reused for every insert of its entity type.
     */
    private final EntityInsertAdapter<CatalogMetadata> __insertAdapterOfCatalogMetadata;
    private final EntityInsertAdapter<Channel> __insertAdapterOfChannel;
    private final EntityInsertAdapter<WatchEntry> __insertAdapterOfWatchEntry;

    public CatalogDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfCatalogMetadata = new EntityInsertAdapter<CatalogMetadata>() {
            @Override // androidx.room.EntityInsertAdapter
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `metadata` (`id`,`revision`,`updatedAt`) VALUES (?,?,?)";
            }

            @Override // androidx.room.EntityInsertAdapter
            protected void bind(SQLiteStatement statement, CatalogMetadata entity) {
                // Placeholders are numbered from 1 in the order of the column list above, so id is
                // 1, revision is 2 and updatedAt is 3.
                statement.bindLong(1, (long) entity.getId());
                statement.bindLong(2, entity.getRevision());
                // bindText is only given a non-null string; a missing timestamp is stored as SQL
                // NULL and comes back as null from metadata().
                if (entity.getUpdatedAt() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.getUpdatedAt());
                }
            }
        };
        this.__insertAdapterOfChannel = new EntityInsertAdapter<Channel>() {
            @Override // androidx.room.EntityInsertAdapter
            protected String createQuery() {
                // With OR REPLACE, a row that clashes with an existing one on a unique or primary
                // key is deleted and the new row is written, so inserting the same channel twice
                // overwrites it instead of failing.
                return "INSERT OR REPLACE INTO `channels` (`id`,`name`,`country`,`languages`,`categories`,`logo`,`demo`,`experimental`,`pilot`,`provenance`,`sourceJson`,`enabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertAdapter
            protected void bind(SQLiteStatement statement, Channel entity) {
                // Every nullable text column uses this null-or-text pattern, and each index must
                // match the column's place in the INSERT list, so adding a column means changing
                // both the query and these binds.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getId());
                }
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, entity.getName());
                }
                if (entity.getCountry() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.getCountry());
                }
                if (entity.getLanguages() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindText(4, entity.getLanguages());
                }
                if (entity.getCategories() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, entity.getCategories());
                }
                if (entity.getLogo() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindText(6, entity.getLogo());
                }
                // Booleans are stored as 1 or 0; channels() turns them back into booleans by
                // testing for a value other than 0.
                statement.bindLong(7, entity.getDemo() ? 1 : 0);
                statement.bindLong(8, entity.getExperimental() ? 1 : 0);
                statement.bindLong(9, entity.getPilot() ? 1 : 0);
                if (entity.getProvenance() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindText(10, entity.getProvenance());
                }
                if (entity.getSourceJson() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindText(11, entity.getSourceJson());
                }
                statement.bindLong(12, entity.getEnabled() ? 1 : 0);
            }
        };
        this.__insertAdapterOfWatchEntry = new EntityInsertAdapter<WatchEntry>() {
            @Override // androidx.room.EntityInsertAdapter
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `history` (`channelId`,`watchedAt`) VALUES (?,?)";
            }

            @Override // androidx.room.EntityInsertAdapter
            protected void bind(SQLiteStatement statement, WatchEntry entity) {
                if (entity.getChannelId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, entity.getChannelId());
                }
                // watchedAt is stored as a plain long, and history() sorts on it, newest first.
                statement.bindLong(2, entity.getWatchedAt());
            }
        };
    }

    @Override
    public Object metadata(CatalogMetadata meta, Continuation<? super Unit> continuation) {
        // getClass() throws NullPointerException on a null argument, so the call fails before the
        // database is touched; insert and watched do the same check.
        meta.getClass();
        // The two flags ask for a writable connection inside a transaction, and the returned
        // Object is the Kotlin suspend result, completing with Unit.
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            this.__insertAdapterOfCatalogMetadata.insert(_connection, meta);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override
    public Object insert(List<Channel> channels, Continuation<? super Unit> continuation) {
        channels.getClass();
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            // The whole list goes through one adapter call inside one block; an empty list writes
            // no rows.
            this.__insertAdapterOfChannel.insert(_connection, channels);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override
    public Object watched(WatchEntry entry, Continuation<? super Unit> continuation) {
        entry.getClass();
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            this.__insertAdapterOfWatchEntry.insert(_connection, entry);
            return Unit.INSTANCE;
        }, continuation);
    }

    @Override
    public Object replace(Catalog catalog, Continuation<? super Unit> continuation) {
        // The parent's replace receives the transaction's continuation, so its reads and writes
        // share this one transaction and an exception in any of them rolls all of them back.
        return DBUtil.performInTransactionSuspending(this.__db,
                transactionContinuation -> super.replace(catalog, transactionContinuation), continuation);
    }

    @Override
    public Object channels(Continuation<? super List<Channel>> continuation) {
        // Opened as read-only, without a transaction, because this query only reads.
        return DBUtil.performSuspending(this.__db, true, false, _connection -> {
            // NOCASE compares letters without regard to case, so "apple" sorts before "Banana"; a
            // plain binary comparison would put "Banana" first, because uppercase letters have
            // lower codes.
            SQLiteStatement _stmt = _connection.prepare("SELECT * FROM channels ORDER BY name COLLATE NOCASE");
            try {
                // Indexes are looked up by column name, so the column order that SELECT * returns
                // does not matter; a missing column throws instead of reading the wrong field.
                int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                int _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
                int _cursorIndexOfCountry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "country");
                int _cursorIndexOfLanguages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "languages");
                int _cursorIndexOfCategories = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categories");
                int _cursorIndexOfLogo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "logo");
                int _cursorIndexOfDemo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "demo");
                int _cursorIndexOfExperimental = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "experimental");
                int _cursorIndexOfPilot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pilot");
                int _cursorIndexOfProvenance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "provenance");
                int _cursorIndexOfSourceJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceJson");
                int _cursorIndexOfEnabled = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "enabled");
                ArrayList<Channel> _result = new ArrayList<>();
                while (_stmt.step()) {
                    String _tmpId = _stmt.isNull(_cursorIndexOfId) ? null : _stmt.getText(_cursorIndexOfId);
                    String _tmpName = _stmt.isNull(_cursorIndexOfName) ? null : _stmt.getText(_cursorIndexOfName);
                    String _tmpCountry = _stmt.isNull(_cursorIndexOfCountry) ? null : _stmt.getText(_cursorIndexOfCountry);
                    String _tmpLanguages = _stmt.isNull(_cursorIndexOfLanguages) ? null : _stmt.getText(_cursorIndexOfLanguages);
                    String _tmpCategories = _stmt.isNull(_cursorIndexOfCategories) ? null : _stmt.getText(_cursorIndexOfCategories);
                    String _tmpLogo = _stmt.isNull(_cursorIndexOfLogo) ? null : _stmt.getText(_cursorIndexOfLogo);
                    // The stored 1 or 0 is read as a long, cast to int and compared with 0, so 1
                    // gives true and 0 gives false.
                    boolean _tmpDemo = ((int) _stmt.getLong(_cursorIndexOfDemo)) != 0;
                    boolean _tmpExperimental = ((int) _stmt.getLong(_cursorIndexOfExperimental)) != 0;
                    boolean _tmpPilot = ((int) _stmt.getLong(_cursorIndexOfPilot)) != 0;
                    String _tmpProvenance = _stmt.isNull(_cursorIndexOfProvenance) ? null : _stmt.getText(_cursorIndexOfProvenance);
                    String _tmpSourceJson = _stmt.isNull(_cursorIndexOfSourceJson) ? null : _stmt.getText(_cursorIndexOfSourceJson);
                    boolean _tmpEnabled = ((int) _stmt.getLong(_cursorIndexOfEnabled)) != 0;
                    _result.add(new Channel(_tmpId, _tmpName, _tmpCountry, _tmpLanguages, _tmpCategories, _tmpLogo, _tmpDemo, _tmpExperimental, _tmpPilot, _tmpProvenance, _tmpSourceJson, _tmpEnabled));
                }
                // An empty table yields an empty list, never null.
                return _result;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override
    public Object metadata(Continuation<? super CatalogMetadata> continuation) {
        return DBUtil.performSuspending(this.__db, true, false, _connection -> {
            CatalogMetadata _tmpResult;
            // Only the row with id 1 is read, so metadata saved under any other id is never
            // returned here.
            SQLiteStatement _stmt = _connection.prepare("SELECT * FROM metadata WHERE id=1");
            try {
                int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                int _cursorIndexOfRevision = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "revision");
                int _cursorIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
                // The statement is stepped once; when no row exists, the result is null, so
                // callers must handle a catalog that has never been saved.
                if (_stmt.step()) {
                    _tmpResult = new CatalogMetadata((int) _stmt.getLong(_cursorIndexOfId), _stmt.getLong(_cursorIndexOfRevision), _stmt.isNull(_cursorIndexOfUpdatedAt) ? null : _stmt.getText(_cursorIndexOfUpdatedAt));
                } else {
                    _tmpResult = null;
                }
                return _tmpResult;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override
    public Object history(Continuation<? super List<WatchEntry>> continuation) {
        return DBUtil.performSuspending(this.__db, true, false, _connection -> {
            String _text;
            // Newest entries come first and at most 50 are returned, so a table with 60 entries
            // yields its 50 most recent and the 10 oldest stay stored but unread.
            SQLiteStatement _stmt = _connection.prepare("SELECT * FROM history ORDER BY watchedAt DESC LIMIT 50");
            try {
                int _cursorIndexOfChannelId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "channelId");
                int _cursorIndexOfWatchedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "watchedAt");
                ArrayList<WatchEntry> _result = new ArrayList<>();
                while (_stmt.step()) {
                    // A null channelId is passed through as null rather than skipped, so the list
                    // still holds one entry per row read.
                    if (_stmt.isNull(_cursorIndexOfChannelId)) {
                        _text = null;
                    } else {
                        _text = _stmt.getText(_cursorIndexOfChannelId);
                    }
                    _result.add(new WatchEntry(_text, _stmt.getLong(_cursorIndexOfWatchedAt)));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override
    public Object clear(Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            // Only the channels table is emptied; the metadata row and the history are left as
            // they are, and clearHistory empties the history separately.
            SQLiteStatement _stmt = _connection.prepare("DELETE FROM channels");
            try {
                // A single step runs the DELETE; it returns no rows, so the result of step is not
                // needed.
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    @Override
    public Object clearHistory(Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.__db, false, true, _connection -> {
            SQLiteStatement _stmt = _connection.prepare("DELETE FROM history");
            try {
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, continuation);
    }

    /**
     * Returns an empty list because no type converters are needed: every column maps straight to a
     * string, a long or a boolean.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

/*
 * Room database holding two tables, break_events and daily_active, at schema version 1, exposed
 * through a single StatsDao. Room first calls createOpenHelper, whose delegate creates, drops,
 * opens and validates the schema. It also calls createInvalidationTracker, which watches only
 * those two tables. onOpen must store mDatabase and start the tracker before any user callback
 * runs. stats() lazily builds one StatsDao_Impl that every caller shares, and clearAllTables
 * empties both tables in one transaction and then compacts the file.
 */
package com.zaltefen.ma.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MaDatabase_Impl extends MaDatabase {
    // Volatile so the unlocked read in stats() never sees a half-built DAO once another thread has
    // published it.
    private volatile StatsDao _statsDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Version 1 is the schema version; the first hash passed after this delegate is the same
        // value written into room_master_table below, so the two must change together.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Every column is NOT NULL and id is the text primary key, so a second row with
                // the same id conflicts rather than duplicating.
                db.execSQL("CREATE TABLE IF NOT EXISTS `break_events` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER NOT NULL, `plannedSec` INTEGER NOT NULL, `outcome` TEXT NOT NULL, `strict` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // This index must match the Index built in onValidateSchema, or opening an
                // existing file fails validation.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_break_events_endedAt` ON `break_events` (`endedAt`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `daily_active` (`date` TEXT NOT NULL, `seconds` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 is the single slot where Room keeps the schema identity hash; INSERT OR
                // REPLACE keeps it at one row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fab8faa2ea51dd3b91b0454fcf70e76f')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Only the two data tables are dropped; room_master_table survives and is
                // rewritten by createAllTables afterwards.
                db.execSQL("DROP TABLE IF EXISTS `break_events`");
                db.execSQL("DROP TABLE IF EXISTS `daily_active`");
                // The callback list is read once into a local so the loop works on one consistent
                // list.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // mDatabase is assigned before the tracker and callbacks run because both may
                // query through it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Runs before any migration step.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // No extra work is needed once migrations finish.
            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    @NonNull final SupportSQLiteDatabase db) {
                // Each Column takes name, type, notNull and primary-key position; for example, id
                // gets position 1 as the sole key column, and the others get 0.
                final HashMap<String, TableInfo.Column> _columnsBreakEvents = new HashMap<String, TableInfo.Column>(7);
                _columnsBreakEvents.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBreakEvents.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBreakEvents.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBreakEvents.put("endedAt", new TableInfo.Column("endedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBreakEvents.put("plannedSec", new TableInfo.Column("plannedSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBreakEvents.put("outcome", new TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsBreakEvents.put("strict", new TableInfo.Column("strict", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysBreakEvents = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesBreakEvents = new HashSet<TableInfo.Index>(1);
                _indicesBreakEvents.add(new TableInfo.Index("index_break_events_endedAt", false, Arrays.asList("endedAt"), Arrays.asList("ASC")));
                final TableInfo _infoBreakEvents = new TableInfo("break_events", _columnsBreakEvents, _foreignKeysBreakEvents, _indicesBreakEvents);
                // Reads the live table's columns, keys and indices from the file; any difference,
                // such as a missing endedAt index, makes equals fail.
                final TableInfo _existingBreakEvents = TableInfo.read(db, "break_events");
                if (!_infoBreakEvents.equals(_existingBreakEvents)) {
                    // Returns at the first mismatch, so daily_active is not checked when
                    // break_events is already wrong; the message shows expected and found schemas
                    // for diagnosis.
                    return new RoomOpenHelper.ValidationResult(false, "break_events(com.zaltefen.ma.data.BreakEventEntity).\n Expected:\n" + _infoBreakEvents + "\n Found:\n" + _existingBreakEvents);
                }
                // daily_active is keyed by its text date, so there is at most one seconds total
                // per date.
                final HashMap<String, TableInfo.Column> _columnsDailyActive = new HashMap<String, TableInfo.Column>(2);
                _columnsDailyActive.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDailyActive.put("seconds", new TableInfo.Column("seconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDailyActive = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDailyActive = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDailyActive = new TableInfo("daily_active", _columnsDailyActive, _foreignKeysDailyActive, _indicesDailyActive);
                final TableInfo _existingDailyActive = TableInfo.read(db, "daily_active");
                if (!_infoDailyActive.equals(_existingDailyActive)) {
                    return new RoomOpenHelper.ValidationResult(false, "daily_active(com.zaltefen.ma.data.DailyActive).\n Expected:\n" + _infoDailyActive + "\n Found:\n" + _existingDailyActive);
                }
                // Valid only when both tables matched exactly.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "fab8faa2ea51dd3b91b0454fcf70e76f", "3ba9ecca4dc885e0ef928ff8f45d188a");
        // The Room configuration's context, name and the callback above are combined, and the
        // configured factory builds the actual helper.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no FTS shadow tables or views, so change
        // notifications come only from the two named tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "break_events","daily_active");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread, since the deletes and VACUUM below block on disk
        // work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `break_events`");
            _db.execSQL("DELETE FROM `daily_active`");
            super.setTransactionSuccessful();
        } finally {
            // Ending the transaction in finally rolls back if a delete threw, before any
            // compaction is attempted.
            super.endTransaction();
            // The cursor is closed at once; only the checkpoint's side effect of flushing the
            // write-ahead log is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Lists, per DAO, the converter classes it depends on so Room can check they were
        // supplied.
        _typeConvertersMap.put(StatsDao.class, StatsDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty because version 1 has no auto-migrations needing specs.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecs = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecs;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Empty list: with no earlier schema version there is nothing to migrate from
        // automatically.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public StatsDao stats() {
        // Fast path without locking once the DAO exists.
        if (_statsDao != null) {
            return _statsDao;
        } else {
            synchronized(this) {
                // Re-checked under the lock so two threads racing past the first check still
                // create only one instance.
                if(_statsDao == null) {
                    _statsDao = new StatsDao_Impl(this);
                }
                return _statsDao;
            }
        }
    }
}

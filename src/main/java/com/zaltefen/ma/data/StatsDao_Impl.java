/*
 * Room implementation of StatsDao over the two tables MaDatabase_Impl creates, break_events and
 * daily_active, in the form Room's annotation processor generates. Inserts go through insertion
 * adapters, UPDATE and DELETE queries through shared statements that are released after each use,
 * and every suspend call runs through CoroutinesRoom.execute inside a transaction. The two reads
 * are Flows from CoroutinesRoom.createFlow, which re-run their query whenever the invalidation
 * tracker reports a change to the table they read. The open members addActive and clear are
 * inherited as written in StatsDao.
 */
package com.zaltefen.ma.data;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.lang.Class;
import java.lang.Exception;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StatsDao_Impl extends StatsDao {
    // The one database that every adapter and statement below compiles against and every
    // transaction begins on; its invalidation tracker also drives the two flows.
    private final RoomDatabase __db;

    // Compiles the break_events INSERT once and rebinds it for each entity passed to insert.
    private final EntityInsertionAdapter<BreakEventEntity> __insertionAdapterOfBreakEventEntity;

    // Used only by ensureDay; because of IGNORE, a repeated date does nothing instead of raising
    // an error.
    private final EntityInsertionAdapter<DailyActive> __insertionAdapterOfDailyActive;

    // A shared statement hands out its one compiled statement while that statement is free, and
    // builds a fresh one when it is already acquired, so calls on different threads never share
    // bindings.
    private final SharedSQLiteStatement __preparedStmtOfIncrement;

    // The prune and clear holders follow the same acquire, bind, execute and release cycle as
    // increment.
    private final SharedSQLiteStatement __preparedStmtOfPruneEvents;

    private final SharedSQLiteStatement __preparedStmtOfPruneDays;

    private final SharedSQLiteStatement __preparedStmtOfClearEvents;

    private final SharedSQLiteStatement __preparedStmtOfClearDays;

    // Only builds the adapters and statement holders; Room compiles each SQL string the first time
    // its holder is acquired.
    public StatsDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // A plain @Insert aborts on conflict, so a second event with the same id fails instead of
        // replacing the first.
        this.__insertionAdapterOfBreakEventEntity = new EntityInsertionAdapter<BreakEventEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // The seven placeholders follow this column list, so bind below must fill indices
                // 1 to 7 in the same order.
                return "INSERT OR ABORT INTO `break_events` (`id`,`kind`,`startedAt`,`endedAt`,`plannedSec`,`outcome`,`strict`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final BreakEventEntity entity) {
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getKind());
                statement.bindLong(3, entity.getStartedAt());
                statement.bindLong(4, entity.getEndedAt());
                statement.bindLong(5, entity.getPlannedSec());
                statement.bindString(6, entity.getOutcome());
                // SQLite has no boolean type; strict is stored as 1 or 0.
                final int _tmp = entity.getStrict() ? 1 : 0;
                statement.bindLong(7, _tmp);
            }
        };
        // IGNORE leaves an existing day row, and its seconds, untouched.
        this.__insertionAdapterOfDailyActive = new EntityInsertionAdapter<DailyActive>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                return "INSERT OR IGNORE INTO `daily_active` (`date`,`seconds`) VALUES (?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final DailyActive entity) {
                statement.bindString(1, entity.getDate());
                statement.bindLong(2, entity.getSeconds());
            }
        };
        this.__preparedStmtOfIncrement = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // An UPDATE changes nothing when no row exists for the date, so the seconds are
                // lost unless ensureDay has inserted that day first. For example, a row holding
                // 120 becomes 150 after increment(date, 30), while a missing row stays missing.
                final String _query = "UPDATE daily_active SET seconds = seconds + ? WHERE date = ?";
                return _query;
            }
        };
        this.__preparedStmtOfPruneEvents = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // The comparison is strict, so an event whose endedAt equals cutoff is kept. The
                // cutoff must be in the same unit as the stored endedAt values.
                final String _query = "DELETE FROM break_events WHERE endedAt < ?";
                return _query;
            }
        };
        this.__preparedStmtOfPruneDays = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Dates are bound and compared as strings, so the cut follows character order.
                // That matches date order only when every stored date and the cutoff share one
                // fixed-width format; compared as text, "9" sorts after "10".
                final String _query = "DELETE FROM daily_active WHERE date < ?";
                return _query;
            }
        };
        this.__preparedStmtOfClearEvents = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Without a WHERE clause, every row is removed, and an empty table is not an
                // error.
                final String _query = "DELETE FROM break_events";
                return _query;
            }
        };
        this.__preparedStmtOfClearDays = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Clears daily_active on its own, so calling only one of the clear methods leaves
                // the other table as it was.
                final String _query = "DELETE FROM daily_active";
                return _query;
            }
        };
    }

    // With true, CoroutinesRoom.execute suspends the caller and runs the callable on Room's
    // transaction executor. The explicit begin and end inside keep the insert atomic.
    @Override
    public Object insert(final BreakEventEntity event, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfBreakEventEntity.insert(event);
                    // Marking success before endTransaction makes the write commit. If insert
                    // throws, this line is skipped, endTransaction rolls back, and the exception
                    // reaches the caller; a duplicate id fails this way as a constraint error.
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // Room checks its invalidation tracker when the outermost transaction ends,
                    // and that check is what makes events() emit again.
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object ensureDay(final DailyActive day, final Continuation<? super Unit> $completion) {
        // Follows the same transaction pattern as insert. An existing row for the date turns the
        // call into a no-op, so it can precede every increment without resetting the seconds.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfDailyActive.insert(day);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object increment(final String date, final long seconds,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // The statement is acquired before the transaction and released after it, so it is
                // held for the whole update.
                final SupportSQLiteStatement _stmt = __preparedStmtOfIncrement.acquire();
                // Arguments bind in the order their placeholders appear: seconds first, then date.
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, seconds);
                _argIndex = 2;
                _stmt.bindString(_argIndex, date);
                try {
                    __db.beginTransaction();
                    try {
                        // The affected-row count is discarded, so callers cannot tell whether a
                        // row for the date existed.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Returned to the shared slot even when the update throws.
                    __preparedStmtOfIncrement.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object pruneEvents(final long cutoff, final Continuation<? super Unit> $completion) {
        // Removes every event that ended before cutoff with one statement inside a single
        // transaction.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfPruneEvents.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, cutoff);
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfPruneEvents.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object pruneDays(final String cutoff, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfPruneDays.acquire();
                int _argIndex = 1;
                // cutoff is bound as a string, the same way ensureDay stores date.
                _stmt.bindString(_argIndex, cutoff);
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfPruneDays.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object clearEvents(final Continuation<? super Unit> $completion) {
        // Works like the other shared-statement calls but binds nothing.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearEvents.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfClearEvents.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object clearDays(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearDays.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfClearDays.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<BreakEventEntity>> events() {
        // Rows come back in ascending endedAt order; events with equal endedAt have no defined
        // order among themselves.
        final String _sql = "SELECT * FROM break_events ORDER BY endedAt";
        // The SQL has no placeholders, so nothing is bound before the callable reads the query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The flow re-runs the query each time the tracker reports a write to break_events.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"break_events"}, new Callable<List<BreakEventEntity>>() {
            @Override
            @NonNull
            public List<BreakEventEntity> call() throws Exception {
                // Passing false skips copying the cursor into memory, and null supplies no
                // cancellation signal. The live cursor is therefore read directly and must be
                // closed below.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name, so SELECT * works whatever the column order.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
                    final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
                    final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAt");
                    final int _cursorIndexOfPlannedSec = CursorUtil.getColumnIndexOrThrow(_cursor, "plannedSec");
                    final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
                    final int _cursorIndexOfStrict = CursorUtil.getColumnIndexOrThrow(_cursor, "strict");
                    // The list is presized to the row count. An empty table yields an empty list,
                    // never null.
                    final List<BreakEventEntity> _result = new ArrayList<BreakEventEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final BreakEventEntity _item;
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                        final String _tmpKind;
                        _tmpKind = _cursor.getString(_cursorIndexOfKind);
                        final long _tmpStartedAt;
                        _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
                        final long _tmpEndedAt;
                        _tmpEndedAt = _cursor.getLong(_cursorIndexOfEndedAt);
                        final int _tmpPlannedSec;
                        // plannedSec is read as an int to match the entity constructor's int
                        // parameter, even though insert binds it with bindLong.
                        _tmpPlannedSec = _cursor.getInt(_cursorIndexOfPlannedSec);
                        final String _tmpOutcome;
                        _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
                        final boolean _tmpStrict;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfStrict);
                        // Any non-zero stored value reads as true, so the 1 or 0 written by insert
                        // comes back unchanged.
                        _tmpStrict = _tmp != 0;
                        // The arguments follow the entity constructor's order, which is also the
                        // INSERT's column order.
                        _item = new BreakEventEntity(_tmpId, _tmpKind, _tmpStartedAt, _tmpEndedAt, _tmpPlannedSec, _tmpOutcome, _tmpStrict);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed even when a column lookup or the mapping throws, so a
                    // failed emission does not leak it.
                    _cursor.close();
                }
            }

            // The pooled query cannot be released after a single run, because the flow may re-run
            // it at any later invalidation.
            @Override
            protected void finalize() {
                // Returns the pooled query once this callable is garbage collected.
                _statement.release();
            }
        });
    }

    @Override
    public Flow<List<DailyActive>> active() {
        // Rows are ordered by the date text, so the list is chronological only under the same
        // fixed-width date format that pruneDays relies on.
        final String _sql = "SELECT * FROM daily_active ORDER BY date";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Only daily_active is observed, so inserting or pruning break events never re-runs this
        // query.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"daily_active"}, new Callable<List<DailyActive>>() {
            @Override
            @NonNull
            public List<DailyActive> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
                    // An empty table emits an empty list.
                    final List<DailyActive> _result = new ArrayList<DailyActive>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DailyActive _item;
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        final long _tmpSeconds;
                        // seconds is read as a long, the same width that increment adds with
                        // bindLong.
                        _tmpSeconds = _cursor.getLong(_cursorIndexOfSeconds);
                        _item = new DailyActive(_tmpDate, _tmpSeconds);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The same lifetime rule as in events() applies: the query is released only when
                // this callable is garbage collected.
                _statement.release();
            }
        });
    }

    /** No DAO method needs a type converter: every column maps to a String, long, int or boolean. */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

/*
 * Small working stand-in for com.activeandroid.query.From of the ActiveAndroid ORM, which can't be
 * had here: the table part of a Select or Delete. The where clause is SQL with "?" placeholders;
 * its arguments are bound as SQL parameters, never spliced into the text.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mWhereArgs = args != null ? args : new Object[0];
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * A Select gives the matching rows (an empty list when none); a Delete deletes them and gives
     * an empty list.
     */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.of(mType);
        SQLiteDatabase db = info.openDatabase();
        if (mDelete) {
            SQLiteStatement statement = db.compileStatement("DELETE FROM \"" + info.getTableName() + "\"" + whereSql());
            try {
                for (int i = 0; i < mWhereArgs.length; i++) {
                    Object arg = TableInfo.toSqlArgument(mWhereArgs[i]);
                    if (arg == null) statement.bindNull(i + 1);
                    else if (arg instanceof Long) statement.bindLong(i + 1, (Long) arg);
                    else if (arg instanceof Double) statement.bindDouble(i + 1, (Double) arg);
                    else statement.bindString(i + 1, arg.toString());
                }
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
            return new ArrayList<>();
        }
        return select(info, db, null);
    }

    /**
     * The first matching row, or null.
     */
    public <T extends Model> T executeSingle() {
        TableInfo info = TableInfo.of(mType);
        List<T> rows = select(info, info.openDatabase(), "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        TableInfo info = TableInfo.of(mType);
        Cursor cursor = TableInfo.query(info.openDatabase(),
                "SELECT EXISTS(SELECT 1 FROM \"" + info.getTableName() + "\"" + whereSql() + ")", mWhereArgs);
        try {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    private <T extends Model> List<T> select(TableInfo info, SQLiteDatabase db, String limit) {
        String sql = "SELECT * FROM \"" + info.getTableName() + "\"" + whereSql()
                + (mOrderBy != null ? " ORDER BY " + mOrderBy : "")
                + (limit != null ? " LIMIT " + limit : "");
        return info.readAll(TableInfo.query(db, sql, mWhereArgs), new HashMap<String, Model>());
    }

    private String whereSql() {
        return mWhere != null ? " WHERE " + mWhere : "";
    }
}

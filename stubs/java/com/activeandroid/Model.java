/*
 * Small working stand-in for com.activeandroid.Model of the ActiveAndroid ORM, which can't be had
 * here. A subclass, annotated with @Table and @Column and given a public no-argument constructor,
 * is one row of its table (see TableInfo for how the table is made and fields are stored).
 */
package com.activeandroid;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Model {

    /**
     * The row's "Id", null until the row is first saved.
     */
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(long id) {
        mId = id;
    }

    /**
     * Inserts the row the first time, updates it afterwards, and returns its id. A write that
     * breaks a constraint (a unique column, a foreign key) is logged and stores nothing: the id
     * stays null after a failed first save.
     */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = info.openDatabase();
        try {
            if (mId == null) {
                mId = db.insertOrThrow(TableInfo.quote(info.getTableName()), null, info.toContentValues(this));
            } else {
                db.update(TableInfo.quote(info.getTableName()), info.toContentValues(this),
                        TableInfo.quote(TableInfo.ID_COLUMN) + " = ?", new String[]{mId.toString()});
            }
        } catch (SQLException e) {
            Log.e(ActiveAndroid.TAG, "Could not save into " + info.getTableName() + ": " + e.getMessage());
        }
        return mId;
    }

    /**
     * Deletes the row; rows of other tables that reference it with ON DELETE CASCADE go with it. A
     * reference without an action keeps the row and throws the constraint exception.
     */
    public final void delete() {
        if (mId == null) return;
        TableInfo info = TableInfo.of(getClass());
        info.openDatabase().delete(TableInfo.quote(info.getTableName()),
                TableInfo.quote(TableInfo.ID_COLUMN) + " = ?", new String[]{mId.toString()});
    }

    /**
     * The rows of type whose column foreignKey references this row (never null; empty for an
     * unsaved row). Each row's reference back to this row is this very object.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        TableInfo info = TableInfo.of(type);
        SQLiteDatabase db = info.openDatabase();
        Map<String, Model> loaded = new HashMap<>();
        if (mId != null) loaded.put(TableInfo.key(getClass(), mId), this);
        return info.readAll(TableInfo.query(db, "SELECT * FROM " + TableInfo.quote(info.getTableName())
                + " WHERE " + TableInfo.quote(foreignKey) + " = ?", new Object[]{mId}), loaded);
    }
}

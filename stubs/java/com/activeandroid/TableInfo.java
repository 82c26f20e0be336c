/*
 * Part of a small working stand-in for the ActiveAndroid ORM, which can't be had here: what a
 * Model class's annotations say about its table, and how its rows are written and read back.
 *
 * - Table: @Table(name), with an "Id" INTEGER PRIMARY KEY AUTOINCREMENT column and one column per
 *   @Column field (of the class and its superclasses up to Model).
 * - Types: String and enums as TEXT; int, long, boolean (0/1) and Date (milliseconds) as INTEGER;
 *   float and double as REAL; boxed types may be NULL. A field whose type is another Model is
 *   stored as that row's Id, as a foreign key REFERENCES its table ON DELETE onDelete, and is
 *   loaded back as that row (or null when the row is gone).
 * - Each table (with its indexes, and first the tables it references) is created, if it does not
 *   exist, the first time its class is used on the open database. No class scan is needed.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {

    public static final String ID_COLUMN = "Id";

    private static final Map<Class<?>, TableInfo> sInfos = new ConcurrentHashMap<>();
    private static final Set<Class<?>> sCreated = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final List<Field> mFields = new ArrayList<>();
    private final List<String> mColumnNames = new ArrayList<>();
    private final Constructor<? extends Model> mConstructor;

    private TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();

        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    mFields.add(field);
                    mColumnNames.add(column.name().isEmpty() ? field.getName() : column.name());
                }
            }
        }

        try {
            mConstructor = type.getDeclaredConstructor();
            mConstructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        TableInfo info = sInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sInfos.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return mTableName;
    }

    static void forgetCreatedTables() {
        sCreated.clear();
    }

    /**
     * The open database, with this class's table (and the tables it references) created.
     */
    public SQLiteDatabase openDatabase() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (!sCreated.contains(mType)) {
            create(db, new HashSet<Class<?>>());
        }
        return db;
    }

    @SuppressWarnings("unchecked")
    private void create(SQLiteDatabase db, Set<Class<?>> visiting) {
        visiting.add(mType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(mTableName))
                .append(" (").append(quote(ID_COLUMN)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");

        for (int i = 0; i < mFields.size(); i++) {
            Field field = mFields.get(i);
            Column column = field.getAnnotation(Column.class);
            Class<?> type = field.getType();
            sql.append(", ").append(quote(mColumnNames.get(i))).append(' ').append(sqlType(type));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT FAIL");
            }
            if (Model.class.isAssignableFrom(type)) {
                TableInfo referenced = of((Class<? extends Model>) type);
                // The referenced table must exist before rows point at it.
                if (!visiting.contains(type) && !sCreated.contains(type)) {
                    referenced.create(db, visiting);
                }
                sql.append(" REFERENCES ").append(quote(referenced.mTableName))
                        .append('(').append(quote(ID_COLUMN)).append(") ON DELETE ")
                        .append(column.onDelete().toSql());
            }
        }
        sql.append(')');
        db.execSQL(sql.toString());

        for (int i = 0; i < mFields.size(); i++) {
            if (mFields.get(i).getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + mTableName + "_" + mColumnNames.get(i))
                        + " ON " + quote(mTableName) + "(" + quote(mColumnNames.get(i)) + ")");
            }
        }

        // A table created inside a transaction that is then rolled back is gone again, so it is
        // only remembered when made outside one (CREATE ... IF NOT EXISTS is cheap to repeat).
        if (!db.inTransaction()) {
            sCreated.add(mType);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) return "TEXT";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "REAL";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || type == Date.class
                || Model.class.isAssignableFrom(type)) return "INTEGER";
        throw new IllegalArgumentException("Unsupported column type: " + type.getName());
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    // WRITE

    ContentValues toContentValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < mFields.size(); i++) {
                // Quoted, since the insert and update statements name the columns as given.
                String name = quote(mColumnNames.get(i));
                Object value = mFields.get(i).get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Enum) {
                    values.put(name, ((Enum<?>) value).name());
                } else if (value instanceof Model) {
                    // An unsaved row has no id yet, so nothing can point at it.
                    Long id = ((Model) value).getId();
                    if (id == null) values.putNull(name);
                    else values.put(name, id);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * A where() argument as SQLite binds it: Models by their id, booleans as 0/1, dates as ms.
     */
    public static Object toSqlArgument(Object arg) {
        if (arg instanceof Model) return ((Model) arg).getId();
        if (arg instanceof Boolean) return (Boolean) arg ? 1L : 0L;
        if (arg instanceof Date) return ((Date) arg).getTime();
        if (arg instanceof Enum) return ((Enum<?>) arg).name();
        if (arg instanceof Integer || arg instanceof Short || arg instanceof Byte) return ((Number) arg).longValue();
        if (arg instanceof Float) return ((Float) arg).doubleValue();
        return arg;
    }

    // READ

    /**
     * Runs a query whose "?" are bound from args with their types (null as NULL), so no value is
     * ever spliced into the SQL text.
     */
    public static Cursor query(SQLiteDatabase db, String sql, final Object[] args) {
        return db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        Object arg = toSqlArgument(args[i]);
                        if (arg == null) query.bindNull(i + 1);
                        else if (arg instanceof Long) query.bindLong(i + 1, (Long) arg);
                        else if (arg instanceof Double) query.bindDouble(i + 1, (Double) arg);
                        else if (arg instanceof byte[]) query.bindBlob(i + 1, (byte[]) arg);
                        else query.bindString(i + 1, arg.toString());
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    /**
     * Reads every row of the cursor as this class. loaded holds the rows already built during
     * this read (keyed by class and id), so a row that several others reference is loaded once.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> readAll(Cursor cursor, Map<String, Model> loaded) {
        List<T> rows = new ArrayList<>();
        try {
            int idIndex = cursor.getColumnIndexOrThrow(ID_COLUMN);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                Model row = loaded.get(key(mType, id));
                if (row == null) {
                    row = mConstructor.newInstance();
                    row.setId(id);
                    loaded.put(key(mType, id), row);
                    fill(row, cursor, loaded);
                }
                rows.add((T) row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    static String key(Class<?> type, long id) {
        return type.getName() + "#" + id;
    }

    @SuppressWarnings("unchecked")
    private void fill(Model row, Cursor cursor, Map<String, Model> loaded) throws IllegalAccessException {
        for (int i = 0; i < mFields.size(); i++) {
            Field field = mFields.get(i);
            Class<?> type = field.getType();
            int index = cursor.getColumnIndex(mColumnNames.get(i));
            if (index < 0) continue;
            boolean isNull = cursor.isNull(index);

            if (type.isPrimitive()) {
                if (type == int.class) field.setInt(row, isNull ? 0 : cursor.getInt(index));
                else if (type == long.class) field.setLong(row, isNull ? 0L : cursor.getLong(index));
                else if (type == boolean.class) field.setBoolean(row, !isNull && cursor.getInt(index) != 0);
                else if (type == double.class) field.setDouble(row, isNull ? 0d : cursor.getDouble(index));
                else if (type == float.class) field.setFloat(row, isNull ? 0f : cursor.getFloat(index));
            } else if (isNull) {
                field.set(row, null);
            } else if (type == String.class) {
                field.set(row, cursor.getString(index));
            } else if (type == Integer.class) {
                field.set(row, cursor.getInt(index));
            } else if (type == Long.class) {
                field.set(row, cursor.getLong(index));
            } else if (type == Boolean.class) {
                field.set(row, cursor.getInt(index) != 0);
            } else if (type == Double.class) {
                field.set(row, cursor.getDouble(index));
            } else if (type == Float.class) {
                field.set(row, cursor.getFloat(index));
            } else if (type == Date.class) {
                field.set(row, new Date(cursor.getLong(index)));
            } else if (type.isEnum()) {
                field.set(row, Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index)));
            } else if (Model.class.isAssignableFrom(type)) {
                field.set(row, load((Class<? extends Model>) type, cursor.getLong(index), loaded));
            }
        }
    }

    /**
     * The row of the given class and id, or null when there is none.
     */
    static Model load(Class<? extends Model> type, long id, Map<String, Model> loaded) {
        Model row = loaded.get(key(type, id));
        if (row != null) return row;

        TableInfo info = of(type);
        SQLiteDatabase db = info.openDatabase();
        Cursor cursor = query(db, "SELECT * FROM " + quote(info.mTableName)
                + " WHERE " + quote(ID_COLUMN) + " = ?", new Object[]{id});
        List<Model> rows = info.readAll(cursor, loaded);
        return rows.isEmpty() ? null : rows.get(0);
    }
}

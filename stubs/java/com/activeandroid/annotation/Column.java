/*
 * Small working stand-in for com.activeandroid.annotation.Column of the ActiveAndroid ORM, which
 * can't be had here. It marks a field of a Model subclass as a column of its table:
 * - name: the column name (the field's name when empty);
 * - unique: a UNIQUE column; a save that breaks it fails (logged) and stores nothing;
 * - index: an index is created on the column;
 * - onDelete: for a column whose type is another Model (stored as that row's Id, a foreign key),
 *   what happens to this row when the referenced row is deleted.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    enum ForeignKeyAction {
        SET_NULL("SET NULL"),
        SET_DEFAULT("SET DEFAULT"),
        CASCADE("CASCADE"),
        RESTRICT("RESTRICT"),
        NO_ACTION("NO ACTION");

        private final String mSql;

        ForeignKeyAction(String sql) {
            mSql = sql;
        }

        /**
         * The action as SQLite spells it in a REFERENCES clause.
         */
        public String toSql() {
            return mSql;
        }
    }

    String name() default "";

    boolean unique() default false;

    boolean index() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}

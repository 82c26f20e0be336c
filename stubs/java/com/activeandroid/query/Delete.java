/*
 * Small working stand-in for com.activeandroid.query.Delete of the ActiveAndroid ORM, which can't
 * be had here: new Delete().from(Type.class)[.where(...)].execute() deletes the matching rows in
 * one DELETE statement (foreign keys ON DELETE CASCADE apply).
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}

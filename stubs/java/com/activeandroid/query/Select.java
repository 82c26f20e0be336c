/*
 * Small working stand-in for com.activeandroid.query.Select of the ActiveAndroid ORM, which can't
 * be had here: new Select().from(Type.class)[.where(...)][.orderBy(...)] then execute(),
 * executeSingle() or exists(). All columns are selected.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}

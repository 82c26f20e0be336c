/*
 * Small working stand-in for com.activeandroid.annotation.Table of the ActiveAndroid ORM, which
 * can't be had here. It names the SQLite table that a Model subclass is stored in; without it the
 * class's simple name is used.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}

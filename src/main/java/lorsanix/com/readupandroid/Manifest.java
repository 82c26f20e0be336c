/*
 * Holds the permission name string used for cloud push messages.
 */
package lorsanix.com.readupandroid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorsanix.free.books.reader.permission.C2D_MESSAGE";
    }
}

/*
 * Persists one block as a Blocked row that pairs the owning CurrentUser with the blocked DbUser,
 * each stored as a reference to its own row.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Blocked class.
 * Adds support for storing dbUser blocks in db.
 */
@Table(name = "Blocked")
public class DbBlocked extends Model {
    /**
     * Declares ON DELETE CASCADE, so deleting the CurrentUser row also removes its block rows.
     */
    @Column(name = "currentUser", onDelete = Column.ForeignKeyAction.CASCADE)
    private CurrentUser currentUser;

    /**
     * Unique over the whole table, not per current user, so one DbUser can appear in only one
     * block row.
     */
    @Column(name = "user", unique = true)
    private DbUser dbUser;

    /**
     * Empty constructor lets ActiveAndroid build instances when loading rows.
     */
    public DbBlocked() { }

    public DbBlocked(CurrentUser currentUser, DbUser dbUser) {
        this.currentUser = currentUser;
        this.dbUser = dbUser;
    }

    public CurrentUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(CurrentUser currentUser) {
        this.currentUser = currentUser;
    }

    public DbUser getUser() {
        return dbUser;
    }

    public void setUser(DbUser dbUser) {
        this.dbUser = dbUser;
    }
}

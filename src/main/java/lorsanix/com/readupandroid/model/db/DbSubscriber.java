/*
 * Records one follow relation as two user id strings, fan and star, in the DbSubscriber table.
 * Both columns are indexed for lookups in either direction.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "DbSubscriber")
public class DbSubscriber extends Model {
    /**
     * Public so queries can filter on the same column names the annotations use.
     */
    public static final String USER_ID_FAN_COLUMN = "userIdFan";
    public static final String USER_ID_STAR_COLUMN = "userIdStar";

    /**
     * Plain id strings, not references, so no cascade applies; no uniqueness is declared, so the
     * same pair can be stored twice.
     */
    @Column(name = USER_ID_FAN_COLUMN, index = true)
    private String userIdFan;

    @Column(name = USER_ID_STAR_COLUMN, index = true)
    private String userIdStar;

    public DbSubscriber() { }

    public DbSubscriber(String userIdFan, String userIdStar) {
        this.userIdFan = userIdFan;
        this.userIdStar = userIdStar;
    }

    public String getUserIdFan() {
        return userIdFan;
    }

    public void setUserIdFan(String userIdFan) {
        this.userIdFan = userIdFan;
    }

    public String getUserIdStar() {
        return userIdStar;
    }

    public void setUserIdStar(String userIdStar) {
        this.userIdStar = userIdStar;
    }
}

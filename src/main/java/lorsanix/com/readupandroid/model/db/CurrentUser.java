/*
 * Keeps the signed-in user as an ActiveAndroid row: the annotated fields map to columns of the
 * CurrentUser table, and saving and loading go through the inherited Model methods. The
 * eleven-argument constructor fills in profile data only, so the OAuth id, secret, token and
 * timestamp must be set afterwards before the row carries credentials. blocked() links DbBlocked
 * rows through this row's id, which Model assigns on save, so it only finds rows once this user
 * has been saved.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

/**
 * CurrentUser class.
 * Adds support for storing the signed-in user, with its OAuth credentials, in db. The table holds
 * at most one row.
 */
@Table(name = "CurrentUser")
public class CurrentUser extends Model {
    /**
     * unique = true puts a UNIQUE constraint on the uid column, so two rows cannot share a user
     * id.
     */
    @Column(name = "uid", unique = true)
    private String uid;

    @Column(name = "username")
    private String username;

    @Column(name = "firstname")
    private String firstname;

    @Column(name = "lastname")
    private String lastname;

    @Column(name = "email")
    private String email;

    @Column(name = "profile_image_url")
    private String profileImageUrl;

    @Column(name = "website_url")
    private String websiteUrl;

    /**
     * facebookUid can only be set through the constructor, because this class has no getter or
     * setter for it.
     */
    @Column(name = "facebook_uid")
    private String facebookUid;

    /**
     * Follower, following and reading-list counts are stored snapshots. The setters change only
     * the fields in memory, and nothing reaches the table until save() is called.
     */
    @Column(name = "nb_followers")
    private int nbFollowers;

    @Column(name = "nb_following")
    private int nbFollowing;

    @Column(name = "nb_reading_lists")
    private int nbReadingLists;

    /**
     * Set through setters after construction. Both stay null in a row built with the profile
     * constructor.
     */
    @Column(name = "oauth_id")
    private String oauthID;

    @Column(name = "oauth_secret")
    private String oauthSecret;

    /**
     * Null until setUserToken is called. When it is renewed, setOauthTimestamp should be updated
     * too, so that the stored time matches the token.
     */
    @Column(name = "user_token")
    private String userToken;

    /**
     * When userToken was last renewed, in milliseconds since the epoch.
     */
    @Column(name = "oauth_timestamp")
    private long oauthTimestamp;

    /**
     * Returns the block rows, not users, and queries the database on each call. "currentUser"
     * must match the column name in DbBlocked.
     */
    public List<DbBlocked> blocked() {
        return getMany(DbBlocked.class, "currentUser");
    }

    /**
     * ActiveAndroid uses this no-arg constructor when it builds instances from rows, so it must
     * stay.
     */
    public CurrentUser() { }

    /**
     * Leaves the OAuth fields and the token empty.
     */
    public CurrentUser(String uid, String username, String firstname, String lastname, String email,
                       String profileImageUrl, String websiteUrl, String facebookUid,
                       int nbFollowers, int nbFollowing, int nbReadingLists) {
        this.uid = uid;
        this.username = username;
        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.profileImageUrl = profileImageUrl;
        this.websiteUrl = websiteUrl;
        this.facebookUid = facebookUid;
        this.nbFollowers = nbFollowers;
        this.nbFollowing = nbFollowing;
        this.nbReadingLists = nbReadingLists;
    }

    /**
     * uid can only be set through the constructor, since it has no setter.
     */
    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public int getNbFollowers() {
        return nbFollowers;
    }

    public void setNbFollowers(int nbFollowers) {
        this.nbFollowers = nbFollowers;
    }

    public int getNbFollowing() {
        return nbFollowing;
    }

    public void setNbFollowing(int nbFollowing) {
        this.nbFollowing = nbFollowing;
    }

    public int getNbReadingLists() {
        return nbReadingLists;
    }

    public void setNbReadingLists(int nbReadingLists) {
        this.nbReadingLists = nbReadingLists;
    }

    public String getOauthID() {
        return oauthID;
    }

    public void setOauthID(String oauthID) {
        this.oauthID = oauthID;
    }

    public String getOauthSecret() {
        return oauthSecret;
    }

    public void setOauthSecret(String oauthSecret) {
        this.oauthSecret = oauthSecret;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * oauthTimestamp has a setter but no getter here. Pass milliseconds, as the field comment
     * says, for example System.currentTimeMillis().
     */
    public void setOauthTimestamp(long oauthTimestamp) {
        this.oauthTimestamp = oauthTimestamp;
    }
}

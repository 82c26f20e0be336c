/*
 * Maps one user to a row of the ActiveAndroid Users table: each annotated field is a column, and
 * Model supplies the row id and the save, load and delete calls. Fields are filled by the full
 * constructor, or by ActiveAndroid through the no-argument constructor for rows read back from the
 * table. The three counters are set only by their setters or by a load, never by the constructor.
 */
package lorsanix.com.readupandroid.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * DbUser class.
 * Adds support for storing users (story authors, chat partners, blocked users) in db.
 */
@Table(name = "Users")
public class DbUser extends Model {
    /**
     * External user id, separate from the row id that Model provides. Unique, so each user is
     * stored once.
     */
    @Column(name = "uid", unique = true)
    private String uid;

    /**
     * The profile strings below are stored as given with no checks, so any of them may be null.
     */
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

    @Column(name = "facebook_uid")
    private String facebookUid;

    /**
     * Plain int counters, 0 until a setter or a database load sets them; no range is enforced.
     */
    @Column(name = "nb_followers")
    private int nbFollowers;

    @Column(name = "nb_following")
    private int nbFollowing;

    @Column(name = "nb_reading_lists")
    private int nbReadingLists;

    /**
     * ActiveAndroid builds the rows it reads from the table through this no-argument constructor,
     * so it must stay public and need no arguments.
     */
    public DbUser() { }

    /**
     * Leaves the counters at 0.
     */
    public DbUser(String uid, String username, String firstname, String lastname, String email,
                  String profileImageUrl, String websiteUrl, String facebookUid) {
        // This constructor is the only place in the class that sets uid, since uid has no setter.
        this.uid = uid;
        this.username = username;
        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.profileImageUrl = profileImageUrl;
        this.websiteUrl = websiteUrl;
        this.facebookUid = facebookUid;
    }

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

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public void setFacebookUid(String facebookUid) {
        this.facebookUid = facebookUid;
    }

    /**
     * Getters return the value held in memory; a change made through a setter reaches the table
     * only when the model is saved.
     */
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
}

/*
 * Holds a user's profile fields, counters and relationship lists. The copy constructor and
 * update(User) copy every field, putting list contents into fresh or reused ArrayLists, so the
 * list objects are not shared with the source, though their elements are. equals and hashCode rest
 * on id alone, and that is what list removal in unfollowMyStar relies on. followMyStar and
 * unfollowMyStar change this user and the other user together, keeping both sides' counters and
 * lists in step. update(CurrentUser) refreshes a subset of fields from a stored current-user
 * record.
 */
package lorsanix.com.readupandroid.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.model.enums.AccountType;

public class User {

    private String id;
    private long createdAt = 0L;
    private long lastUpdate = 0L;
    private float rate = 0f;

    private String username;
    private String firstName;
    private String lastName;
    private String profileImageUrl;
    private String email;
    private String websiteUrl;

    private AccountType accountType;

    // List of the user's followers
    private List<User> followerUsers;
    // List of the users this user follows
    private List<User> followingUsers;

    private List<Story> savedStories;
    private List<Story> writtenStories;
    private List<ReadingList> readingLists;

    /**
     * These counters are stored apart from the lists. Only setReadingLists derives one from a list
     * size, and only the follow methods move followers and following, so counts can differ from
     * list sizes.
     */
    private int followers = 0;
    private int following = 0;
    private int nbWrittenStories = 0;
    private int nbReadingLists = 0;

    private String oAuthPublicId;
    private String oAuthSecret;

    private String facebookUid;

    /**
     * All lists stay null here, so list getters return null until a setter, update or follow call
     * creates them.
     */
    public User() {}

    public User(String id, String profileImageUrl, String username, String email) {
        this.id = id;
        this.profileImageUrl = profileImageUrl;
        this.username = username;
        this.email = email;
    }

    /**
     * A null source gives a user with default values and null lists. Otherwise every list becomes
     * a new ArrayList, empty when the source's is null, so the copy's list getters never return
     * null.
     */
    public User(User userFrom) {
        if (userFrom != null) {
            this.id = userFrom.id;
            this.createdAt = userFrom.createdAt;
            this.lastUpdate = userFrom.lastUpdate;
            this.rate = userFrom.rate;
            this.username = userFrom.username;
            this.firstName = userFrom.firstName;
            this.lastName = userFrom.lastName;
            this.profileImageUrl = userFrom.profileImageUrl;
            this.email = userFrom.email;
            this.websiteUrl = userFrom.websiteUrl;
            this.accountType = userFrom.accountType;

            this.followerUsers = new ArrayList<>();
            if (userFrom.followerUsers != null) {
                this.followerUsers.addAll(userFrom.followerUsers);
            }
            this.followingUsers = new ArrayList<>();
            if (userFrom.followingUsers != null) {
                this.followingUsers.addAll(userFrom.followingUsers);
            }
            this.savedStories = new ArrayList<>();
            if (userFrom.savedStories != null) {
                this.savedStories.addAll(userFrom.savedStories);
            }
            this.writtenStories = new ArrayList<>();
            if (userFrom.writtenStories != null) {
                this.writtenStories.addAll(userFrom.writtenStories);
            }
            this.readingLists = new ArrayList<>();
            if (userFrom.readingLists != null) {
                this.readingLists.addAll(userFrom.readingLists);
            }
            this.followers = userFrom.followers;
            this.following = userFrom.following;
            this.nbWrittenStories = userFrom.nbWrittenStories;
            this.nbReadingLists = userFrom.nbReadingLists;
            this.oAuthPublicId = userFrom.oAuthPublicId;
            this.oAuthSecret = userFrom.oAuthSecret;
            this.facebookUid = userFrom.facebookUid;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;
        // Ids compare case-sensitively, and two users with null ids are equal. isFollowing, by
        // contrast, matches ids ignoring case.
        return id != null ? id.equals(user.id) : user.id == null;

    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same id gives the same hash, and a null id gives 0.
        return id != null ? id.hashCode() : 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    public List<User> getFollowerUsers() {
        return followerUsers;
    }

    /**
     * Reuses the held list, clearing it and then copying into it, so a list obtained earlier from
     * getFollowerUsers sees the new contents. Null leaves it empty. Passing the held list itself
     * clears it before the copy, so it ends empty.
     */
    public void setFollowerUsers(List<User> followerUsers) {
        if (this.followerUsers == null) {
            this.followerUsers = new ArrayList<>();
        }
        this.followerUsers.clear();
        if (followerUsers != null) {
            this.followerUsers.addAll(followerUsers);
        }
    }

    public List<User> getFollowingUsers() {
        return followingUsers;
    }

    /**
     * Same copy-into-held-list rule as setFollowerUsers. The follow methods call it with an empty
     * list to create the list when it is missing.
     */
    public void setFollowingUsers(List<User> followingUsers) {
        if (this.followingUsers == null) {
            this.followingUsers = new ArrayList<>();
        }
        this.followingUsers.clear();
        if (followingUsers != null) {
            this.followingUsers.addAll(followingUsers);
        }
    }

    public List<Story> getSavedStories() {
        return savedStories;
    }

    /**
     * Stores the caller's list itself, unlike setFollowerUsers, which copies.
     */
    public void setSavedStories(List<Story> savedStories) {
        this.savedStories = savedStories;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public List<ReadingList> getReadingLists() {
        return readingLists;
    }

    /**
     * The count follows the list size at call time: 3 lists give 3, and null gives 0. Later edits
     * to the stored list do not update nbReadingLists.
     */
    public void setReadingLists(List<ReadingList> readingLists) {
        this.readingLists = readingLists;
        this.setNbReadingLists((readingLists != null) ? readingLists.size() : 0);
    }

    public String getOAuthPublicId() {
        return oAuthPublicId;
    }

    public void setOAuthPublicId(String oAuthPublicId) {
        this.oAuthPublicId = oAuthPublicId;
    }

    public String getOAuthSecret() {
        return oAuthSecret;
    }

    public void setOAuthSecret(String oAuthSecret) {
        this.oAuthSecret = oAuthSecret;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFacebookUid() {
        return facebookUid;
    }

    public void setFacebookUid(String facebookUid) {
        this.facebookUid = facebookUid;
    }

    public List<Story> getWrittenStories() {
        return writtenStories;
    }

    /**
     * Unlike setReadingLists, this leaves nbWrittenStories unchanged.
     */
    public void setWrittenStories(List<Story> writtenStories) {
        this.writtenStories = writtenStories;
    }

    public int getNbWrittenStories() {
        return nbWrittenStories;
    }

    public void setNbWrittenStories(int nbWrittenStories) {
        this.nbWrittenStories = nbWrittenStories;
    }

    public int getNbReadingLists() {
        return nbReadingLists;
    }

    public void setNbReadingLists(int nbReadingLists) {
        this.nbReadingLists = nbReadingLists;
    }

    /**
     * Walks followingUsers comparing ids ignoring case and stops at the first match, so "u1"
     * matches "U1". Null entries and entries with empty ids are skipped. A null argument, an
     * argument with an empty id, or a null or empty list gives false.
     */
    public boolean isFollowing(User user) {
        boolean result = false;

        if (this.followingUsers != null &&
                !this.followingUsers.isEmpty() &&
                user != null &&
                !TextUtils.isEmpty(user.getId())) {
            for (User userIn : this.followingUsers) {
                if (userIn == null || TextUtils.isEmpty(userIn.getId())) {
                    continue;
                }
                if (userIn.getId().equalsIgnoreCase(user.getId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A null source changes nothing. Lists are reused and refilled rather than replaced, so anyone
     * holding an old list sees the new contents. If the source is this object, each list is
     * cleared before being copied from itself, so all five end empty.
     */
    public void update(User userFrom) {
        if (userFrom != null) {
            this.id = userFrom.id;
            this.createdAt = userFrom.createdAt;
            this.lastUpdate = userFrom.lastUpdate;
            this.rate = userFrom.rate;
            this.username = userFrom.username;
            this.firstName = userFrom.firstName;
            this.lastName = userFrom.lastName;
            this.profileImageUrl = userFrom.profileImageUrl;
            this.email = userFrom.email;
            this.websiteUrl = userFrom.websiteUrl;
            this.accountType = userFrom.accountType;
            if (this.followerUsers == null) {
                this.followerUsers = new ArrayList<>();
            }
            this.followerUsers.clear();
            if (userFrom.followerUsers != null) {
                this.followerUsers.addAll(userFrom.followerUsers);
            }
            if (this.followingUsers == null) {
                this.followingUsers = new ArrayList<>();
            }
            this.followingUsers.clear();
            if (userFrom.followingUsers != null) {
                this.followingUsers.addAll(userFrom.followingUsers);
            }
            if (this.savedStories == null) {
                this.savedStories = new ArrayList<>();
            }
            this.savedStories.clear();
            if (userFrom.savedStories != null) {
                this.savedStories.addAll(userFrom.savedStories);
            }
            if (this.writtenStories == null) {
                this.writtenStories = new ArrayList<>();
            }
            this.writtenStories.clear();
            if (userFrom.writtenStories != null) {
                this.writtenStories.addAll(userFrom.writtenStories);
            }
            if (this.readingLists == null) {
                this.readingLists = new ArrayList<>();
            }
            this.readingLists.clear();
            if (userFrom.readingLists != null) {
                this.readingLists.addAll(userFrom.readingLists);
            }
            this.followers = userFrom.followers;
            this.following = userFrom.following;
            this.nbWrittenStories = userFrom.nbWrittenStories;
            this.nbReadingLists = userFrom.nbReadingLists;
            this.oAuthPublicId = userFrom.oAuthPublicId;
            this.oAuthSecret = userFrom.oAuthSecret;
            this.facebookUid = userFrom.facebookUid;
        }
    }

    /**
     * currentUser must be non-null, since it is dereferenced at once. Only these twelve fields
     * change. Lists, createdAt, lastUpdate, rate, accountType, nbWrittenStories and facebookUid
     * keep their values, and nbReadingLists is set directly, so it may differ from
     * readingLists.size().
     */
    public void update(CurrentUser currentUser) {
        setId(currentUser.getUid());
        setUsername(currentUser.getUsername());
        setEmail(currentUser.getEmail());
        setFirstName(currentUser.getFirstname());
        setLastName(currentUser.getLastname());
        setWebsiteUrl(currentUser.getWebsiteUrl());
        setFollowers(currentUser.getNbFollowers());
        setFollowing(currentUser.getNbFollowing());
        setNbReadingLists(currentUser.getNbReadingLists());
        setOAuthPublicId(currentUser.getOauthID());
        setOAuthSecret(currentUser.getOauthSecret());
        setProfileImageUrl(currentUser.getProfileImageUrl());
    }

    /**
     * starUser must be non-null. Nothing checks for an existing follow, so two calls add starUser
     * twice and raise both counters by 2; for example, following goes from 0 to 2.
     */
    public void followMyStar(User starUser) {
        if (this.getFollowingUsers() == null) {
            this.setFollowingUsers(new ArrayList<User>());
        }
        int nbFollowing = this.getFollowing();
        nbFollowing++;
        this.setFollowing(nbFollowing);
        this.getFollowingUsers().add(starUser);

        if (starUser.getFollowerUsers() == null) {
            starUser.setFollowerUsers(new ArrayList<User>());
        }
        int nbFollowers = starUser.getFollowers();
        nbFollowers++;
        starUser.setFollowers(nbFollowers);
        // Adding this to the star's list keeps the reverse link, so starUser.getFollowerUsers()
        // reflects the new follower right away.
        starUser.getFollowerUsers().add(this);
    }

    /**
     * Counters drop by one whether or not a list entry is removed, so unfollowing someone not
     * followed takes following from 0 to -1.
     */
    public void unfollowMyStar(User starUser) {
        if (this.getFollowingUsers() == null) {
            this.setFollowingUsers(new ArrayList<User>());
        }
        int nbFollowing = this.getFollowing();
        nbFollowing--;
        this.setFollowing(nbFollowing);
        // remove uses User.equals, dropping only the first entry whose id matches exactly, case
        // included.
        this.getFollowingUsers().remove(starUser);

        if (starUser.getFollowerUsers() == null) {
            starUser.setFollowerUsers(new ArrayList<User>());
        }
        int nbFollowers = starUser.getFollowers();
        nbFollowers--;
        starUser.setFollowers(nbFollowers);
        // Removes this from the star's followers by the same id rule, mirroring followMyStar.
        starUser.getFollowerUsers().remove(this);
    }
}

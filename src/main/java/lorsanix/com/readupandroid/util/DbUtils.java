/*
 * Copies the app's model objects into ActiveAndroid table rows and rebuilds them from those rows.
 * Each nested adapter looks a row up by a string id column (or by name, title or value) with
 * getDb, creates it or overwrites its fields, then calls save. StoriesAdapter.save cascades into
 * the author, chapters, characters, categories, genres and tags, and Converter.parseDbStory walks
 * the same links back into a Story. The blocked-user methods hang off the single CurrentUser row
 * returned by getAppUser and dereference it without a null check, so saveAppUser must have stored
 * that row before any of them runs.
 */
package lorsanix.com.readupandroid.util;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.Chapter;
import lorsanix.com.readupandroid.model.Character;
import lorsanix.com.readupandroid.model.Filter;
import lorsanix.com.readupandroid.model.Genre;
import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.model.ReadPosition;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Search;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.Tag;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.db.CurrentUser;
import lorsanix.com.readupandroid.model.db.DbBlocked;
import lorsanix.com.readupandroid.model.db.DbCategory;
import lorsanix.com.readupandroid.model.db.DbChapter;
import lorsanix.com.readupandroid.model.db.DbCharacter;
import lorsanix.com.readupandroid.model.db.DbFilter;
import lorsanix.com.readupandroid.model.db.DbGenre;
import lorsanix.com.readupandroid.model.db.DbJoinStoryCategory;
import lorsanix.com.readupandroid.model.db.DbJoinStoryGenre;
import lorsanix.com.readupandroid.model.db.DbJoinStoryReadingList;
import lorsanix.com.readupandroid.model.db.DbMessage;
import lorsanix.com.readupandroid.model.db.DbReadPosition;
import lorsanix.com.readupandroid.model.db.DbReadingList;
import lorsanix.com.readupandroid.model.db.DbSearch;
import lorsanix.com.readupandroid.model.db.DbStory;
import lorsanix.com.readupandroid.model.db.DbTag;
import lorsanix.com.readupandroid.model.db.DbUser;

import timber.log.Timber;

/**
 * Utility class to handle database adapters
 */
public class DbUtils {

    /**
     * Upserts the one CurrentUser row from a freshly loaded User, then hands the same User to
     * AppData so the in-memory current user matches what was stored.
     */
    public static void saveAppUser(User user) {
        CurrentUser appUser = getAppUser();
        if (appUser == null) {
            appUser = new CurrentUser(user.getId(), user.getUsername(),
                    user.getFirstName(), user.getLastName(), user.getEmail(),
                    user.getProfileImageUrl(), user.getWebsiteUrl(),
                    user.getFacebookUid(), user.getFollowers(), user.getFollowing(),
                    user.getNbReadingLists());
            // The OAuth public id and secret are written only when the row is first created; the
            // update branch below never touches them or the Facebook uid, so those keep their
            // first stored values.
            appUser.setOauthID(user.getOAuthPublicId());
            appUser.setOauthSecret(user.getOAuthSecret());
        } else {
            appUser.setUsername(user.getUsername());
            appUser.setEmail(user.getEmail());
            appUser.setFirstname(user.getFirstName());
            appUser.setLastname(user.getLastName());
            appUser.setWebsiteUrl(user.getWebsiteUrl());
            appUser.setNbFollowers(user.getFollowers());
            appUser.setNbFollowing(user.getFollowing());
            appUser.setNbReadingLists(user.getNbReadingLists());
            appUser.setProfileImageUrl(user.getProfileImageUrl());
        }
        // Insert and update both end here, so one save call covers either case.
        appUser.save();

        AppData.setCurrentUser(user);
    }

    /**
     * Ignores a null user or one with an empty id. Otherwise it checks the current block list
     * first so the same user is not joined to the app user twice.
     */
    public static void addBlocked(User blocked) {
        if (blocked != null && !TextUtils.isEmpty(blocked.getId())) {
            List<User> blockedList = getBlocked();

            boolean isAlreadyBlocked = false;

            if (blockedList != null) {
                for (User b : blockedList) {
                    // Ids are compared ignoring case, so a stored "Ab12" already blocks a request
                    // for "aB12".
                    if (b != null && !TextUtils.isEmpty(b.getId()) &&
                            b.getId().equalsIgnoreCase(blocked.getId())) {
                        isAlreadyBlocked = true;
                        break;
                    }
                }
            }

            if (!isAlreadyBlocked) {
                // The blocked user's own row is reused when it exists; otherwise UsersAdapter.save
                // creates it, so DbBlocked always gets a persisted DbUser to point at.
                DbUser user = UsersAdapter.getDb(blocked.getId());
                if (user == null) user = UsersAdapter.save(blocked);

                // The join row links the current app user to the blocked user, so each call to
                // getAppUser here queries the CurrentUser table again.
                DbBlocked b = new DbBlocked(getAppUser(), user);
                b.save();
            }
        }
    }

    /**
     * Deletes the first DbBlocked row whose user uid matches, ignoring case, and stops there. A
     * null user, a null id or a null block list make it do nothing.
     */
    public static void removeBlocked(User blocked) {
        if (blocked != null && blocked.getId() != null &&
                getAppUser().blocked() != null) {
            // getAppUser is called again here, so the list iterated is read fresh rather than
            // reused from the null check above.
            for (DbBlocked b : getAppUser().blocked()) {
                if (b.getUser() != null && b.getUser().getUid() != null &&
                        b.getUser().getUid().equalsIgnoreCase(blocked.getId())) {
                    b.delete();
                    break;
                }
            }
        }
    }

    /**
     * Returns null when the app user has no block list, and an empty list when every join row
     * lacks a user or uid; callers must handle both.
     */
    public static List<User> getBlocked() {
        List<User> blocked = null;
        if (getAppUser().blocked() != null) {
            blocked = new ArrayList<>();

            for (DbBlocked b : getAppUser().blocked()) {
                DbUser dbUser = b.getUser();
                if (dbUser != null && dbUser.getUid() != null) {
                    // UsersAdapter.parse builds a plain User from the stored row, so the returned
                    // users carry only the fields parse copies.
                    User user = UsersAdapter.parse(dbUser);
                    if (user != null) blocked.add(user);
                }
            }
        }

        return blocked;
    }

    /**
     * Unlike addBlocked and removeBlocked, this comparison uses equals, so "Ab12" and "ab12" are
     * treated as different ids here.
     */
    public static boolean isBlocked(String userId) {
        if (getAppUser().blocked() != null) {
            for (DbBlocked b : getAppUser().blocked()) {
                if (b.getUser() != null && b.getUser().getUid() != null && b.getUser().getUid().equals(userId)) return true;
            }
        }

        return false;
    }

    /**
     * executeSingle returns the first CurrentUser row or null, so the class relies on that table
     * holding a single row.
     */
    public static CurrentUser getAppUser() {
        return new Select().from(CurrentUser.class).executeSingle();
    }

    // DATABASE ADAPTERS

    public static class Converter {
        /**
         * Rebuilds a Story from its row and follows each relation through the matching adapter's
         * get, so every linked object is read again by its id. A null row gives null, and an empty
         * relation leaves that Story field unset rather than set to an empty list.
         */
        public static Story parseDbStory(DbStory dbStory) {
            Story story = null;

            if (dbStory != null) {
                story = new Story();
                story.setId(dbStory.getStoryId());
                story.setFanFictionId(dbStory.getFanFictionId());
                story.setFanFictionAuthor(dbStory.getFanFictionAuthor());
                story.setTitle(dbStory.getTitle());
                story.setDescription(dbStory.getDescription());
                story.setRating(dbStory.getRating());
                story.setLocale(dbStory.getLocale());
                story.setStatus(dbStory.getStatus());
                story.setPictureUrl(dbStory.getPictureUrl());
                story.setViewsCount(dbStory.getViewsCount());
                story.setCommentCount(dbStory.getCommentCount());
                story.setWordsCount(dbStory.getWordCount());
                story.setCreatedAt(dbStory.getCreatedAt());
                story.setUpdatedAt(dbStory.getUpdatedAt());

                // The author is read back through UsersAdapter.get by uid, which returns the
                // fields that UsersAdapter.parse copies.
                if (dbStory.getAuthor() != null)
                    story.setAuthor(UsersAdapter.get(dbStory.getAuthor().getUid()));

                if (dbStory.chapters() != null && !dbStory.chapters().isEmpty()) {
                    List<Chapter> chapters = new ArrayList<>();
                    // Chapter and character results are added as returned, so a lookup that finds
                    // nothing leaves a null entry; categories, genres and tags below skip nulls
                    // instead.
                    for (DbChapter c : dbStory.chapters())
                        chapters.add(ChaptersAdapter.get(c.getChapterId()));

                    story.setChapters(chapters);
                }

                if (dbStory.characters() != null && !dbStory.characters().isEmpty()) {
                    List<Character> characters = new ArrayList<>();
                    for (DbCharacter c : dbStory.characters())
                        characters.add(CharactersAdapter.get(c.getCharacterId()));

                    story.setCharacters(characters);
                }

                if (dbStory.categories() != null && !dbStory.categories().isEmpty()) {
                    List<Category> categories = new ArrayList<>();

                    for (DbJoinStoryCategory c : dbStory.categories()) {
                        DbCategory dbCategory = c.getCategory();

                        // Join rows whose category is missing or has no id are skipped, and
                        // CategoriesAdapter.get also rebuilds the category's parent chain.
                        if (dbCategory != null && dbCategory.getCategoryId() != null) {
                            Category category = CategoriesAdapter.get(dbCategory.getCategoryId());

                            if (category != null)
                                categories.add(category);
                        }
                    }

                    story.setCategories(categories);
                }

                if (dbStory.genres() != null && !dbStory.genres().isEmpty()) {
                    List<Genre> genres = new ArrayList<>();

                    for (DbJoinStoryGenre g : dbStory.genres()) {
                        DbGenre dbGenre = g.getGenre();
                        if (dbGenre != null && dbGenre.getGenreId() != null) {
                            Genre genre = GenresAdapter.get(dbGenre.getGenreId());

                            if (genre != null)
                                genres.add(genre);
                        }
                    }

                    story.setGenres(genres);
                }

                if (dbStory.tags() != null && !dbStory.tags().isEmpty()) {
                    List<Tag> tags = new ArrayList<>();

                    // Tags are looked up by the row's own numeric id, not by value, since
                    // TagsAdapter.get(long) takes that key.
                    for (DbTag binding : dbStory.tags()) {
                        Tag tag = TagsAdapter.get(binding.getId());

                        if (tag != null)
                            tags.add(tag);
                    }

                    story.setTags(tags);
                }
            }

            return story;
        }
    }

    public static class FiltersAdapter {
        /**
         * Filters are keyed by name; the whole Filter object is stored as a Gson JSON string, so
         * any field Gson can serialize is kept without its own column.
         */
        public static DbFilter save(Filter filter) {
            DbFilter dbFilter = getDb(filter.getName());

            if (dbFilter == null) {
                dbFilter = new DbFilter(filter.getName(), new Gson().toJson(filter));
            } else {
                // The name is rewritten with the same value it was found by, so only the JSON
                // changes on update.
                dbFilter.setName(filter.getName());
                dbFilter.setFilter(new Gson().toJson(filter));
            }

            dbFilter.save();
            return dbFilter;
        }

        /**
         * Returns null when no filter rows exist. Each row is read again by name through get, so a
         * row whose JSON no longer parses is dropped from the list instead of failing the call.
         */
        public static List<Filter> getAll() {
            List<Filter> filters = null;
            List<DbFilter> dbFilters = new Select().from(DbFilter.class).execute();

            if (dbFilters != null && !dbFilters.isEmpty()) {
                filters = new ArrayList<>();

                for (DbFilter dbFilter : dbFilters) {
                    Filter filter = get(dbFilter.getName());
                    if (filter != null)
                        filters.add(filter);
                }
            }

            return filters;
        }

        /**
         * A null or empty name returns null without a query, which also makes save insert a new
         * row for such a filter.
         */
        public static DbFilter getDb(String name) {
            if (name != null && !name.isEmpty())
                return new Select().from(DbFilter.class)
                    .where("name = ?", name)
                    .executeSingle();
            return null;
        }

        public static Filter get(String name) {
            DbFilter dbFilter = getDb(name);
            Filter filter = null;

            if (dbFilter != null) {
                try {
                    // JSON that does not match the Filter class is logged and turned into a null
                    // result rather than thrown to the caller.
                    filter = new Gson().fromJson(dbFilter.getFilter(), Filter.class);
                } catch (JsonSyntaxException ex) {
                    Timber.e("Gson parse error: " + ex.getMessage());
                }
            }

            return filter;
        }

        /**
         * Deleting an unknown or empty name is a no-op.
         */
        public static void delete(String name) {
            DbFilter dbFilter = getDb(name);
            if (dbFilter != null) dbFilter.delete();
        }
    }

    public static class ReadPositionAdapter {
        /**
         * Keeps a single reading position per story id: an existing row for the story is
         * overwritten with the new chapter id, word index and read time.
         */
        public static DbReadPosition save(ReadPosition readPosition, String storyId) {
            DbReadPosition dbReadPosition = getDb(storyId);

            if (dbReadPosition == null) {
                dbReadPosition = new DbReadPosition(storyId,
                        readPosition.getChapterId(),
                        readPosition.getWordIndex(),
                        readPosition.getReadAt());
            } else {
                dbReadPosition.setChapterId(readPosition.getChapterId());
                dbReadPosition.setWordIndex(readPosition.getWordIndex());
                dbReadPosition.setReadAt(readPosition.getReadAt());
            }

            dbReadPosition.save();
            return dbReadPosition;
        }

        public static DbReadPosition getDb(String storyId) {
            if (storyId != null && !storyId.isEmpty())
                return new Select().from(DbReadPosition.class)
                    .where("story_id = ?", storyId)
                    .executeSingle();
            return null;
        }

        /**
         * The returned ReadPosition takes its story id from the argument, not from the row, so it
         * matches what the caller asked for.
         */
        public static ReadPosition get(String storyId) {
            DbReadPosition dbReadPosition = getDb(storyId);
            return (dbReadPosition != null) ?
                    new ReadPosition(
                            storyId,
                            dbReadPosition.getChapterId(),
                            dbReadPosition.getWordIndex(),
                            dbReadPosition.getReadAt()) : null;
        }

        public static void delete(String storyId) {
            DbReadPosition dbReadPosition = getDb(storyId);
            if (dbReadPosition != null) dbReadPosition.delete();
        }
    }

    public static class MessagesAdapter {
        /**
         * Upserts by message id. A null message is logged and null is returned without touching
         * the database.
         */
        public static DbMessage save(Message message) {
            DbMessage dbMessage = null;

            if (message == null) {
                Timber.e("Null message");
            } else {
                // A message with a null or empty id makes getDb return null, so it is always
                // inserted as a new row.
                dbMessage = getDb(message.getId());

                if (dbMessage == null) {
                    dbMessage = new DbMessage(
                            message.getId(),
                            message.getSenderId(),
                            message.getReceiverId(),
                            message.isRead(),
                            message.getCreatedAt(),
                            message.getMessage()
                    );
                } else {
                    dbMessage.setSenderId(message.getSenderId());
                    dbMessage.setReceiverId(message.getReceiverId());
                    dbMessage.setCreatedAt(message.getCreatedAt());
                    dbMessage.setRead(message.isRead());
                    dbMessage.setMessage(message.getMessage());
                }

                dbMessage.save();
            }

            return dbMessage;
        }

        public static DbMessage getDb(String messageId) {
            if (messageId != null && !messageId.isEmpty())
                return new Select().from(DbMessage.class)
                    .where("message_id = ?", messageId)
                    .executeSingle();

            return null;
        }

        public static Message get(String messageId) {
            return parse(getDb(messageId));
        }

        /**
         * Returns every stored message, newest first by created_at, or null when there are none.
         */
        public static List<Message> getAll() {
            List<Message> messages = null;

            List<DbMessage> dbMessages = new Select().from(DbMessage.class)
                .orderBy("created_at DESC")
                .execute();

            if (dbMessages != null && !dbMessages.isEmpty()) {
                messages = new ArrayList<>();

                for (DbMessage dbMessage : dbMessages) {
                    Message message = parse(dbMessage);
                    if (message != null) {
                        messages.add(message);
                    }
                }
            }

            return messages;
        }

        /**
         * Collects the conversation with one user: a message matches when that user is either
         * sender or receiver. The id is passed twice because each placeholder needs its own
         * argument. Results are newest first; null comes back for an empty id or when nothing
         * matches.
         */
        public static List<Message> getAll(String conversationUserId) {
            List<Message> messages = null;

            if (conversationUserId == null || conversationUserId.isEmpty()) {
                Timber.e("Invalid User ID");
            } else {
                List<DbMessage> dbMessages = new Select().from(DbMessage.class)
                    .where("sender_id = ? OR receiver_id = ?",
                            conversationUserId,
                            conversationUserId)
                    .orderBy("created_at DESC")
                    .execute();

                if (dbMessages != null && !dbMessages.isEmpty()) {
                    messages = new ArrayList<>();

                    for (DbMessage dbMessage : dbMessages) {
                        Message message = parse(dbMessage);
                        if (message != null) messages.add(message);
                    }
                }
            }

            return messages;
        }

        /**
         * Uses the same sender-or-receiver filter as getAll(String), so it removes both directions
         * of the conversation with that user.
         */
        public static void deleteAll(String conversationUserId) {
            if (conversationUserId == null || conversationUserId.isEmpty()) {
                Timber.e("Invalid User ID");
            } else {
                List<DbMessage> dbMessages = new Select().from(DbMessage.class)
                    .where("sender_id = ? OR receiver_id = ?",
                            conversationUserId,
                            conversationUserId)
                    .execute();

                if (dbMessages != null && !dbMessages.isEmpty()) {
                    for (DbMessage dbMessage : dbMessages) {
                        if (dbMessage != null )
                            dbMessage.delete();
                    }
                }
            }
        }

        public static void delete(String messageId) {
            DbMessage dbMessage = getDb(messageId);
            if (dbMessage != null) dbMessage.delete();
        }

        /**
         * Copies each stored column back onto a new Message; a null row gives null, which lets get
         * return null for an unknown id.
         */
        private static Message parse(DbMessage dbMessage) {
            Message message = null;
            if (dbMessage != null) {
                message = new Message();
                message.setId(dbMessage.getMessageId());
                message.setSenderId(dbMessage.getSenderId());
                message.setReceiverId(dbMessage.getReceiverId());
                message.setCreatedAt(dbMessage.getCreatedAt());
                message.setRead(dbMessage.isRead());
                message.setMessage(dbMessage.getMessage());
            }
            return message;
        }
    }

    public static class TagsAdapter {
        /**
         * A story's tag with the same value is reused; otherwise a new tag row is inserted.
         * Returns null and logs when no story matches the id.
         */
        public static DbTag save(Tag tag, String storyId) {
            DbTag dbTag;
            DbStory dbStory = StoriesAdapter.getDb(storyId);

            if (dbStory == null) {
                Timber.e("Invalid story id: null");
                dbTag = null;
            } else {
                // The lookup matches on value within this story only, so the same tag text on two
                // stories gives two rows, while saving it twice for one story reuses the first
                // row.
                dbTag = new Select().from(DbTag.class).where("value = ? AND story = ?", tag.getValue(), dbStory).executeSingle();
                if (dbTag == null) {
                    dbTag = new DbTag(tag.getValue(), dbStory);
                    dbTag.save();
                }
            }

            return dbTag;
        }

        /**
         * Looks the tag up by its numeric row id; a missing row gives null.
         */
        public static DbTag getDb(long tagId) {
            return new Select().from(DbTag.class)
                    .where("id = ?", tagId)
                    .executeSingle();
        }

        /**
         * Returns null when the table is empty. Each row is re-read by its id through get, which
         * costs one extra query per tag.
         */
        public static List<Tag> getAll() {
            List<Tag> tags = null;
            List<DbTag> dbTags = new Select().from(DbTag.class).execute();

            if (dbTags != null && !dbTags.isEmpty()) {
                tags = new ArrayList<>();

                for (DbTag dbTag : dbTags) {
                    Tag tag = get(dbTag.getId());
                    if (tag != null) {
                        tags.add(tag);
                    }
                }
            }

            return tags;
        }

        /**
         * Returns null when the story id matches no story or the story has no tags; otherwise it
         * rebuilds each tag linked to that story.
         */
        public static List<Tag> getAll(String storyId) {
            List<Tag> tags = null;
            DbStory dbStory = StoriesAdapter.getDb(storyId);

            if (dbStory != null && dbStory.tags() != null && !dbStory.tags().isEmpty()) {
                tags = new ArrayList<>();

                for (DbTag dbTag : dbStory.tags()) {
                    Tag tag = get(dbTag.getId());
                    if (tag != null)
                        tags.add(tag);
                }
            }

            return tags;
        }

        /**
         * Runs the same query as getDb and wraps the row's id and value in a Tag.
         */
        public static Tag get(long tagId) {
            DbTag dbTag = new Select().from(DbTag.class)
                    .where("id = ?", tagId)
                    .executeSingle();

            return (dbTag != null) ? new Tag(dbTag.getId(), dbTag.getValue()) : null;
        }

        public static void delete(long tagId) {
            DbTag dbTag = getDb(tagId);
            if (dbTag != null) dbTag.delete();
        }
    }

    public static class SearchAdapter {
        /**
         * Records a search term: an empty or null value is logged and gives null. A new term
         * starts with 0 hits and each later save of the same term adds one, so searching "fox"
         * three times leaves hits at 2.
         */
        public static DbSearch save(String searchValue) {
            DbSearch dbSearch;

            if (TextUtils.isEmpty(searchValue)) {
                dbSearch = null;
                Timber.e("Null search value");
            } else {
                dbSearch = getDb(searchValue);

                if (dbSearch == null) {
                    dbSearch = new DbSearch(searchValue, 0);
                } else {
                    dbSearch.setHits(dbSearch.getHits() + 1);
                }

                dbSearch.save();
            }

            return dbSearch;
        }

        /**
         * Matches the stored value exactly, so terms differing only in case are counted as
         * separate searches.
         */
        public static DbSearch getDb(String searchValue) {
            return new Select().from(DbSearch.class)
                    .where("value = ?", searchValue)
                    .executeSingle();
        }

        /**
         * Returns the whole history in the order the query gives it, with no sorting by hits, or
         * null when nothing has been saved.
         */
        public static List<Search> getAll() {
            List<Search> searchHistory = null;
            List<DbSearch> dbSearchHistory = getAllDb();

            if (dbSearchHistory != null && !dbSearchHistory.isEmpty()) {
                searchHistory = new ArrayList<>();

                for (DbSearch dbSearch : dbSearchHistory)
                    searchHistory.add(new Search(dbSearch.getValue(), dbSearch.getHits()));
            }

            return searchHistory;
        }

        private static List<DbSearch> getAllDb() {
            return new Select().from(DbSearch.class).execute();
        }

        public static void delete(String searchValue) {
            DbSearch dbSearch = getDb(searchValue);
            if (dbSearch != null) dbSearch.delete();
        }

        /**
         * Deletes rows one by one as returned by getAllDb; an empty history does nothing.
         */
        public static void deleteAll() {
            List<DbSearch> dbSearchHistory = getAllDb();

            if (dbSearchHistory != null && !dbSearchHistory.isEmpty()) {
                for (DbSearch dbSearch : dbSearchHistory) {
                    if (dbSearch != null)
                        dbSearch.delete();
                }
            }
        }
    }

    public static class ReadingListsAdapter {
        /**
         * A null list is ignored; each element goes through save, which logs and skips null
         * entries.
         */
        public static void saveAll(List<ReadingList> readingLists) {
            if (readingLists != null) {
                for (ReadingList readingList : readingLists)
                    save(readingList);
            }
        }

        public static DbReadingList save(ReadingList readingList) {
            DbReadingList dbReadingList = null;

            if (readingList == null) {
                Timber.e("Null reading list");
            } else {
                // The owner row is saved before the list so the owner's user data is stored even
                // though the reading list row itself keeps no owner reference.
                if (readingList.getOwner() != null) UsersAdapter.save(readingList.getOwner());
                // Upserts by reading list id, then saves each story and adds a join row for each
                // story that is not joined to the list yet.
                dbReadingList = getDbById(readingList.getId());

                if (dbReadingList == null) {
                    dbReadingList = new DbReadingList(readingList.getId(),
                            readingList.getTitle(),
                            readingList.getNbStories());
                } else {
                    dbReadingList.setTitle(readingList.getTitle());
                    dbReadingList.setNbStories(readingList.getNbStories());
                }

                // The list row must be saved before the join rows below are created, since each
                // join points at it.
                dbReadingList.save();

                if (readingList.getStories() != null) {
                    for (Story story : readingList.getStories()) {
                        DbStory dbStory = StoriesAdapter.save(story);

                        // StoriesAdapter.save returns null only for a null story, so null entries
                        // in the list are skipped here.
                        if (dbStory != null && !new Select().from(DbJoinStoryReadingList.class)
                                .where("story = ? AND reading_list = ?", dbStory, dbReadingList).exists()) {
                            DbJoinStoryReadingList dbJoin = new DbJoinStoryReadingList(
                                    dbStory, dbReadingList);
                            dbJoin.save();
                        }
                    }
                }
            }

            return dbReadingList;
        }

        /**
         * The story is saved first, even when no reading list has this id, so its data is stored
         * whatever the result; the join row is added only when both rows exist. The returned value
         * is null when the list id is unknown.
         */
        public static DbReadingList addStory(String readingListId, Story story) {
            DbReadingList dbReadingList = getDbById(readingListId);
            DbStory dbStory = StoriesAdapter.save(story);

            if (dbReadingList != null && dbStory != null) {
                DbJoinStoryReadingList dbJoin = new DbJoinStoryReadingList(
                        dbStory, dbReadingList);
                dbJoin.save();
            }

            return dbReadingList;
        }

        /**
         * Reads every join row and filters in memory, comparing both ids ignoring case. All
         * matching joins are deleted, not just the first, so repeated joins for the same pair are
         * cleared together.
         */
        public static void removeStory(String readingListId, String storyId) {
            if (TextUtils.isEmpty(readingListId) || TextUtils.isEmpty(storyId)) {
                Timber.e("Could not remove story from reading list: null ids");
            } else {
                List<DbJoinStoryReadingList> joins = new Select().from(DbJoinStoryReadingList.class).execute();

                if (joins != null) {
                    for (DbJoinStoryReadingList join : joins) {
                        if (join.getReadingList() != null &&
                                readingListId.equalsIgnoreCase(join.getReadingList().getReadingListId()) &&
                                join.getStory() != null &&
                                storyId.equalsIgnoreCase(join.getStory().getStoryId())) {
                            join.delete();
                        }
                    }
                }
            }
        }

        private static DbReadingList getDbById(String readingListId) {
            if (!TextUtils.isEmpty(readingListId))
                return new Select().from(DbReadingList.class)
                    .where("reading_list_id = ?", readingListId)
                    .executeSingle();

            return null;
        }

        /**
         * Finds the first list with exactly this title; an empty title returns null without a
         * query.
         */
        private static DbReadingList getDbByTitle(String readingListTitle) {
            if (!TextUtils.isEmpty(readingListTitle))
                return new Select().from(DbReadingList.class)
                    .where("title = ?", readingListTitle)
                    .executeSingle();

            return null;
        }

        /**
         * The owner is always set from AppData.getCurrentUser, not from anything stored, so lists
         * read back here belong to the current user.
         */
        public static ReadingList get(String readingListId) {
            DbReadingList dbReadingList = getDbById(readingListId);
            ReadingList readingList = null;

            if (dbReadingList != null) {
                readingList = new ReadingList(dbReadingList.getReadingListId(),
                        AppData.getCurrentUser(),
                        dbReadingList.getTitle(),
                        dbReadingList.getNbStories());

                getStories(dbReadingList, readingList);
            }

            return readingList;
        }

        /**
         * Same rebuild as get, but the row is found by title, so with two lists of one title the
         * first match is used.
         */
        public static ReadingList getByTitle(String readingListTitle) {
            DbReadingList dbReadingList = getDbByTitle(readingListTitle);
            ReadingList readingList = null;

            if (dbReadingList != null) {
                readingList = new ReadingList(dbReadingList.getReadingListId(),
                        AppData.getCurrentUser(),
                        dbReadingList.getTitle(),
                        dbReadingList.getNbStories());

                getStories(dbReadingList, readingList);
            }

            return readingList;
        }

        /**
         * Returns null when no lists are stored; each list is rebuilt with all its stories, so the
         * cost grows with the total number of joined stories.
         */
        public static List<ReadingList> getAll() {
            List<ReadingList> readingLists = null;
            List<DbReadingList> dbReadingLists = getAllDb();

            if (dbReadingLists != null && !dbReadingLists.isEmpty()) {
                readingLists = new ArrayList<>();

                for (DbReadingList dbReadingList : dbReadingLists) {
                    ReadingList readingList = new ReadingList(dbReadingList.getReadingListId(),
                            AppData.getCurrentUser(),
                            dbReadingList.getTitle(),
                            dbReadingList.getNbStories());

                    getStories(dbReadingList, readingList);
                    readingLists.add(readingList);
                }
            }

            return readingLists;
        }

        private static List<DbReadingList> getAllDb() {
            return new Select().from(DbReadingList.class).execute();
        }

        /**
         * Fills readingList with fully rebuilt stories from its join rows. When the row has no
         * story relation the ReadingList keeps whatever stories its constructor gave it.
         */
        private static void getStories(DbReadingList dbReadingList, ReadingList readingList) {
            if (dbReadingList != null && dbReadingList.stories() != null) {
                List<Story> stories = new ArrayList<>();
                for (DbJoinStoryReadingList storyBinding : dbReadingList.stories()) {
                    DbStory dbStory = storyBinding.getStory();

                    if (dbStory != null) {
                        // parseDbStory also rebuilds chapters, characters, categories, genres and
                        // tags for each story.
                        Story story = Converter.parseDbStory(dbStory);
                        if (story != null) stories.add(story);
                    }
                }

                readingList.setStories(stories);
            }
        }

        public static void delete(String readingListId) {
            DbReadingList dbReadingList = getDbById(readingListId);
            if (dbReadingList != null) dbReadingList.delete();
        }
    }

    public static class GenresAdapter {
        /**
         * Upserts a genre by id. A story join is added only when a story is given and the two
         * are not joined yet.
         */
        public static DbGenre save(Genre genre, DbStory dbStory) {
            DbGenre dbGenre = null;

            if (genre == null) {
                Timber.e("Null genre");
            } else {
                // A genre with a null or empty id always inserts a new row, since getDb returns
                // null without querying.
                dbGenre = getDb(genre.getId());

                if (dbGenre == null) {
                    dbGenre = new DbGenre(genre.getId(), genre.getName());
                } else {
                    dbGenre.setName(genre.getName());
                }

                dbGenre.save();

                // Create Story Join
                if (dbStory != null && !new Select().from(DbJoinStoryGenre.class)
                        .where("story = ? AND genre = ?", dbStory, dbGenre).exists()) {
                    DbJoinStoryGenre storyGenreJoin = new DbJoinStoryGenre(dbStory, dbGenre);
                    storyGenreJoin.save();
                }
            }

            return dbGenre;
        }

        public static DbGenre getDb(String genreId) {
            if (genreId != null && !genreId.isEmpty())
                return new Select().from(DbGenre.class)
                    .where("genre_id = ?", genreId)
                    .executeSingle();

            return null;
        }

        /**
         * An unknown or empty id gives null.
         */
        public static Genre get(String genreId) {
            DbGenre dbGenre = getDb(genreId);
            Genre genre = null;

            if (dbGenre != null) {
                genre = new Genre();
                genre.setId(dbGenre.getGenreId());
                genre.setName(dbGenre.getName());
            }

            return genre;
        }

        /**
         * Returns null when no genres are stored; story joins are not read here.
         */
        public static List<Genre> getAll() {
            List<Genre> genres = null;
            List<DbGenre> dbGenres = getAllDb();

            if (dbGenres != null && !dbGenres.isEmpty()) {
                genres = new ArrayList<>();

                for (DbGenre dbGenre : dbGenres)
                    genres.add(new Genre(dbGenre.getGenreId(), dbGenre.getName()));
            }

            return genres;
        }

        private static List<DbGenre> getAllDb() {
            return new Select().from(DbGenre.class).execute();
        }

        public static void delete(String genreId) {
            DbGenre dbGenre = getDb(genreId);
            if (dbGenre != null) dbGenre.delete();
        }
    }

    public static class CharactersAdapter {
        /**
         * character is dereferenced before any check, so it must not be null. A character id maps
         * to one row with one story, so saving the same id for another story moves the character
         * to that story.
         */
        public static DbCharacter save(Character character, DbStory dbStory) {
            DbCharacter dbCharacter = getDb(character.getId());
            if (dbCharacter == null) {
                dbCharacter = new DbCharacter(character.getId(), character.getName(), dbStory);
                dbCharacter.save();
            } else {
                // The id is written back with the value it was just found by, so only name and
                // story actually change.
                dbCharacter.setCharacterId(character.getId());
                dbCharacter.setName(character.getName());
                dbCharacter.setStory(dbStory);
                dbCharacter.save();
            }

            return dbCharacter;
        }

        /**
         * An empty id returns null, which makes save insert a fresh row for that character.
         */
        public static DbCharacter getDb(String characterId) {
            if (characterId != null && !characterId.isEmpty())
                return new Select().from(DbCharacter.class)
                    .where("character_id = ?", characterId)
                    .executeSingle();

            return null;
        }

        /**
         * Only id and name are copied back; the story link is not set on the returned Character.
         */
        public static Character get(String characterId) {
            DbCharacter dbCharacter = getDb(characterId);
            Character character = null;

            if (dbCharacter != null) {
                character = new Character();
                character.setId(dbCharacter.getCharacterId());
                character.setName(dbCharacter.getName());
            }

            return character;
        }

        public static void delete(String characterId) {
            DbCharacter dbCharacter = getDb(characterId);
            if (dbCharacter != null) dbCharacter.delete();
        }
    }

    public static class CategoriesAdapter {
        /**
         * Upserts a category and joins it to dbStory. A parent is saved first through this same
         * method with the same story, so for C whose parent is B whose parent is A, A is stored
         * and joined, then B, then C, and the story ends up joined to all three.
         */
        public static DbCategory save(Category category, DbStory dbStory) {
            DbCategory dbCategory;
            dbCategory = getDb(category.getId());

            if (dbCategory == null) {
                if (category.getParentCategory() != null) {
                    // The parent row has to exist before the child is built, because the
                    // DbCategory constructor takes the parent row.
                    DbCategory dbParentCategory = save(category.getParentCategory(), dbStory);

                    dbCategory = new DbCategory(
                            category.getId(),
                            category.getTitle(),
                            category.getNbStories(),
                            category.getPicture(),
                            dbParentCategory
                    );
                } else {
                    dbCategory = new DbCategory(
                            category.getId(),
                            category.getTitle(),
                            category.getNbStories(),
                            category.getPicture()
                    );
                }
            } else {
                dbCategory.setTitle(category.getTitle());
                dbCategory.setNbStories(category.getNbStories());
                dbCategory.setPicture(category.getPicture());

                // On update the parent is replaced only when one is given; a category without a
                // parent keeps whatever parent it already had.
                if (category.getParentCategory() != null) {
                    DbCategory dbParentCategory = save(category.getParentCategory(), dbStory);
                    dbCategory.setParent(dbParentCategory);
                }
            }

            // The category must be saved before the join check below, since the join query and the
            // new join row refer to this row.
            dbCategory.save();

            // Create Story Join, unless the two are joined already
            if (!new Select().from(DbJoinStoryCategory.class)
                    .where("story = ? AND category = ?", dbStory, dbCategory).exists()) {
                DbJoinStoryCategory storyCategoryJoin = new DbJoinStoryCategory(dbStory, dbCategory);
                storyCategoryJoin.save();
            }

            return dbCategory;
        }

        public static DbCategory getDb(String categoryId) {
            if (categoryId != null && !categoryId.isEmpty())
                return new Select().from(DbCategory.class)
                    .where("category_id = ?", categoryId)
                    .executeSingle();

            return null;
        }

        /**
         * Rebuilds the parent chain by calling itself on each parent id, so a category three
         * levels deep comes back with all its ancestors attached.
         */
        public static Category get(String categoryId) {
            DbCategory dbCategory = getDb(categoryId);
            Category category = null;

            if (dbCategory != null) {
                category = new Category(dbCategory.getCategoryId(),
                        dbCategory.getTitle(),
                        dbCategory.getPicture(),
                        dbCategory.getNbStories());

                if (dbCategory.getParent() != null)
                    category.setParentCategory(get(dbCategory.getParent().getCategoryId()));
            }

            return category;
        }

        /**
         * Returns null when nothing is stored; unlike get, these categories are returned without
         * their parents.
         */
        public static List<Category> getAll() {
            List<Category> categories = null;
            List<DbCategory> dbCategories = getAllDb();

            if (dbCategories != null && !dbCategories.isEmpty()) {
                categories = new ArrayList<>();

                for (DbCategory dbCategory : dbCategories)
                    categories.add(new Category(dbCategory.getCategoryId(),
                            dbCategory.getTitle(),
                            dbCategory.getPicture(),
                            dbCategory.getNbStories()));
            }

            return categories;
        }

        private static List<DbCategory> getAllDb() {
            return new Select().from(DbCategory.class).execute();
        }

        public static void delete(String categoryId) {
            DbCategory dbCategory = getDb(categoryId);
            if (dbCategory != null) dbCategory.delete();
        }
    }

    public static class ChaptersAdapter {
        /**
         * chapter must not be null since its id is read first. Upserts by chapter id and always
         * sets the story, so re-saving a chapter under another story moves it there.
         */
        public static DbChapter save(Chapter chapter, DbStory dbStory) {
            DbChapter dbChapter;
            dbChapter = getDb(chapter.getId());

            if (dbChapter == null) {
                dbChapter = new DbChapter(
                        chapter.getId(),
                        chapter.getChapterNumber(),
                        chapter.getTitle(),
                        chapter.getText(),
                        dbStory
                );
                dbChapter.save();
            } else {
                dbChapter.setChapterNumber(chapter.getChapterNumber());
                dbChapter.setTitle(chapter.getTitle());
                dbChapter.setText(chapter.getText());
                dbChapter.setStory(dbStory);
                dbChapter.save();
            }

            return dbChapter;
        }

        public static DbChapter getDb(String chapterId) {
            if (chapterId != null && !chapterId.isEmpty())
                return new Select().from(DbChapter.class)
                    .where("chapter_id = ?", chapterId)
                    .executeSingle();

            return null;
        }

        /**
         * The title is set after construction because the Chapter constructor used here takes only
         * id, number and text; the story link is not restored.
         */
        public static Chapter get(String chapterId) {
            DbChapter dbChapter = getDb(chapterId);
            Chapter chapter = null;

            if (dbChapter != null) {
                chapter = new Chapter(dbChapter.getChapterId(),
                        dbChapter.getChapterNumber(),
                        dbChapter.getText());
                chapter.setTitle(dbChapter.getTitle());
            }

            return chapter;
        }

        public static void delete(String chapterId) {
            DbChapter dbChapter = getDb(chapterId);
            if (dbChapter != null) dbChapter.delete();
        }
    }

    public static class StoriesAdapter {
        /**
         * Returns null, not an empty list, when no stories are stored; otherwise each row is
         * rebuilt in full through Converter.parseDbStory.
         */
        public static List<Story> getDbAll() {
            List<Story> libraryStories = new ArrayList<>();
            List<DbStory> myLibraryEntries = new Select().from(DbStory.class).execute();

            if (myLibraryEntries != null && !myLibraryEntries.isEmpty()) {
                for (DbStory libraryEntry : myLibraryEntries) {
                    Story story = Converter.parseDbStory(libraryEntry);
                    if (story != null) libraryStories.add(story);
                }
            } else {
                libraryStories = null;
            }

            return libraryStories;
        }

        public static Story get(String storyId) {
            DbStory dbStory = getDb(storyId);
            return Converter.parseDbStory(dbStory);
        }

        /**
         * An empty id returns null, so save treats a story without an id as new.
         */
        public static DbStory getDb(String storyId) {
            if (storyId != null && !storyId.isEmpty())
                return new Select().from(DbStory.class)
                    .where("story_id = ?", storyId)
                    .executeSingle();

            return null;
        }

        /**
         * A null story returns null, which ReadingListsAdapter relies on to skip null entries. The
         * story row is saved before its children so chapters, characters, categories, genres and
         * tags can point at it.
         */
        public static DbStory save(Story story) {
            DbStory dbStory;

            if (story == null) {
                dbStory = null;
            } else {
                dbStory = getDb(story.getId());

                if (dbStory == null) {
                    dbStory = new DbStory(story.getId(),
                            story.getFanFictionId(),
                            story.getFanFictionAuthor(),
                            story.getTitle(),
                            story.getDescription(),
                            story.getRating(),
                            story.getLocale(),
                            story.getStatus(),
                            story.getPictureUrl(),
                            story.getViewsCount(),
                            story.getCommentCount(),
                            story.getWordsCount(),
                            story.getCreatedAt(),
                            story.getUpdatedAt()
                    );

                    // A new row is saved here, before the child saves below, because each child
                    // row needs to reference this story.
                    dbStory.save();
                } else {
                    // The update path leaves rating and locale as first stored, and its changes
                    // reach the database only through the final save at the end.
                    dbStory.setFanFictionId(story.getFanFictionId());
                    dbStory.setFanFictionAuthor(story.getFanFictionAuthor());
                    dbStory.setTitle(story.getTitle());
                    dbStory.setDescription(story.getDescription());
                    dbStory.setStatus(story.getStatus());
                    dbStory.setPictureUrl(story.getPictureUrl());
                    dbStory.setViewsCount(story.getViewsCount());
                    dbStory.setCommentCount(story.getCommentCount());
                    dbStory.setWordCount(story.getWordsCount());
                    dbStory.setCreatedAt(story.getCreatedAt());
                    dbStory.setUpdatedAt(story.getUpdatedAt());
                }

                // The author is upserted through UsersAdapter and linked to the story; a story
                // without an author keeps any author it already had.
                if (story.getAuthor() != null) {
                    DbUser dbUser = UsersAdapter.save(story.getAuthor());
                    dbStory.setAuthor(dbUser);
                }

                if (story.getChapters() != null && !story.getChapters().isEmpty()) {
                    for (Chapter chapter : story.getChapters()) {
                        ChaptersAdapter.save(chapter, dbStory);
                    }
                }

                if (story.getCharacters() != null && !story.getCharacters().isEmpty()) {
                    for (Character character : story.getCharacters()) {
                        CharactersAdapter.save(character, dbStory);
                    }
                }

                if (story.getCategories() != null && !story.getCategories().isEmpty()) {
                    for (Category category : story.getCategories()) {
                        CategoriesAdapter.save(category, dbStory);
                    }
                }

                if (story.getGenres() != null && !story.getGenres().isEmpty()) {
                    for (Genre genre : story.getGenres()) {
                        GenresAdapter.save(genre, dbStory);
                    }
                }

                // Tags are saved by story id, so TagsAdapter.save looks this story up again; that
                // works only because the row was saved above.
                if (story.getTags() != null && !story.getTags().isEmpty()) {
                    for (Tag tag : story.getTags()) {
                        TagsAdapter.save(tag, dbStory.getStoryId());
                    }
                }

                // This last save stores the author link and, on the update path, every field
                // changed above.
                dbStory.save();
            }

            return dbStory;
        }

        /**
         * A missing story is ignored, and any exception from the delete is logged and swallowed,
         * so callers never see a failure.
         */
        public static void delete(String storyId) {
            DbStory dbStory = getDb(storyId);

            try {
                if (dbStory != null) dbStory.delete();
            } catch (Exception ex) {
                Timber.e("Error deleting story: " + ex.getMessage());
            }
        }
    }

    public static class UsersAdapter {
        /**
         * Upserts a user by uid; a null user is logged and gives null. The three counts are set
         * after the branch so they are written on insert and update alike.
         */
        public static DbUser save(User user) {
            DbUser dbUser;

            if (user == null) {
                Timber.e("Null user");
                dbUser = null;
            } else {
                dbUser = getDb(user.getId());

                if (dbUser == null) {
                    dbUser = new DbUser(user.getId(),
                            user.getUsername(),
                            user.getFirstName(),
                            user.getLastName(),
                            user.getEmail(),
                            user.getProfileImageUrl(),
                            user.getWebsiteUrl(),
                            user.getFacebookUid()
                    );
                } else {
                    dbUser.setUsername(user.getUsername());
                    dbUser.setFirstname(user.getFirstName());
                    dbUser.setLastname(user.getLastName());
                    dbUser.setEmail(user.getEmail());
                    dbUser.setProfileImageUrl(user.getProfileImageUrl());
                    dbUser.setWebsiteUrl(user.getWebsiteUrl());
                    dbUser.setFacebookUid(user.getFacebookUid());
                }

                dbUser.setNbFollowers(user.getFollowers());
                dbUser.setNbFollowing(user.getFollowing());
                dbUser.setNbReadingLists(user.getNbReadingLists());
                dbUser.save();
            }

            return dbUser;
        }

        /**
         * An empty id returns null without a query, which makes save insert a new row for a user
         * without an id.
         */
        public static DbUser getDb(String userId) {
            if (userId != null && !userId.isEmpty())
                return new Select().from(DbUser.class)
                    .where("uid = ?", userId)
                    .executeSingle();

            return null;
        }

        public static User get(String userId) {
            return parse(getDb(userId));
        }

        public static void delete(String userId) {
            DbUser dbUser = getDb(userId);
            if (dbUser != null) dbUser.delete();
        }

        /**
         * Copies the stored fields onto a new User. The website URL and Facebook uid are stored by
         * save but are not copied back here, so users read through parse have them unset.
         */
        public static User parse(DbUser dbUser) {
            User user = null;

            if (dbUser != null) {
                user = new User();
                user.setId(dbUser.getUid());
                user.setFirstName(dbUser.getFirstname());
                user.setLastName(dbUser.getLastname());
                user.setUsername(dbUser.getUsername());
                user.setEmail(dbUser.getEmail());
                user.setProfileImageUrl(dbUser.getProfileImageUrl());
                user.setFollowers(dbUser.getNbFollowers());
                user.setFollowing(dbUser.getNbFollowing());
                user.setNbReadingLists(dbUser.getNbReadingLists());
            }

            return user;
        }
    }
}

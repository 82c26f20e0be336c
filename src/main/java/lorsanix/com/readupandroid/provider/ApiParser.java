/*
 * Turns Gson JSON trees from the server into the app's model objects, and turns registration or
 * profile-update error payloads into a string resource id or message text. Paged responses
 * carrying "count" and "results" are unwrapped by JsonObject overloads that hand the array to
 * JsonArray overloads. Story, reading-list and comment parsing call parseUser for nested authors
 * and owners, and parseCompleteStory builds on parseCompactStory. Parsing has side effects:
 * parseCompactStory reads and writes read positions through DbUtils.ReadPositionAdapter, and
 * picture fields become URLs prefixed with the base URL from PlatformConfig. Most fields are
 * skipped when absent, but a getAs call on a value of the wrong JSON type throws.
 */
package lorsanix.com.readupandroid.provider;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.Chapter;
import lorsanix.com.readupandroid.model.Character;
import lorsanix.com.readupandroid.model.Comment;
import lorsanix.com.readupandroid.model.Genre;
import lorsanix.com.readupandroid.model.Media;
import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.model.ReadPosition;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.model.enums.MediaType;
import lorsanix.com.readupandroid.properties.PlatformConfig;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.util.DbUtils;

import timber.log.Timber;

/**
 * Holds only static methods and no fields, so it keeps no state between calls; the only state its
 * methods touch is the read-position store and the platform configuration.
 */
public class ApiParser {

    /**
     * Picks a string resource from a form-style error tree at errors.children, checking
     * picture_file, then username, then email; when several fields have errors the first in that
     * order wins, so username beats email. Any other shape, or no matching field, gives the
     * general registration error.
     */
    public static int parseErrorAfterPostUser(JsonObject result) {

        // The errors value must be a non-empty object holding a children key before children is
        // read as an object.
        if (contains(result, "errors", "children")) {
            JsonObject children = result.getAsJsonObject("errors").get("children").getAsJsonObject();

            if (contains(children, "picture_file", "errors")) {
                return R.string.register_error_image;
            } else if (contains(children, "username", "errors")) {
                return R.string.register_error_username_used;
            } else if (contains(children, "email", "errors")) {
                return R.string.register_error_email_used;
            } else {
                return R.string.register_error_general;
            }
        } else {
            return R.string.register_error_general;
        }
    }

    /**
     * True only when parent exists, is a JSON object, is not the empty object and has the key
     * children; for example {"errors":{}} and {"errors":[]} both give false.
     */
    private static boolean contains(JsonObject jsonObject, String parent, String children) {
        return jsonObject.has(parent) && jsonObject.get(parent).isJsonObject() && !jsonObject.get(parent).getAsJsonObject().equals(new JsonObject()) && jsonObject.get(parent).getAsJsonObject().has(children);
    }

    /**
     * Returns null unless the response has code 400 and an errors.children object; otherwise joins
     * the first error of each field, one per line. For children
     * {"username":{"errors":["taken"]},"email":{"errors":["bad"]}} the result is "taken\nbad".
     */
    public static String parseErrorAfterPutUser(JsonObject response) {
        String msg = "";

        // A non-numeric code value makes getAsInt throw rather than return null.
        if (response != null && response.has("code") && response.get("code").getAsInt() == 400
                && response.has("errors")) {

            JsonObject errors = response.get("errors").getAsJsonObject();

            if (errors != null && errors.has("children")) {

                JsonObject children = errors.get("children").getAsJsonObject();

                if (children != null){

                    for(Map.Entry<String, JsonElement> entry : children.entrySet()) {
                        // Field values that are not objects are skipped without adding text.
                        if (entry.getValue() != null && entry.getValue() instanceof JsonObject) {
                            JsonObject field = (JsonObject) entry.getValue();
                            // Fields without an errors key add nothing; a field whose errors array
                            // is empty ends the whole call with null, dropping any text already
                            // gathered from earlier fields.
                            if (field.has("errors")) {
                                JsonArray errorList = field.get("errors").getAsJsonArray();
                                if (errorList != null && errorList.size() > 0) {
                                    // The newline goes only between messages, so a single error
                                    // carries no separator.
                                    if (!TextUtils.isEmpty(msg)) msg += "\n";
                                    msg += errorList.get(0).getAsString();
                                } else {
                                    return null;
                                }
                            }
                        }
                    }

                    // When no field gave text, a non-empty top-level message is used instead;
                    // otherwise msg is returned as is, which can be the empty string rather than
                    // null.
                    if (TextUtils.isEmpty(msg) && response.has("message") && !TextUtils.isEmpty(response.get("message").getAsString())) {
                        return response.get("message").getAsString();
                    } else {
                        return msg;
                    }
                } else {
                    return null;
                }

            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A count of zero or a missing count or results key gives null, not an empty list, so callers
     * must handle both.
     */
    public static List<Story> parseCompactStories(JsonObject response) {
        if (response != null && response.has("count") && response.has("results") && response.get("count").getAsInt() > 0) {
            JsonArray stories = response.get("results").getAsJsonArray();
            return parseCompactStories(stories);
        } else {
            return null;
        }
    }

    /**
     * Each element may be a bare story or a wrapper holding a "story" object; non-object elements
     * are skipped, and only stories that got a non-empty id are kept. The array itself must not be
     * null, since the loop iterates it directly.
     */
    public static List<Story> parseCompactStories(JsonArray stories) {
        List<Story> parsed = new ArrayList<>();

        for (JsonElement element : stories) {
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                Story story = new Story();

                if (object.has("story") && object.get("story").isJsonObject())
                    parseCompactStory(story, object.get("story").getAsJsonObject());
                else parseCompactStory(story, element.getAsJsonObject());

                if (story.getId() != null && !story.getId().isEmpty()) {
                    parsed.add(story);
                }
            }
        }

        return parsed;
    }

    /**
     * Sets only the fields present in the object, leaving the story's other values as they were.
     * The id is set first because the read-position step below keys both the new ReadPosition and
     * the database lookup on story.getId().
     */
    public static void parseCompactStory(Story story, JsonObject response) {
        if (response != null) {
            if (response.has("id")) {
                story.setId(response.get("id").getAsString());
            }

            if (response.has("updated_at")) {
                story.setUpdatedAt(response.get("updated_at").getAsLong());
            }

            if (response.has("title")) {
                story.setTitle(response.get("title").getAsString());
            }

            if (response.has("author")) {
                story.setAuthor(parseUser(response.get("author").getAsJsonObject()));
            }

            if (response.has("locale")) {
                story.setLocale(response.get("locale").getAsString());
            }

            if (response.has("rating")) {
                story.setRating(response.get("rating").getAsString());
            }

            if (response.has("viewsCount")) {
                story.setViewsCount(response.get("viewsCount").getAsInt());
            }

            if (response.has("nb_words")) {
                story.setWordsCount(response.get("nb_words").getAsInt());
            }

            if (response.has("status")) {
                story.setStatus(response.get("status").getAsString());
            }

            if (response.has("commentCount")) {
                story.setCommentCount(response.get("commentCount").getAsInt());
            }

            if (response.has("fanFictionId")) {
                story.setFanFictionId(response.get("fanFictionId").getAsInt());
            }

            if (response.has("fanFictionAuthor")) {
                story.setFanFictionAuthor(response.get("fanFictionAuthor").getAsString());
            }

            // Reconciles the server read position with the locally saved one: the saved one wins
            // only when strictly newer, otherwise the server one is used and written back. With
            // saved readAt 2000 and parsed 1500 the saved one is kept and nothing is written; with
            // both at 1500 the parsed one is stored again.
            if (response.has("read_at") && response.has("readPosition")) {
                ReadPosition parsedRp = new ReadPosition(
                        story.getId(),
                        null,
                        response.get("readPosition").getAsInt(),
                        response.get("read_at").getAsLong()
                );

                // Every story carrying both keys costs a database read during parsing, plus a
                // write when the server value is used.
                ReadPosition savedRp = DbUtils.ReadPositionAdapter.get(story.getId());

                if (savedRp != null) {
                    if (savedRp.getReadAt() > parsedRp.getReadAt()) {
                        story.setReadPosition(savedRp);
                    } else {
                        story.setReadPosition(parsedRp);
                        //Update
                        DbUtils.ReadPositionAdapter.save(parsedRp, story.getId());
                    }
                } else {
                    //Save for the first time
                    story.setReadPosition(parsedRp);
                    DbUtils.ReadPositionAdapter.save(parsedRp, story.getId());
                }
            }
        }
    }

    /**
     * Runs the compact parse first, then adds detail fields. Each list is set only when its parsed
     * result is non-empty, so an empty array in the payload leaves any list already on the story
     * in place.
     */
    public static void parseCompleteStory(Story story, JsonObject response) {
        if (response != null) {
            parseCompactStory(story, response);

            if (response.has("created_at")) {
                story.setCreatedAt(response.get("created_at").getAsLong());
            }

            if (response.has("resume")) {
                story.setDescription(response.get("resume").getAsString());
            }

            if (response.has("status")) {
                story.setStatus(response.get("status").getAsString());
            }

            if (response.has("genres") && response.get("genres").isJsonArray()) {
                List<Genre> genres = parseGenresList(response.get("genres").getAsJsonArray());
                if (genres != null && genres.size() > 0) {
                    story.setGenres(genres);
                }
            }

            if (response.has("categories") && response.get("categories").isJsonArray()) {
                // A null parent is passed, and parseCategories flattens sub-categories, so the
                // story receives the innermost categories rather than their parents.
                List<Category> categories = parseCategories(response.get("categories").getAsJsonArray(), null);
                if (categories != null && categories.size() > 0) {
                    story.setCategories(categories);
                }
            }

            if (response.has("chapters") && response.get("chapters").isJsonArray()) {
                List<Chapter> chapters = parseChapters(response.get("chapters").getAsJsonArray());
                if (chapters != null && chapters.size() > 0) {
                    story.setChapters(chapters);
                }
            }

            if (response.has("characters") && response.get("characters").isJsonArray()) {
                List<Character> characters = parseCharacters(response.get("characters").getAsJsonArray());
                if (characters != null && characters.size() > 0) {
                    story.setCharacters(characters);
                }
            }

            if (response.has("medias") && response.get("medias").isJsonArray()) {
                List<Media> medias = parseMedias(response.get("medias").getAsJsonArray());
                if (medias != null && medias.size() > 0) {
                    story.setMedias(medias);
                }
            }
        }
    }

    /**
     * Every element must be an object, as getAsJsonObject throws otherwise; entries lacking id or
     * name are dropped. An empty array gives an empty list.
     */
    public static List<Genre> parseGenresList(JsonArray response) {
        if (response == null) {
            return null;
        } else {
            List<Genre> genres = new ArrayList<>();
            for (JsonElement genreElement : response) {
                JsonObject genre = genreElement.getAsJsonObject();

                if (genre.has("id") && genre.has("name")) {
                    genres.add(new Genre(genre.get("id").getAsString(), genre.get("name").getAsString()));
                }
            }

            return genres;
        }
    }

    /**
     * Same count and results unwrapping as parseCompactStories, with null for a zero or missing
     * count.
     */
    public static List<User> parseListOfUsers(JsonObject response) {
        if (response != null && response.has("count") && response.has("results") && response.get("count").getAsInt() > 0) {
            JsonArray users = response.get("results").getAsJsonArray();
            return parseListOfUsers(users);
        } else {
            return null;
        }
    }

    /**
     * Non-object elements and objects that parseUser rejects, such as ones carrying a code key,
     * are left out of the list.
     */
    public static List<User> parseListOfUsers(JsonArray users) {
        if (users != null) {
            List<User> list = new ArrayList<>();

            for (JsonElement userElement : users) {
                if (userElement.isJsonObject()) {
                    JsonObject userObject = userElement.getAsJsonObject();
                    User user = parseUser(userObject);
                    if (user != null) {
                        list.add(user);
                    }
                }
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * An object with a code key is treated as an error payload: its code and message are logged
     * and null is returned instead of a user.
     */
    public static User parseUser(JsonObject response) {
        User user;
        if (response != null && !response.has("code")) {
            user = new User();

            if (response.has("username")) {
                user.setUsername(response.get("username").getAsString());
            }

            if (response.has("firstname")) {
                user.setFirstName(response.get("firstname").getAsString());
            }

            if (response.has("lastname")) {
                user.setLastName(response.get("lastname").getAsString());
            }

            if (response.has("email")) {
                user.setEmail(response.get("email").getAsString());
            }

            if (response.has("id")) {
                user.setId(response.get("id").getAsString());
            }

            if (response.has("created_at")) {
                user.setCreatedAt(response.get("created_at").getAsLong());
            }

            if (response.has("updated_at")) {
                user.setLastUpdate(response.get("updated_at").getAsLong());
            }

            if (response.has("picture")) {
                // The stored URL is the configured picture base URL, then "user_profile_images/",
                // then the picture value; a base "B/" and picture "a.png" give
                // "B/user_profile_images/a.png".
                user.setProfileImageUrl(PlatformConfig.getInstance(BaseApplication.getAppContext()).getPictureBaseUrl() + "user_profile_images/" + response.get("picture").getAsString());
            }

            // Follower, following and reading-list counts fall back to 0 when absent, while
            // nb_written_stories is left unset when missing.
            if (response.has("nb_followers")) {
                user.setFollowers(response.get("nb_followers").getAsInt());
            } else {
                user.setFollowers(0);
            }

            if (response.has("nb_following")) {
                user.setFollowing(response.get("nb_following").getAsInt());
            } else {
                user.setFollowing(0);
            }

            if (response.has("nb_reading_lists")) {
                user.setNbReadingLists(response.get("nb_reading_lists").getAsInt());
            } else {
                user.setNbReadingLists(0);
            }

            if (response.has("nb_written_stories")) {
                user.setNbWrittenStories(response.get("nb_written_stories").getAsInt());
            }

            // oauth_client must be an object; its public id and secret are each copied only when
            // present.
            if (response.has("oauth_client")) {
                if (response.get("oauth_client").getAsJsonObject().has("public_id")) {
                    user.setOAuthPublicId(response.get("oauth_client").getAsJsonObject().get("public_id").getAsString());
                }

                if (response.get("oauth_client").getAsJsonObject().has("secret")) {
                    user.setOAuthSecret(response.get("oauth_client").getAsJsonObject().get("secret").getAsString());
                }
            }
        } else {
            if (response != null) {
                Timber.i(response.get("code").toString());
                Timber.i(response.get("message").toString());
            }
            return null;
        }

        return user;
    }

    /**
     * Unwraps a paged category response, giving null when count is zero or results is not an
     * array. The result object itself must not be null.
     */
    public static List<Category> parseCategories(JsonObject result, Category parentCategory) {
        return result.has("count") && result.get("count").getAsInt() > 0 && result.has("results") && result.get("results").isJsonArray() ? parseCategories(result.get("results").getAsJsonArray(), parentCategory) : null;
    }

    /**
     * A category whose sub_categories parse to a non-empty list is replaced in the output by those
     * children, each pointing back to it as parent, so only leaves come out in depth-first order.
     * A with children A1 and A2, followed by B without children, gives [A1, A2, B] with A1's
     * parent set to A.
     */
    public static List<Category> parseCategories(JsonArray response, Category parentCategory) {
        // An empty array gives null, and that null is what lets a category with "sub_categories":
        // [] be kept itself.
        if (response == null || response.size() == 0) {
            return null;
        } else {
            List<Category> categories = new ArrayList<>();
            for (JsonElement categoryElement : response) {
                JsonObject categoryObject = categoryElement.getAsJsonObject();
                List<Category> subCategories = null;
                Category category = new Category();
                // Top-level calls pass no parent, so those categories leave the parent unset.
                if (parentCategory != null) {
                    category.setParentCategory(parentCategory);
                }

                if (categoryObject.has("id")) {
                    category.setId(categoryObject.get("id").getAsString());
                }

                if (categoryObject.has("title")) {
                    category.setTitle(categoryObject.get("title").getAsString());
                }

                if (categoryObject.has("nb_stories")) {
                    category.setNbStories(categoryObject.get("nb_stories").getAsInt());
                }

                if (categoryObject.has("picture")) {
                    category.setPicture(PlatformConfig.getInstance(BaseApplication.getAppContext()).getPictureBaseUrl() + "category_images/" + categoryObject.get("picture").getAsString());
                }

                // Recursion happens after this category's own fields are set, so each child's
                // parent already carries its id, title and picture.
                if (categoryObject.has("sub_categories") && categoryObject.get("sub_categories").isJsonArray()) {
                    subCategories = parseCategories(categoryObject.get("sub_categories").getAsJsonArray(), category);
                }

                if (subCategories != null && !subCategories.isEmpty()) {
                    categories.addAll(subCategories);
                } else {
                    categories.add(category);
                }

            }

            return categories;
        }
    }

    public static List<Chapter> parseChapters(JsonArray response) {
        if (response == null) {
            return null;
        } else {
            List<Chapter> chapters = new ArrayList<>();
            for (JsonElement chapterElement : response) {
                JsonObject chapterObject = chapterElement.getAsJsonObject();

                // Entries with id and text must also carry chapterNumber, since it is read without
                // a has check and getAsInt would fail on a missing value.
                if (chapterObject.has("id") && chapterObject.has("text")) {
                    Chapter chapter = new Chapter();

                    chapter.setId(chapterObject.get("id").getAsString());
                    chapter.setText(chapterObject.get("text").getAsString());
                    chapter.setChapterNumber(chapterObject.get("chapterNumber").getAsInt());

                    chapters.add(chapter);
                }
            }
            return chapters;
        }
    }

    public static List<Character> parseCharacters(JsonArray response) {
        if (response == null) {
            return null;
        } else {
            List<Character> characters = new ArrayList<>();
            for (JsonElement charactersElement : response) {
                JsonObject charactersObject = charactersElement.getAsJsonObject();

                // Only entries with both id and name become characters; each element must be an
                // object.
                if (charactersObject.has("id") && charactersObject.has("name")) {
                    Character character = new Character();

                    character.setId(charactersObject.get("id").getAsString());
                    character.setName(charactersObject.get("name").getAsString());

                    characters.add(character);
                }
            }
            return characters;
        }
    }

    /**
     * Every element must be an object; an empty array gives an empty list.
     */
    public static List<Media> parseMedias(JsonArray response) {
        if (response == null) {
            return null;
        } else {
            List<Media> medias = new ArrayList<>();
            for (JsonElement element : response) {
                JsonObject object = element.getAsJsonObject();

                // Entries without both id and mediaUrl are skipped. Every media is typed as an
                // image, whatever the payload holds.
                if (object.has("id") && object.has("mediaUrl")) {
                    Media media = new Media();

                    media.setId(object.get("id").getAsString());
                    media.setType(MediaType.IMAGE);
                    media.setMediaUrl(object.get("mediaUrl").getAsString());
                    medias.add(media);
                }
            }
            return medias;
        }
    }

    public static List<Message> parseMessages(JsonArray response) {
        if (response == null) {
            return null;
        } else {
            List<Message> messages = new ArrayList<>();
            for (JsonElement element : response) {
                JsonObject object = element.getAsJsonObject();

                // Entries with id and message must also carry to_user, from_user and created_at,
                // which are read without checks. Every parsed message starts as unread whatever
                // the payload says.
                if (object.has("id") && object.has("message")) {
                    Message message = new Message();

                    message.setId(object.get("id").getAsString());
                    message.setReceiverId(object.get("to_user").getAsString());
                    message.setSenderId(object.get("from_user").getAsString());
                    message.setCreatedAt(object.get("created_at").getAsLong());
                    message.setMessage(object.get("message").getAsString());
                    message.setRead(false);

                    messages.add(message);
                }
            }
            return messages;
        }
    }

    public static List<ReadingList> parseReadingLists(JsonObject response) {
        // Needs only a results array; unlike the story and user unwrappers it ignores count, so an
        // empty results array gives an empty list.
        return response != null && response.has("results") && response.get("results").isJsonArray() ? parseReadingLists(response.get("results").getAsJsonArray()) : null;
    }

    public static List<ReadingList> parseReadingLists(JsonArray lists) {
        if (lists != null) {
            List<ReadingList> allLists = new ArrayList<>();
            for (JsonElement element : lists) {
                // Every element must be an object; lists that parseReadingList rejects are left
                // out.
                ReadingList readingList = parseReadingList(element.getAsJsonObject());
                if (readingList != null) {
                    allLists.add(readingList);
                }
            }
            return allLists;
        } else {
            return null;
        }
    }

    /**
     * Returns null when id or name is missing. Stories are parsed before the count on purpose:
     * without nb_stories the count falls back to the parsed stories, so three entries of which one
     * has no id give a count of 2.
     */
    public static ReadingList parseReadingList(JsonObject response) {
        ReadingList list = null;

        if (response != null && response.has("id") && response.has("name")) {
            list = new ReadingList(response.get("id").getAsString(), response.get("name").getAsString());

            if (response.has("created_at")) {
                list.setCreatedAt(response.get("created_at").getAsLong());
            }

            if (response.has("updated_at")) {
                list.setUpdatedAt(response.get("updated_at").getAsLong());
            }

            if (response.has("stories") && response.get("stories").isJsonArray()) {
                list.setStories(parseCompactStories(response.get("stories").getAsJsonArray()));
            }

            if (response.has("nb_stories")) {
                list.setNbStories(response.get("nb_stories").getAsInt());
            } else if (list.getStories() != null) {
                list.setNbStories(list.getStories().size());
            }

            // The owner may be null when the nested user object carries a code key.
            if (response.has("user")) {
                list.setOwner(parseUser(response.get("user").getAsJsonObject()));
            }
        }

        return list;
    }

    /**
     * Accepts a paged shape with a positive count and a results array, or an object holding a
     * comments array; with count 0 the comments key is still tried. Any other shape, or a null
     * response, gives null.
     */
    public static List<Comment> parseComments(JsonObject response) {
        List<Comment> comments = null;

        if (response != null) {
            if (response.has("count") && response.has("results") && response.get("count").getAsInt() > 0) {
                comments = parseComments(response.get("results").getAsJsonArray());
            } else if (response.has("comments") && response.get("comments").isJsonArray()) {
                comments = parseComments(response.get("comments").getAsJsonArray());
            }
        }

        return comments;
    }

    private static List<Comment> parseComments(JsonArray comments) {
        if (comments != null) {
            List<Comment> list = new ArrayList<>();

            // Every object element yields a comment even when id or text is missing; non-object
            // elements are skipped.
            for (JsonElement element : comments) {
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    Comment comment = new Comment();

                    if (object.has("id")) {
                        comment.setId(object.get("id").getAsString());
                    }

                    if (object.has("created_at")) {
                        comment.setCreatedAt(object.get("created_at").getAsLong());
                    }

                    if (object.has("updated_at")) {
                        comment.setUpdatedAt(object.get("updated_at").getAsLong());
                    }

                    if (object.has("text")) {
                        comment.setText(object.get("text").getAsString());
                    }

                    // The author stays null when parseUser rejects the nested object.
                    if (object.has("author") && object.get("author").isJsonObject()) {
                        comment.setAuthor(parseUser(object.get("author").getAsJsonObject()));
                    }

                    list.add(comment);
                }

            }

            return list;
        } else {
            return null;
        }
    }

}

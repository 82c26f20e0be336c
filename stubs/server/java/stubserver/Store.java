/*
 * Backend stand-in (stubs/server, not part of the app): the in-memory data of the replacement for the
 * StoryHub REST backend that the app calls (api.storyhub.example, which can't be had). It holds users,
 * tokens, stories, library, reading positions, reading lists, comments, follows, blocks, messages,
 * devices and uploaded pictures; seeds categories, genres, story authors and stories from
 * stubs/server/seed.json; and renders them as the JSON that the app's provider/ApiParser reads.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class Store {

    public static class User {
        public int id;
        public String username, email, password, firstname = "", lastname = "", locale, timezone, accountType, facebookUid;
        /** File name of the profile picture under /pictures/user_profile_images/, or null. */
        public String picture;
        public String oauthPublicId, oauthSecret;
        public long createdAt, updatedAt;
        public boolean enabled = true;
    }

    public static class Category { public int id; public String title, picture; public Integer parentId; }
    public static class Genre { public int id; public String name; }
    public static class Chapter { public int id, number; public String text; }

    public static class Story {
        public int id, authorId, fanFictionId, viewsCount;
        public String title, resume, locale, rating, status, fanFictionAuthor;
        public long createdAt, updatedAt;
        public List<Integer> categoryIds = new ArrayList<>(), genreIds = new ArrayList<>();
        public List<Chapter> chapters = new ArrayList<>();
        public Map<Integer, String> characters = new LinkedHashMap<>();
        /** Media entries as the story answer lists them: {id, name, mediaUrl}. */
        public JsonArray medias = new JsonArray();

        /** Words as the app counts them (split on \W+), over all chapters. */
        public int words() {
            int n = 0;
            for (Chapter c : chapters) {
                for (String w : c.text.split("\\W+")) if (!w.isEmpty()) n++;
            }
            return n;
        }
    }

    public static class ReadPosition { public int position; public long readAt; }
    public static class Device { public String deviceId, token, platform; }

    public static class ReadingList {
        public int id, ownerId;
        public String name;
        public long createdAt, updatedAt;
        public List<Integer> storyIds = new ArrayList<>();
    }

    public static class Comment {
        public int id, storyId, authorId;
        public Integer chapterId;
        public String text;
        public long createdAt, updatedAt;
    }

    public static class Message {
        public int id, fromUser, toUser;
        public String text;
        public long createdAt;
        /** Users who deleted this message on their side. */
        public Set<Integer> deletedFor = new HashSet<>();
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** Access token to user id; 0 is the visitor client. */
    public final Map<String, Integer> tokens = new LinkedHashMap<>();
    public final Map<Integer, Category> categories = new LinkedHashMap<>();
    public final Map<Integer, Genre> genres = new LinkedHashMap<>();
    public final Map<Integer, Story> stories = new LinkedHashMap<>();
    /** User id to (story id to time added), in the order added. */
    public final Map<Integer, Map<Integer, Long>> library = new LinkedHashMap<>();
    /** User id to (story id to last reading position). */
    public final Map<Integer, Map<Integer, ReadPosition>> readPositions = new LinkedHashMap<>();
    public final Map<Integer, ReadingList> readingLists = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    /** Follower id to the ids of the users followed. */
    public final Map<Integer, Set<Integer>> follows = new LinkedHashMap<>();
    /** Blocker id to the ids of the users blocked. */
    public final Map<Integer, Set<Integer>> blocks = new LinkedHashMap<>();
    public final Map<Integer, Message> messages = new LinkedHashMap<>();
    /** User id to (device id to device). */
    public final Map<Integer, Map<String, Device>> devices = new LinkedHashMap<>();
    /** Emails for which a new password was requested. */
    public final List<String> passwordRequests = new ArrayList<>();
    /** Served pictures: "user_profile_images/x.png" or "category_images/y.png" to bytes. */
    public final Map<String, byte[]> pictures = new LinkedHashMap<>();
    public String visitorClientId, visitorClientSecret;
    private int mLastId;

    public int newId() {
        return ++mLastId;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public User userByName(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    public User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public Set<Integer> following(int userId) {
        return follows.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    public Set<Integer> blocked(int userId) {
        return blocks.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    public List<Integer> followers(int userId) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) if (e.getValue().contains(userId)) out.add(e.getKey());
        return out;
    }

    public List<ReadingList> listsOf(int userId) {
        List<ReadingList> out = new ArrayList<>();
        for (ReadingList l : readingLists.values()) if (l.ownerId == userId) out.add(l);
        return out;
    }

    /** True when the category or, for a top category, one of its subcategories holds the story. */
    public boolean inCategory(Story s, int categoryId) {
        for (int c : s.categoryIds) {
            Category cat = categories.get(c);
            if (c == categoryId || (cat != null && cat.parentId != null && cat.parentId == categoryId)) return true;
        }
        return false;
    }

    public int storiesIn(int categoryId) {
        int n = 0;
        for (Story s : stories.values()) if (inCategory(s, categoryId)) n++;
        return n;
    }

    // ---------------------------------------------------------------------------------------------
    // Seed

    /** Empties everything and loads the seed file again. */
    public synchronized void reset(Path seedFile) {
        users.clear(); tokens.clear(); categories.clear(); genres.clear(); stories.clear(); library.clear();
        readPositions.clear(); readingLists.clear(); comments.clear(); follows.clear(); blocks.clear();
        messages.clear(); devices.clear(); passwordRequests.clear(); pictures.clear();
        mLastId = 0;
        JsonObject seed;
        try {
            seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the seed file " + seedFile.toAbsolutePath(), e);
        }
        long now = now();
        visitorClientId = seed.getAsJsonObject("visitor_client").get("id").getAsString();
        visitorClientSecret = seed.getAsJsonObject("visitor_client").get("secret").getAsString();
        int maxId = 0;
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject o = e.getAsJsonObject();
            Category top = category(o, null);
            maxId = Math.max(maxId, top.id);
            if (top.picture != null) {
                pictures.put("category_images/" + top.picture, png(o.has("color") ? o.get("color").getAsString() : "#888888"));
            }
            if (o.has("sub_categories")) {
                for (JsonElement se : o.getAsJsonArray("sub_categories")) maxId = Math.max(maxId, category(se.getAsJsonObject(), top.id).id);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("genres")) {
            Genre g = new Gson().fromJson(e, Genre.class);
            genres.put(g.id, g);
            maxId = Math.max(maxId, g.id);
        }
        // Story authors: users without a password (they can't log in), needed because stories have authors.
        for (JsonElement e : seed.getAsJsonArray("authors")) {
            JsonObject o = e.getAsJsonObject();
            User u = new Gson().fromJson(o, User.class);
            u.accountType = "author";
            u.createdAt = u.updatedAt = now - o.get("created_days_ago").getAsLong() * 86400;
            users.put(u.id, u);
            maxId = Math.max(maxId, u.id);
        }
        int chapterId = 0;
        for (JsonElement e : seed.getAsJsonArray("stories")) maxId = Math.max(maxId, e.getAsJsonObject().get("id").getAsInt());
        mLastId = maxId;
        for (JsonElement e : seed.getAsJsonArray("stories")) {
            JsonObject o = e.getAsJsonObject();
            // Same key as field for the plain values; the rest is converted below.
            Story s = new Gson().fromJson(o, Story.class);
            s.createdAt = now - o.get("created_days_ago").getAsLong() * 86400;
            s.updatedAt = now - o.get("updated_hours_ago").getAsLong() * 3600;
            s.characters = new LinkedHashMap<>();
            for (JsonElement c : o.getAsJsonArray("characterNames")) s.characters.put(newId(), c.getAsString());
            s.chapters = new ArrayList<>();
            for (JsonElement c : o.getAsJsonArray("chapterTexts")) {
                Chapter ch = new Chapter();
                ch.id = ++chapterId;
                ch.number = s.chapters.size() + 1;
                ch.text = c.getAsString();
                s.chapters.add(ch);
            }
            stories.put(s.id, s);
        }
        mLastId = Math.max(mLastId, chapterId);
    }

    private Category category(JsonObject o, Integer parentId) {
        Category c = new Category();
        c.id = o.get("id").getAsInt();
        c.title = o.get("title").getAsString();
        c.picture = o.has("picture") ? o.get("picture").getAsString() : null;
        c.parentId = parentId;
        categories.put(c.id, c);
        return c;
    }

    /** A small plain-colour PNG, the category picture. */
    private static byte[] png(String color) {
        try {
            System.setProperty("java.awt.headless", "true");
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(color).getRGB();
            for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON as provider/ApiParser reads it (no "code" key in objects parsed as users)

    public JsonObject userJson(User u, boolean withCredentials) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("firstname", nz(u.firstname));
        o.addProperty("lastname", nz(u.lastname));
        o.addProperty("email", nz(u.email));
        o.addProperty("created_at", u.createdAt);
        o.addProperty("updated_at", u.updatedAt);
        if (u.picture != null) o.addProperty("picture", u.picture);
        o.addProperty("nb_followers", followers(u.id).size());
        o.addProperty("nb_following", following(u.id).size());
        o.addProperty("nb_reading_lists", listsOf(u.id).size());
        int written = 0;
        for (Story s : stories.values()) if (s.authorId == u.id) written++;
        o.addProperty("nb_written_stories", written);
        if (withCredentials) {
            JsonObject client = new JsonObject();
            client.addProperty("public_id", u.oauthPublicId);
            client.addProperty("secret", u.oauthSecret);
            o.add("oauth_client", client);
        }
        return o;
    }

    /** A list item; readerId non-null adds that reader's readPosition and read_at when saved. */
    public JsonObject storyCompact(Story s, Integer readerId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("title", s.title);
        o.addProperty("created_at", s.createdAt);
        o.addProperty("updated_at", s.updatedAt);
        User author = users.get(s.authorId);
        if (author != null) o.add("author", userJson(author, false));
        o.addProperty("locale", s.locale);
        o.addProperty("rating", s.rating);
        o.addProperty("viewsCount", s.viewsCount);
        o.addProperty("nb_words", s.words());
        o.addProperty("status", s.status);
        int count = 0;
        for (Comment c : comments.values()) if (c.storyId == s.id) count++;
        o.addProperty("commentCount", count);
        o.addProperty("fanFictionId", s.fanFictionId);
        o.addProperty("fanFictionAuthor", s.fanFictionAuthor);
        ReadPosition rp = readerId == null ? null : readPositions.getOrDefault(readerId, Collections.emptyMap()).get(s.id);
        if (rp != null) {
            o.addProperty("readPosition", rp.position);
            o.addProperty("read_at", rp.readAt);
        }
        return o;
    }

    public JsonObject storyFull(Story s, Integer readerId) {
        JsonObject o = storyCompact(s, readerId);
        o.addProperty("resume", s.resume);
        JsonArray genreArray = new JsonArray();
        for (int g : s.genreIds) if (genres.containsKey(g)) genreArray.add(idName(g, genres.get(g).name));
        o.add("genres", genreArray);
        // Top categories, each holding the story's subcategories under it (the app flattens to leaves).
        Map<Integer, JsonObject> tops = new LinkedHashMap<>();
        for (int id : s.categoryIds) {
            Category c = categories.get(id);
            if (c == null) continue;
            if (c.parentId == null) {
                tops.computeIfAbsent(c.id, k -> categoryJson(c));
            } else {
                JsonObject top = tops.computeIfAbsent(c.parentId, k -> categoryJson(categories.get(c.parentId)));
                if (!top.has("sub_categories")) top.add("sub_categories", new JsonArray());
                top.getAsJsonArray("sub_categories").add(categoryJson(c));
            }
        }
        JsonArray categoryArray = new JsonArray();
        for (JsonObject top : tops.values()) categoryArray.add(top);
        o.add("categories", categoryArray);
        JsonArray chapterArray = new JsonArray();
        for (Chapter c : s.chapters) chapterArray.add(chapterJson(c));
        o.add("chapters", chapterArray);
        JsonArray characterArray = new JsonArray();
        for (Map.Entry<Integer, String> c : s.characters.entrySet()) characterArray.add(idName(c.getKey(), c.getValue()));
        o.add("characters", characterArray);
        o.add("medias", s.medias);
        return o;
    }

    public JsonObject chapterJson(Chapter c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("text", c.text);
        o.addProperty("chapterNumber", c.number);
        return o;
    }

    public JsonObject categoryJson(Category c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("title", c.title);
        o.addProperty("nb_stories", storiesIn(c.id));
        if (c.picture != null) o.addProperty("picture", c.picture);
        return o;
    }

    public JsonObject genreJson(Genre g) {
        return idName(g.id, g.name);
    }

    public JsonObject readingListJson(ReadingList l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("name", l.name);
        o.addProperty("created_at", l.createdAt);
        o.addProperty("updated_at", l.updatedAt);
        JsonArray storyArray = new JsonArray();
        for (int id : l.storyIds) if (stories.containsKey(id)) storyArray.add(storyCompact(stories.get(id), null));
        o.add("stories", storyArray);
        o.addProperty("nb_stories", storyArray.size());
        User owner = users.get(l.ownerId);
        if (owner != null) o.add("user", userJson(owner, false));
        return o;
    }

    public JsonObject commentJson(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("text", c.text);
        o.addProperty("created_at", c.createdAt);
        o.addProperty("updated_at", c.updatedAt);
        if (c.chapterId != null) o.addProperty("chapter_id", c.chapterId);
        User author = users.get(c.authorId);
        if (author != null) o.add("author", userJson(author, false));
        return o;
    }

    public JsonObject messageJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("from_user", m.fromUser);
        o.addProperty("to_user", m.toUser);
        o.addProperty("created_at", m.createdAt);
        o.addProperty("message", m.text);
        return o;
    }

    private static JsonObject idName(int id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}

/*
 * Backend stand-in (stubs/server, not part of the app): the /api/v1/ endpoints of the replacement for
 * the StoryHub REST backend, as the app's own calls describe them. Each handler works
 * on the in-memory Store and answers a JSON object: the bare object or {count, results} that the app
 * reads on success, {"code": 200} for mutations, {"code": n, "message": ...} for errors.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Req;

import static stubserver.StubServer.envelope;
import static stubserver.StubServer.error;
import static stubserver.StubServer.ok;

final class Api {
    private Api() { }

    /** A numeric id from a path or parameter; -1 (matching nothing) when it isn't one. */
    private static int id(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean anyIgnoreCase(List<String> values, String s) {
        for (String v : values) if (s != null && v.equalsIgnoreCase(s)) return true;
        return false;
    }

    /** Adds a field's error message to errors.children; returns true (for "invalid" flags). */
    private static boolean fieldError(JsonObject children, String field, String message) {
        JsonObject f = new JsonObject();
        com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
        errors.add(message);
        f.add("errors", errors);
        children.add(field, f);
        return true;
    }

    private static JsonObject validation(Req r, int code, JsonObject children) {
        JsonObject o = error(r, code, code == 409 ? "Already used" : "Validation Failed");
        JsonObject errors = new JsonObject();
        errors.add("children", children);
        o.add("errors", errors);
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // users

    static JsonObject users(StubServer srv, Req r) {
        Store st = srv.store;
        String[] s = r.seg;
        if (r.is("POST", 1)) return register(srv, r);
        if (r.is("GET", 1)) {
            List<JsonObject> all = new ArrayList<>();
            for (Store.User u : st.users.values()) all.add(st.userJson(u, false));
            return envelope(r, all);
        }
        if (r.is("POST", 2) && s[1].equals("login")) return login(st, r);
        if (r.is("POST", 2) && s[1].equals("request_password")) {
            Store.User u = empty(r.p("email")) ? null : st.userByEmail(r.p("email").trim());
            if (u == null) return error(r, 404, "No user with this email");
            st.passwordRequests.add(u.email);
            return StubServer.message(200, "An email to choose a new password has been sent");
        }
        if (s.length < 2 || s.length > 4) return error(r, 404, "No route");
        Store.User u = st.users.get(id(s[1]));
        if (u == null) return error(r, 404, "User not found");
        boolean self = u.id == r.userId;
        if (r.is("GET", 2)) return st.userJson(u, false);
        if (r.is("PUT", 2)) return self ? editUser(srv, r, u) : error(r, 403, "You can only edit your own profile");
        if (s.length < 3) return error(r, 405, "Method not allowed");
        String what = s[2];
        if (r.is("GET", 3)) {
            List<JsonObject> list = new ArrayList<>();
            switch (what) {
                case "follow":
                    for (int id : st.following(u.id)) if (st.users.containsKey(id)) list.add(st.userJson(st.users.get(id), false));
                    return envelope(r, list);
                case "followers":
                    for (int id : st.followers(u.id)) list.add(st.userJson(st.users.get(id), false));
                    return envelope(r, list);
                case "reading-lists":
                    for (Store.ReadingList l : st.listsOf(u.id)) list.add(st.readingListJson(l));
                    return envelope(r, list);
                case "ban-users":
                    if (!self) return error(r, 403, "Not your account");
                    for (int id : st.blocked(u.id)) if (st.users.containsKey(id)) list.add(st.userJson(st.users.get(id), false));
                    return envelope(r, list);
                case "messages":
                    return self ? messages(st, r, u) : error(r, 403, "Not your account");
                default:
                    return error(r, 404, "No route");
            }
        }
        if (!self) return error(r, 403, "Not your account");
        if ((what.equals("follow") || what.equals("ban-users")) && s.length == 4) {
            Store.User other = st.users.get(id(s[3]));
            if (other == null) return error(r, 404, "User not found");
            if (other.id == u.id) return error(r, 400, "Not with yourself");
            java.util.Set<Integer> set = what.equals("follow") ? st.following(u.id) : st.blocked(u.id);
            if (r.method.equals("POST")) set.add(other.id);
            else if (r.method.equals("DELETE")) set.remove(other.id);
            else return error(r, 405, "Method not allowed");
            return ok();
        }
        if (what.equals("devices")) {
            Map<String, Store.Device> mine = st.devices.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
            String deviceId = s.length == 4 ? s[3] : r.p("device");
            if (r.is("DELETE", 4)) return mine.remove(deviceId) != null ? ok() : error(r, 404, "Unknown device");
            if (!(r.is("POST", 3) || r.is("PUT", 4))) return error(r, 405, "Method not allowed");
            if (empty(deviceId) || empty(r.p("token"))) return error(r, 400, "token and device are required");
            Store.Device d = mine.computeIfAbsent(deviceId, k -> new Store.Device());
            d.deviceId = deviceId;
            d.token = r.p("token");
            d.platform = r.p("platform");
            return ok();
        }
        if (what.equals("messages")) return postOrDeleteMessage(st, r, u);
        return error(r, 404, "No route");
    }

    /**
     * Checks username, email and picture_file of a registration (u null: all required) or of a profile
     * edit of u (only the fields sent). Fills errors.children; true when a value is invalid, not just taken.
     */
    private static boolean checkProfile(Store st, Req r, Store.User u, JsonObject children) {
        boolean invalid = false;
        String username = r.p("username"), email = r.p("email");
        if (u == null || username != null) {
            Store.User other = empty(username) ? null : st.userByName(username.trim());
            if (empty(username)) invalid = fieldError(children, "username", "This value should not be blank.");
            else if (other != null && other != u) fieldError(children, "username", "This username is already used.");
        }
        if (u == null || email != null) {
            Store.User other = empty(email) ? null : st.userByEmail(email.trim());
            if (empty(email) || !email.contains("@")) invalid = fieldError(children, "email", "This value is not a valid email address.");
            else if (other != null && other != u) fieldError(children, "email", "This email is already used.");
        }
        if (r.p("picture_file") != null && StubServer.decodePicture(r.p("picture_file")) == null) {
            invalid = fieldError(children, "picture_file", "This file is not a valid image.");
        }
        return invalid;
    }

    private static JsonObject register(StubServer srv, Req r) {
        Store st = srv.store;
        JsonObject children = new JsonObject();
        boolean invalid = checkProfile(st, r, null, children);
        if (empty(r.p("plainPassword"))) invalid = fieldError(children, "plainPassword", "This value should not be blank.");
        // A used username or email alone gives 409; any invalid value gives 400. Both carry errors.children.
        if (children.size() > 0) return validation(r, invalid ? 400 : 409, children);
        Store.User u = new Store.User();
        u.id = st.newId();
        u.username = r.p("username").trim();
        u.email = r.p("email").trim();
        u.password = r.p("plainPassword");
        u.firstname = r.body.getOrDefault("firstname", "");
        u.lastname = r.body.getOrDefault("lastname", "");
        u.locale = r.p("locale");
        u.timezone = r.p("timezone");
        u.accountType = r.p("account_type");
        u.facebookUid = r.p("facebookUid");
        u.createdAt = u.updatedAt = Store.now();
        u.oauthPublicId = u.id + "_" + srv.randomHex(12);
        u.oauthSecret = srv.randomHex(20);
        st.users.put(u.id, u);
        if (r.p("picture_file") != null) srv.savePicture(u, StubServer.decodePicture(r.p("picture_file")));
        r.status = 201;
        return st.userJson(u, true);
    }

    private static JsonObject login(Store st, Req r) {
        String login = r.p("login");
        Store.User u = empty(login) ? null : st.userByName(login.trim());
        if (u == null && !empty(login)) u = st.userByEmail(login.trim());
        if (u == null) return error(r, 404, "User does not exist");
        if (!u.enabled) return error(r, 401, "Account disabled");
        if (u.password == null || !u.password.equals(r.p("password"))) return error(r, 400, "Bad credentials");
        return st.userJson(u, true);
    }

    private static JsonObject editUser(StubServer srv, Req r, Store.User u) {
        JsonObject children = new JsonObject();
        checkProfile(srv.store, r, u, children);
        if (children.size() > 0) return validation(r, 400, children);
        String username = r.p("username"), email = r.p("email");
        byte[] picture = StubServer.decodePicture(r.p("picture_file"));
        if (username != null) u.username = username.trim();
        if (email != null) u.email = email.trim();
        if (r.p("firstname") != null) u.firstname = r.p("firstname");
        if (r.p("lastname") != null) u.lastname = r.p("lastname");
        if (picture != null) srv.savePicture(u, picture);
        u.updatedAt = Store.now();
        return srv.store.userJson(u, false);
    }

    // ---------------------------------------------------------------------------------------------
    // messages

    private static JsonObject messages(Store st, Req r, Store.User u) {
        long start = 0;
        try {
            if (r.q("created_start") != null) start = Long.parseLong(r.q("created_start"));
        } catch (NumberFormatException e) {
            return error(r, 400, "created_start must be a Unix time in seconds");
        }
        List<JsonObject> list = new ArrayList<>();
        for (Store.Message m : st.messages.values()) {
            if ((m.fromUser == u.id || m.toUser == u.id) && !m.deletedFor.contains(u.id) && m.createdAt >= start) {
                list.add(st.messageJson(m));
            }
        }
        if (r.q("sort_field") == null) StubServer.sort(list, "created_at", "asc");
        return envelope(r, list);
    }

    private static JsonObject postOrDeleteMessage(Store st, Req r, Store.User u) {
        if (r.is("POST", 3)) {
            Store.User to = st.users.get(id(r.p("to_user")));
            // 400 is what the app reads as "blocked", so other refusals use other codes.
            if (to == null) return error(r, 404, "Unknown receiver");
            if (to.id == u.id) return error(r, 422, "You can't write to yourself");
            if (empty(r.p("message"))) return error(r, 422, "The message is empty");
            if (st.blocked(to.id).contains(u.id) || st.blocked(u.id).contains(to.id)) {
                return error(r, 400, "You can't send a message to this user");
            }
            Store.Message m = new Store.Message();
            m.id = st.newId();
            m.fromUser = u.id;
            m.toUser = to.id;
            m.text = r.p("message");
            m.createdAt = Store.now();
            st.messages.put(m.id, m);
            JsonObject o = ok();
            o.addProperty("id", m.id);
            o.addProperty("created_at", m.createdAt);
            return o;
        }
        if (r.is("DELETE", 4)) {
            Store.Message m = st.messages.get(id(r.seg[3]));
            if (m == null) return error(r, 404, "Message not found");
            if (m.fromUser != u.id && m.toUser != u.id) return error(r, 403, "Not your message");
            if (!m.deletedFor.add(u.id)) return error(r, 410, "Message already deleted");
            JsonObject o = ok();
            o.addProperty("success", true);
            return o;
        }
        if (r.is("DELETE", 3)) {
            int partner = id(r.p("user"));
            if (!st.users.containsKey(partner)) return error(r, 404, "Unknown user");
            int n = 0;
            for (Store.Message m : st.messages.values()) {
                boolean between = (m.fromUser == u.id && m.toUser == partner) || (m.toUser == u.id && m.fromUser == partner);
                if (between && m.deletedFor.add(u.id)) n++;
            }
            JsonObject o = ok();
            o.addProperty("success", true);
            o.addProperty("deleted", n);
            return o;
        }
        return error(r, 405, "Method not allowed");
    }

    // ---------------------------------------------------------------------------------------------
    // stories and comments

    /** The stories that match the filters of GET stories (all values of one key are alternatives). */
    static List<Store.Story> filter(Store st, Req r) {
        List<Store.Story> out = new ArrayList<>();
        Store.ReadingList list = st.readingLists.get(id(r.q("reading_list_id")));
        for (Store.Story s : st.stories.values()) {
            Store.User author = st.users.get(s.authorId);
            String authorName = author == null ? null : author.username;
            if (!r.qs("category_id").isEmpty()) {
                boolean in = false;
                for (String c : r.qs("category_id")) if (st.inCategory(s, id(c))) in = true;
                if (!in) continue;
            }
            if (r.q("reading_list_id") != null && (list == null || !list.storyIds.contains(s.id))) continue;
            if (!r.qs("genres_id").isEmpty()) {
                boolean in = false;
                for (String g : r.qs("genres_id")) if (s.genreIds.contains(id(g))) in = true;
                if (!in) continue;
            }
            if (!r.qs("locale").isEmpty() && !anyIgnoreCase(r.qs("locale"), s.locale)) continue;
            if (!r.qs("rating").isEmpty() && !anyIgnoreCase(r.qs("rating"), s.rating)) continue;
            if (!r.qs("status").isEmpty() && !anyIgnoreCase(r.qs("status"), s.status)) continue;
            if (!r.qs("fanFictionAuthor").isEmpty()
                    && !anyIgnoreCase(r.qs("fanFictionAuthor"), s.fanFictionAuthor) && !anyIgnoreCase(r.qs("fanFictionAuthor"), authorName)) continue;
            String text = r.q("text");
            if (!empty(text)) {
                String t = text.trim().toLowerCase();
                String hay = (s.title + "\n" + s.resume + "\n" + s.fanFictionAuthor + "\n" + authorName).toLowerCase();
                if (!hay.contains(t)) continue;
            }
            out.add(s);
        }
        return out;
    }

    static JsonObject stories(StubServer srv, Req r) {
        Store st = srv.store;
        String[] s = r.seg;
        if (r.is("GET", 1)) {
            List<JsonObject> list = new ArrayList<>();
            for (Store.Story story : filter(st, r)) list.add(st.storyCompact(story, null));
            return envelope(r, list);
        }
        Store.Story story = st.stories.get(id(s[1]));
        if (story == null) return error(r, 404, "Story not found");
        if (r.is("GET", 2)) {
            story.viewsCount++;
            return st.storyFull(story, r.userId);
        }
        if (s.length >= 3 && s[2].equals("chapters") && r.is("GET", 4)) {
            for (Store.Chapter c : story.chapters) {
                if (String.valueOf(c.id).equals(s[3])) {
                    JsonObject o = st.chapterJson(c);
                    List<JsonObject> list = new ArrayList<>();
                    for (Store.Comment cm : st.comments.values()) if (cm.storyId == story.id && Integer.valueOf(c.id).equals(cm.chapterId)) list.add(st.commentJson(cm));
                    o.add("comments", StubServer.array(list));
                    return o;
                }
            }
            return error(r, 404, "Chapter not found");
        }
        if (s.length < 3 || s.length > 4 || !s[2].equals("comments")) return error(r, 404, "No route");
        if (r.is("GET", 3)) {
            List<JsonObject> list = new ArrayList<>();
            for (Store.Comment cm : st.comments.values()) if (cm.storyId == story.id) list.add(st.commentJson(cm));
            return envelope(r, list);
        }
        Integer chapterId = null;
        if (!empty(r.p("chapter_id"))) {
            for (Store.Chapter c : story.chapters) if (String.valueOf(c.id).equals(r.p("chapter_id").trim())) chapterId = c.id;
            if (chapterId == null) return error(r, 404, "Chapter not found in this story");
        }
        if (r.is("POST", 3)) {
            if (empty(r.p("text"))) return error(r, 400, "The comment is empty");
            Store.Comment c = new Store.Comment();
            c.id = st.newId();
            c.storyId = story.id;
            c.chapterId = chapterId;
            c.authorId = r.userId;
            c.text = r.p("text");
            c.createdAt = Store.now();
            st.comments.put(c.id, c);
            JsonObject o = ok();
            o.addProperty("id", c.id);
            return o;
        }
        Store.Comment c = s.length == 4 ? st.comments.get(id(s[3])) : null;
        if (c == null || c.storyId != story.id) return error(r, 404, "Comment not found");
        if (r.is("PUT", 4)) {
            if (c.authorId != r.userId) return error(r, 403, "Not your comment");
            if (empty(r.p("text"))) return error(r, 400, "The comment is empty");
            c.text = r.p("text");
            if (r.p("chapter_id") != null) c.chapterId = chapterId;
            c.updatedAt = Store.now();
            return ok();
        }
        if (r.is("DELETE", 4)) {
            if (c.authorId != r.userId && story.authorId != r.userId) return error(r, 403, "Not your comment");
            st.comments.remove(c.id);
            return ok();
        }
        return error(r, 405, "Method not allowed");
    }

    // ---------------------------------------------------------------------------------------------
    // library and reading positions

    static JsonObject library(StubServer srv, Req r) {
        Store st = srv.store;
        Map<Integer, Long> mine = st.library.computeIfAbsent(r.userId, k -> new LinkedHashMap<>());
        if (r.is("GET", 1)) {
            List<JsonObject> list = new ArrayList<>();
            for (int storyId : mine.keySet()) if (st.stories.containsKey(storyId)) list.add(st.storyCompact(st.stories.get(storyId), r.userId));
            return envelope(r, list);
        }
        if (r.seg.length != 2) return error(r, 404, "No route");
        Store.Story story = st.stories.get(id(r.seg[1]));
        if (story == null) return error(r, 404, "Story not found");
        switch (r.method) {
            case "POST":
                mine.putIfAbsent(story.id, Store.now());
                return ok();
            case "DELETE":
                mine.remove(story.id);
                return ok();
            case "PUT":
                Store.ReadPosition rp = new Store.ReadPosition();
                try {
                    rp.position = Integer.parseInt(r.p("readPosition").trim());
                    rp.readAt = r.p("read_at") == null ? Store.now() : Long.parseLong(r.p("read_at").trim());
                } catch (Exception e) {
                    return error(r, 400, "readPosition and read_at must be numbers");
                }
                st.readPositions.computeIfAbsent(r.userId, k -> new LinkedHashMap<>()).put(story.id, rp);
                return ok();
            default:
                return error(r, 405, "Method not allowed");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // reading lists

    static JsonObject readingLists(StubServer srv, Req r) {
        Store st = srv.store;
        if (r.is("GET", 1)) {
            List<JsonObject> list = new ArrayList<>();
            for (Store.ReadingList l : st.readingLists.values()) list.add(st.readingListJson(l));
            return envelope(r, list);
        }
        if (r.is("POST", 1)) {
            String name = r.p("name");
            if (empty(name)) return error(r, 400, "The name is empty");
            for (Store.ReadingList l : st.listsOf(r.userId)) {
                if (l.name.equalsIgnoreCase(name.trim())) return error(r, 409, "A reading list with this name already exists");
            }
            Store.ReadingList l = new Store.ReadingList();
            l.id = st.newId();
            l.ownerId = r.userId;
            l.name = name.trim();
            l.createdAt = l.updatedAt = Store.now();
            st.readingLists.put(l.id, l);
            r.status = 201;
            return st.readingListJson(l);
        }
        if (r.seg.length < 2 || r.seg.length > 3) return error(r, 404, "No route");
        Store.ReadingList l = st.readingLists.get(id(r.seg[1]));
        if (l == null) return error(r, 404, "Reading list not found");
        if (r.is("GET", 2)) return st.readingListJson(l);
        if (l.ownerId != r.userId) return error(r, 403, "Not your reading list");
        if (r.is("DELETE", 2)) {
            st.readingLists.remove(l.id);
            return ok();
        }
        if (r.seg.length == 3) {
            Store.Story story = st.stories.get(id(r.seg[2]));
            if (story == null) return error(r, 404, "Story not found");
            if (r.method.equals("POST") && !l.storyIds.contains(story.id)) l.storyIds.add(story.id);
            else if (r.method.equals("DELETE")) l.storyIds.remove(Integer.valueOf(story.id));
            else if (!r.method.equals("POST")) return error(r, 405, "Method not allowed");
            l.updatedAt = Store.now();
            return st.readingListJson(l);
        }
        return error(r, 405, "Method not allowed");
    }

    // ---------------------------------------------------------------------------------------------
    // categories, genres, search

    static JsonObject categories(StubServer srv, Req r) {
        Store st = srv.store;
        List<JsonObject> list = new ArrayList<>();
        if (r.is("GET", 1)) {
            for (Store.Category c : st.categories.values()) if (c.parentId == null) list.add(st.categoryJson(c));
            return envelope(r, list);
        }
        if (r.is("GET", 3) && r.seg[2].equals("subcategories")) {
            Store.Category parent = st.categories.get(id(r.seg[1]));
            if (parent == null) return error(r, 404, "Category not found");
            for (Store.Category c : st.categories.values()) if (Integer.valueOf(parent.id).equals(c.parentId)) list.add(st.categoryJson(c));
            return envelope(r, list);
        }
        return error(r, 404, "No route");
    }

    static JsonObject genres(StubServer srv, Req r) {
        if (!r.is("GET", 1)) return error(r, 404, "No route");
        List<JsonObject> list = new ArrayList<>();
        for (Store.Genre g : srv.store.genres.values()) list.add(srv.store.genreJson(g));
        return envelope(r, list);
    }

    /** GET search: name matched in each type, types[] narrowing; no envelope, one array per type. */
    static JsonObject search(StubServer srv, Req r) {
        if (!r.is("GET", 1)) return error(r, 404, "No route");
        Store st = srv.store;
        String q = r.q("name") == null ? "" : r.q("name").trim().toLowerCase();
        List<String> types = r.qs("types");
        Map<String, List<JsonObject>> found = new LinkedHashMap<>();
        for (String t : new String[] {"users", "stories", "reading_lists", "categories"}) {
            if (types.isEmpty() || types.contains(t)) found.put(t, new ArrayList<>());
        }
        if (found.containsKey("users")) {
            for (Store.User u : st.users.values()) {
                if ((u.username + "\n" + u.firstname + " " + u.lastname).toLowerCase().contains(q)) found.get("users").add(st.userJson(u, false));
            }
        }
        if (found.containsKey("stories")) {
            for (Store.Story s : st.stories.values()) {
                Store.User a = st.users.get(s.authorId);
                if ((s.title + "\n" + s.fanFictionAuthor + "\n" + (a == null ? "" : a.username)).toLowerCase().contains(q)) {
                    found.get("stories").add(st.storyCompact(s, null));
                }
            }
        }
        if (found.containsKey("reading_lists")) {
            for (Store.ReadingList l : st.readingLists.values()) if (l.name.toLowerCase().contains(q)) found.get("reading_lists").add(st.readingListJson(l));
        }
        if (found.containsKey("categories")) {
            for (Store.Category c : st.categories.values()) if (c.title.toLowerCase().contains(q)) found.get("categories").add(st.categoryJson(c));
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, List<JsonObject>> e : found.entrySet()) {
            StubServer.sort(e.getValue(), r.q("sort_field"), r.q("sort_order"));
            o.add(e.getKey(), StubServer.array(StubServer.page(r, e.getValue())));
        }
        return o;
    }
}

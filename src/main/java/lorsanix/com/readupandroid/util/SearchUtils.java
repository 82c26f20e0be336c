/*
 * Runs API searches on a newly started thread per call and hands the outcome back through a Bolts
 * TaskCompletionSource. The cancellation token is checked twice, before the request and after the
 * blocking TokenHelper.doCall returns, and either check ends in a cancelled Task. Being offline,
 * hitting an exception, or finding nothing all resolve the Task with null instead of faulting it,
 * so callers only need to test for cancellation and a null result. The TYPE_ constants serve both
 * as the types asked for in the search URL and as the keys read back from the JSON answer.
 */
package lorsanix.com.readupandroid.util;

import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.model.Category;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Searchable;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.User;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.ui.BaseApplication;

import timber.log.Timber;

public class SearchUtils {
    public static final String TYPE_USERS = "users";
    public static final String TYPE_STORIES = "stories";
    public static final String TYPE_READING_LISTS = "reading_lists";
    public static final String TYPE_CATEGORIES = "categories";

    private SearchUtils() { }

    /**
     * Searches users only, with no sort or order, limit 10 and offset 0. Each path below completes
     * the source once: cancelled, with the parsed users, or with null.
     */
    public static Task<List<User>> searchUsersAsync(final CancellationToken cancellationToken, final String value) {
        final TaskCompletionSource<List<User>> tcs = new TaskCompletionSource<>();

        Thread thread = new Thread() {
            @Override
            public void run() {
                // A cancel requested before the thread runs skips the request altogether.
                if (cancellationToken.isCancellationRequested()) {
                    Timber.d("Cancel search for: " + value);
                    tcs.setCancelled();
                }
                else {
                    if (!Utils.isNetworkConnection()) {
                        Timber.e("Failed to search: offline or invalid user");
                        tcs.setResult(null);
                        return;
                    }

                    try {
                        Builders.Any.F requestBuilder = Ion.with(BaseApplication.getAppContext())
                                .load(UrlHelper.getSearchUrl(value, null, null, 10, 0, new String[]{TYPE_USERS}));
                        // Blocks this thread until the answer arrives; a null answer throws at
                        // result.has below and the catch turns it into a null result.
                        JsonObject result = TokenHelper.doCall(requestBuilder);

                        // A cancel requested while the request was in flight discards its answer
                        // and reports cancellation instead of a result.
                        if (cancellationToken.isCancellationRequested()) {
                            Timber.d("Force Cancel search for: " + value);
                            requestBuilder.asJsonObject().cancel(true);
                            tcs.setCancelled();
                        }
                        else {
                            // A missing or non-array users key gives null, the same as no matches.
                            if (result.has(TYPE_USERS) && result.get(TYPE_USERS).isJsonArray()) {
                                tcs.setResult(ApiParser.parseListOfUsers(result.get(TYPE_USERS).getAsJsonArray()));
                            }
                            else {
                                Timber.i("No users found");
                                tcs.setResult(null);
                            }
                        }
                    } catch (Exception e) {
                        Timber.e("Failed to retrieve users: " + e.getMessage());
                        tcs.setResult(null);
                    }
                }
            }
        };
        thread.start();

        return tcs.getTask();
    }

    /**
     * Builds the URL from every argument and merges the answer's sections into one list of
     * Searchable wrappers, each tagged with its kind.
     */
    public static Task<List<Searchable>> searchAsync(final CancellationToken cancellationToken, final String value, final String sort, final String order, final int limit, final int offset, final String[] requiredFields) {
        final TaskCompletionSource<List<Searchable>> tcs = new TaskCompletionSource<>();

        Thread thread = new Thread() {
            @Override
            public void run() {
                if (cancellationToken.isCancellationRequested()) {
                    Timber.d("Cancel search for: " + value);
                    tcs.setCancelled();
                } else {
                    // Unlike searchUsersAsync there is no early return; the else branch is what
                    // keeps the request from running while offline.
                    if (!Utils.isNetworkConnection()) {
                        Timber.e("Failed to search: offline");
                        tcs.setResult(null);
                    } else {
                        try {
                            Builders.Any.F requestBuilder = Ion.with(BaseApplication.getAppContext())
                                    .load(UrlHelper.getSearchUrl(value, sort, order, limit, offset, requiredFields));
                            JsonObject result = TokenHelper.doCall(requestBuilder);

                            if (cancellationToken.isCancellationRequested()) {
                                Timber.d("Force Cancel search for: " + value);
                                requestBuilder.asJsonObject().cancel(true);
                                tcs.setCancelled();
                            } else {
                                // Sections are appended in a fixed order, users, stories, reading
                                // lists, then categories, whatever order requiredFields used. For
                                // example an answer with two users and one category yields three
                                // entries: the two users followed by the category.
                                List<Searchable> results = new ArrayList<>();

                                if (result.has(TYPE_USERS) && result.get(TYPE_USERS).isJsonArray()) {
                                    List<User> users = ApiParser.parseListOfUsers(result.get(TYPE_USERS).getAsJsonArray());
                                    if (users != null && !users.isEmpty()) {
                                        for (User user : users) {
                                            results.add(new Searchable(Searchable.TYPE_USER, user));
                                        }
                                    }
                                }

                                if (result.has(TYPE_STORIES) && result.get(TYPE_STORIES).isJsonArray()) {
                                    List<Story> stories = ApiParser.parseCompactStories(result.get(TYPE_STORIES).getAsJsonArray());
                                    if (stories != null && !stories.isEmpty()) {
                                        for (Story story : stories) {
                                            results.add(new Searchable(Searchable.TYPE_STORY, story));
                                        }
                                    }
                                }

                                if (result.has(TYPE_READING_LISTS) && result.get(TYPE_READING_LISTS).isJsonArray()) {
                                    List<ReadingList> readingLists = ApiParser.parseReadingLists(result.get(TYPE_READING_LISTS).getAsJsonArray());
                                    if (readingLists != null && !readingLists.isEmpty()) {
                                        for (ReadingList readingList : readingLists) {
                                            results.add(new Searchable(Searchable.TYPE_READING_LIST, readingList));
                                        }
                                    }
                                }

                                if (result.has(TYPE_CATEGORIES) && result.get(TYPE_CATEGORIES).isJsonArray()) {
                                    List<Category> categories = ApiParser.parseCategories(result.get(TYPE_CATEGORIES).getAsJsonArray(), null);
                                    if (categories != null && !categories.isEmpty()) {
                                        for (Category category : categories) {
                                            results.add(new Searchable(Searchable.TYPE_CATEGORY, category));
                                        }
                                    }
                                }

                                // An empty merge is reported as null, not as an empty list, so the
                                // result alone does not tell no matches apart from offline or an
                                // error.
                                if (results.isEmpty()) {
                                    Timber.i("No results found");
                                    tcs.setResult(null);
                                } else {
                                    tcs.setResult(results);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in the request or the parsing, including the one from
                            // a null answer, resolves with null rather than faulting the Task.
                            Timber.e("Failed to retrieve search results: " + e.getMessage());
                            tcs.setResult(null);
                        }
                    }
                }
            }
        };
        // Each call starts its own Thread; the Task is returned at once and completes from that
        // thread.
        thread.start();

        return tcs.getTask();
    }
}

/*
 * Wraps the reading-list endpoints of the API in Bolts Tasks that run the blocking
 * TokenHelper.doCall on a background thread, plus one fire-and-forget delete that reports through
 * toasts and the event bus. Each Task-returning method checks the network first and, when offline,
 * faults its Task by throwing a bare RuntimeException. The bulk add and remove methods start one
 * single-story task per id, join them with Task.whenAll and flatten the nested Task through
 * UNWRAP. Only fetchReadingLists touches shared state: it writes the lists to the database and to
 * the current user held by AppData.
 */
package lorsanix.com.readupandroid.util;

import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.ReadingList;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.events.ReadingListRemoved;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;

import timber.log.Timber;

public class ReadingListUtils {

    private ReadingListUtils() { }

    /** Waits for the inner Task of the per-story requests. */
    private static final Continuation<Task<Void>, Task<Void>> UNWRAP = new Continuation<Task<Void>, Task<Void>>() {
        @Override
        public Task<Void> then(Task<Task<Void>> task) throws Exception {
            return task.getResult();
        }
    };

    /**
     * Posts the new name and resolves to the parsed list, or to null when the server gives no body
     * or answers with code 409. A conflict is not a fault and only shows a toast, so callers must
     * treat a null result as a failed creation.
     */
    public static Task<ReadingList> createReadingList(final String name) {
        return Task.callInBackground(new Callable<ReadingList>() {
            @Override
            public ReadingList call() throws Exception {
                if (!Utils.isNetworkConnection()) {
                    Timber.e("Failed to create reading list: offline");
                    throw new RuntimeException();
                }

                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext())
                        .load("POST", UrlHelper.getReadingListUrl())
                        .setBodyParameter("name", name));

                ReadingList readingList = null;
                if (result != null) {
                    if (result.has("code") && result.get("code").getAsInt() == 409) {
                        Utils.showToast(BaseApplication.getAppContext(), R.string.add_reading_list_existent);
                    }
                    else {
                        readingList = ApiParser.parseReadingList(result);
                    }
                }
                return readingList;
            }
        });
    }

    /**
     * Needs both a connection and a non-empty current user id, otherwise the Task faults. A null
     * parse leaves the database and the user untouched while the Task still succeeds, so success
     * does not prove the lists were refreshed.
     */
    public static Task<Void> fetchReadingLists() {
        return Task.callInBackground(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                if (!Utils.isNetworkConnection() || TextUtils.isEmpty(AppData.getCurrentId())) {
                    Timber.e("Failed to download reading lists: offline or invalid user");
                    throw new RuntimeException();
                }

                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext())
                        .load(UrlHelper.getUserReadingListsUrl(AppData.getCurrentId())));

                List<ReadingList> readingLists = ApiParser.parseReadingLists(result);
                if (readingLists != null) {
                    // The owner is set before saving so that each stored list carries the current
                    // user.
                    for (ReadingList readingList : readingLists) {
                        readingList.setOwner(AppData.getCurrentUser());
                    }

                    // Persisted first, then the same List instance replaces the user's in-memory
                    // lists.
                    DbUtils.ReadingListsAdapter.saveAll(readingLists);
                    AppData.getCurrentUser().setReadingLists(readingLists);

                    Timber.i("Reading Lists updated successfully: " + readingLists.size());
                }
                return null;
            }
        });
    }

    /**
     * Sends one request per story, all running in parallel. The returned Task completes once every
     * request has finished, and faults if any single request fails.
     */
    public static Task<Void> addStoriesToReadingList(final String readingListId, final List<String> storyIds) {
        // Only the reading-list id is checked here; each story request repeats the network check
        // itself.
        return Task.callInBackground(new Callable<Task<Void>>() {
            @Override
            public Task<Void> call() throws Exception {
                if (!Utils.isNetworkConnection() || TextUtils.isEmpty(readingListId)) {
                    Timber.e("Failed to add stories to reading lists: offline or invalid reading list");
                    throw new RuntimeException();
                }

                List<Task<Void>> tasks = new ArrayList<>();
                // Empty ids are skipped; if the list is empty or every id is empty, whenAll
                // receives no tasks and the result succeeds at once. A null storyIds throws here
                // and faults the Task.
                for (String storyId : storyIds) {
                    if (!TextUtils.isEmpty(storyId)) {
                        tasks.add(addStoryToReadingList(readingListId, storyId));
                    }
                }

                // whenAll completes only after every request has completed, not at the first
                // failure.
                return Task.whenAll(tasks);
            }
        }).onSuccessTask(UNWRAP);
    }

    /**
     * Succeeds only when the server answers with a reading list that contains the story; any other
     * outcome, including a null or unparsable answer, falls through to the throw and faults the
     * Task.
     */
    public static Task<Void> addStoryToReadingList(final String readingListId, final String storyId) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!Utils.isNetworkConnection()) {
                    Timber.e("Failed to add story to reading list: offline");
                    throw new RuntimeException();
                }

                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext())
                        .load("POST", UrlHelper.getReadingListStoryUrl(readingListId, storyId)));

                if (result != null) {
                    ReadingList readingList = ApiParser.parseReadingList(result);

                    if (readingList != null && readingList.getStories() != null) {
                        // Ids are compared case-insensitively, so a request for "ab12" is
                        // satisfied by a returned story with id "AB12". Null stories and null ids
                        // are skipped rather than ending the match.
                        for (Story story : readingList.getStories()) {
                            if (story != null
                                    && story.getId() != null && story.getId().equalsIgnoreCase(storyId)) {
                                return null;
                            }
                        }
                    }
                }
                // The answer does not hold the story, so the add failed
                Timber.e("Failed to add story " + storyId + " to reading list " + readingListId);
                throw new RuntimeException();
            }
        });
    }

    /**
     * Same shape as addStoriesToReadingList: the returned Task tracks the actual DELETE requests.
     */
    public static Task<Void> removeStoriesFromReadingList(final String readingListId, final List<String> storyIds) {
        // Same fan-out as adding, but the per-story tasks here fault only when offline or when
        // doCall throws, since removeStoryFromReadingList accepts any answer.
        return Task.callInBackground(new Callable<Task<Void>>() {
            @Override
            public Task<Void> call() throws Exception {
                if (!Utils.isNetworkConnection() || TextUtils.isEmpty(readingListId)) {
                    Timber.e("Failed to remove stories from reading lists: offline or invalid reading list");
                    throw new RuntimeException();
                }

                List<Task<Void>> tasks = new ArrayList<>();
                for (String storyId : storyIds) {
                    if (!TextUtils.isEmpty(storyId)) {
                        tasks.add(removeStoryFromReadingList(readingListId, storyId));
                    }
                }

                return Task.whenAll(tasks);
            }
        }).onSuccessTask(UNWRAP);
    }

    /**
     * Unlike the add path, the response is used only for a log line: a null or unparsable answer
     * still completes the Task successfully.
     */
    public static Task<Void> removeStoryFromReadingList(final String readingListId, final String storyId) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!Utils.isNetworkConnection()) {
                    Timber.e("Failed to remove story to reading list: offline");
                    throw new RuntimeException();
                }

                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext())
                        .load("DELETE", UrlHelper.getReadingListStoryUrl(readingListId, storyId)));

                if (result != null) {
                    ReadingList readingList = ApiParser.parseReadingList(result);

                    if (readingList != null) {
                        Timber.i("Story removed from the reading list " + readingListId + " successfully");
                    }
                }
                return null;
            }
        });
    }

    /**
     * A null list shows the generic API error toast instead of reaching the id overload.
     */
    public static void removeReadingList(final ReadingList readingList) {
        if (readingList == null) {
            Timber.e("Invalid reading list");
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
        else {
            removeReadingList(readingList.getId());
        }
    }

    /**
     * Runs its checks and toasts on the calling thread and returns at once; the outcome arrives
     * only through the callback, as a toast and, on success, a ReadingListRemoved event.
     */
    public static void removeReadingList(final String id) {
        if (!Utils.isNetworkConnection()) {
            Timber.e("Could not make get reading lists request");
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_app_offline);
        }
        else if (TextUtils.isEmpty(id)) {
            Timber.e("Invalid reading list id");
            Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
        }
        else {
            try {
                // The catch below covers only exceptions thrown while this call builds or starts
                // the request; errors reported later reach onCompleted as e.
                TokenHelper.doCallAsync(Ion.with(BaseApplication.getAppContext())
                                .load("DELETE", UrlHelper.getReadingListUrl(id)),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    Timber.e("Error removing reading list: " + e.getMessage());
                                    Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                } else if (result != null && result.has("code")) {
                                    if (result.get("code").getAsInt() == 200) {
                                        Utils.showToast(BaseApplication.getAppContext(), R.string.reading_list_remove_success);
                                        // Fetched before the delete so the event is built from the
                                        // stored list rather than from a lookup made after its
                                        // removal.
                                        ReadingList readingList = DbUtils.ReadingListsAdapter.get(id);
                                        DbUtils.ReadingListsAdapter.delete(id);
                                        BusProvider.getBus().post(new ReadingListRemoved(readingList));
                                    } else {
                                        Timber.e("Failed to remove reading list" + (result.has("message") ? ": " + result.get("message") : ""));
                                        Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                Timber.e("Failed to make api call: " + e.getMessage());
                Utils.showToast(BaseApplication.getAppContext(), R.string.error_api_call);
            }
        }
    }
}

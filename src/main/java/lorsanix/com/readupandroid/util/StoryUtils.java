package lorsanix.com.readupandroid.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Genre;
import lorsanix.com.readupandroid.model.Story;
import lorsanix.com.readupandroid.model.events.StoryRefreshed;
import lorsanix.com.readupandroid.network.TokenHelper;
import lorsanix.com.readupandroid.network.UrlHelper;
import lorsanix.com.readupandroid.provider.ApiParser;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.activity.ReaderActivity;

import timber.log.Timber;

/**
 * <p>
 * Helper class used to interract with Stories
 * </p>
 */
public class StoryUtils {

    /**
     * Each value is sent verbatim as a request parameter name, including any trailing [], so
     * changing a string changes what the server receives.
     */
    public static final String AUTHOR_ID = "author_id";

    public static final String CATEGORY_ID = "category_id";

    public static final String GENRE_ID = "genres_id[]";

    public static final String TEXT = "text";

    public static final String LOCALE = "locale[]";

    public static final String RATING = "rating[]";

    public static final String CROSSOVER_IDS = "categories_id[]";

    public static final String CHARACTER_IDS = "characters_id";

    public static final String SORT_FIELD = "sort_field";

    public static final String SORT_ORDER = "sort_order";

    public static final String FAN_FICTION_AUTHOR = "fanFictionAuthor[]";

    public static final String STATUS = "status[]";

    public static final String READING_LIST_ID = "reading_list_id";

    public static final String LIMIT = "limit";

    public static final String OFFSET = "offset";

    public static final String SEARCH_FIELD = "SearchFieldKey";

    public static final String SEARCH_QUERY = "SearchQueryKey";

    // prevent instantiation
    private StoryUtils() {
    }

    /**
     * Fetch story list from local database
     *
     * @return <code>Task<List<Story>></code> async task casting a list of stories
     */
    public static Task<List<Story>> fetchDbStoriesAsync() {
        // A null or empty local list faults the task instead of returning an empty list, so
        // callers must treat a faulted task as "no stored stories".
        return Task.callInBackground(new Callable<List<Story>>() {
            @Override
            public List<Story> call() throws Exception {
                Timber.i("Getting DB stories");

                List<Story> list = DbUtils.StoriesAdapter.getDbAll();
                if (list == null || list.isEmpty()) {
                    // propagate any necessary errors to the calling function
                    throw new RuntimeException();
                }

                return list;
            }
        });
    }

    /**
     * Releases async tasks for updating stories
     *
     * @param update          pass <code>true</code> to show notifications for updated stories
     * @return <code>Task<Void></code> void task
     */
    public static Task<Void> fetchRemoteStoriesAsync(final Context context, final boolean update) {
        // The continuation runs even when the compact fetch failed, which is why the fault is
        // checked and rethrown here to fault the returned task.
        return fetchCompactStoriesAsync().continueWithTask(new Continuation<List<Story>, Task<Void>>() {
            @Override
            public Task<Void> then(Task<List<Story>> task) throws Exception {

                // if error propagate the error
                if(task.isFaulted()) {
                    Timber.e("Error downloading compact stories");
                    throw new RuntimeException();
                }

                // if no stories, then propagate, none were found
                List<Story> list = task.getResult();
                // An empty list also comes back when every local story is already up to date, and
                // that case is reported here as a failure too.
                if(list == null || list.isEmpty()) {
                    Timber.e("No compact stories found");
                    throw new RuntimeException();
                }

                // released async tasks for each story!
                final ArrayList<Task<Void>> tasks = new ArrayList<>();
                // One background download per story. whenAll finishes only after all of them end,
                // and faults if any one fails, while the others still run to completion.
                for(Story story : list) {
                    tasks.add(StoryUtils.downloadStoryAsync(context, update, story));
                }

                return Task.whenAll(tasks);
            }
        });
    }

    /**
     * Get the latest versions of compact stories saved in the database and releases async tasks
     * for downloading the most recent versions of the stories having a more recent update date than
     * the one stored in the database.
     * <p>May fail if the app is offline or if the request fails</p>
     *
     * @return <code>Task<List<Story>></code> task list of stories
     */
    public static Task<List<Story>> fetchCompactStoriesAsync() {
        return Task.callInBackground(new Callable<List<Story>>() {
            @Override
            public List<Story> call() throws Exception {

                // if app is offline or user is invalid this operation will fail
                if (!Utils.isNetworkConnection()) {
                    Timber.e("Failed to download compact stories: offline or invalid user");
                    throw new RuntimeException();
                }

                // The call returns the parsed body directly, so this background thread waits for
                // the response.
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(UrlHelper.getLibraryUrl()));

                // we need to retrieve the full list of stories in the database since we are going
                // to be iterating through them
                List<Story> list = DbUtils.StoriesAdapter.getDbAll();

                // this list will contain only the stories that have more recent updated dates on the server
                // versions of stories
                List<Story> storiesToDownload = new ArrayList<>();

                // remove stories that have been deleted from the server
                // parse the list as compact stories
                List<Story> stories = ApiParser.parseCompactStories(result);
                // Deletion and date comparison happen only when the server returned at least one
                // parsed story. An empty or unparseable response leaves the database untouched and
                // yields an empty list.
                if (stories != null && stories.size() > 0) {
                    if(list != null && !list.isEmpty()) {

                        for (Story story : list) {
                            // Stored stories without an id are never deleted.
                            if(story == null || TextUtils.isEmpty(story.getId())) {
                                continue;
                            }

                            // a story in the database that is missing from the server list
                            // has been deleted on the server
                            boolean delete = true;
                            // Linear scan per stored story, so 200 stored and 200 server stories
                            // can cost up to 40,000 comparisons.
                            for (Story s : stories) {
                                if(s == null || s.getId() == null) {
                                    continue;
                                }

                                // Ids must match exactly, including case.
                                if (s.getId().equals(story.getId())) {
                                    delete = false;
                                    break;
                                }
                            }

                            if (delete) {
                                // the story was deleted from the server
                                DbUtils.StoriesAdapter.delete(story.getId());
                                Timber.w("Story " + story.getTitle() + " removed from DB");
                            }
                        }
                    }

                    // once we delete the missing stories, we need to compare for dates
                    // and keep only the stories that are new or more recent on the server
                    for (Story story : stories) {
                        // This lookup runs after the deletions above, so a removed story can no
                        // longer be found here.
                        Story storyDb = DbUtils.StoriesAdapter.get(story.getId());
                        // Equal timestamps count as up to date. For example, stored 100 and server
                        // 100 is skipped, while server 101 is downloaded. A story missing from the
                        // database is always downloaded.
                        if (storyDb != null && storyDb.getUpdatedAt() >= story.getUpdatedAt()) {
                            Timber.i("Story: " + story.getTitle() + " up to date");
                        } else {
                            storiesToDownload.add(story);
                        }
                    }
                }

                return storiesToDownload;
            }
        });
    }

    /**
     * Fetches the stories matching the search filters in the body params and returns them
     * parsed as compact stories
     * @param cancellation the cancellation token for stopping current task
     * @param params the search filters
     * @return a list of stories matching the filters
     */
    public static Task<List<Story>> fetchStoriesAsync(final CancellationToken cancellation, final JsonObject params) {
        // The completion source lets a plain thread drive a Bolts task. Cancellation is checked
        // once, before the request, and a cancel after that point does not stop the request.
        final TaskCompletionSource<List<Story>> tcs = new TaskCompletionSource<>();

        final Thread thread = new Thread() {
            @Override
            public void run() {
                if(cancellation.isCancellationRequested()) {
                    tcs.setCancelled();
                } else {
                    try {
                        final JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(UrlHelper.getStoryUrl(params)));

                        final List<Story> list = ApiParser.parseCompactStories(result);

                        tcs.setResult(list);
                    } catch (Exception e) {
                        Timber.e("Failed to retrieve stories: " + e.getMessage());

                        // Any exception completes the task successfully with a null result, not as
                        // faulted, so callers must null-check the result as well as any null the
                        // parser returns.
                        tcs.setResult(null);
                    }
                }
            }
        };

        // Only Errors can reach this handler, since every Exception is caught inside run.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Timber.e("Failed to retrieve stories: " + e.getMessage());

                // propagate any errors
                throw new RuntimeException();
            }
        });

        thread.start();

        return tcs.getTask();
    }

    /**
     * Downloads the complete version of a story
     * <p>May fail if provided story is null, if app offline/invalid user, if
     * request fails etc...</p>
     * @param context   if creating notifications then need the context
     * @param notify    pass <code>true</code> to fire a notification when this story is downloaded and
     *                  updated
     * @return          <code>Task<Void></code> async task void
     */
    public static Task<Void> downloadStoryAsync(final Context context, final boolean notify, final Story story) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (story == null || TextUtils.isEmpty(story.getId())) {
                    Timber.e("Failed to download story: null");
                    throw new RuntimeException();
                }

                // if app is offline or user is invalid this operation will fail
                if (!Utils.isNetworkConnection()) {
                    Timber.e("Failed to download story: offline or invalid user");
                    throw new RuntimeException();
                }

                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(UrlHelper.getStoryUrl(story.getId())));

                // since our current story contains no data
                // we add parsed data into this current story
                ApiParser.parseCompleteStory(story, result);

                Timber.i("Updating story: " + story.getTitle());

                // if specified fire a notification for new updated story
                // but perform this operation before saving
                // since this will allow us to check if a story is new
                if (notify) {
                    // This read has to happen before the save below. Afterwards the stored date
                    // would equal the new one and no notification would ever fire.
                    Story storyDbTmp = DbUtils.StoriesAdapter.get(story.getId());
                    // Same rule as the compact comparison: notify when the story is new or the
                    // server date is strictly later.
                    if (storyDbTmp == null || storyDbTmp.getUpdatedAt() < story.getUpdatedAt()){
                        try {
                            // A notification failure is logged and swallowed, so the story is
                            // still saved.
                            createNotification(context, story);
                        } catch (Exception e) {
                            Timber.e("Error creating notification: " + e.getMessage());
                        }
                    }
                }

                // this method is responsible of associating all components belonging to the story
                // and saving each of them independently
                DbUtils.StoriesAdapter.save(story);

                Timber.i("Story " + story.getTitle() + " saved");

                return null;
            }
        });
    }

    /**
     * Refresh a story and it's all of it's sub components
     * @param id        <code>String</code> id of story to refresh
     * @return          <code>Task<Void></code> void task
     */
    public static Task<Void> refreshStory(final String id) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (TextUtils.isEmpty(id)) {
                    Timber.e("Failed to download story: null");
                    throw new RuntimeException();
                }

                // if app is offline or user is invalid this operation will fail
                if (!Utils.isNetworkConnection()) {
                    Timber.e("Failed to download story: offline or invalid user");
                    throw new RuntimeException();
                }

                // The saved story's fields come only from this response. The id argument only
                // selects the URL.
                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(UrlHelper.getStoryUrl(id)));

                // we create a new story and we parse the data
                final Story story = new Story();
                ApiParser.parseCompleteStory(story, result);

                Timber.i("Refreshing story: " + story.getTitle());

                // Only a stored story is saved, and then its stored version, which keeps the local
                // tags, is posted. A story read online is posted as the server sent it.
                Story refreshed = story;
                if (DbUtils.StoriesAdapter.getDb(story.getId()) != null) {
                    // this method is responsible of associating all components belonging to the story
                    // and saving each of them independently
                    DbUtils.StoriesAdapter.save(story);
                    refreshed = DbUtils.StoriesAdapter.get(story.getId());
                }

                Timber.i("Story " + story.getTitle() + " refreshed");

                // finally fire an event to refresh the story
                BusProvider.getBus().post(new StoryRefreshed(refreshed));

                return null;
            }
        });
    }

    /**
     * Fetches all genres from the server and saves them in the database
     * @return  <code>Task<Void></code> async task void
     */
    public static Task<Void> fetchAllGenresAsync() {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // if app is offline or user is invalid this operation will fail
                if (!Utils.isNetworkConnection()) {
                    Timber.e("Failed to download genres: offline or invalid user");
                    throw new RuntimeException();
                }

                JsonObject result = TokenHelper.doCall(Ion.with(BaseApplication.getAppContext()).load(UrlHelper.getAllGenresUrl()));

                // parse results
                if(!result.has("results") || !result.get("results").isJsonArray()) {
                    return null;
                }

                final List<Genre> list = ApiParser.parseGenresList(result.get("results").getAsJsonArray());
                if(list == null) {
                    return null;
                }

                // save results in database, without a parent story
                for(Genre genre : list) {
                    DbUtils.GenresAdapter.save(genre, null);
                }

                Timber.i("Genres updated successfully: " + list.size());

                return null;
            }
        });
    }

    /**
     * Creates a <code>Notification</code> after a story has been successfully updated
     *
     * @param context   <code>Context</code>
     * @param story     <code>Story</code> story just updated
     */
    private static void createNotification(final Context context, final Story story) {
        // check if notifications are disabled
        final SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences("ReadUpPreferences", Context.MODE_PRIVATE);
        // Defaults to true, as in Settings and GcmMessageHandler.
        final boolean enable = prefs.getBoolean("SettingsNotifications", true);

        if(!enable) {
            Timber.w("Creating notifications disabled");
            return;
        }

        if(story == null || story.getId() == null || story.getTitle() == null) {
            Timber.e("Invalid story, cannot start notification");
            return;
        }

        final Intent intent = new Intent(context, ReaderActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. Opening the notification replaces
        // any existing task with the reader.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ReaderStoryId", story.getId());
        // one request code per story so each notification opens its own story
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, story.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.my_library_update))
                .setContentText(story.getTitle())
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        //Build notification and issues it with notification manager.
        notificationManager.notify(story.getId().hashCode(), notificationBuilder.build());
    }
}

package lorsanix.com.readupandroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;

import lorsanix.com.readupandroid.model.events.StoriesSynced;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.util.ReadingListUtils;
import lorsanix.com.readupandroid.util.StoryUtils;

import timber.log.Timber;

public class StoriesSyncService extends Service {

    private Context mContext;

    /**
     * String.hashCode is fixed by the Java spec, so this value is the same on every run. It may be
     * negative.
     */
    public static final int REQUEST_UID = StoriesSyncService.class.getSimpleName().hashCode();

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("onCreate");
        mContext = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Timber.i("Syncing stories and reading lists");

        // continueWith runs on success and on failure alike, so exactly one StoriesSynced event is
        // posted per start, and the service then stops unless a later start is still running.
        this.updateTask().continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {

                Timber.i("Update finished");

                if (task != null && !task.isFaulted()) {
                    BusProvider.getBus().post(new StoriesSynced(true));
                    Timber.i("Stories and ReadingLists updated successfully");
                }
                else {
                    Timber.e("No stories updated");
                    BusProvider.getBus().post(new StoriesSynced(false));
                }

                stopSelf(startId);
                return null;
            }
        });

        // Killed before its sync ends, it is restarted, possibly with a null intent, which
        // onStartCommand does not read.
        return START_STICKY;
    }

    public Task<Void> updateTask(){
        List<Task<Void>> tasks = new ArrayList<>();
        tasks.add(StoryUtils.fetchRemoteStoriesAsync(mContext, true));
        tasks.add(StoryUtils.fetchAllGenresAsync());
        tasks.add(ReadingListUtils.fetchReadingLists());
        // Faults if any one fetch fails, so the event reports false even when the other fetches
        // succeeded.
        return Task.whenAll(tasks);
    }
}

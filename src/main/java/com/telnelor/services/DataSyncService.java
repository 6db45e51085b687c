/*
 * Keeps the local cache of contacts and groups refreshed from the server every five minutes while
 * the service runs. A Runnable on a main-thread Handler calls syncData and re-posts itself;
 * onStartCommand restarts that loop and onDestroy stops it and disposes pending work. syncData
 * skips a cycle when a sync is flagged as running or no token is stored, then starts the contacts
 * and groups requests side by side. Each request runs on the RxJava io scheduler, returns to the
 * main thread and, on a usable response, writes its list through CacheManager; only the groups
 * pipeline clears the in-progress flag.
 */
package com.telnelor.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.telnelor.models.Group;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.CacheManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataSyncService extends Service {
    private static final String TAG = "DataSyncService";
    /**
     * 5 minutes is 300000 ms.
     */
    private static final long SYNC_INTERVAL = TimeUnit.MINUTES.toMillis(5); // Sync every 5 minutes

    /**
     * Holds every network and cache subscription so onDestroy can dispose them together; clear
     * disposes them but leaves the container usable.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private CacheManager cacheManager;
    private Handler syncHandler;
    /**
     * Read and written only on the main thread (the Handler's main looper and observeOn main
     * thread), so no synchronization is used. It is set by syncData and reset on each terminal
     * path of the groups pipeline.
     */
    private boolean isSyncing = false;

    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            syncData();
            // syncData only starts asynchronous work, so the next run is scheduled 5 minutes after
            // this one started, not after its requests finish.
            syncHandler.postDelayed(this, SYNC_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        syncHandler = new Handler(Looper.getMainLooper());
        cacheManager = CacheManager.getInstance(this);
        Log.d(TAG, "DataSyncService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "DataSyncService started");

        // Start periodic sync
        syncHandler.removeCallbacks(syncRunnable);
        // Removing pending callbacks first keeps repeated start commands from running several
        // loops at once; post runs the first sync right away on the main thread.
        syncHandler.post(syncRunnable);

        // A sticky restart may deliver a null intent, which is harmless here because the intent is
        // not read.
        return START_STICKY; // Service will be restarted if killed
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop periodic sync
        syncHandler.removeCallbacks(syncRunnable);
        // Disposing in-flight requests keeps their callbacks, which touch cacheManager and
        // isSyncing, from running after destruction.
        compositeDisposable.clear();

        Log.d(TAG, "DataSyncService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    /**
     * Sync all data in background
     */
    private void syncData() {
        if (isSyncing) {
            Log.d(TAG, "Sync already in progress, skipping");
            return;
        }

        String token = TokenManager.getToken(this);
        if (token == null || token.isEmpty()) {
            Log.d(TAG, "No token available, skipping sync");
            return;
        }

        isSyncing = true;
        Log.d(TAG, "Starting background data sync");

        // Sync contacts and groups
        syncContacts();
        // The two requests are independent: neither waits for the other, and the contacts result
        // never changes isSyncing.
        syncGroups();
    }

    /**
     * Sync contacts from API to cache
     */
    private void syncContacts() {
        ApiClient apiClient = ApiClient.getInstance(this);
        if (apiClient == null) {
            Log.e(TAG, "ApiClient is null, cannot sync contacts");
            return;
        }

        compositeDisposable.add(
            apiClient.getApiService().getContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        // An unsuccessful or empty response is dropped without logging and leaves
                        // the existing cached contacts as they are.
                        if (response != null && response.isSuccess() && response.getData() != null) {
                            List<User> contacts = response.getData();
                            Log.d(TAG, "Synced " + contacts.size() + " contacts");

                            // Update cache
                            compositeDisposable.add(
                                cacheManager.cacheContacts(contacts)
                                    .subscribe(
                                        () -> Log.d(TAG, "Contacts cache updated"),
                                        error -> Log.e(TAG, "Error updating contacts cache", error)
                                    )
                            );
                        }
                    },
                    error -> Log.e(TAG, "Error syncing contacts", error)
                )
        );
    }

    /**
     * Sync groups from API to cache
     */
    private void syncGroups() {
        ApiClient apiClient = ApiClient.getInstance(this);
        if (apiClient == null) {
            Log.e(TAG, "ApiClient is null, cannot sync groups");
            return;
        }

        String token = TokenManager.getToken(this);
        if (token == null) {
            Log.e(TAG, "No token available, cannot sync groups");
            return;
        }

        compositeDisposable.add(
            apiClient.getApiService().getUserGroups("Bearer " + token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        if (response != null && response.isSuccess() && response.getData() != null) {
                            List<Group> groups = response.getData();
                            Log.d(TAG, "Synced " + groups.size() + " groups");

                            // Update cache
                            compositeDisposable.add(
                                cacheManager.cacheGroups(groups)
                                    .subscribe(
                                        () -> {
                                            Log.d(TAG, "Groups cache updated");
                                            isSyncing = false;
                                        },
                                        error -> {
                                            Log.e(TAG, "Error updating groups cache", error);
                                            isSyncing = false;
                                        }
                                    )
                            );
                        } else {
                            // A response without usable data still clears the flag so the next
                            // cycle can run.
                            isSyncing = false;
                        }
                    },
                    error -> {
                        Log.e(TAG, "Error syncing groups", error);
                        isSyncing = false;
                    }
                )
        );
    }
}

package com.telnelor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.activities.MainActivity;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupsFragment;
import com.telnelor.services.DataSyncService;
import com.telnelor.utils.CacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The sync service fills the Room cache, whose rows serve the screens offline. */
public class DataSyncJobsTest extends BackgroundJobsTest {

    private int cachedContacts() {
        return CacheManager.getInstance(context).getCachedContacts().blockingGet().size();
    }

    private void startSync() {
        Robolectric.buildService(DataSyncService.class, new Intent(context, DataSyncService.class)).create().startCommand(0, 1);
    }

    /** Contacts and groups reach the cache, again every 5 minutes; offline, the pages show them. */
    @Test
    public void syncedCacheServesThePagesOffline() {
        signIn("alice");
        startSync();
        waitUntil("the cache", () -> cachedContacts() == 2
                && CacheManager.getInstance(context).getCachedGroups().blockingGet().size() == 1);
        store().addContact(1, 4);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        waitUntil("the next sync", () -> cachedContacts() == 3);

        backend.offline = true;
        MainActivity main = openMain();
        RecyclerView contacts = shown(main, ContactsFragment.class).requireView().findViewById(R.id.recyclerViewContacts);
        waitUntil("the cached contacts", () -> row(contacts, "Dave Night") != null);
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.nav_groups);
        RecyclerView groups = shown(main, GroupsFragment.class).requireView().findViewById(R.id.recyclerViewGroups);
        waitUntil("the cached groups", () -> row(groups, "Dispatch") != null);
    }

    /** Signed out, nothing is fetched or cached. */
    @Test
    public void signedOutSyncFetchesNothing() {
        finishFirstRun();
        startSync();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        signIn("alice");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, cachedContacts());
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        waitUntil("the first signed-in sync", () -> cachedContacts() == 2);
    }
}

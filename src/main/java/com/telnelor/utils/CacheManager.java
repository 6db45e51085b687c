/*
 * Keeps a local database copy of contacts, groups and per-group board media, converting between
 * the network model objects and the cached entity rows. Each cache method stamps every row of a
 * batch with one shared timestamp, deletes the old rows and then inserts the new ones. Each
 * getCached method maps rows back to models only while that stamp is within the section's
 * duration, and otherwise emits an empty list. All database work is wrapped in RxJava Completables
 * or Singles on the io scheduler, so nothing touches the database until a caller subscribes; the
 * one exception is the purge of week-old rows started when the single instance is built.
 */
package com.telnelor.utils;

import android.content.Context;
import android.util.Log;

import com.telnelor.database.AppDatabase;
import com.telnelor.database.CachedBoardMedia;
import com.telnelor.database.CachedGroup;
import com.telnelor.database.CachedUser;
import com.telnelor.models.BoardMedia;
import com.telnelor.models.Group;
import com.telnelor.models.User;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CacheManager {
    private static final String TAG = "CacheManager";
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still build only
     * one manager.
     */
    private static CacheManager instance;
    private final AppDatabase database;
    
    // Cache durations
    private static final long CONTACTS_CACHE_DURATION = TimeUnit.HOURS.toMillis(1); // 1 hour
    private static final long GROUPS_CACHE_DURATION = TimeUnit.HOURS.toMillis(1); // 1 hour
    /**
     * Board media expires sooner than contacts and groups: 1,800,000 ms against 3,600,000 ms.
     */
    private static final long BOARD_CACHE_DURATION = TimeUnit.MINUTES.toMillis(30); // 30 minutes
    /**
     * 604,800,000 ms; rows whose cachedTimestamp is older than now minus this are purged when the
     * manager is constructed.
     */
    private static final long CLEANUP_THRESHOLD = TimeUnit.DAYS.toMillis(7); // 7 days
    
    private CacheManager(Context context) {
        // The database handle comes from its own singleton, so every CacheManager call shares one
        // AppDatabase.
        this.database = AppDatabase.getInstance(context);
        
        // Remove stale cache entries
        scheduleCleanup();
    }
    
    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored instead of the caller's, so the singleton never
            // keeps an activity alive; a context passed on any later call is ignored.
            instance = new CacheManager(context.getApplicationContext());
        }
        return instance;
    }
    
    // Contact caching
    public Completable cacheContacts(List<User> users) {
        List<CachedUser> cachedUsers = new ArrayList<>();
        // One timestamp for the whole batch lets the readers treat the batch as a unit; the board
        // reader relies on this when it checks only the first row.
        long timestamp = System.currentTimeMillis();
        
        for (User user : users) {
            CachedUser cached = new CachedUser();
            cached.id = user.getId();
            cached.username = user.getUsername();
            cached.email = user.getEmail();
            cached.fullName = user.getDisplayName();
            cached.avatar = user.getAvatarUrl();
            cached.role = user.getRole();
            // Every row written here is flagged as a contact, whatever the source User says.
            cached.isContact = true;
            cached.isOnline = user.isOnline();
            // The user's createdAt is stored in lastSeen, and getCachedContacts maps lastSeen back
            // to createdAt, so the value survives the round trip.
            cached.lastSeen = user.getCreatedAt();
            // deviceType and autoPlay are fixed values, not taken from the User.
            cached.deviceType = "mobile";
            cached.autoPlay = true;
            cached.muteNotifications = user.isMuted();
            cached.cachedTimestamp = timestamp;
            cachedUsers.add(cached);
        }
        
        // andThen starts the insert only after the delete completes, and a failed delete skips the
        // insert; an empty input list therefore just empties the table. The row list above is
        // built at call time, but the database work waits for a subscriber.
        return database.userDao().deleteAllUsers()
                .andThen(database.userDao().insertUsers(cachedUsers))
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> Log.d(TAG, "Cached " + cachedUsers.size() + " contacts"));
    }
    
    public Single<List<User>> getCachedContacts() {
        return database.userDao().getAllContacts()
                .subscribeOn(Schedulers.io())
                .map(cachedUsers -> {
                    List<User> users = new ArrayList<>();
                    long currentTime = System.currentTimeMillis();
                    
                    for (CachedUser cached : cachedUsers) {
                        // Check if cache is expired
                        if (currentTime - cached.cachedTimestamp > CONTACTS_CACHE_DURATION) {
                            Log.d(TAG, "Contact cache expired");
                            // A single expired row discards the whole result. Example: with the
                            // one-hour limit, a row stamped 3,600,001 ms ago makes the Single emit
                            // an empty list even if the other rows are fresh.
                            return new ArrayList<>();
                        }
                        
                        User user = new User();
                        user.setId(cached.id);
                        user.setUsername(cached.username);
                        user.setEmail(cached.email);
                        user.setDisplayName(cached.fullName);
                        user.setAvatarUrl(cached.avatar);
                        user.setRole(cached.role);
                        user.setOnline(cached.isOnline);

                        // lastSeen goes back into createdAt, mirroring the mapping in
                        // cacheContacts.
                        user.setCreatedAt(cached.lastSeen);
                        user.setMuted(cached.muteNotifications);
                        users.add(user);
                    }
                    
                    Log.d(TAG, "Retrieved " + users.size() + " cached contacts");
                    return users;
                });
    }
    
    // Group caching
    public Completable cacheGroups(List<Group> groups) {
        List<CachedGroup> cachedGroups = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        
        for (Group group : groups) {
            CachedGroup cached = new CachedGroup();
            cached.id = group.getId();
            cached.name = group.getName();
            cached.description = group.getDescription();
            cached.avatar = group.getAvatar();
            cached.createdAt = group.getCreatedAt();
            cached.createdBy = group.getOwnerId();
            // Visibility is stored as the string "public" or "private"; getCachedGroups turns only
            // an exact "public" back into true.
            cached.visibility = group.isPublic() ? "public" : "private";
            cached.memberCount = group.getMemberCount();
            cached.isMember = true; // User is a member if in the list
            // Ownership is saved in isAdmin, which the reader turns back into the "owner" role.
            cached.isAdmin = group.isOwner();
            cached.isModerator = group.isModerator();
            cached.expiresAt = null; // No expiration
            cached.cachedTimestamp = timestamp;
            cachedGroups.add(cached);
        }
        
        // The whole groups table is replaced, not merged, just as with contacts.
        return database.groupDao().deleteAllGroups()
                .andThen(database.groupDao().insertGroups(cachedGroups))
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> Log.d(TAG, "Cached " + cachedGroups.size() + " groups"));
    }
    
    public Single<List<Group>> getCachedGroups() {
        return database.groupDao().getAllGroups()
                .subscribeOn(Schedulers.io())
                .map(cachedGroups -> {
                    List<Group> groups = new ArrayList<>();
                    long currentTime = System.currentTimeMillis();
                    
                    for (CachedGroup cached : cachedGroups) {
                        // Check if cache is expired
                        if (currentTime - cached.cachedTimestamp > GROUPS_CACHE_DURATION) {
                            Log.d(TAG, "Groups cache expired");
                            // As with contacts, one row older than an hour empties the whole
                            // result.
                            return new ArrayList<>();
                        }
                        
                        Group group = new Group();
                        group.setId(cached.id);
                        group.setName(cached.name);
                        group.setDescription(cached.description);
                        group.setAvatar(cached.avatar);
                        group.setCreatedAt(cached.createdAt);
                        group.setOwnerId(cached.createdBy);
                        group.setPublic("public".equals(cached.visibility));
                        group.setMemberCount(cached.memberCount);
                        
                        // Set user role based on admin and moderator status
                        if (cached.isAdmin) {
                            // isAdmin is checked first, so a row flagged both admin and moderator
                            // reads back as "owner"; rows with neither flag become "member".
                            group.setUserRole("owner");
                        } else if (cached.isModerator) {
                            group.setUserRole("moderator");
                        } else {
                            group.setUserRole("member");
                        }
                        
                        groups.add(group);
                    }
                    
                    Log.d(TAG, "Retrieved " + groups.size() + " cached groups");
                    return groups;
                });
    }
    
    // Board media caching
    public Completable cacheBoardMedia(int groupId, List<BoardMedia> mediaList) {
        List<CachedBoardMedia> cachedMedia = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        
        for (BoardMedia media : mediaList) {
            CachedBoardMedia cached = new CachedBoardMedia();
            cached.id = media.getId();
            // The group id comes from the argument rather than from the media item, so every row
            // in this batch is filed under the requested group.
            cached.groupId = groupId;
            cached.uploadedBy = media.getUserId();
            cached.uploaderName = media.getUploaderName();
            cached.fileName = media.getFileName();
            cached.fileType = media.getMediaType();
            cached.fileSize = media.getFileSize();
            cached.thumbnailUrl = media.getThumbnailUrl();
            cached.mediaUrl = media.getFileUrl();
            cached.uploadedAt = media.getUploadedAt();
            // The item's own download count is not carried over; rows start at 0, and the reader
            // never copies this field back.
            cached.downloadCount = 0; // Default value
            cached.cachedTimestamp = timestamp;
            cachedMedia.add(cached);
        }
        
        // Only this group's rows are deleted before the insert, so the caches of other groups are
        // untouched.
        return database.boardMediaDao().deleteMediaByGroupId(groupId)
                .andThen(database.boardMediaDao().insertMedia(cachedMedia))
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> Log.d(TAG, "Cached " + cachedMedia.size() + " board media items for group " + groupId));
    }
    
    public Single<List<BoardMedia>> getCachedBoardMedia(int groupId) {
        return database.boardMediaDao().getMediaByGroupId(groupId)
                .subscribeOn(Schedulers.io())
                .map(cachedMediaList -> {
                    List<BoardMedia> mediaList = new ArrayList<>();
                    long currentTime = System.currentTimeMillis();
                    
                    if (cachedMediaList.isEmpty()) {
                        // Handled before the expiry check because that check reads element 0 and
                        // would fail on an empty list.
                        return mediaList; // Return empty list if no cache
                    }
                    
                    // Check if cache is expired (check first item's timestamp)
                    if (currentTime - cachedMediaList.get(0).cachedTimestamp > BOARD_CACHE_DURATION) {
                        Log.d(TAG, "Board media cache expired for group " + groupId);
                        // Checking only the first row is enough because cacheBoardMedia replaces
                        // all of a group's rows with one shared timestamp. Example: a first row
                        // stamped 1,800,001 ms ago expires the whole group.
                        return new ArrayList<>();
                    }
                    
                    for (CachedBoardMedia cached : cachedMediaList) {
                        BoardMedia media = new BoardMedia();
                        media.setId(cached.id);
                        media.setUserId(cached.uploadedBy);
                        media.setUploaderName(cached.uploaderName);
                        media.setFileName(cached.fileName);
                        media.setMediaType(cached.fileType);
                        media.setFileSize(cached.fileSize);
                        media.setThumbnailUrl(cached.thumbnailUrl);
                        media.setFileUrl(cached.mediaUrl);
                        media.setUploadedAt(cached.uploadedAt);
                        mediaList.add(media);
                    }
                    
                    Log.d(TAG, "Retrieved " + mediaList.size() + " cached board media items for group " + groupId);
                    return mediaList;
                });
    }
    
    // Update contact status (online/offline)
    public Completable updateContactStatus(int userId, boolean isOnline, String lastSeen) {
        // Updates the row in place without touching cachedTimestamp here, so the contact's expiry
        // time is not extended.
        return database.userDao().updateUserStatus(userId, isOnline, lastSeen)
                .subscribeOn(Schedulers.io());
    }
    
    // Clear cache methods
    public Completable clearGroupsCache() {
        // Empties the groups table on subscribe, so the next getCachedGroups emits an empty list
        // until cacheGroups runs again.
        return database.groupDao().deleteAllGroups()
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> Log.d(TAG, "Groups cache cleared"));
    }
    
    public Completable clearAllCache() {
        // mergeArray runs both deletes together and completes when both finish; an error from
        // either fails the whole Completable. Board media rows are left alone and stay until
        // replaced per group or purged.
        return Completable.mergeArray(
                database.userDao().deleteAllUsers(),
                database.groupDao().deleteAllGroups()
        ).subscribeOn(Schedulers.io())
                .doOnComplete(() -> Log.d(TAG, "All cache cleared"));
    }
    
    private void scheduleCleanup() {
        // Example: at a current time T, anything cached before T minus 604,800,000 ms is deleted
        // from all three tables.
        long thresholdTime = System.currentTimeMillis() - CLEANUP_THRESHOLD;
        
        // Subscribed here and not returned, so the purge runs in the background from the
        // constructor and its errors only reach the log.
        Completable.mergeArray(
                database.userDao().deleteOldUsers(thresholdTime),
                database.groupDao().deleteOldGroups(thresholdTime),
                database.boardMediaDao().deleteOldMedia(thresholdTime)
        ).subscribeOn(Schedulers.io())
                .subscribe(
                        () -> Log.d(TAG, "Old cache entries cleaned up"),
                        error -> Log.e(TAG, "Error cleaning up cache", error)
                );
    }
    
    // Helper methods to check if cache is needed
    public boolean needsContactRefresh(long lastLoadTime) {
        // Compares against a load time the caller tracks, not the database stamps. The test is
        // strictly greater, so exactly 3,600,000 ms after the load still returns false.
        return System.currentTimeMillis() - lastLoadTime > CONTACTS_CACHE_DURATION;
    }
    
    public boolean needsGroupRefresh(long lastLoadTime) {
        return System.currentTimeMillis() - lastLoadTime > GROUPS_CACHE_DURATION;
    }
    
    public boolean needsBoardRefresh(long lastLoadTime) {
        // Same test with the 30-minute limit: a load 1,800,001 ms ago returns true.
        return System.currentTimeMillis() - lastLoadTime > BOARD_CACHE_DURATION;
    }
}

/*
 * Stores the group and contact lists for a short time so callers can skip fetching them again.
 * Each cacheX call writes the list JSON, the current time and the given etag in one editor apply.
 * Each getCachedX checks the age first and then parses; isXCacheValid and getXEtag each read a
 * single key, and invalidateX removes all three keys of one list. Every instance opened on the
 * same context gets the same preferences object, so a write through one is seen by the others.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelor.models.Group;
import com.telnelor.models.User;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Keeps the last group and contact lists as JSON in the "TelneLor_Cache" preferences, each with
 * its write time and etag. Reads treat entries older than CACHE_EXPIRY_MS as absent.
 */
public class LocalCache {
    private static final String TAG = "LocalCache";
    private static final String PREFS_NAME = "TelneLor_Cache";
    
    private static final String KEY_GROUPS = "cached_groups";
    private static final String KEY_GROUPS_TIMESTAMP = "groups_timestamp";
    private static final String KEY_GROUPS_ETAG = "groups_etag";
    
    private static final String KEY_CONTACTS = "cached_contacts";
    private static final String KEY_CONTACTS_TIMESTAMP = "contacts_timestamp";
    private static final String KEY_CONTACTS_ETAG = "contacts_etag";
    
    /**
     * 300000 ms. getCachedGroups and getCachedContacts still return an entry aged exactly 300000
     * ms, while isGroupsCacheValid and isContactsCacheValid already report false at that age.
     */
    private static final long CACHE_EXPIRY_MS = 5 * 60 * 1000; // 5 minutes
    
    private final SharedPreferences prefs;
    private final Gson gson;
    
    public LocalCache(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }
    
    // Groups cache methods
    public void cacheGroups(List<Group> groups, String etag) {
        // Failures are logged and swallowed, so the caller gets no signal; if toJson throws,
        // nothing is written and the older entry stays.
        try {
            String groupsJson = gson.toJson(groups);
            prefs.edit()
                .putString(KEY_GROUPS, groupsJson)
                .putLong(KEY_GROUPS_TIMESTAMP, System.currentTimeMillis())
                .putString(KEY_GROUPS_ETAG, etag)
                .apply();
            
            Log.d(TAG, "Cached " + groups.size() + " groups with etag: " + etag);
        } catch (Exception e) {
            Log.e(TAG, "Error caching groups", e);
        }
    }
    
    public List<Group> getCachedGroups() {
        try {
            // A missing timestamp reads as 0, which makes the age equal the current epoch time,
            // far above the limit, so a cache that was never written returns null without parsing.
            long timestamp = prefs.getLong(KEY_GROUPS_TIMESTAMP, 0);
            long currentTime = System.currentTimeMillis();
            
            // Check if cache is expired
            if (currentTime - timestamp > CACHE_EXPIRY_MS) {
                Log.d(TAG, "Groups cache expired");
                return null;
            }
            
            String groupsJson = prefs.getString(KEY_GROUPS, null);
            if (groupsJson == null) {
                Log.d(TAG, "No groups cache found");
                return null;
            }
            
            // The anonymous TypeToken subclass keeps the List<Group> element type at run time, so
            // Gson builds Group objects rather than generic maps.
            Type listType = new TypeToken<List<Group>>(){}.getType();
            List<Group> groups = gson.fromJson(groupsJson, listType);
            
            Log.d(TAG, "Retrieved " + (groups != null ? groups.size() : 0) + " cached groups");
            return groups;
            
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving cached groups", e);
            return null;
        }
    }
    
    public String getGroupsEtag() {
        // Checks no age, so the etag is still returned after the list has expired, until
        // invalidateGroupsCache or clearAllCache removes it.
        return prefs.getString(KEY_GROUPS_ETAG, null);
    }
    
    public boolean isGroupsCacheValid() {
        long timestamp = prefs.getLong(KEY_GROUPS_TIMESTAMP, 0);
        return (System.currentTimeMillis() - timestamp) < CACHE_EXPIRY_MS;
    }
    
    // Contacts cache methods
    public void cacheContacts(List<User> contacts, String etag) {
        try {
            String contactsJson = gson.toJson(contacts);
            // Same write pattern as cacheGroups: all three keys go in one editor and are applied
            // together in memory, with the disk write done in the background.
            prefs.edit()
                .putString(KEY_CONTACTS, contactsJson)
                .putLong(KEY_CONTACTS_TIMESTAMP, System.currentTimeMillis())
                .putString(KEY_CONTACTS_ETAG, etag)
                .apply();
            
            Log.d(TAG, "Cached " + contacts.size() + " contacts with etag: " + etag);
        } catch (Exception e) {
            Log.e(TAG, "Error caching contacts", e);
        }
    }
    
    public List<User> getCachedContacts() {
        try {
            // Mirrors getCachedGroups: age check first, then whether JSON is present, then a typed
            // parse; any parse error returns null, the same as a miss.
            long timestamp = prefs.getLong(KEY_CONTACTS_TIMESTAMP, 0);
            long currentTime = System.currentTimeMillis();
            
            // Check if cache is expired
            if (currentTime - timestamp > CACHE_EXPIRY_MS) {
                Log.d(TAG, "Contacts cache expired");
                return null;
            }
            
            String contactsJson = prefs.getString(KEY_CONTACTS, null);
            if (contactsJson == null) {
                Log.d(TAG, "No contacts cache found");
                return null;
            }
            
            Type listType = new TypeToken<List<User>>(){}.getType();
            List<User> contacts = gson.fromJson(contactsJson, listType);
            
            Log.d(TAG, "Retrieved " + (contacts != null ? contacts.size() : 0) + " cached contacts");
            return contacts;
            
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving cached contacts", e);
            return null;
        }
    }
    
    public String getContactsEtag() {
        // Like getGroupsEtag, this ignores the timestamp.
        return prefs.getString(KEY_CONTACTS_ETAG, null);
    }
    
    public boolean isContactsCacheValid() {
        long timestamp = prefs.getLong(KEY_CONTACTS_TIMESTAMP, 0);
        return (System.currentTimeMillis() - timestamp) < CACHE_EXPIRY_MS;
    }
    
    // Cache invalidation methods
    public void invalidateGroupsCache() {
        // Removing the timestamp as well makes isGroupsCacheValid false at once, because the age
        // then counts from 0.
        prefs.edit()
            .remove(KEY_GROUPS)
            .remove(KEY_GROUPS_TIMESTAMP)
            .remove(KEY_GROUPS_ETAG)
            .apply();
        Log.d(TAG, "Groups cache invalidated");
    }
    
    public void invalidateContactsCache() {
        prefs.edit()
            .remove(KEY_CONTACTS)
            .remove(KEY_CONTACTS_TIMESTAMP)
            .remove(KEY_CONTACTS_ETAG)
            .apply();
        Log.d(TAG, "Contacts cache invalidated");
    }
    
    /**
     * Clears only the cache preferences file; the auth token lives in the separate "TelneLor"
     * file.
     */
    public void clearAllCache() {
        prefs.edit().clear().apply();
        Log.d(TAG, "All cache cleared");
    }
    
    // Debug methods
    public void logCacheStats() {
        // An absent timestamp gives an age equal to the current epoch time, so an empty cache logs
        // a very large age and "expired".
        long groupsAge = System.currentTimeMillis() - prefs.getLong(KEY_GROUPS_TIMESTAMP, 0);
        long contactsAge = System.currentTimeMillis() - prefs.getLong(KEY_CONTACTS_TIMESTAMP, 0);
        
        Log.d(TAG, "Cache Stats:");
        Log.d(TAG, "  Groups: " + (isGroupsCacheValid() ? "valid" : "expired") + ", age: " + (groupsAge / 1000) + "s");
        Log.d(TAG, "  Contacts: " + (isContactsCacheValid() ? "valid" : "expired") + ", age: " + (contactsAge / 1000) + "s");
    }
}

package com.telnelor.database;

import android.content.Context;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database, an offline cache of contacts, groups and board media. Its
 * implementation, AppDatabase_Impl, is written by hand (Room's annotation processor is not run),
 * so any change to the entities must be made there too, with a new version number.
 */
@Database(
        entities = {CachedUser.class, CachedGroup.class, CachedBoardMedia.class},
        version = 1,
        exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String TAG = "AppDatabase";
    private static final String DATABASE_NAME = "telnelor_cache.db";

    private static volatile AppDatabase instance;

    public abstract UserDao userDao();

    public abstract GroupDao groupDao();

    public abstract BoardMediaDao boardMediaDao();

    /**
     * One database per process, opened lazily on first query. Everything in it can be fetched
     * again from the server, so a schema change drops and recreates the tables instead of
     * migrating them.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                                    AppDatabase.class, DATABASE_NAME)
                            .fallbackToDestructiveMigration()
                            .build();
                    Log.d(TAG, "Database instance created: " + DATABASE_NAME);
                }
            }
        }
        return instance;
    }
}

package com.telnelor.utils;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls the video id out of links to video platforms, for building embed URLs.
 */
public class PlatformDetector {
    private static final String TAG = "PlatformDetector";

    /** YouTube ids are 11 characters of [A-Za-z0-9_-], in watch?v= and youtu.be/ links. */
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtube\\.com/watch\\?v=|youtu\\.be/)([A-Za-z0-9_-]{11})");

    public enum Platform {
        YOUTUBE
    }

    /**
     * The video id in url for the given platform, or null when url is not such a link.
     * Example: "https://youtu.be/dQw4w9WgXcQ?t=5" with YOUTUBE gives "dQw4w9WgXcQ".
     */
    public static String extractVideoId(String url, Platform platform) {
        Matcher matcher = YOUTUBE_ID.matcher(url != null ? url : "");
        if (matcher.find()) {
            return matcher.group(1);
        }
        Log.d(TAG, "No YouTube video id in: " + url);
        return null;
    }
}

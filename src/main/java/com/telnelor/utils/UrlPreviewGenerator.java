package com.telnelor.utils;

import android.os.Handler;
import android.text.Html;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Finds the image a shared page names for its preview (its Open Graph og:image meta tag) by
 * fetching the page.
 *
 * The page is fetched on OkHttp's threads; the callback always runs on the main thread, so it may
 * touch views.
 */
public class UrlPreviewGenerator {
    private static final String TAG = "UrlPreviewGenerator";

    /** Pages serve their full meta tags to browsers; some serve bare pages to unknown clients. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private static final Pattern META_TAG = Pattern.compile(
            "<meta\\s(?:[^>\"']|\"[^\"]*\"|'[^']*')*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z:_-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface PreviewCallback {
        void onPreviewGenerated(UrlPreview preview);
        void onPreviewFailed(String error);
    }

    /**
     * What was found on the page: the preview image's URL, or null.
     */
    public static class UrlPreview {
        public String imageUrl;
    }

    public static void generatePreview(String url, PreviewCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url.trim());
        if (httpUrl == null) {
            postFailure(callback, "Invalid URL: " + url);
            return;
        }

        Request request = new Request.Builder().url(httpUrl).header("User-Agent", USER_AGENT).build();

        Log.d(TAG, "Fetching preview for " + httpUrl);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Preview fetch failed for " + httpUrl + ": " + e.getMessage());
                postFailure(callback, "Network error: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        postFailure(callback, "HTTP " + response.code());
                        return;
                    }
                    // Relative image paths resolve against the final URL after redirects.
                    UrlPreview preview = parse(body.string(), response.request().url());
                    Log.d(TAG, "Preview for " + httpUrl + ": image=" + preview.imageUrl);
                    mainHandler.post(() -> callback.onPreviewGenerated(preview));
                } catch (IOException e) {
                    Log.e(TAG, "Preview read failed for " + httpUrl + ": " + e.getMessage());
                    postFailure(callback, "Network error: " + e.getMessage());
                }
            }
        });
    }

    private static void postFailure(PreviewCallback callback, String error) {
        mainHandler.post(() -> callback.onPreviewFailed(error));
    }

    private static UrlPreview parse(String html, HttpUrl baseUrl) {
        UrlPreview preview = new UrlPreview();
        Matcher metaMatcher = META_TAG.matcher(html);
        while (metaMatcher.find() && preview.imageUrl == null) {
            String name = null;
            String content = null;
            Matcher attributeMatcher = ATTRIBUTE.matcher(metaMatcher.group());
            while (attributeMatcher.find()) {
                String attribute = attributeMatcher.group(1).toLowerCase();
                String value = attributeMatcher.group(2) != null ? attributeMatcher.group(2)
                        : attributeMatcher.group(3) != null ? attributeMatcher.group(3)
                        : attributeMatcher.group(4);
                if ((attribute.equals("property") || attribute.equals("name")) && name == null) {
                    name = value.toLowerCase().trim();
                } else if (attribute.equals("content")) {
                    // Attribute text is HTML: "&amp;" in a query stands for "&"
                    content = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim();
                }
            }
            if ("og:image".equals(name) && content != null && !content.isEmpty()) {
                HttpUrl resolved = baseUrl.resolve(content);
                preview.imageUrl = resolved != null ? resolved.toString() : content;
            }
        }
        return preview;
    }
}

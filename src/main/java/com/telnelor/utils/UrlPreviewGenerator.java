package com.telnelor.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds a link preview (title, description, image) for a shared URL by fetching the page and
 * reading its Open Graph / Twitter card meta tags, falling back to the page title and the
 * standard description meta tag.
 *
 * The page is fetched on OkHttp's threads; the callback always runs on the main thread, so it may
 * touch views. Previews are cached in memory by URL, so rebinding a chat row does not fetch the
 * page again.
 */
public class UrlPreviewGenerator {
    private static final String TAG = "UrlPreviewGenerator";

    /** Meta tags sit in the page head; reading more than this is not needed. */
    private static final int MAX_HTML_BYTES = 512 * 1024;

    /** Pages serve their full meta tags to browsers; some serve bare pages to unknown clients. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private static final Pattern META_TAG = Pattern.compile(
            "<meta\\s(?:[^>\"']|\"[^\"]*\"|'[^']*')*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z:_-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern TITLE_TAG = Pattern.compile(
            "<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final LruCache<String, UrlPreview> cache = new LruCache<>(50);

    public interface PreviewCallback {
        void onPreviewGenerated(UrlPreview preview);
        void onPreviewFailed(String error);
    }

    /**
     * What was found on the page. Any field but url may be null.
     */
    public static class UrlPreview {
        public String url;
        public String title;
        public String description;
        public String imageUrl;
    }

    public static void generatePreview(String url, PreviewCallback callback) {
        if (url == null || url.trim().isEmpty()) {
            postFailure(callback, "Empty URL");
            return;
        }
        String pageUrl = url.trim();

        UrlPreview cached = cache.get(pageUrl);
        if (cached != null) {
            mainHandler.post(() -> callback.onPreviewGenerated(cached));
            return;
        }

        HttpUrl httpUrl = HttpUrl.parse(pageUrl);
        if (httpUrl == null) {
            postFailure(callback, "Invalid URL: " + pageUrl);
            return;
        }

        Request request = new Request.Builder()
                .url(httpUrl)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "text/html,application/xhtml+xml")
                .build();

        Log.d(TAG, "Fetching preview for " + pageUrl);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Preview fetch failed for " + pageUrl + ": " + e.getMessage());
                postFailure(callback, "Network error: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        postFailure(callback, "HTTP " + response.code());
                        return;
                    }
                    String html = readHtml(body);
                    // Relative image paths resolve against the final URL after redirects.
                    UrlPreview preview = parse(html, response.request().url());
                    preview.url = pageUrl;
                    cache.put(pageUrl, preview);
                    Log.d(TAG, "Preview for " + pageUrl + ": title=" + preview.title + ", image=" + preview.imageUrl);
                    mainHandler.post(() -> callback.onPreviewGenerated(preview));
                } catch (Exception e) {
                    Log.e(TAG, "Preview parse failed for " + pageUrl, e);
                    postFailure(callback, "Could not read page: " + e.getMessage());
                }
            }
        });
    }

    private static void postFailure(PreviewCallback callback, String error) {
        mainHandler.post(() -> callback.onPreviewFailed(error));
    }

    /**
     * Reads at most MAX_HTML_BYTES of the page in the charset the server declares (UTF-8 if none).
     */
    private static String readHtml(ResponseBody body) throws IOException {
        MediaType contentType = body.contentType();
        Charset charset = contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
        byte[] buffer = new byte[MAX_HTML_BYTES];
        int total = 0;
        try (InputStream in = body.byteStream()) {
            int read;
            while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) != -1) {
                total += read;
            }
        }
        return new String(buffer, 0, total, charset);
    }

    private static UrlPreview parse(String html, HttpUrl baseUrl) {
        String ogTitle = null, twitterTitle = null;
        String ogDescription = null, twitterDescription = null, metaDescription = null;
        String ogImage = null, twitterImage = null;

        Matcher metaMatcher = META_TAG.matcher(html);
        while (metaMatcher.find()) {
            String name = null;
            String content = null;
            Matcher attributeMatcher = ATTRIBUTE.matcher(metaMatcher.group());
            while (attributeMatcher.find()) {
                String attribute = attributeMatcher.group(1).toLowerCase();
                String value = attributeMatcher.group(2) != null ? attributeMatcher.group(2)
                        : attributeMatcher.group(3) != null ? attributeMatcher.group(3)
                        : attributeMatcher.group(4);
                if (attribute.equals("property") || attribute.equals("name") || attribute.equals("itemprop")) {
                    if (name == null) {
                        name = value.toLowerCase().trim();
                    }
                } else if (attribute.equals("content")) {
                    content = decodeEntities(value).trim();
                }
            }
            if (name == null || content == null || content.isEmpty()) {
                continue;
            }
            switch (name) {
                case "og:title":
                    if (ogTitle == null) ogTitle = content;
                    break;
                case "twitter:title":
                    if (twitterTitle == null) twitterTitle = content;
                    break;
                case "og:description":
                    if (ogDescription == null) ogDescription = content;
                    break;
                case "twitter:description":
                    if (twitterDescription == null) twitterDescription = content;
                    break;
                case "description":
                    if (metaDescription == null) metaDescription = content;
                    break;
                case "og:image":
                case "og:image:url":
                case "og:image:secure_url":
                    if (ogImage == null) ogImage = content;
                    break;
                case "twitter:image":
                case "twitter:image:src":
                    if (twitterImage == null) twitterImage = content;
                    break;
                default:
                    break;
            }
        }

        UrlPreview preview = new UrlPreview();
        preview.title = firstNonNull(ogTitle, twitterTitle, pageTitle(html));
        preview.description = firstNonNull(ogDescription, twitterDescription, metaDescription);
        String image = firstNonNull(ogImage, twitterImage);
        if (image != null) {
            HttpUrl resolved = baseUrl.resolve(image);
            preview.imageUrl = resolved != null ? resolved.toString() : image;
        }
        return preview;
    }

    private static String pageTitle(String html) {
        Matcher matcher = TITLE_TAG.matcher(html);
        if (matcher.find()) {
            String title = decodeEntities(matcher.group(1)).replaceAll("\\s+", " ").trim();
            return title.isEmpty() ? null : title;
        }
        return null;
    }

    private static String firstNonNull(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Decodes the HTML entities common in meta content (&amp;amp; &amp;quot; &amp;#39; &amp;#x27; ...).
     */
    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semicolon = c == '&' ? text.indexOf(';', i) : -1;
            if (semicolon > i && semicolon - i <= 10) {
                String entity = text.substring(i + 1, semicolon);
                String decoded = decodeEntity(entity);
                if (decoded != null) {
                    out.append(decoded);
                    i = semicolon + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String decodeEntity(String entity) {
        switch (entity) {
            case "amp":
                return "&";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "nbsp":
                return " ";
            default:
                break;
        }
        try {
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            }
            if (entity.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }
}

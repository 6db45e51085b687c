package com.telnelor.utils;

import android.util.Log;

import com.telnelor.models.GiphyResponse;
import com.telnelor.services.GiphyService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Fetches trending GIFs and GIF search results from the Giphy API through {@link GiphyService}.
 *
 * Results are filtered to the "g" rating; searches are in English. The Giphy API key is the
 * {@link #API_KEY} constant; Giphy answers 401/403 without a valid key, which is reported through
 * onError. Callbacks arrive on the main thread (Retrofit's Android callback executor), so they may
 * touch views.
 */
public class GiphyClient {
    private static final String TAG = "GiphyClient";

    /** Base of the Giphy REST API; GiphyService's paths (gifs/search, gifs/trending) are relative to it. */
    private static final String BASE_URL = "https://api.giphy.com/v1/";

    /**
     * Giphy API key sent as api_key. The project has none: it has to be filled in with the key
     * issued for this app.
     */
    private static final String API_KEY = "";

    private static final String RATING = "g";
    private static final String LANGUAGE = "en";

    private static GiphyService sharedService;

    private final GiphyService giphyService;

    public interface GiphySearchCallback {
        void onSuccess(GiphyResponse response);
        void onError(String error);
    }

    public GiphyClient() {
        this.giphyService = getService();
    }

    /** One Retrofit instance (and its connection pool) is shared by every picker. */
    private static synchronized GiphyService getService() {
        if (sharedService == null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            sharedService = retrofit.create(GiphyService.class);
        }
        return sharedService;
    }

    public void getTrendingGifs(int limit, int offset, GiphySearchCallback callback) {
        Log.d(TAG, "Loading trending GIFs (limit " + limit + ", offset " + offset + ")");
        warnIfNoKey();
        giphyService.getTrendingGifs(API_KEY, limit, offset, RATING)
                .enqueue(new ResponseHandler("trending", callback));
    }

    public void searchGifs(String query, int limit, int offset, GiphySearchCallback callback) {
        Log.d(TAG, "Searching GIFs for '" + query + "' (limit " + limit + ", offset " + offset + ")");
        warnIfNoKey();
        giphyService.searchGifs(API_KEY, query, limit, offset, RATING, LANGUAGE)
                .enqueue(new ResponseHandler("search", callback));
    }

    private static void warnIfNoKey() {
        if (API_KEY.isEmpty()) {
            Log.w(TAG, "No Giphy API key configured; Giphy will refuse the request");
        }
    }

    /**
     * Passes a successful body on; an HTTP error, empty body or network failure becomes onError.
     */
    private static class ResponseHandler implements Callback<GiphyResponse> {
        private final String what;
        private final GiphySearchCallback callback;

        ResponseHandler(String what, GiphySearchCallback callback) {
            this.what = what;
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<GiphyResponse> call, Response<GiphyResponse> response) {
            if (response.isSuccessful() && response.body() != null) {
                Log.d(TAG, "Giphy " + what + " request succeeded");
                callback.onSuccess(response.body());
            } else {
                String error = "Giphy " + what + " failed: HTTP " + response.code();
                Log.e(TAG, error);
                callback.onError(error);
            }
        }

        @Override
        public void onFailure(Call<GiphyResponse> call, Throwable t) {
            Log.e(TAG, "Giphy " + what + " request failed", t);
            callback.onError(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        }
    }
}

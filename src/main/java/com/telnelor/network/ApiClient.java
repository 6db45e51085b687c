/*
 * Builds one shared Retrofit-based ApiService for the server's REST API, bound to the application
 * context. getInstance creates the client once, and the constructor runs setupRetrofit, which
 * configures Gson and an OkHttp client whose interceptors log requests, attach a bearer token from
 * shared preferences, add cache headers and normalize network errors. If setup fails, getInstance
 * returns null and keeps no instance, so the next call tries again. The ApiService is held in a
 * static field, so every caller shares the same service object.
 */
package com.telnelor.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnelor.utils.LogUploader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Retrofit resolves relative endpoint paths against this base, which it requires to end with a
     * slash.
     */
    public static final String BASE_URL = "https://ptt-server.example/api/";
    private static ApiClient instance;
    private static ApiService apiService;
    private Context context;
    
    /**
     * Rejects a null context by throwing, and keeps only the application context so the singleton
     * does not hold an Activity.
     */
    private ApiClient(Context context) {
        Log.d("ApiClient", "ApiClient constructor called with context: " + (context != null ? context.getClass().getSimpleName() : "null"));
        
        // Store the application context
        if (context == null) {
            Log.e("ApiClient", "Context is null during ApiClient initialization");
            throw new IllegalArgumentException("Context cannot be null for ApiClient initialization");
        }
        
        this.context = context.getApplicationContext();
        setupRetrofit();
        Log.d("ApiClient", "ApiClient initialized, apiService is: " + (apiService != null ? "OK" : "NULL"));
    }
    
    /**
     * Synchronized so concurrent first calls build only one instance. Returns null for a null
     * context or a failed setup, so callers must check the result.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (context == null) {
            Log.e("ApiClient", "Null context passed to getInstance");
            return null;
        }
        
        if (instance == null) {
            try {
                instance = new ApiClient(context.getApplicationContext());
                // Verify apiService was created successfully
                if (apiService == null) {
                    Log.e("ApiClient", "ApiService is null after initialization");
                    instance = null;
                    return null;
                }
            } catch (Exception e) {
                Log.e("ApiClient", "Failed to create ApiClient instance", e);
                instance = null;
                return null;
            }
        }
        return instance;
    }
    
    /**
     * Catches every exception and nulls apiService instead of throwing, which getInstance relies
     * on to detect failure.
     */
    private void setupRetrofit() {
        try {
            OkHttpClient httpClient = createRegularHttpClient();
            Log.d("ApiClient", "Using HTTP client");
            
            // Create Gson with lenient mode to handle malformed JSON and proper date handling
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")  // Handle SQL datetime format from server
                    .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
                    .registerTypeAdapter(boolean.class, new BooleanTypeAdapter())
                    .create();
            
            // Retrofit asks converter factories in the order they are added, so
            // NullOnEmptyConverterFactory is consulted before Gson for each response body.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(httpClient)
                    .addConverterFactory(new NullOnEmptyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build();
            
            apiService = retrofit.create(ApiService.class);
        } catch (Exception e) {
            Log.e("ApiClient", "Failed to setup Retrofit", e);
            apiService = null;
        }
    }
    
    
    /**
     * The cache directory comes from the stored context, so this must run after the constructor
     * sets the context field.
     */
    private OkHttpClient createRegularHttpClient() {
        try {
            // Create logging interceptor with BASIC level
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            
            // Create cache directory - THIS REQUIRES APPLICATION CONTEXT
            java.io.File cacheDirectory = new java.io.File(this.context.getCacheDir(), "http_cache");
            // The cache limit is 10 × 1024 × 1024 = 10,485,760 bytes.
            Cache cache = new Cache(cacheDirectory, 10 * 1024 * 1024); // 10 MB cache
            
            // Application interceptors run in the order added: logging, auth, cache headers, then
            // the error mapper. The error mapper wraps only the network call, so exceptions thrown
            // by earlier interceptors bypass it. The pool keeps up to 10 idle connections for 5
            // minutes each.
            return new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .cache(cache)  // Enable caching
                    .connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES))  // Connection pooling
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(new AuthInterceptor())
                    .addInterceptor(new CacheControlInterceptor())  // Smart caching headers
                    .addInterceptor(chain -> {
                        try {
                            return chain.proceed(chain.request());
                        } catch (Exception e) {
                            Log.e("ApiClient", "Network request failed", e);
                            // Handle common network issues
                            String errorMessage = e.getMessage();
                            if (errorMessage == null) {
                                errorMessage = e.getClass().getSimpleName();
                            }
                            // Convert timeout exceptions to standard format
                            if (errorMessage.toLowerCase().contains("timeout") || 
                                e.getClass().getSimpleName().toLowerCase().contains("timeout")) {
                                throw new IOException("Network timeout: " + errorMessage);
                            }
                            // Re-throw IOExceptions unchanged
                            if (e instanceof IOException) {
                                throw e;
                            }
                            // OkHttp interceptors may only throw IOException, so other exceptions
                            // are wrapped with the original kept as cause.
                            throw new IOException("Network error: " + errorMessage, e);
                        }
                    })
                    .build();
        } catch (Exception e) {
            Log.e("ApiClient", "Failed to create regular HTTP client", e);
            // The fallback client has none of the timeouts, cache or interceptors above, so
            // requests through it carry no Authorization header.
            return new OkHttpClient.Builder().build();
        }
    }
    
    /**
     * Can return null when setup failed, and logs that case.
     */
    public ApiService getApiService() {
        if (apiService == null) {
            Log.e("ApiClient", "getApiService() called but apiService is null");
        }
        return apiService;
    }
    
    /**
     * A non-static inner class so it can read the enclosing client's application context on each
     * request.
     */
    private class AuthInterceptor implements okhttp3.Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            okhttp3.Request originalRequest = chain.request();
            
            // Initialize LogUploader with application context
            LogUploader logUploader = LogUploader.getInstance(context);
            
            // This should never happen now, but just in case
            if (context == null) {
                Log.e("ApiClient", "Context is null in AuthInterceptor - this should never happen!");
                return chain.proceed(originalRequest);
            }
            
            okhttp3.Request authorizedRequest = null;
            try {
                // The token is read on every request rather than cached, so a token saved after
                // startup is used on the next call.
                SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
                if (prefs == null) {
                    logUploader.logError("ApiClient", "SharedPreferences is null in AuthInterceptor");
                    return chain.proceed(originalRequest);
                }
                
                String token = prefs.getString("auth_token", null);
                String url = originalRequest.url().toString();
                
                // Always log auth status
                logUploader.logDebug("PTT_AUTH_DEBUG", "=== AUTH CHECK FOR REQUEST ===");
                logUploader.logDebug("PTT_AUTH_DEBUG", "URL: " + url);
                logUploader.logDebug("PTT_AUTH_DEBUG", "Token present: " + (token != null));
                // Logs only whether the token exists and its length, never the token text.
                logUploader.logDebug("PTT_AUTH_DEBUG", "Token length: " + (token != null ? token.length() : 0));
                
                // An empty token is treated like a missing one, and the request goes out
                // unchanged.
                if (token != null && !token.isEmpty()) {
                    // Add Authorization header with Bearer token
                    authorizedRequest = originalRequest.newBuilder()
                            .header("Authorization", "Bearer " + token)
                            .build();
                    logUploader.logDebug("PTT_AUTH_DEBUG", "✓ Added Authorization header to request");
                } else {
                    logUploader.logError("PTT_AUTH_DEBUG", "❌ NO TOKEN AVAILABLE for request: " + url);
                }
            } catch (Exception e) {
                logUploader.logException("ApiClient", "Error in AuthInterceptor", e);
            }
            // Any failure while reading the token still sends the original request, only without
            // authorization.
            return chain.proceed(authorizedRequest != null ? authorizedRequest : originalRequest);
        }
    }
}

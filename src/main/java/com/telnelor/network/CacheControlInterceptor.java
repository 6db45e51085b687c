package com.telnelor.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cache Control Interceptor
 * Adds appropriate HTTP cache headers for GET requests
 */
public class CacheControlInterceptor implements Interceptor {
    
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        
        // Add cache-control headers for specific endpoints
        if (isCacheableRequest(url) && request.method().equals("GET")) {
            request = request.newBuilder()
                .addHeader("Cache-Control", "public, max-age=300") // 5 minutes
                .build();
        }
        
        Response response = chain.proceed(request);
        
        // Mark successful responses as cacheable for the local HTTP cache
        if (isCacheableRequest(url) && response.isSuccessful()) {
            // addHeader appends, so a Cache-Control header from the server stays alongside this
            // one. max-age=300 is 5 minutes.
            return response.newBuilder()
                .addHeader("Cache-Control", "public, max-age=300")
                .build();
        }
        
        return response;
    }
    
    /**
     * Plain substring test on the full URL, query included, so "/contacts" also matches longer
     * paths that start with it.
     */
    private boolean isCacheableRequest(String url) {
        // Cache contact lists, group lists, etc. which don't change frequently
        return url.contains("/contacts") || 
               url.contains("/groups") || 
               url.contains("/group_pages.php") ||
               url.contains("/group_links") ||
               url.contains("/users/profile");
    }
}

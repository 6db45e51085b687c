/*
 * Retrofit declaration of two GIPHY GET endpoints, search and trending, whose arguments all become
 * query parameters. The base URL and API key come from whoever builds the Retrofit instance.
 */
package com.telnelor.services;

import com.telnelor.models.GiphyResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GiphyService {
    @GET("gifs/search")
    Call<GiphyResponse> searchGifs(
        @Query("api_key") String apiKey,
        @Query("q") String query,
        @Query("limit") int limit,
        @Query("offset") int offset,
        @Query("rating") String rating,
        @Query("lang") String lang);

    @GET("gifs/trending")
    Call<GiphyResponse> getTrendingGifs(
        @Query("api_key") String apiKey,
        @Query("limit") int limit,
        @Query("offset") int offset,
        @Query("rating") String rating);
}

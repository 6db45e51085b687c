package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the Giphy gifs/search and gifs/trending endpoints. Of its top-level keys (data,
 * pagination, meta) the app uses only data, the list of GIFs.
 */
public class GiphyResponse {

    @SerializedName("data")
    private List<GiphyGif> data;

    /**
     * The GIFs of this page; null when the answer had no data key.
     */
    public List<GiphyGif> getData() {
        return data;
    }
}

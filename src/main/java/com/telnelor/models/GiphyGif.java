/*
 * Maps a GIF search result from JSON through Gson into an id, a title and a nested set of named
 * renditions, each with a URL and size fields. getPreviewUrl prefers the downsampled fixed-width
 * rendition and falls back to plain fixed width. getFullUrl prefers the original and falls back to
 * that preview choice, so callers get the best URL on hand or null.
 */
package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

public class GiphyGif {
    
    @SerializedName("id")
    private String id;
    
    @SerializedName("title")
    private String title;
    
    @SerializedName("images")
    private GiphyImages images;
    
    public String getId() {
        return id;
    }
    
    public String getTitle() {
        return title;
    }
    
    public GiphyImages getImages() {
        return images;
    }
    
    /**
     * Returns null when images is missing or neither fixed-width rendition is present; the
     * preview_gif rendition is not consulted here.
     */
    public String getPreviewUrl() {
        // Return the appropriate preview GIF URL
        if (images != null) {
            if (images.fixedWidthDownsampled != null) {
                // Once the downsampled variant exists its URL is returned even if that URL is
                // null, without trying fixedWidth.
                return images.fixedWidthDownsampled.getUrl();
            } else if (images.fixedWidth != null) {
                return images.fixedWidth.getUrl();
            }
        }
        return null;
    }
    
    public String getFullUrl() {
        // Return the full size GIF URL
        if (images != null && images.original != null) {
            return images.original.getUrl();
        }
        // The fallback can itself be null, so callers of getFullUrl must still handle null.
        return getPreviewUrl();
    }
    
    /**
     * Has no setters, so its renditions are filled only by deserialization; any key absent from
     * the JSON leaves its field null.
     */
    public static class GiphyImages {
        @SerializedName("fixed_width")
        private GiphyImageVariant fixedWidth;
        
        @SerializedName("fixed_width_downsampled")
        private GiphyImageVariant fixedWidthDownsampled;
        
        @SerializedName("original")
        private GiphyImageVariant original;
        
        @SerializedName("preview_gif")
        private GiphyImageVariant previewGif;
        
        public GiphyImageVariant getFixedWidth() {
            return fixedWidth;
        }
        
        public GiphyImageVariant getFixedWidthDownsampled() {
            return fixedWidthDownsampled;
        }
        
        public GiphyImageVariant getOriginal() {
            return original;
        }
        
        public GiphyImageVariant getPreviewGif() {
            return previewGif;
        }
    }
    
    /**
     * All four fields are strings, so width, height and size must be parsed by any caller that
     * needs numbers.
     */
    public static class GiphyImageVariant {
        @SerializedName("url")
        private String url;
        
        @SerializedName("width")
        private String width;
        
        @SerializedName("height")
        private String height;
        
        @SerializedName("size")
        private String size;
        
        public String getUrl() {
            return url;
        }
        
        public String getWidth() {
            return width;
        }
        
        public String getHeight() {
            return height;
        }
        
        public String getSize() {
            return size;
        }
    }
}

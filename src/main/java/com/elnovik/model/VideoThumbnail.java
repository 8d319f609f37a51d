/*
 * Video key for Glide, identified only by its uri.
 */
package com.elnovik.model;

/**
 * Glide model for the first frame of a video; loaded by VideoThumbnailLoader.
 */
public class VideoThumbnail {

    private final String videoUri;

    public VideoThumbnail(String videoUri) {
        this.videoUri = videoUri;
    }

    public String getVideoUri() {
        return videoUri;
    }

    /**
     * Two thumbnails of the same uri are equal, so they share one cache entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoThumbnail that = (VideoThumbnail) o;
        return videoUri != null ? videoUri.equals(that.videoUri) : that.videoUri == null;
    }

    @Override
    public int hashCode() {
        return videoUri != null ? videoUri.hashCode() : 0;
    }
}

/*
 * An image reference with a display type derived from its size or video duration. setType sets the
 * type; hasImage and the getters read it. equals and hashCode cover url, type and size, so any
 * change there makes a different model. It parcels in a fixed field order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.utilities.Constants;

import java.io.Serializable;

/**
 * Glide model of an article image. The type is one of Constants.NO_IMAGE, SMALL_IMAGE,
 * LARGE_IMAGE and VIDEO.
 */
public class Photo implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Images at least this wide are shown as large covers.
     */
    private static final int LARGE_IMAGE_MIN_WIDTH = 300;

    private final String url;
    /**
     * Until setType runs, a Photo has no image and a size of -1x-1.
     */
    private int type = Constants.NO_IMAGE;
    private int width = -1;
    private int height = -1;

    public Photo(String url) {
        this.url = url;
    }

    /**
     * A positive duration makes a video. A null url or a width or height of -1 means no image;
     * 0x0 is an image of unknown size, shown small.
     */
    public void setType(int durationSeconds, int width, int height) {
        this.width = width;
        this.height = height;
        // The duration is checked first. (30, -1, -1) is a video even with a null url. (0, 640,
        // 360) is large since 640 >= 300. (0, 120, 90) is small, and so is (0, 0, 0), since only
        // -1 marks a missing size.
        if (durationSeconds > 0) {
            type = Constants.VIDEO;
        } else if (url == null || width == -1 || height == -1) {
            type = Constants.NO_IMAGE;
        } else if (width >= LARGE_IMAGE_MIN_WIDTH) {
            type = Constants.LARGE_IMAGE;
        } else {
            type = Constants.SMALL_IMAGE;
        }
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A video with a null url has no image, even though its type is VIDEO.
     */
    public boolean hasImage() {
        return url != null && type != Constants.NO_IMAGE;
    }

    /**
     * All four fields count, so the same url with another size or type is a different object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Photo photo = (Photo) o;
        if (type != photo.type) return false;
        if (width != photo.width) return false;
        if (height != photo.height) return false;
        return url != null ? url.equals(photo.url) : photo.url == null;
    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order url, type, width, height must match the Parcel constructor below.
        dest.writeString(this.url);
        dest.writeInt(this.type);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    protected Photo(Parcel in) {
        this.url = in.readString();
        this.type = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}

/*
 * Turns a VideoThumbnail model into an image stream for Glide. The Factory gives Glide a new
 * loader. Each request then gets its own fetcher, which reads a frame from the video's URI,
 * re-encodes it as JPEG in memory and returns that stream. The URI serves as the cache id.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.elnovik.model.VideoThumbnail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Glide model loader for VideoThumbnail: reads the first frame of the video with
 * MediaMetadataRetriever and hands it to Glide as a JPEG stream.
 */
public class VideoThumbnailLoader implements StreamModelLoader<VideoThumbnail> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final VideoThumbnail model, int width, int height) {
        // Each request gets a fresh fetcher; cancel only sets a flag that loadData checks once the
        // frame is read, so a cancelled load still decodes and then ends with an IOException.
        return new DataFetcher<InputStream>() {
            private volatile boolean cancelled;

            @Override
            public InputStream loadData(Priority priority) throws Exception {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // The overload with a header map accepts a network URI as well as a local one;
                    // the map is empty, so no extra headers are sent.
                    retriever.setDataSource(model.getVideoUri(), new HashMap<String, String>());
                    Bitmap frame = retriever.getFrameAtTime();
                    if (frame == null || cancelled) {
                        throw new IOException("No frame for " + model.getVideoUri());
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Quality 90 of 100; the bitmap is recycled once its bytes are copied, since
                    // Glide decodes its own image from the stream.
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    frame.recycle();
                    return new ByteArrayInputStream(out.toByteArray());
                } finally {
                    // Runs on success and on every throw, so the retriever's native resources are
                    // freed either way.
                    retriever.release();
                }
            }

            // Nothing to close, since the returned stream only wraps a byte array.
            @Override
            public void cleanup() {
            }

            @Override
            public String getId() {
                // The video URI is Glide's cache key, so two models with the same URI share one
                // cached thumbnail.
                return model.getVideoUri();
            }

            @Override
            public void cancel() {
                cancelled = true;
            }
        };
    }

    public static class Factory implements ModelLoaderFactory<VideoThumbnail, InputStream> {
        @Override
        public ModelLoader<VideoThumbnail, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new VideoThumbnailLoader();
        }

        @Override
        public void teardown() {
        }
    }
}

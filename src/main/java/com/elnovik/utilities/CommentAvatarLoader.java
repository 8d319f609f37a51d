/*
 * Glide StreamModelLoader that lets Comment objects be loaded as images. It creates a new
 * CommentAvatarFetcher for each request, handing it this loader's client and application context.
 * Glide obtains loaders through Factory.build, and every loader a given Factory builds receives
 * that Factory's single ModelCache.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Comment;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

public class CommentAvatarLoader implements StreamModelLoader<Comment> {

    final OkHttpClient client;
    final Context context;
    private final ModelCache<Comment, InputStream> cache;

    public CommentAvatarLoader(Context context, ModelCache<Comment, InputStream> modelCache) {
        // The client is obtained once per loader and shared by every fetcher that loader creates.
        this.client = HTTPSConnection.getClient(context);
        this.context = context.getApplicationContext();
        cache = modelCache;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(Comment model, int width, int height) {
        // Width and height are not passed on; the fetcher chooses avatar size itself through
        // ImageLoader.canDisplayLargeImages.
        return new CommentAvatarFetcher(context, model, client);
    }

    public static class Factory implements ModelLoaderFactory<Comment, InputStream> {

        /**
         * One cache per Factory instance, shared by all loaders it builds.
         */
        private final ModelCache<Comment, InputStream> modelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Comment, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new CommentAvatarLoader(context, modelCache);
        }

        @Override
        public void teardown() {
            // Do nothing, this instance doesn't own the client.
        }
    }

}

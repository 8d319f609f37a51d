/*
 * Lets Glide load a Photo by asking it for its URL and fetching that URL through the OkHttp client
 * from HTTPSConnection. All loaders built by one Factory share its 500-entry cache that maps each
 * Photo to its GlideUrl.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Photo;

import java.io.InputStream;

public class PhotoModelLoader extends BaseGlideUrlLoader<Photo> {
	public PhotoModelLoader(Context context, ModelCache<Photo, GlideUrl> modelCache, GenericLoaderFactory modelLoaderFactory) {
		super(new OkHttpUrlLoader.Factory(HTTPSConnection.getClient(context)).build(context, modelLoaderFactory), modelCache);
	}

	@Override
	protected String getUrl(Photo model, int width, int height) {
		// Width and height are ignored, so every target size loads the same URL.
		return model.getUrl();
	}

	public static class Factory implements ModelLoaderFactory<Photo, InputStream> {
		private final ModelCache<Photo, GlideUrl> modelCache = new ModelCache<Photo, GlideUrl>(500);
		@Override
		public ModelLoader<Photo, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new PhotoModelLoader(context, modelCache, factories);
		}

		@Override
		public void teardown() {
		}
	}
}

/*
 * Wraps three reusable Glide request builders, for Photo images, comment avatars and video
 * thumbnails, each center-cropped and caching source data on disk. The builders are made once per
 * ImageLoader and reused by every call, so a placeholder, transform or listener set by one call
 * stays on the builder for the next. Each constructor also sets the static canDisplayLargeImages
 * flag from the device memory class, which LargestImageFromCluster reads to pick image sizes.
 * Avatars are loaded from a Comment carrying the author network and id, optionally wrapped with a
 * badge. Static helpers parse pixel sizes and build URLs from feed file names.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.Profile;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.views.CommentAvatarDrawable;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class ImageLoader {
    private static String TAG = "ImageLoader";

	/**
	 * Static and rewritten by every constructor, so it reflects the context of the most recently
	 * built ImageLoader.
	 */
	private static boolean canDisplayLargeImages;
	/**
	 * -1 means no placeholder was given; only the three-argument constructor stores another value.
	 */
	private int mPlaceHolderResId = -1;
    private final BitmapRequestBuilder<Comment, Bitmap> mGlideAvatarRequest;
	private final DrawableRequestBuilder<Photo> mGlideModelRequest;
	private final BitmapRequestBuilder<VideoThumbnail, Bitmap> glideVideoThumbnailRequest;
	private final CenterCrop mCenterCrop;
	/**
	 * Set from the application setting in the base constructor, then overridden by the
	 * constructors that take crop_to_top.
	 */
	private boolean mCropToTop;
	private final TopCrop mTopCrop;

	public static final int PRE_LOAD_COUNT = 3;

	public ImageLoader(Context context, boolean crop_to_top) {
		this(context);
		mCropToTop = crop_to_top;
	}

	public ImageLoader(Context context, int mode) {
		this(context);
	}

	/**
	 * Every other constructor delegates here first; each call also sets the Google API key on the
	 * shared SocialManager.
	 */
	public ImageLoader(Context context) {
		canDisplayLargeImages = UIUtils.isHighMemoryClass(context);
		mCenterCrop = new CenterCrop(Glide.get(context).getBitmapPool());
        mTopCrop = new TopCrop(context, canDisplayLargeImages);
		mCropToTop = ElnoVikApplication.isCropToTop();
		mGlideModelRequest = Glide.with(context)
				.from(Photo.class)
				.transform(mCenterCrop)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        mGlideAvatarRequest = Glide.with(context)
				.from(Comment.class).asBitmap()
				.placeholder(R.drawable.emptyavatar)
                .transform(mCenterCrop)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE);
		glideVideoThumbnailRequest = Glide.with(context).from(VideoThumbnail.class).asBitmap()
				.transform(mCenterCrop)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE);

		SocialManager.getInstance().getGoogleSocial()
				.setApiKey(context.getResources().getString(R.string.google_api_key));

		LogUtils.LOGI(TAG, "canDisplayLargeImages = "+canDisplayLargeImages);
	}

    /**
     *
     * @param context
     * @param placeHolderResId placeHolder resource id
     * @param crop_to_top
     */
	public ImageLoader(Context context, int placeHolderResId, boolean crop_to_top) {
		this(context);
		mPlaceHolderResId = placeHolderResId;
		mCropToTop = crop_to_top;
	}

	public void loadImage(Photo model, ImageView imageView, boolean cropToTop,  RequestListener listener) {
		// The placeholder is set only when one was given; otherwise the builder keeps whatever
		// placeholder an earlier call left on it.
		if(mPlaceHolderResId != -1) {
			mGlideModelRequest.placeholder(mPlaceHolderResId);
		}

		// The per-call cropToTop flag chooses TopCrop or CenterCrop, not the mCropToTop field.
		mGlideModelRequest.load(model)
				.transform(cropToTop ? mTopCrop : mCenterCrop);

		// A null listener clears any listener set by an earlier call on the shared builder.
		if(listener != null) {
			mGlideModelRequest.listener(listener);
		} else {
			mGlideModelRequest.listener(null);
		}
		// dontAnimate shows the image without Glide's default cross-fade.
		mGlideModelRequest.dontAnimate()
				.into(imageView);
	}

	public void loadImage(Photo model, int pos, ImageView imageView) {

		// The crop follows the mCropToTop field, and the gradient placeholder replaces any earlier
		// one on the shared builder.
		mGlideModelRequest.placeholder(R.drawable.gradient_placeholder)
				.load(model)
                .transform(mCropToTop ? mTopCrop : mCenterCrop)
				.into(imageView);
	}

    /**
     * Returns the builder without into(), so the caller starts the load. On null a null model is
     * set here.
     */
    public DrawableRequestBuilder<Photo> loadImage(Photo model) {
        if(model == null) {
            return mGlideModelRequest.placeholder(R.drawable.gradient_placeholder).load(null);
        }
        return mGlideModelRequest.placeholder(R.drawable.gradient_placeholder)
                .transform(mCropToTop ? mTopCrop : mCenterCrop)
                .load(model);
    }

	/**
	 * Like loadImage(Photo), the caller starts the load; a null thumbnail still returns a builder
	 * with a null model and the gradient placeholder.
	 */
	public BitmapRequestBuilder<VideoThumbnail, Bitmap> loadVideoThumbnail(VideoThumbnail videoThumbnail) {
		if(videoThumbnail == null) {
			return glideVideoThumbnailRequest.placeholder(R.drawable.gradient_placeholder).load(null);
		}
		return glideVideoThumbnailRequest.placeholder(R.drawable.gradient_placeholder)
				.transform(mCenterCrop)
				.load(videoThumbnail);
	}

    public void loadAvatar(final ImageView avatar, final Comment comment, final boolean applyAppBadge) {
        // The avatar builder decodes to a Bitmap so the listener can wrap it; when the listener
        // returns false, Glide sets the plain bitmap into the view itself.
        mGlideAvatarRequest.load(comment)
                .listener(new RequestListener<Comment, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Comment model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        // Returning false lets Glide handle the failure as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Comment model,
                                                   Target<Bitmap> target, boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        boolean handled = false;
                        if (applyAppBadge) {
                            // Without a reader badge the composed drawable has no icon and the
                            // primary color as background.
                            Badge readerBadge = comment.getReaderBadge();
                            Context context = avatar.getContext();
                            Drawable profileAvatar = new BitmapDrawable(context.getResources(), resource);
                            Drawable badgeIcon = null;
                            int backgroundColor = context.getResources().getColor(R.color.primary);
                            if (readerBadge != null) {
                                String subsystem = readerBadge.subsystem;
                                // A null or empty subsystem falls back to "root" for the color and
                                // icon lookup.
                                if (TextUtils.isEmpty(subsystem)) {
                                    subsystem = "root";
                                }
                                UserProfileManager upm = UserProfileManager
                                        .getInstance(context);
                                backgroundColor = upm
                                        .getColorOfSystem(subsystem);
                                int iconResId = upm
                                        .getAppIconResourceId(subsystem);
                                // A resource id of 0 means no icon, so badgeIcon stays null.
                                if (iconResId != 0) {
                                    badgeIcon = context.getResources().getDrawable(iconResId);
                                }
                            }

                            CommentAvatarDrawable drawable = new CommentAvatarDrawable(
                                    context, profileAvatar, badgeIcon, backgroundColor);

                            avatar.setImageDrawable(drawable);
                            // Returning true tells Glide the result was handled here, so it does
                            // not also set the plain bitmap.
                            handled = true;
                        }
                        return handled;
                    }
                })
				.dontAnimate()
                .into(avatar);
    }

	public void loadAvatar(final ImageView avatar, final Comment comment) {
		loadAvatar(avatar, comment, false);
	}

	public void loadUserAvatar(final ImageView avatar, String authorNetwork,
							   String authorNetworkID) {
		// A Comment used only as the avatar model, carrying just the network name and id.
		final Comment comment = new Comment();
		comment.setAuthorNetwork(authorNetwork);
		comment.setAuthorNetworkID(authorNetworkID);
		loadAvatar(avatar, comment, false);
	}

	/**
	 * load user avatar of logged in user
	 * @param avatar
	 */
	public void loadUserAvatar(@Nullable final ImageView avatar) {
		// A null view is ignored; when no user is logged in, a Comment with no network or id is
		// still loaded.
		if(avatar != null) {
			final Comment comment = new Comment();
			if (CommentsManager.isLoggedIn()) {
				String networkName = CommentsManager.getNetworkName();
				comment.setAuthorNetwork(networkName);
				// For Facebook, Twitter and Google, a missing login, profile or id returns before
				// any load and leaves the view unchanged; any other network name is loaded with no
				// id.
				if (networkName.equals("Facebook")) {
					if (!SocialManager.getInstance()
							.isFacebookLoggedIn()) {
						return;
					}
					Profile profile = Profile.getCurrentProfile();
					if (profile == null) {
						return;
					}
					comment.setAuthorNetworkID(profile.getId());
				} else if (networkName.equals("Twitter")) {
					if (!SocialManager.getInstance()
							.isTwitterLoggedInIn()) {
						return;
					}
					TwitterSession session = TwitterCore
							.getInstance().getSessionManager()
							.getActiveSession();
					// The numeric Twitter user id is stored as its decimal string.
					long userId = session.getUserId();
					comment.setAuthorNetworkID(String
							.valueOf(userId));
				} else if (networkName.equals("Google")) {
					String googleId = SocialManager.getInstance()
							.getGoogleSocial().getUsedId();
					if (TextUtils.isEmpty(googleId)) {
						return;
					}
					comment.setAuthorNetworkID(googleId);
				}
			}
			loadAvatar(avatar, comment, false);
		}
	}

    /**
     *
     * @param str_filename
     * @return [ width, height ]
     */
    public static int[] getImageResolution(String str_filename) {
        // Example: "photo_640_480.jpg" is cut at the first '.' to "photo_640_480", split on '_',
        // and yields {640, 480}.
        int[] image_resolution = { -1, -1 };

        try {
            if (!TextUtils.isEmpty(str_filename) && !str_filename.equalsIgnoreCase("None")) {
                String str_file_split = str_filename.substring(0, str_filename.indexOf("."));
                String[] image1split = str_file_split.split("_");
                image_resolution[0] = Integer.parseInt(image1split[1]);
                image_resolution[1] = Integer.parseInt(image1split[2]);
            }
        } catch (RuntimeException e) {
            // Any parse or index failure returns the array as filled so far: "photo_640.jpg" gives
            // {640, -1}, and a name without '.' gives {-1, -1}.
            Log.w(TAG, "Could not parse image resolution");
        }
        return image_resolution;
    }

	/**
	 *
	 * @param imagePath image path received in screen feed
	 * @return http image path
	 */
	public static String getImageUrl(String imagePath) {
		String imgUrl = null;
		// Null, "None" or a name without a '.' returns null.
		if(imagePath != null && !imagePath.equalsIgnoreCase("None") && imagePath.contains(".")) {
			ElnovikConfig nf_Config = ElnoVikApplication.getinstance().config;
			// Example: "photo_640_480.jpg" becomes the host plus the base path plus "photo" plus
			// ".jpg", that is the part before the first '_' and the part after the first '.'.
			imgUrl = LocaleManager.getInstance().getCurrentLocale().getStaticContentHost() +
					nf_Config.getAppConfig().getImageBasePath() + imagePath.split("_")[0];
			imgUrl += "." + imagePath.split("\\.")[1];
		}
		return imgUrl;
	}

	/**
	 * Returns the flag set by the most recent constructor, or false before any ImageLoader exists.
	 */
	public static boolean canDisplayLargeImages() {
		return canDisplayLargeImages;
	}
}

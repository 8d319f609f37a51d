/*
 * Picks one image, with its pixel size and URL, for a cluster of related items, caching the choice
 * by title. Only the first related item is examined: from its extra image names the last is taken
 * on large-memory devices and the first otherwise, and the size is parsed from that name. Web URLs
 * are kept as they are, with YouTube video thumbnails switched to another frame, while bare file
 * names become URLs through ImageLoader.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.HashMap;
import java.util.List;

public class LargestImageFromCluster {

	/**
	 * Static, so every instance shares it and it grows with each new title; nothing here removes
	 * entries.
	 */
	public static HashMap<String, ImageDetails> imagesMap = new HashMap<String, ImageDetails>();

	public ImageDetails getLargestImageFromCluster(String title,
			List<RelatedItems> relatedItems) {
		int itemsSize;
		ImageDetails imageDetails = null;
		// A cached title returns its stored result even if relatedItems has changed; an empty list
		// stores null, so later calls for that title also return null.
		if (imagesMap.containsKey(title)) {
			imageDetails = imagesMap.get(title);
		} else {
			itemsSize = relatedItems.size();
			if (itemsSize > 0) {
				imageDetails = getLargestImageFromItem(relatedItems.get(0));
			}
			imagesMap.put(title, imageDetails);
		}
		return imageDetails;
	}

	public ImageDetails getLargestImageFromItem(RelatedItems item) {
		ImageDetails imageDetails = new ImageDetails();
		String thumbnailUrl = item.getThumbnailUrl();
		List<String> moreImages = item.getMoreImageNames();
		if (moreImages != null && !moreImages.isEmpty()) {
			if(ImageLoader.canDisplayLargeImages())
				thumbnailUrl = moreImages.get(moreImages.size() -1); // get largest resolution from list
			else
				thumbnailUrl = moreImages.get(0); // get smallest resolution
			int[] imageResolution = getImageResolution(thumbnailUrl);
			imageDetails.setWidth(imageResolution[0]);
			imageDetails.setHeight(imageResolution[1]);
			// Any name containing "http" is kept as a full URL; other names go through
			// ImageLoader.getImageUrl, which can return null.
			if(thumbnailUrl.contains("http")) { // images are from web source and hence use them as is
				imageDetails.setImageUrl(getVideoImage(thumbnailUrl, item));
			}
			else {
				imageDetails.setImageUrl(ImageLoader.getImageUrl(thumbnailUrl));
			}
		} else {
			// A 0x0 size marks a thumbnail of unknown size, and -1x-1 marks no thumbnail (null or
			// "None").
			if (thumbnailUrl != null && !thumbnailUrl.equalsIgnoreCase("None")) {
				imageDetails.setHeight(0);
				imageDetails.setWidth(0);
			} else {
				imageDetails.setHeight(-1);
				imageDetails.setWidth(-1);
			}
			imageDetails.setImageUrl(getVideoImage(thumbnailUrl, item));
		}
		LogUtils.LOGD("ImageDetails",imageDetails.toString());
		return imageDetails;
	}

	/**
	 *  if it is a video, this method replaces image url with key frame images
	 *
	 * @param thumbnailURL
	 * @param item
	 * @return
	 */
	private String getVideoImage(String thumbnailURL, RelatedItems item) {
		// Only items with a positive duration and a youtube.com uri change: ".../default.jpg"
		// becomes ".../0.jpg".
		return  ((item.durationSeconds > 0) && item.uri.contains("youtube.com"))
				? thumbnailURL.replace("/default.jpg", "/0.jpg") : thumbnailURL;
	}

	private int[] getImageResolution(String str_filename) {
		String str_file_split = null;
		String[] image1split;
		int[] image_resloution = { -1, -1 };
		// A name without '.' skips parsing; only number and index errors are caught, and any side
		// left unparsed stays -1.
		if(str_filename != null && !str_filename.equalsIgnoreCase("None") && str_filename.indexOf(".") >= 0) {
			str_file_split = str_filename.substring(0, str_filename.indexOf("."));
			try {
				image1split = str_file_split.split("_");
				image_resloution[0] = Integer.parseInt(image1split[1]);
				image_resloution[1] = Integer.parseInt(image1split[2]);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}catch (ArrayIndexOutOfBoundsException aiobe) {
				aiobe.printStackTrace();
			}
		}
		return image_resloution;
	}

	/**
	 * An inner class, so each instance belongs to a LargestImageFromCluster; toString leaves out
	 * associatedSource.
	 */
	public class ImageDetails {
		private int height;
		private int width;
		private String imageUrl;
		private String associatedSource;

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public String getAssociatedSource() {
			return associatedSource;
		}

		public void setAssociatedSource(String associatedSource) {
			this.associatedSource = associatedSource;
		}

		@Override
		public String toString() {
			return "ImageDetails{" +
					"height=" + height +
					", width=" + width +
					", imageUrl='" + imageUrl + '\'' +
					'}';
		}
	}
}

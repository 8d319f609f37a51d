/*
 * Static helpers for the news app: they build styled Spannable metadata lines for clusters,
 * comments and soapbox entries, adding bidi marks in the Hebrew build; they launch the browser,
 * web view, video player, item viewer and profile screens; they persist read and read-later state
 * through the database adapters and broadcast the change; and they do small conversions for sizes,
 * arrays, versions, URLs and device info. Read state flows from markArticleAsRead into
 * updateRelatedItem, which writes the item, records metadata and reports to the server only while
 * the item is still unread. Several launchers cast their Context to Activity, so callers must pass
 * an Activity there.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.WebViewActivity;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.Topic;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.ReportItemOpenedTask;
import com.elnovik.tasks.ReportItemSharedTask;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.views.NoUnderlineClickableSpan;
import com.squareup.okhttp.HttpUrl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * General application utility class.
 * 
 */
public final class CommonUtilities {

	/**
	 * Log tag, used by saveReadLater when it logs the cluster's read-later count.
	 */
	public static String TAG = "CommonUtils";

	/**
	 * Notify server that a news item was shared.
	 * 
	 * @param aContext
	 *            - Context to use.
	 * @param aLink
	 *            - News item link.
	 */
	public static void notifyShareToServer(Context aContext, String aLink) {
		// Reporting runs in ReportItemSharedTask, with the link as its single execute argument;
		// nothing is checked here before the task starts.
		new ReportItemSharedTask(aContext).execute(aLink);
	}

	/**
	 * Reports an opened item only when ReportItemOpenedTask.canReportItem accepts its id, so the
	 * task class decides whether a repeat open is reported again.
	 */
	public static void notifyItemWasReadToServer(Context aContext, String uri, long itemID) {
		if (ReportItemOpenedTask.canReportItem(itemID)) {
			new ReportItemOpenedTask(aContext).execute(uri);
		}

	}

	/**
	 * Convert independent pixels to pixels.
	 * 
	 * @param aContext
	 *            - Context to use.
	 * @param aSizeInPixels
	 *            - Size in independent pixels.
	 */
	public static int getSizeInDp(Context aContext, int aSizeInPixels) {
		// The argument is treated as density-independent pixels and the result is device pixels,
		// rounded to the nearest int. For example, 20 at density 2.0 gives 40.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aSizeInPixels, aContext.getResources().getDisplayMetrics()));
	}

	public static int getSizeInSp(Context aContext, int aSizeInPixels) {
		// Same as getSizeInDp, but it uses the scaled-pixel unit, so the user's font scale is
		// included in the result.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, aSizeInPixels, aContext.getResources().getDisplayMetrics()));
	}

	/**
	 * The range is inclusive at both ends, so randInt(1, 3) can return 1, 2 or 3; max must be at
	 * least min, or nextInt gets a non-positive bound and throws. A new Random is created on each
	 * call.
	 */
	public static int randInt(int min, int max) {
		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		return new Random().nextInt((max - min) + 1) + min;
	}

	public static Spannable getCommentsCountText(Context aContext, LatestComment aLatestComment) {
		String strDateTime = "";
		final String count = String.valueOf(aLatestComment.getMaxCommentsInCluster());
		final String comments = aContext.getString(R.string.comments);

		// Count and label go on separate lines. For example, 12 comments gives "12\n" followed by
		// the comments string.
		strDateTime = count + "\n" + comments;

		Spannable metaSpan = new SpannableString(strDateTime);

		// Only the digits are doubled in size. The span runs from 0 to count.length(), so for "12"
		// it covers two characters and leaves the newline and label at normal size.
		metaSpan.setSpan(new RelativeSizeSpan(2f), 0, count.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // set size

		return metaSpan;
	}

	public static String getSourcesString(Context aContext, Clusters aCluster, int listType) {
		String sources;

		// listType 1 selects the compact "+ N" form; any other value builds the long "and N
		// others" wording.
		if (listType == 1) {
			sources = getSourcesStringCollapsed(aCluster);
		} else {
			boolean isRTL = ElnoVikApplication.isHebrewApp();

			StringBuilder articleSources = new StringBuilder();

			if (isRTL) {
				// Starts the string with U+200F (right-to-left mark) so the Hebrew layout treats
				// the line as right-to-left even when the source name is Latin text.
				articleSources.append('\u200f');
			}

			// The source name is escaped by doubling each "%" because the whole builder is later
			// passed to String.format as a format string. A name such as "100% Sports" would
			// otherwise be read as a format specifier.
			articleSources.append(String.valueOf(aCluster.getShowedItem().getAssociatedSource()).replace("%", "%%"));
			if (aCluster.getMaxItemsCount() > 1) {
				String and = aContext.getString(R.string.and);

				// With exactly two items the wording is singular. In LTR, " and %d other" formats
				// to "and 1 other"; the RTL branch spells out "other one" from resources and has
				// no %d, so the format argument is ignored there.
				if (aCluster.getMaxItemsCount() == 2) {
					String other = aContext.getString(R.string.other);
					String one = aContext.getString(R.string.one);

					articleSources.append(isRTL ? "\u200f " + and + " " + other + " " + one + "\u202c" : " " + and + " %d " + other);
				} else {
					// Three or more items: " and %d" is filled with maxItemsCount - 1 and then the
					// plural "others" string is appended. For example, 4 items gives "Source and 3
					// others".
					articleSources.append(isRTL ? "\u200f " + and + " %d\u202c" : " " + and + " %d");
					articleSources.append(" ").append(aContext.getString(R.string.others));
				}
			}

			// Formats with maxItemsCount - 1 in every case. When there is one item the string has
			// no %d and the extra argument 0 is ignored, leaving just the escaped source name.
			sources = String.format(articleSources.toString(), aCluster.getMaxItemsCount() - 1);
		}

		return sources;
	}

	/**
	 * Compact form: the source name, plus " + N" when the cluster holds more than one item. For
	 * example, 3 items gives "Source + 2". The result is wrapped with toRTL in the Hebrew build.
	 */
	public static String getSourcesStringCollapsed(Clusters aCluster) {
		StringBuilder articleSources = new StringBuilder();
		articleSources.append(String.valueOf(aCluster.getShowedItem().getAssociatedSource()).replace("%", "%%"));
		if (aCluster.getMaxItemsCount() > 1) {
			articleSources.append(" + %d");
		}

		String ans = String.format(articleSources.toString(), aCluster.getMaxItemsCount() - 1);

		if (isRTL()) {
			ans = toRTL(ans);
		}

		return ans;
	}

	/**
	 * Wraps the text in Constants.RLM_STRING and Constants.PDF_STRING only in the Hebrew build;
	 * otherwise returns the input unchanged.
	 */
	public static String safeMark(String s) {
		if (isRTL()) {
			return Constants.RLM_STRING.concat(s).concat(Constants.PDF_STRING);
		}
		return s;
	}

	/**
	 * Prefixes the given directional mark and always closes with Constants.PDF_STRING, so each
	 * marked piece ends its own embedding and does not leak direction into the text that follows.
	 */
	public static String markAs(String s, String mark) {
		return mark.concat(s).concat(Constants.PDF_STRING);
	}

	public static Spannable getMetadataText(Context aContext, boolean forSourcesList, RelatedItems relatedItems, int aSourceColor, int aTimeColor,
			int listType) {

		boolean isRTL = ElnoVikApplication.isHebrewApp();

		// The time part starts with spaces around a bullet (U+2022) so it reads as a separate
		// field after the source.
		String strDateTime = "  \u2022  " + DateTimeUtil.getFormatedTime(relatedItems.getPublicationDate());
		String strSource;

		// forSourcesList shows only this item's own source. Otherwise the cluster summary from
		// getSourcesString is shown, which needs relatedItems.clusters to be set.
		if (forSourcesList) {
			strSource = relatedItems.getAssociatedSource();
		} else {
			strSource = getSourcesString(aContext, relatedItems.clusters, listType);
		}

		if (isRTL) {
			// Each part gets its own RLM prefix and U+202C terminator, so the two colour spans
			// below cover whole marked segments.
			strDateTime = "\u200f" + strDateTime + "\u202c";
			strSource = "\u200f" + strSource + "\u202c";
		}

		Spannable metaSpan = new SpannableString(strSource + strDateTime);

		// Span bounds come from the final string lengths, including any bidi marks, so the source
		// colour covers [0, source length) and the time colour covers the remainder up to the end.
		metaSpan.setSpan(new ForegroundColorSpan(aSourceColor), 0, strSource.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // source color
		metaSpan.setSpan(new ForegroundColorSpan(aTimeColor), strSource.length(), strSource.length() + strDateTime.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // time color

		return metaSpan;
	}

	public static Spannable getSoapboxMetadata(final SoapboxEntry entry, final Context aContext) {

		String netName = entry.displayName;
		// A missing display name becomes "" so markAs never concatenates null; the result is then
		// just the two marks.
		if (TextUtils.isEmpty(netName)) {
			netName = "";
		}

		String strDateTime = " \u2022  " + DateTimeUtil.getFormatedTime(entry.postTime);

		// Name and time are each marked with RLM in the Hebrew build and with LRM otherwise, so
		// mixed-script names keep their position within the line.
		if (isRTL()) {
			netName = markAs(netName, Constants.RLM_STRING);
			strDateTime = markAs(strDateTime, Constants.RLM_STRING);
		} else {
			netName = markAs(netName, Constants.LRM_STRING);
			strDateTime = markAs(strDateTime, Constants.LRM_STRING);
		}

		Drawable drawView = null;
		// A badge drawable is fetched only when profiles are supported and the entry has at least
		// one badge; otherwise no icon is added.
		if (UserProfileManager.isSupported() && (entry.badges != null) && !entry.badges.isEmpty()) {
			drawView = UserProfileManager.getInstance(aContext).getCommentBadgeDrawable(entry.badges);
		}

		// Both flags are captured as finals because the click handler below runs later and reads
		// them from the enclosing scope.
		final boolean commenterHasProfile = UserProfileManager.hasBadgeOfType(entry.badges, Badge.TYPE_READER);

		final boolean entryOwner = SoapboxManager.isEntryOwnerOfAnyNetwork(entry);

		int displayNameColor = ContextCompat.getColor(aContext, R.color.comment_metadata_display_name);
		int timeColor = ContextCompat.getColor(aContext, R.color.comment_metadata_time);

		SpannableStringBuilder sb = new SpannableStringBuilder();

		// lPrevLength marks the start of each appended segment, so every span below covers exactly
		// the text just appended. It is 0 here because the builder is still empty.
		int lPrevLength = sb.length();

		sb.append(netName);

		StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
		sb.setSpan(boldStyle, lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // make bold

		sb.setSpan(new ForegroundColorSpan(displayNameColor), lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set display name color

		// Tapping the name opens the profile when the author has a reader badge or owns the entry
		// on any network; otherwise it shows the no-profile dialog. Nothing happens when profiles
		// are unsupported.
		ClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
			public void onClick(View tv) {

				if (UserProfileManager.isSupported()) {
					if (commenterHasProfile || entryOwner) {
						Intent intentMyDashBoard = generateUserProfileIntent(aContext, entry);
						aContext.startActivity(intentMyDashBoard);
					} else {
						createAndShowNoProfileDialog(aContext);
					}
				}
			}
		};
		// Range 0..length is applied before any later appends, so only the display name is
		// clickable; the badge and time stay inert.
		sb.setSpan(clickableSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		sb.append(" ");
		if (drawView != null) {
			// The badge needs a character to sit on. One space separates it from the name, a
			// second space is replaced by the ImageSpan, and a third follows it.
			sb.append(" ");
			lPrevLength = sb.length();
			sb.append(" ");

			int sideSize = getSizeInDp(aContext, 20);

			// ImageSpan sizes itself from the drawable bounds, so setting a 20dp square here fixes
			// the icon size. Without bounds the drawable could draw at zero size.
			drawView.setBounds(0, 0, sideSize, sideSize);

			ImageSpan imgSpan = new ImageSpan(drawView, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(imgSpan, lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // inner painted bitmap
			sb.append(" ");
		}

		lPrevLength = sb.length();
		sb.append(strDateTime);
		sb.setSpan(new ForegroundColorSpan(timeColor), lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}

	public static Spannable getCommentMetadataText(final Comment comment, final Context aContext) {

		// Same layout as getSoapboxMetadata, with an optional " > parent name" segment for replies
		// placed between the badge and the time.
		String strDateTime = " \u2022  " + DateTimeUtil.getFormatedTime(comment.getTime());
		String netName = comment.getDisplayName();
		String commenterInResponseToName = "";

		if (comment.isReply()) {
			// Only replies get the parent segment. It relies on getParent() being non-null
			// whenever isReply() is true.
			commenterInResponseToName = " > ".concat(comment.getParent().getDisplayName());
		}

		if (isRTL()) {
			netName = markAs(netName, Constants.RLM_STRING);
			strDateTime = markAs(strDateTime, Constants.RLM_STRING);
			// The reply segment is marked even when it is empty, so in that case it holds only the
			// mark and the PDF terminator.
			commenterInResponseToName = markAs(commenterInResponseToName, Constants.RLM_STRING);
		} else {
			netName = markAs(netName, Constants.LRM_STRING);
			strDateTime = markAs(strDateTime, Constants.LRM_STRING);
			commenterInResponseToName = markAs(commenterInResponseToName, Constants.LRM_STRING);
		}

		Drawable drawView = null;
		if (UserProfileManager.isSupported() && (comment.badges != null) && !comment.badges.isEmpty()) {
			drawView = UserProfileManager.getInstance(aContext).getCommentBadgeDrawable(comment.badges);
		}
		final boolean commenterHasProfile = UserProfileManager.hasBadgeOfType(comment.badges, Badge.TYPE_READER);

		// Worked out once, before the builder starts, and captured as a final for the reply-name
		// click handler; false when there is no parent.
		final boolean replyCommenterHasProfile = (comment.getParent() != null)
				&& UserProfileManager.hasBadgeOfType(comment.getParent().badges, Badge.TYPE_READER);

		int displayNameColor = ContextCompat.getColor(aContext, R.color.comment_metadata_display_name);
		int timeColor = ContextCompat.getColor(aContext, R.color.comment_metadata_time);

		SpannableStringBuilder sb = new SpannableStringBuilder();

		int lPrevLength = sb.length();
		sb.append(netName);
		StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
		sb.setSpan(boldStyle, lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // make bold
		sb.setSpan(new ForegroundColorSpan(displayNameColor), lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set display name color

		// Unlike the soapbox variant, only the reader badge decides here. There is no owner check,
		// so a commenter without that badge always gets the no-profile dialog.
		ClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
			public void onClick(View tv) {

				if (UserProfileManager.isSupported()) {
					if (commenterHasProfile) {
						Intent intentMyDashBoard = generateUserProfileIntent(aContext, comment);
						aContext.startActivity(intentMyDashBoard);
					} else {
						createAndShowNoProfileDialog(aContext);
					}
				}
			}
		};
		sb.setSpan(clickableSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append(" ");

		if (drawView != null) {
			sb.append(" ");
			lPrevLength = sb.length();
			sb.append(" ");
			int sideSize = getSizeInDp(aContext, 20);

			drawView.setBounds(0, 0, sideSize, sideSize);
			ImageSpan imgSpan = new ImageSpan(drawView, ImageSpan.ALIGN_BASELINE);
			sb.setSpan(imgSpan, lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // inner painted bitmap
			sb.append(" ");
		}

		// The emptiness check alone is not enough: after marking, the segment is never empty, so
		// the parent null check is what actually skips this block for top-level comments.
		if (!TextUtils.isEmpty(commenterInResponseToName) && (comment.getParent() != null)) {
			lPrevLength = sb.length();
			sb.append(commenterInResponseToName);
			sb.setSpan(new StyleSpan(Typeface.BOLD), lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // make bold

			sb.setSpan(new ForegroundColorSpan(displayNameColor), lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set display name color

			// This separate clickable span covers only the parent segment, so tapping it opens the
			// parent's profile rather than the replier's.
			ClickableSpan clickableSpanInResponseTo = new NoUnderlineClickableSpan() {
				public void onClick(View tv) {

					if (UserProfileManager.isSupported()) {
						if (replyCommenterHasProfile) {
							Intent intentMyDashBoard = generateUserProfileIntent(aContext, comment.getParent());

							aContext.startActivity(intentMyDashBoard);
						} else {
							createAndShowNoProfileDialog(aContext);
						}
					}
				}
			};
			sb.setSpan(clickableSpanInResponseTo, lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			sb.append(" ");

		}

		lPrevLength = sb.length();
		sb.append(strDateTime); // time
		sb.setSpan(new ForegroundColorSpan(timeColor), lPrevLength, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}

	private static void createAndShowNoProfileDialog(Context aContext) {
		// The dialog's only action is an OK button that dismisses it; the message comes from
		// R.string.no_profile.
		new AlertDialog.Builder(aContext).setPositiveButton(aContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialog, int aWhich) {
				aDialog.dismiss();
			}
		}).setMessage(R.string.no_profile).create().show();
	}

	/**
	 * Convert pixels to scale pixels.
	 * 
	 * @param context
	 *            - Context to use.
	 * @param pixels
	 *            - Size in pixels.
	 **/
	public static float pixelsToSp(Context context, float pixels) {
		// Inverse of getSizeInSp, without rounding. For example, 30 px at a scaledDensity of 2.0
		// gives 15 sp.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return pixels / scaledDensity;
	}

	/**
	 * Reverse an array.
	 * 
	 * @param aData
	 *            - Array to reverse.
	 */
	public static void reverse(int[] aData) {
		// Two indices move toward each other and swap. An odd-length array keeps its middle
		// element in place, and an empty array starts with right = -1, so the loop never runs.
		for (int left = 0, right = aData.length - 1; left < right; left++, right--) {
			// swap the values at the left and right indices
			int temp = aData[left];
			aData[left] = aData[right];
			aData[right] = temp;
		}
	}

	/**
	 * Reverse an array.
	 * 
	 * @param aData
	 *            - Array to reverse.
	 */
	public static void reverse(long[] aData) {
		for (int left = 0, right = aData.length - 1; left < right; left++, right--) {
			// swap the values at the left and right indices
			long temp = aData[left];
			aData[left] = aData[right];
			aData[right] = temp;
		}
	}

	/**
	 * Reverse an array.
	 * 
	 * @param aData
	 *            - Array to reverse.
	 */
	public static <T> void reverse(T[] aData) {
		for (int left = 0, right = aData.length - 1; left < right; left++, right--) {
			// swap the values at the left and right indices
			T temp = aData[left];
			aData[left] = aData[right];
			aData[right] = temp;
		}
	}

	/**
	 * Redirect user to news item.
	 * 
	 * @param aRelatedItem
	 *            - Related news item.
	 * @param aContext
	 *            - Context to use.
	 */
	public static void redirectToSite(RelatedItems aRelatedItem, Context aContext) {
		// Without a network the user gets a toast and a logged event, and no screen is opened.
		if (NetworkUtil.isNetworkAvailable(aContext)) {
			Intent intent;
			// The user preference chooses between the system browser, via an ACTION_VIEW intent on
			// the item URI, and the in-app WebViewActivity, which receives title, uri and
			// associatedSource extras.
			boolean externalBrowserEnabled = SharedPreference.readBoolean("externalBrowserEnabled", false);
			if (externalBrowserEnabled) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aRelatedItem.getUri()));
			} else {
				// Start web view.
				intent = new Intent(aContext, WebViewActivity.class);
				intent.putExtra("title", aRelatedItem.getTitle());
				intent.putExtra("uri", aRelatedItem.getUri());
				intent.putExtra("associatedSource", aRelatedItem.getAssociatedSource());
			}
			AnalyticsManager.log("Item opened from summary view directly redirect to site", EventParameter.from("Source", aRelatedItem.associatedSource));
			aContext.startActivity(intent);
		} else {
			Toast.makeText(aContext, aContext.getString(R.string.check_internet_connection_), Toast.LENGTH_LONG).show();
			AnalyticsManager.log("Network error reported");
		}
	}

	public static void shareArticle(Context aContext, RelatedItems aRelatedItem, String aSharedFrom) {
		String[] shareParams = new String[] { aRelatedItem.getTitle(), aRelatedItem.getUri(), aRelatedItem.getAssociatedSource() };

		AnalyticsManager.log("User tapped the 'share' button in the summary view");

		String itemType;
		// The item type for analytics comes from the photo type: Constants.VIDEO means "Video" and
		// anything else means "Article". getPhoto() must not be null.
		if (aRelatedItem.getPhoto().getType() == Constants.VIDEO) {
			itemType = "Video";
		} else {
			itemType = "Article";
		}

		EventParameter p1 = EventParameter.from("Item type", itemType);
		EventParameter p2 = EventParameter.from("Shared from", aSharedFrom);

		// ShareLogic is given the URI and title taken from shareParams, plus the item id. The
		// source name in shareParams[2] is not passed on.
		ShareLogic mShareLogic = new ShareLogic(aContext, shareParams[1], shareParams[0], aRelatedItem.itemID);
		mShareLogic.share(p1, p2);
	}

	public static void readArticle(Context mContext, RelatedItems aRelatedItem) {
		// When external browsing is off, the article opens through CustomTabActivityHelper, which
		// needs an Activity, so mContext must be one or the cast throws.
		if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aRelatedItem.getUri())));
		} else {
			CustomTabActivityHelper.readArticle(((Activity) mContext), aRelatedItem);
			AnalyticsManager.log("Item opened in web view");
		}
	}

	public static void readArticle(Context mContext, String url) {
		if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			CustomTabActivityHelper.readArticle(((Activity) mContext), url);
			AnalyticsManager.log("Item opened in web view");
		}
	}

	/**
	 * Builds the coverage screen intent without starting it; the caller launches it. The cluster
	 * id and its shown item id pick what the screen displays, and bundle_key_is_video switches it
	 * to the video list.
	 */
	public static Intent goToMoreCoverage(Context mContext, boolean aIsVideo, Clusters aCluster) {
		Intent intent = new Intent(mContext, CoverageVideoFeedActivity.class);
		intent.putExtra("bundle_cluster_id", aCluster.getId());
		intent.putExtra("bundle_rel_item_id", aCluster.getShowedItem().getItemID());
		if (aIsVideo) {
			aIsVideo = true;
			AnalyticsManager.log("User tapped on the videos button");
		} else {
			AnalyticsManager.log("User tapped on more coverage");
		}
		intent.putExtra("bundle_key_is_video", aIsVideo);

		return intent;
	}

	public static void playVideo(Context mContext, String aVideoUri) {

		Intent intentVideoPlay = new Intent(mContext, VideoPlayerActivity.class);

		AnalyticsManager.log("Video item opened");
		// A null URI still logs "Video item opened" but starts nothing.
		if (aVideoUri != null) {
			intentVideoPlay.putExtra("VIDEO_URL", aVideoUri);
			mContext.startActivity(intentVideoPlay);
		}

	}

	public static void markArticleAsRead(Context mContext, RelatedItems mRelatedItems) {

		Clusters cluster;

		// Null item or cluster is logged to Crashlytics and the call returns without any change,
		// so callers do not need to check first.
		if (mRelatedItems == null) {
			Crashlytics.log("relatedItem is null while marking article as read");
			return;
		}

		if (mRelatedItems.clusters == null) {
			Crashlytics.log("cluster is null while marking article as read");
			return;
		}

		cluster = mRelatedItems.clusters;

		// The cluster is updated in memory and in the database only on its first read; the item is
		// then handled by updateRelatedItem either way.
		if (!cluster.isClusterRead()) {
			cluster.setClusterRead(true);
			ClusterDBAdapter.getInstance(mContext).updateCluster(cluster.getClusterID());
		}

		long lClusterID = cluster.getClusterID();
		RelatedItems updatedRelItem = mRelatedItems;

		updateRelatedItem(mContext, lClusterID, updatedRelItem);

	}

	private static void updateRelatedItem(Context mContext, long lClusterID, RelatedItems updatedRelItem) {

		if (updatedRelItem == null) {
			Crashlytics.log("relatedItem is null with cluster id " + lClusterID);
			return;
		}

		// The isSourceRead guard makes this block run at most once per item object. The database
		// update, the server report and the metadata record all happen together, or none of them
		// do.
		if (!updatedRelItem.isSourceRead()) /* not read yet, mark as read */
		{
			updatedRelItem.setSourceRead(true);

			RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(updatedRelItem);
			notifyItemWasReadToServer(mContext, updatedRelItem.getUri(), updatedRelItem.itemID);

			ItemMetadata itemMetadata = new ItemMetadata();
			itemMetadata.setClusterID(lClusterID);
			itemMetadata.setItemId(updatedRelItem.getItemID());
			itemMetadata.setRead(true);
			itemMetadata.setReadLater(updatedRelItem.isReadLater());
			// The metadata is tagged with the current locale's language, so read records are kept
			// separately for each locale.
			itemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
			ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(itemMetadata, false);
		}
	}

	/**
	 * Save an item as Read Later
	 */
	public static void saveReadLater(Context mContext, RelatedItems mItem) {
		// This overload sets only item id, locale and read-later. It does not touch the cluster,
		// and it always saves, never removes.
		ItemMetadata currentItemMetadata = new ItemMetadata();
		currentItemMetadata.setItemId(mItem.getItemID());
		currentItemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());
		currentItemMetadata.setReadLater(true);
		mItem.setReadLater(true);

		RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(mItem);
		ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(currentItemMetadata, true);

		// Local broadcast carrying the item id, so screens listening for "EVENT_READ_ITEM_CHANGED"
		// can refresh that item.
		Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");

		intent.putExtra("itemID", mItem.itemID);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Toggles read-later: aSaved is the item's current state, so true removes the save and false
	 * adds it. The item must have a non-null clusters reference.
	 */
	public static void saveReadLater(Context mContext, boolean aSaved, RelatedItems mItem) {

		ItemMetadata currentItemMetadata = new ItemMetadata();
		Clusters oCluster = mItem.clusters;
		currentItemMetadata.setClusterID(oCluster.clusterID);
		currentItemMetadata.setItemId(mItem.getItemID());
		currentItemMetadata.setRead(oCluster.isClusterRead());
		currentItemMetadata.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());

		if (aSaved) {
			currentItemMetadata.setReadLater(false);
			mItem.setReadLater(false);
			LogUtils.LOGI(TAG, "Number of read later items " + oCluster.readLaterCount());
			// The count is read after this item's own flag has been cleared. The cluster keeps its
			// read-later flag while any count remains.
			if (oCluster.readLaterCount() == 0) {
				oCluster.setReadLater(false);
			}
		} else {
			mItem.setReadLater(true);
			currentItemMetadata.setReadLater(true);
			oCluster.setReadLater(true);
			AnalyticsManager.log("Used saved an item", EventParameter.from("Source", mItem.associatedSource), EventParameter.from("Primary topic of item",
					oCluster.getTopicName()));
		}

		// The item, the cluster and the metadata are written in that order, then the broadcast is
		// sent, so listeners see the stored state.
		RelatedItemDBAdapter.getInstance(mContext).updateRelatedItem(mItem);
		ClusterDBAdapter.getInstance(mContext).updateCluster(mItem.clusters);
		ItemMetaDataDbAdapter.getInstance(mContext).addReadItem(currentItemMetadata, true);

		Intent intent = new Intent("EVENT_READ_ITEM_CHANGED");

		intent.putExtra("itemID", mItem.itemID);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Get App Version code
	 */
	public static int getAppVersion(Context context) {
		int versionCode = 0;
		try {
			// Looks up this app's own package, so NameNotFoundException is not expected; it is
			// rethrown unchecked instead of returning a default.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
		return versionCode;
	}

	/**
	 * Get App Version name
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "0";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
		return versionName;
	}

	public static int getIndex(int aItemId, int[] aIds) {

		// Scans the whole array and keeps the last matching position. It returns 0 both when there
		// is no match and when the only match is at index 0. For example, id 5 in [5, 7, 5] gives
		// 2.
		int liIndex = 0;
		for (int i = 0; i < aIds.length; i++) {

			if (aItemId == aIds[i]) {
				liIndex = i;
			}
		}

		return liIndex;
	}

	public static String getRegistrationId(Context context) {
		String registrationId = SharedPreference.readString("gcm_reg_id", "");

		// Returns "" when nothing is stored or when the app version has changed since
		// registration; either result tells the caller to register again.
		if (registrationId.isEmpty()) {
			LogUtils.LOGI("GCM", "Registration not found.");
			return "";
		}
		// The stored registration ID is only valid for the app version it was registered with.
		int registeredVersion = SharedPreference.readInteger("registered_app_ver", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);

		if (registeredVersion != currentVersion) {
			LogUtils.LOGI("GCM", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * long counterpart of getIndex(int, int[]), with the same last-match and default-0 behaviour.
	 */
	public static int getIndex(long aItemId, long[] aIds) {

		int liIndex = 0;
		for (int i = 0; i < aIds.length; i++) {

			if (aItemId == aIds[i]) {
				liIndex = i;
			}
		}

		return liIndex;
	}

	/**
	 * Generates a "/"-delimited string of the URL-encoded names of a list of topics, sorted case-insensitively
	 */
	public static String getMyTopicUrl(List<Topic> mTopicList) {
		String strUrl = "";

		List<String> mStringList = new ArrayList<>();

		for (Topic mTopic : mTopicList) {
			mStringList.add(mTopic.getTopicName());
		}

		// Sorting ignores case, so topics "tech", "Business" and "sports" give
		// "Business/sports/tech" after each name is URL-encoded. An empty list gives "".
		Collections.sort(mStringList, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareToIgnoreCase(s2);
			}
		});

		int iSize = mStringList.size();

		for (int i = 0; i < iSize; i++) {
			strUrl = strUrl + UrlEncoder.encode(mStringList.get(i));
			// The separator is added only between entries, so the result has no leading or
			// trailing slash.
			if (i < (iSize - 1)) {
				strUrl = strUrl + "/";
			}
		}

		return strUrl;
	}

	public static String toRTL(String s) {
		// U+200F (right-to-left mark) before the text and U+202C (pop directional formatting)
		// after it.
		return "\u200f" + s + "\u202c";
	}

	public static boolean isRTL() {
		return ElnoVikApplication.isHebrewApp();
	}

	public static boolean isActivityDestroyed(Activity activity) {
		// isDestroyed exists only from API 17, so older devices always report false and callers
		// must not rely on it there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return activity.isDestroyed();
		}
		return false;
	}

	public static List<Long> generateItemsIds(Clusters cluster) {
		List<Long> itemIds;
		if ((cluster != null) && (cluster.getRelatedItems() != null)) {
			List<RelatedItems> oldList = cluster.getRelatedItems();

			itemIds = new ArrayList<>(oldList.size());

			for (int i = 0; i < (oldList.size()); i++) {
				itemIds.add((oldList.get(i)).itemID);
			}
		} else {
			// A null cluster or item list gives Collections.emptyList(), which is immutable, so
			// callers must not add to the result.
			itemIds = Collections.emptyList();
		}

		return itemIds;
	}

	/**
	 * Result length is the sum of both lengths, with arr1 first. For example, [1, 2] and [3] give
	 * [1, 2, 3].
	 */
	public static long[] concatArrays(long[] arr1, long[] arr2) {
		int totalSize = arr1.length + arr2.length;
		long[] concat = new long[totalSize];

		System.arraycopy(arr1, 0, concat, 0, arr1.length);
		System.arraycopy(arr2, 0, concat, arr1.length, arr2.length);

		return concat;
	}

	public static Intent generateUserProfileIntent(Context aContext, SoapboxEntry aRelatedItem) {
		return generateUserProfileIntent(aContext, aRelatedItem.authorNetworkID, aRelatedItem.authorNetwork, aRelatedItem.displayName);
	}

	public static Intent generateUserProfileIntent(Context mContext, Comment commenter) {
		return generateUserProfileIntent(mContext, commenter.getAuthorNetworkID(), commenter.getAuthorNetwork(), commenter.getDisplayName());
	}

	public static Intent generateUserProfileIntent(Context mContext, String authorNetworkID, String authorNetwork, String displayName) {
		Intent intentMyDashBoard = new Intent(mContext, UserProfileActivity.class);

		intentMyDashBoard.putExtra("bundle_username", authorNetworkID);
		intentMyDashBoard.putExtra("bundle_network_name", authorNetwork);
		intentMyDashBoard.putExtra("bundle_display_name", displayName);

		// Each profile intent built this way logs a "User profile opened" event with From=Comments
		// and whether the profile is the current user's, even if the intent is never started.
		boolean isSelf = CommentsManager.isCurrentUser(authorNetworkID);
		AnalyticsManager.log("User profile opened", EventParameter.from("From", "Comments"), EventParameter.from("Self", isSelf));

		return intentMyDashBoard;
	}

	public static Intent generateUserProfileIntent(Activity anActivity) {
		boolean signedIn = CommentsManager.isLoggedIn();
		CommentsManager.getInstance(anActivity);
		CommentsManager.isLoggedInAnonymously();

		// First use, or a user who is not signed in, gets the create-profile screen, and the
		// tutorial flag is written then. A later call while signed in goes straight to the user's
		// own profile.
		boolean seenTutorial = SharedPreference.readBoolean("seen_up_tut", false);

		Intent intentMyDashBoard;
		if (seenTutorial && signedIn) {
			intentMyDashBoard = new Intent(anActivity, UserProfileActivity.class);

			intentMyDashBoard.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
			intentMyDashBoard.putExtra("bundle_username", CommentsManager.getUserName());
			intentMyDashBoard.putExtra("bundle_network_name", CommentsManager.getNetworkName());
			// Only this self-profile path adds the server key extra; profiles opened from comments
			// carry no key.
			intentMyDashBoard.putExtra("bundle_server_key", CommentsManager.getServerKey());
			boolean isSelf = CommentsManager.isCurrentUser(CommentsManager.getUserName());
			AnalyticsManager.log("User profile opened", EventParameter.from("From", "Summary"), EventParameter.from("Self", isSelf));
		} else {
			SharedPreference.writeBoolean("seen_up_tut", true);
			intentMyDashBoard = new Intent(anActivity, CreateUserProfileActivity.class);
		}
		return intentMyDashBoard;
	}

	public static String getAndroidUniqueID(Context aContext) {
		return Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getShortAppName(Context aContext) {
		// Drops every " News" substring from the app name resource, so an app name ending in "
		// News" loses that word.
		return aContext.getResources().getString(R.string.app_name).replace(" News", "");
	}

	public static void setSidePadding(View convertView, int aSidePadding) {
		int topPadding = convertView.getPaddingTop();
		int bottomPadding = convertView.getPaddingBottom();
		convertView.setPadding(aSidePadding, topPadding, aSidePadding, bottomPadding);
	}

	public static String getAppURL(Context aContext) {
		// Builds a store listing URL from the package name; %1$s is the first argument.
		return String.format("https://market.android.com/details?id=%1$s", aContext.getPackageName());
	}

	public static CharSequence getLandingPage(Context context) {

		ElnoVikApplication app = ((ElnoVikApplication) context.getApplicationContext());
		// The config URL from the application object is preferred. The stored
		// "IOS_CONFIG_LADNING_PAGE" value is used only when it is empty, and "" is returned when
		// both are empty.
		String landingPage = app.getAppConfig().getAppURL();
		if (TextUtils.isEmpty(landingPage)) {
			landingPage = SharedPreference.readString("IOS_CONFIG_LADNING_PAGE", "");
		}
		return landingPage;

	}

	public static String loadFromAsset(Context aContext, String filePath) {
		String json = null;

		try {
			// Returns the asset decoded as UTF-8, or null on any IOException, so callers must
			// check for null.
			InputStream is = aContext.getAssets().open(filePath);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

	public static void saveBitmapToInternalCache(Context aContext, Bitmap aBitmap) {
		try {
			File cachePath = new File(aContext.getCacheDir(), "images");
			cachePath.mkdirs(); // don't forget to make the directory
			// A fixed file name is used, so each call replaces the previously saved image in
			// cache/images.
			FileOutputStream stream = new FileOutputStream(cachePath + "/shared_image.png"); // overwrites this image every time
			// PNG is lossless, so the quality value 100 has no effect on the output.
			aBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getAppNameHashTag(Context aContext) {
		String specialHashTag = aContext.getString(R.string.app_name);
		// The app name is lowercased and spaces become underscores. For example, "My App" gives
		// "#my_app".
		specialHashTag = specialHashTag.toLowerCase().replace(" ", "_");
		return "#" + specialHashTag;
	}

	public static Uri ResourceToUri(Context context, int resID) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getResources().getResourcePackageName(resID) + '/' + context.getResources().getResourceTypeName(resID) + '/' + context.getResources().getResourceEntryName(resID));
	}

	public static boolean shouldRegisterForGCM(Context appContext) {
		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		int resultCode = gApi.isGooglePlayServicesAvailable(appContext);

		// The checks go in order: Play Services missing means no; no login at all, normal or
		// silent, means no; then a version change or a stored device hash of -1 means yes.
		if (resultCode != ConnectionResult.SUCCESS) {
			LogUtils.LOGI("GCM", "Should not register for GCM ");
			return false;
		} else if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) {
			return false;
		} else {
			int currentVer = CommonUtilities.getAppVersion(appContext);
			// The current version is the default, so a missing stored version counts as unchanged
			// and does not by itself trigger registration.
			int regVer = SharedPreference.readInteger("registered_app_ver", currentVer);
			if (currentVer != regVer) {
				LogUtils.LOGI("GCM", "New app version detected, re-registering for gcm");
				return true;
			} else {
				// The -2 default is different from the -1 check, so a missing hash counts as
				// registered and only an explicit -1 forces registration.
				long devHash = SharedPreference.readLong("dev_hash", (long) (-2));
				if (devHash == -1) {
					LogUtils.LOGI("GCM", "Invalid deviceHash, re-registering for gcm");
					return true;
				} else {
					LogUtils.LOGI("GCM", "Already registered with GCM");
					return false;
				}
			}
		}
	}

	public static void onRelatedItemClicked(Context context, RelatedItems relatedItem, Clusters cluster, long[] itemIds, boolean isShowingCluster) {
		// Videos are marked read and played. Other items open the site directly when skip-to-site
		// is on and the content is not proprietary; in that branch the item is not marked read
		// here. Otherwise the item is marked read and opened in the item viewer.
		if (relatedItem.getPhoto().getType() == Constants.VIDEO) {
			String videoUri = relatedItem.getUri();
			markArticleAsRead(context, relatedItem);
			CommonUtilities.playVideo(context, videoUri);
		} else {
			if (SharedPreference.readBoolean("skipToSiteEnabled", false) && !relatedItem.proprietaryContent) {
				readArticle(context, relatedItem);
			} else {
				markArticleAsRead(context, relatedItem);
				startItemViewActivity(context, relatedItem, -1, itemIds, isShowingCluster);
			}
		}
	}

	public static void startItemViewActivity(Context context, RelatedItems relatedItem, long aCommentId, long[] itemIds, boolean isShowingCluster) {
		Intent i = new Intent(context, ItemViewActivity.class);
		// -1 means no comment to focus on, so the extra is left out.
		if (aCommentId != -1) {
			i.putExtra("bundle_comment_id", aCommentId);
		}
		i.putExtra("bundle_key_id", itemIds);
		// When the item is not in itemIds, getIndex returns 0 and the viewer opens at the
		// first id.
		i.putExtra("bundle_index", CommonUtilities.getIndex(relatedItem.getItemID(), itemIds));
		// The started activity returns its result to the calling Activity under
		// Constants.ITEMVIEW_REQ_CODE, so context must be an Activity.
		i.putExtra("bundle_rel_item_id", relatedItem.getItemID());
		i.putExtra("bundle_showing_cluster", isShowingCluster);
		((Activity) context).startActivityForResult(i, Constants.ITEMVIEW_REQ_CODE);
	}

	public static boolean isAdType(int viewType) {
		return Constants.adViewTypes.contains(viewType);
	}

	public static void handleAvatarClick(Context context, SoapboxEntry model) {
		if (UserProfileManager.isSupported()) {
			// Same rule as the soapbox name link: a reader badge or entry ownership opens the
			// profile, and anyone else gets the no-profile dialog.
			final boolean hasProfile = UserProfileManager.hasBadgeOfType(model.badges, Badge.TYPE_READER);
			final boolean entryOwner = SoapboxManager.isEntryOwnerOfAnyNetwork(model);
			if (hasProfile || entryOwner) {
				Intent intentMyDashBoard = generateUserProfileIntent(context, model);
				context.startActivity(intentMyDashBoard);
			} else {
				new AlertDialog.Builder(context).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						aDialog.dismiss();
					}
				}).setMessage(R.string.no_profile).show();
			}
		}
	}

	public static long[] listToPrimitive(List<Long> listOfLongs) {
		// null gives an empty array rather than null. Each element is unboxed, so a null entry in
		// the list would throw.
		if (listOfLongs == null) {
			return new long[0];
		}
		long[] ans = new long[listOfLongs.size()];
		for (int i = 0; i < listOfLongs.size(); i++) {
			ans[i] = listOfLongs.get(i);
		}

		return ans;
	}

	/**
	 * Get the name of the application installer for installation statistics
	 */
	public static String getInstallerName(Context context) {
		String installer = "";
		try
		{
			String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());

			// Only the Play Store and Amazon installer packages are named. Any other installer, a
			// null package or an exception leaves "".
			if ("com.android.vending".equals(installerPackage)) {
				installer = "PlayStore";
			} else if ("com.amazon.venezia".equals(installerPackage))
			{
				installer = "Amazon Appstore";
			}
		} catch (Exception e) {

		}

		return installer;
	}

	public static CharSequence trim(CharSequence s) {
		int start = 0;
		int end = s.length();

		// Whitespace is trimmed at both ends and the subsequence is returned, so a Spanned input
		// keeps its spans. For example, "  ab " gives "ab", and an all-whitespace input gives an
		// empty sequence.
		while (start < end && Character.isWhitespace(s.charAt(start))) {
			start++;
		}

		while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
			end--;
		}

		return s.subSequence(start, end);
	}

	public static String getUserCountryCode(Context aContext) {
		String countryCode = "Unknown";
		try {
			TelephonyManager manager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
			String tempCountryCode = manager.getSimCountryIso();

			// The SIM country is used when it is a two-letter code. Lowercasing with Locale.US
			// keeps the result independent of the device language.
			if (tempCountryCode != null && tempCountryCode.length() == 2) { // SIM country code is available
				countryCode = tempCountryCode.toLowerCase(Locale.US);
			} else // fall back to the network country, except on CDMA phones
			{

				int phoneType = manager.getPhoneType();

				// On CDMA phones the network country is skipped, so they fall back to "Unknown"
				// when the SIM has no code; any exception also leaves "Unknown".
				if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
					String networkCountryIso = manager.getNetworkCountryIso();
					if (networkCountryIso != null && networkCountryIso.length() == 2) { // network country iso is available
						countryCode = networkCountryIso.toLowerCase(Locale.US);
					}
				}

			}
		} catch (Exception e) {

		}

		return countryCode;
	}
	
	public static String addURLParameter(String aUrl,String aParamName,String aParamValue) {
		
		// aUrl must be an http or https URL that HttpUrl can parse, since parse returns null
		// otherwise. The builder encodes the new query parameter.
		HttpUrl.Builder builder = HttpUrl.parse(aUrl).newBuilder();

		// The parameter is added only when both name and value are non-empty; otherwise the URL is
		// returned re-serialized by HttpUrl but without the parameter.
		if (!TextUtils.isEmpty(aParamName) && !TextUtils.isEmpty(aParamValue)) {
			builder.addQueryParameter(aParamName,aParamValue);
		}
		
		return builder.build().toString();
	}
	
	/**
	 * Check whether the device has a gyroscope.
	 */
	public static boolean hasGyroscope(Context context) {
	    boolean hasGyroscope = false;
	    try {
	    	SensorManager mgr = (SensorManager) context
	    	        .getSystemService(Context.SENSOR_SERVICE);
        	// A null default sensor means there is no gyroscope, and any exception from the sensor
        	// service also gives false.
        	Sensor gyroscopeSensor = mgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	        if (gyroscopeSensor != null) {
		            hasGyroscope = true;
		    }
	      
	    } catch (Exception e) {
	    }
	    return hasGyroscope;
	}
	
}

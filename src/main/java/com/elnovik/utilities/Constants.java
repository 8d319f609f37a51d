/*
 * Collects the app's shared keys and codes as static members. The string members are keys for
 * extras, bundles and events, plus table names, JSON fields and labels. The int members are
 * request codes, view types, ad kinds and modes. There are also time spans in milliseconds and
 * Unicode direction marks. Code that writes a value and code that reads it agree only by using the
 * same member, and DateTimeUtil reads the time spans from here. Most members are compile-time
 * constants; adViewTypes, RECYCLER_TYPE_UNKNOWN and IS_APP_IN_FOREGROUND are not final and can be
 * reassigned at runtime.
 */
package com.elnovik.utilities;

import java.util.Arrays;
import java.util.List;

public class Constants {

    /**
     * String keys match by exact, case-sensitive equality, so two keys put into the same extras or
     * bundle must never share a value, or the later put silently replaces the earlier one.
     */
    public static final String ITEM_URL = "item_url";
    public static final String VIDEO_URI = "video_uri";
    public static final String EXTRA_OPEN_MY_TOPICS = "open_my_topics";
    public static final String RELATED_TOPICS = "related_topics";
    public static final String FROM_NOTIFICATION = "from_notification";
    public static final String FROM_WIDGET = "from_widget";
    public static final String WIDGET_DATA_ALL_NEWS = "widget_data_all_news";
    public static final String WIDGET_DATA_MY_TOPICS = "widget_data_my_topics";

    /**
     * These are plain ints with no grouping: 1 and 4 through 10 here, with 100 and 101 further
     * down. If they are passed to startActivityForResult, the result returns tagged only by this
     * number, so each must stay different from the others.
     */
    public final static int ITEMVIEW_REQ_CODE = 4;
    public final static int ACTIVITY_REQ_CODE = 1;
    public final static int MANAGE_TOPICS_REQ_CODE = 5;
    public final static int COMPOSE_SOAPBOX_REQ_CODE = 6;
    public final static int LOGIN_ACTIVITY_REQ_CODE = 7;
    public final static int SOAPBOX_REQ_CODE = 8;
    public final static int CREDNTIAL_SAVE_REQ_CODE = 9;
    public final static int CREDNTIAL_READ_REQ_CODE = 10;

    /**
     * Field names are compared exactly, including the capital ID in clusterID and itemIDs.
     * FIELD_ITEM_IDs and FIELD_ITEM_ID differ only by a trailing s in both name and value, so an
     * edit to one must not touch the other.
     */
    public static final String FIELD_CLUSTER_ID = "clusterID";
    public static final String FIELD_CLUSTER_PROMINENCE = "prominence";
    public static final String FIELD_FILED_UNDER_NAME = "_1";
    public static final String FIELD_FILED_UNDER_VALUE = "_2";
    public static final String FIELD_ITEM_POSITION = "position";
    public static final String FIELD_ITEM_IDs = "itemIDs";
    public static final String FIELD_ITEM_ID = "itemID";
    public static final String FIELD_CLUSTER_MAX_ITEM = "maxItemsCount";
    public static final String FIELD_ITEM_URI = "uri";
    public static final String FIELD_ITEM_TITLE = "title";
    public static final String FIELD_ITEM_PUBLICATION_DATE = "publicationDate";
    public static final String FIELD_ITEM_PREVIEW_TEXT = "previewText";
    public static final String FIELD_ITEM_ASSOCIATED_SOURCE = "associatedSource";
    public static final String FIELD_ITEM_HAS_READ = "hasRead";
    public static final String FIELD_ITEM_IMAGE_URL = "imageURL";

    public static final String TYPE = "type";

    public static final String SELECTED_TOPIC = "selected_topic";
    public static final String SELECTED_TAB = "selected_tab";
    public static final String SELECTED_PERSPECTIVE = "selected_perspective";

    /**
     * TRUE and FALSE spell the same text that Boolean.toString produces, so Boolean.parseBoolean
     * turns them back into true and false.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";

    public static final String ERROR = "error";

    /**
     * Only 2 and 3 are named as values for the SELECT_NAV_ITEM key; any other number matches
     * neither constant.
     */
    public static final int NAV_ITEM_NOTIFICATIONS = 2;
    public static final int NAV_ITEM_MY_TOPICS = 3;
    public static final String SELECT_NAV_ITEM = "select_nav";

    /**
     * MODE_EXPANDED is 0, the default of an unassigned int field or array slot, so such a slot
     * already equals MODE_EXPANDED.
     */
    public static final int MODE_EXPANDED = 0;
    public static final int MODE_COLLAPSED = 1;
    public static final String LAYOUT_MODE = "layout_mode";

    public final static String MAIL_TO = "mailto:support@company.example";
    public final static int SUGGEST_SOURCE_INTENT = 101;

    /**
     * These topic lists start at 1, so an unassigned int (0) matches none of them.
     */
    public static final int TOPICS_POPULAR = 1;
    public static final int TOPICS_FAVORITE = 2;
    public static final int TOPICS_BLOCKED = 3;

    /**
     * Several event values differ from their field names and their case varies:
     * EVENT_READ_ITEM_TAGGED holds EVENT_ITEM_TAGGED and EVENT_BLOCK_SOURCE holds blocked_source.
     * Compare against the member rather than a retyped literal, and keep every value distinct so
     * two events never collide.
     */
    public static final String EVENT_FROM_DRAWER = "event_from_drawer";
    public static final String EVENT_BLOCK = "event_block";
    public static final String EVENT_UNBLOCK_SOURCE = "unblock_source";
    public static final String EVENT_SOURCES_CHANGED = "event_sources_changed";
    public static final String EVENT_TOPICS_CHANGED = "event_topics_changed";
    public static final String EVENT_FONT_SIZE_CHANGED = "event_font";
    public static final String EVENT_COMMENT_COUND_CHANGED = "event_cmt_cnt";
    public static final String EVENT_BLOCK_TOPIC = "topic_block";
    public static final String EVENT_BLOCK_SOURCE = "blocked_source";
    public static final String EVENT_PERSPECTIVE_CHANGED = "event_perspective_changed";
    public static final String EVENT_LIST_MODE_CHANGED = "event_list_mode";
    public static final String EVENT_REMOVE_GROW_ITEM = "event_remove_gi";
    public static final String EVENT_LANGUAGE_CHANGED = "event_language_changed";
    public static final String EVENT_INFEED_SEEN = "event_infeed_seen";
    public static final String EVENT_NEW_COMMUNITY_ENTRY = "event_new_community_entry";
    public static final String EVENT_MASSIVE_INVITE_ACTIVE = "massive_invite_active";
    public static final String EVENT_ADS_FREE_CHANGED = "EVENT_ADSFREE_CHANGED";
    public static final String EVENT_IAB_AD_REMOVAL_PURCHASED = "EVENT_AD_REMOVAL_PURCHASED";
    public static final String EVENT_IAB_TRIAL_STARTED = "EVENT_IAB_TRIAL_STARTED";
    public static final String EVENT_ADS_FREE_FETCHED = "EVENT_ADS_FREE_FETCHED";
    public static final String EVENT_DUSTY_BADGE = "EVENT_DUSTY_BADGE";
    public static final String EVENT_CLEAN_AGAIN_BADGE = "EVENT_CLEAN_AGAIN_BADGE";
    public static final String EVENT_WON_BADGE = "EVENT_WON_BADGE";

    public static final String EVENT_INTERSTITIAL_LOADER_CHANGE = "EVENT_INTERSTITIAL_LOADER_CHANGE";

    public static final String EVENT_READ_ITEM_CHANGED = "EVENT_READ_ITEM_CHANGED";
    public static final String EVENT_READ_ITEM_TAGGED = "EVENT_ITEM_TAGGED";
    public static final String EVENT_USER_PROFILE_DATA = "EVENT_UP_DATA";

    public static final int SEND_FEEDBACK_INTENT = 100;

    /**
     * Image kinds run from 1 to 4, so 0 is none of them.
     */
    public static final int NO_IMAGE = 1;
    public static final int SMALL_IMAGE = 2;
    public static final int LARGE_IMAGE = 3;
    public static final int VIDEO = 4;

    /**
     * DEFAULT, RECYCLER_TYPE_UNKNOWN and ViewTypes.UNKNOWN all hold -1, so a value of -1 cannot
     * tell on its own which of them was meant.
     */
    public static final int DEFAULT = -1;
    public static final String ABOUT_US_URL = "http://www.company.example";
    /**
     * All bundle key values below are distinct. Most start with bundle_, but
     * login_activity_action_type, font_increase and collapse_key do not, so a prefix test would
     * miss them.
     */
    public static final String BUNDLE_ENGAGEMENTS = "bundle_engagements";
    public static final String BUNDLE_INFEEDS = "bundle_infeeds";
    public static final String BUNDLE_PREVIEW_TEXT = "bundle_pre_text";
    public static final String BUNDLE_LOGIN_ACTIVITY_ACTION_TYPE = "login_activity_action_type";
    public static final String BUNDLE_SHOWING_CLUSTER = "bundle_showing_cluster";
    public static final String BUNDLE_NETWORK_NAME = "bundle_network_name";
    public static final String BUNDLE_DISPLAY_NAME = "bundle_display_name";
    public static final String BUNDLE_IDS = "bundle_key_id";
    public static final String BUNDLE_IS_VIDEO = "bundle_key_is_video";
    public static final String BUNDLE_SEARCH_RESULT = "bundle_key_search_result";
    public static final String BUNDLE_ITEMMETADATA = "bundle_item_metadata";
    public static final String BUNDLE_SHOWING_WEBVIEW = "bundle_showing_webview";
    /**
     * This member is not final. Any code can assign it, every reader sees the last value written,
     * and uses are not inlined at compile time the way the final ints are.
     */
    public static int RECYCLER_TYPE_UNKNOWN = -1;
    public static final String BUNDLE_SETTINGS_TAB = "bundle_settings_tab";
    public static final String FONT_INCREASE = "font_increase";
    public static final String BUNDLE_USER_ENG_TYPE = "bundle_ug_type";
    public static final String BUNDLE_USER_PROFILE = "bundle_up";
    public static final String BUNDLE_COMMENT_ID = "bundle_comment_id";
    public static final String BUNDLE_TIME = "bundle_time";

    public static final String BUNDLE_COMMENT_POSTDATA = "bundle_comment_postdata";
    public static final String BUNDLE_CLUSTER_ID = "bundle_cluster_id";
    public static final String BUNDLE_COMMENT_CLUSTER_ID = "bundle_comment_cluster_id";
    public static final String BUNDLE_COMMENT_TYPE = "bundle_comment_type";
    public static final String BUNDLE_COMMENT_ITEM_ID = "bundle_comment_item_id";
    public static final String BUNDLE_RELATED_ITEM_ID = "bundle_rel_item_id";
    public static final String BUNDLE_IN_REPLY_TO = "bundle_in_reply_to_id";
    public static final String BUNDLE_USERNAME = "bundle_username";
    public static final String BUNDLE_SCROLL_TO_COMMENTS = "bundle_scroll_comments";
    public static final String BUNDLE_AD_TYPE = "bundle_ad_type";
    public static final String BUNDLE_MAX_RESULTS = "bundle_max_results";
    public static final String BUNDLE_COLLAPSE_KEY = "collapse_key";
    public static final String BUNDLE_SERVER_KEY = "bundle_server_key";
    public static final String BUNDLE_IS_VISIBLE = "bundle_is_visible";
    public static final String BUNDLE_LAST_SELECTED_TOPIC = "bundle_last_selected_topic";

    public static final String BUNDLE_TOTAL_FETCHED = "bundle_total_fetched";
    public static final String BUNDLE_TOTAL_FETCHED_FILTERED = "bundle_total_fetched_filtered";
    public static final String BUNDLE_DONE_LOADING = "bundle_done_loading";
    public static final String BUNDLE_ITEM_INDEX = "bundle_index";
    public static final String BUNDLE_FIRST_LOAD = "bundle_first_load";

    public static final String BUNDLE_SOAPBOX_TYPE = "bundle_sp_entry_type";
    public static final String BUNDLE_SOAPBOX_ENTRIES = "bundle_sp_entries";
    public static final String BUNDLE_IMG_URL = "bundle_img_url";
    public static final String BUNDLE_IMG_TYPE = "bundle_img_type";

    public static final String LRM_STRING = Character.toString(Constants.LRM);
    public static final String RLM_STRING = Character.toString(Constants.RLM);
    /**
     * U+200E and U+200F are the Unicode left-to-right and right-to-left marks. U+202A and U+202B
     * open a directional embedding, and U+202C closes it. All of them are zero-width and change
     * only the bidirectional ordering of the text around them.
     */
    public static final char LRE = '\u202a';
    public static final char PDF = '\u202c';
    public static final String PDF_STRING = Character.toString(PDF);
    public static final char LRM = '\u200e';
    public static final char RLM = '\u200F';
    public static final char RLE = '\u202b';

    /**
     * Arrays.asList gives a fixed-size list of 17 boxed ints: add and remove throw
     * UnsupportedOperationException, while set works. NATIVE_AD and NATIVE_AD_COLLAPSED are not
     * listed, so contains returns false for 100 and 101. The field itself is not final and can be
     * replaced.
     */
    public static List<Integer> adViewTypes = Arrays.asList(
            ViewTypes.ADMOB,
            ViewTypes.SHARETHROUGH,
            ViewTypes.SHARETHROUGH_COLLAPSED,
            ViewTypes.FLURRY,
            ViewTypes.FLURRY_COLLAPSED,
            ViewTypes.FACEBOOK_COLLAPSED,
            ViewTypes.FACEBOOK,
            ViewTypes.MOPUB,
            ViewTypes.MOPUB_COLLAPSED,
            ViewTypes.DFP_CONTENT_AD,
            ViewTypes.DFP_CONTENT_AD_COLLAPSED,
            ViewTypes.DFP_APP_INSTALL,
            ViewTypes.DFP_APP_INSTALL_COLLAPSED,
            ViewTypes.HYPER_COLLAPSED,
            ViewTypes.HYPER,
            ViewTypes.MOBFOX,
            ViewTypes.MOBFOX_COLLAPSED);

    /**
     * Ad kinds run from 0 to 4, so an unassigned int equals AD_TYPE_NATIVE.
     */
    public static final int AD_TYPE_NATIVE = 0;
    public static final int AD_TYPE_INTERSTITIAL = 1;
    public static final int AD_TYPE_COMMENTS = 2;
    public static final int AD_TYPE_ITEMVIEW = 3;
    public static final int AD_TYPE_FULL_CONTENT = 4;

    /**
     * These table names are singular ("cluster") while TableNames.CLUSTERS is "clusters", so the
     * two sets are different names and cannot be swapped for each other.
     */
    public static final String TABLE_NAME_ITEMS = "items";
    public static final String TABLE_NAME_FILED_UNDER = "filedUnder";
    public static final String TABLE_NAME_CLUSTER = "cluster";

    /**
     * FILE_PROVIDER_NAME_FORMAT takes one %s for String.format, so the argument com.elnovik yields
     * com.elnovik.fileprovider.
     */
    public static final String SHARED_IMAGE_NAME = "shared_image.png";
    public static final String FILE_PROVIDER_DIR = "images";
    public static final String FILE_PROVIDER_NAME_FORMAT = "%s.fileprovider";

    /**
     * Unlike the snake_case keys, the FLURRY_ values are phrases with spaces and capitals, and
     * each is matched as the whole exact phrase.
     */
    public static final String FLURRY_WIDGET_ENABLED = "Widget is enabled";
    public static final String FLURRY_AD_IMP = "Ad impression";
    public static final String FLURRY_DFP_REQ = "Ad request";
    public static final String FLURRY_WIDGET_APP_LAUNCH = "Launched from widget";
    public static final String FLURRY_PLACEMENT = "Placement";
    public static final String FLURRY_PLACEMENT_ID = "placement id";
    public static final String FLURRY_POS = "Position";
    public static final String FLURRY_TYPE = "Type";
    public static final String FLURRY_AD_SERVER = "Server";
    public static final String FLURRY_NETWORK_NAME = "Ad network name";
    public static final String FLURRY_SOURCE_UNBLOCKED = "Source unblocked";
    public static final String FLURRY_FILLED = "Filled";
    public static final String FLURRY_SOURCE_BLOCKED = "Source blocked";

    public static final String GROW_ITEM_TYPE = "grow_item_type";
    public static final String JSON_KEY_CLUSTERS = "clusters";
    public static final String JSON_KEY_MORE_IMAGES = "moreImageNames";
    public static final int GENERAL_KEY_EVENTS_ACTIVATED = 0x000000C9;
    public static final int FAV_TOPICS_ACTIVATED = 0x000000CA;
    public static final int BOTH_ACTIVATED = 0x000000CB;
    public static final String JSON_KEY_RELATED_ITEMS = "relatedItems";
    public static final String JSON_KEY_THUMBNAIL_URL = "thumbnailUrl";

    /**
     * Each span is built from the one before it: 1,000, then 60,000, then 3,600,000, then
     * 86,400,000 ms. All of them are long, so arithmetic that uses them is done in long.
     */
    public static final long SECOND_MILLIS = 1000;
    public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * 3 × 3,600,000 = 10,800,000 ms.
     */
    public static final long SESSION_TIME = 3 * HOUR_MILLIS;
    public static final String SESSION_ID = "session_id";
    public static final int GROUPID_CROSSPROMO = 0x0000000B;
    public static final String USER_ACTION = "user_action";
    public static final String INSTALLS_LEFT = "installs_left";
    public static final String INSTALLS_OBTAINED = "installs_obtained";
    public static final String MAILBOX = "mailbox";
    public static final String GIVEN_DAYS = "given_days";
    /**
     * This is a mutable static flag that starts as false; there is one copy for the loaded class,
     * shared by every reader.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;
    /**
     * The perspective codes are -1, 0, 101 to 103, 24 and 168 (24 × 7). All are distinct within
     * this group, even though 101 to 103 also appear among the ViewTypes numbers.
     */
    public static final int PERSPECTIVE_DISABLED = -1;
    public static final int PERSPECTIVE_LATEST = 0;
    public static final int PERSPECTIVE_MAJOR = 101;
    public static final int PERSPECTIVE_NEWEST = 102;
    public static final int PERSPECTIVE_DISCUESSED = 103;
    public static final int PERSPECTIVE_DAY = 24;
    public static final int PERSPECTIVE_WEEK = 24 * 7;

    public static final String TOPIC_TYPE = "toipcs_type";

    /**
     * These are separate codes, not bit flags. FAVOURITE | READ_LATER is 0 | 2 = 2, which is
     * READ_LATER and not FAVOURITE_AND_READ_LATER (3).
     */
    public static final int NOTIFICATIONS = 5;
    public static final int FAVOURITE = 0;
    public static final int BLOCK = 1;
    public static final int READ_LATER = 2;
    public static final int FAVOURITE_AND_READ_LATER = 3;
    public static final int BLOCK_AND_READ_LATER = 4;

    /**
     * Every value in this class is distinct. The ad-named types use 100 to 121, the in-feed cards
     * 200 to 207, the content and item-view rows 9000 to 9002 and 9100 to 9104, COMMENT uses 20
     * and UNKNOWN uses -1. A new type needs a number not already taken.
     */
    public static class ViewTypes {
        public static final int NATIVE_AD = 100;
        public static final int NATIVE_AD_COLLAPSED = 101;
        public static final int FACEBOOK = 102;
        public static final int FACEBOOK_COLLAPSED = 103;
        public static final int SHARETHROUGH = 104;
        public static final int SHARETHROUGH_COLLAPSED = 105;
        public static final int FLURRY = 106;
        public static final int FLURRY_COLLAPSED = 107;
        public static final int ADMOB = 108;
        public static final int MOPUB = 109;
        public static final int MOPUB_COLLAPSED = 110;
        public static final int DFP_APP_INSTALL = 113;
        public static final int DFP_APP_INSTALL_COLLAPSED = 114;
        public static final int DFP_CONTENT_AD = 115;
        public static final int DFP_CONTENT_AD_COLLAPSED = 116;
        public static final int MOBFOX = 120;
        public static final int MOBFOX_COLLAPSED = 121;
        public static final int HYPER = 117;
        public static final int HYPER_COLLAPSED = 118;
        public static final int SIMPLE_TEXT = 9000;
        public static final int FULL_CONTENT_IMAGE = 9001;
        public static final int UNKNOWN = -1;
        public static final int COMMENT = 20;

        public static final int IN_FEED_GENERAL = 202;
        public static final int IN_FEED_GENERAL_READING_STREAK = 203;
        public static final int MASSIVE_INVITE_PROMOTER = 204;
        public static final int MASSIVE_INVITE_PROGRESS = 205;
        public static final int GPLUS = 206;
        public static final int GPLUS_COLLAPSED = 207;
        public static final int RATE_US = 200;
        public static final int RATE_US_COLLAPSED = 201;

        public static final int ITEMVIEW_HEADER = 9100;
        public static final int ITEMVIEW_HEADER_BOTTOM = 9101;
        public static final int ITEMVIEW_SIMPLE_PREVIEW_TEXT = 9102;
        public static final int ITEMVIEW_METADATA = 9103;
        public static final int ITEMVIEW_TAGS = 9104;
        public static final int FULL_CONTENT_VIDEO = 9002;
    }

    /**
     * Interface fields are implicitly public static final. These lowercase names are a separate
     * set from the TABLE_NAME_ members above.
     */
    public interface TableNames {
        String TOPIC = "topic";
        String SOURCE = "source";
        String IMAGES = "images";
        String CLUSTERS = "clusters";
        String RELATEDITEMS = "relateditems";
        String COMMENTMETADATA = "commentmetadata";
        String ENGAGEMENTMETADATA = "engagementmetadata";
        String SOAPBOXMETADATA = "soapboxmetadata";
        String ITEMMETADATA = "itemmetadata";
    }

}

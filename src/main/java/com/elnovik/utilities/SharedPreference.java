/*
 * Wraps one app-wide SharedPreferences file behind static typed read and write methods keyed by
 * the string constants below. The file is opened lazily and cached in a static field. Every write
 * takes a fresh editor and calls apply, so the in-memory values change at once and the disk write
 * happens in the background. A per-source hit count map lives in a static field and is kept in
 * step with a JSON string stored under SOURCE_HIT via Gson: initializeSourceHitCount loads it, and
 * writes and clears save it back. String lists are stored as string sets.
 */
package com.elnovik.utilities;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnovik.extras.ElnoVikApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedPreference {
    /**
     * Cached preferences instance; null until the first read or write goes through getPreferences.
     */
    private static SharedPreferences mPrefs;
    /**
     * In-memory copy of the per-source hit counts; starts as an empty map and is replaced by
     * initializeSourceHitCount with whatever JSON is stored under SOURCE_HIT.
     */
    public static HashMap<String, Integer> sourceToHits = new HashMap<>();
    /**
     * Name of the preferences file that every method here reads and writes.
     */
    public static final String PREF_NAME = "NEWS_FUSION_PREFERENCES";

    public static final String CHANGED_FONT_SIZE = "font_size";
    public static final String DESC_TEXT_SIZE = "desc_text_tize";
    public static final String TITLE_TEXT_SIZE = "title_text_size";
    public static final String TIME_TEXT_SIZE = "time_text_size";
    public static final String SRC_TEXT_SIZE = "src_text_size";
    public static final String LAST_REFRESH_TIME = "last_refresh_time";

    public static final String LAST_ACTIVITY_PAUSED = "last_activity_paused";
    public static final String LAST_SESSION_ID = "last_session_id";
    public static final String LAST_FOREGROUND_START_TIME = "lastforegroundstart";
    public static final String LAST_FOREGROUND_END_TIME = "session_last_foreground";
    public static final String ELNOVIK_SESSION_ID = "nf_session_id";

    public static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    //Key for saving night mode settings, default is day mode
    public static final String NIGHT_MODE = "night_mode";
    public static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";
    public static final String NOTIFICATIONS_VIBRATE_ENABLED = "notificationsVibrateEnabled";
    public static final String EXTERNAL_BROWSER_ENABLED = "externalBrowserEnabled";
    public static final String SKIP_TO_SITE_ENABLED = "skipToSiteEnabled";
    public static final String SWITCH_IMAGES_ENABLED = "switchImagesEnabled";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String APPLICATION_START_TIME = "application_start_time";

    public static final String LAST_LOGOUT_TIME = "last_logout";
    public static final String LAST_NETWORK_NAME = "last_network";
    public static final String IS_ANONYMOUS_LINKED_TO_SOCIAL = "anonymous_linked";
    public static final String LINKED_SOCIAL_NETWORK_NAME = "linked_network_name";
    public static final String SESSION_COUNT = "session_count";

    public static final String DEVICE_REG_HASH = "dev_hash";
    public static final String TOGGLE_ALLOW_TO_CONTACT = "toggleAllowToContact";
    public static final String GCM_REG_ID = "gcm_reg_id";
    public static final String GCM_REGISTERED_APPVERSION = "registered_app_ver";

    public static final String POST_APP_INSTALLED = "post_app_installed";

    public static final String POPULAR_TOPICS_RESULT = "popular_topics_result";
    public static final String PUPULAR_TOPIC_CACHE_TIME = "popular_topic_cache_time";
    public static final String TWEET_AUTH_KEY = "twitter_token";
    public static final String TWEET_AUTH_SECRET_KEY = "twitter_secret";
    public static final String TWEET_USER_NAME = "twitter_user";
    public static final String FACEBOOK_USER = "facebookUser";
    public static final String FACEBOOK_ON = "facebookOn";
    public static final String FACEBOOK_NAME = "facebookName";
    public static final String FACEBOOK_LINK = "facebookLink";
    public static final String FACEBOOK_MESSAGE = "facebookMsg";
    public static final String FACEBOOK_USER_ID = "facebookUserId";
    public static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
    public static final String FACEBOOK_PERMISSIONS_ON = "facebookPermissionsOn";
    public static final String LINKEDIN_VERIFIER = "linkedinVerifier";
    public static final String LINKEDIN_ACCESS_TOKEN = "linkedinAccessToken";
    public static final String LINKEDIN_ACCESS_SECRET = "linkedinAccessSecret";
    public static final String LINKEDIN_SHARE_MESSAGE_FORMAT = "linkedinAppShareMessageFormat";
    //constants to establish hit source identity
    public static final String SOURCE_HIT = "sourceToHits";
    public static final String MASSIVE_INVITE_NOT_INTERESTED_UNTIL = "mi_not_interested";
     public static final String MASSIVE_INVITE_LAST_JOIN_DATE = "mi_last_jd";
    public static final String MASSIVE_INVITE_SEEN_CHALLENGE_OVER = "mi_seen_over";
    public static final String CURRENT_LOCALE = "current_locale";
    public static final String INITIALIZED_DB_LOCALES = "init_db_loc";
    public static final String SHOWED_LOCALE_PICK = "showed_locale_pick";
    public static final String SHOW_TOPICS_TUTORIAL = "show_topics_tutorial";
    public static final String SELECTED_MY_TOPIC = "my_topic_url";
    //IOS CONFIGS VALUES
    public static final String IOS_CONFIG_LADNING_PAGE = "IOS_CONFIG_LADNING_PAGE";
    public static final String IOS_CONFIG_NTERSTITIAL = "IOS_CONFIG_NTERSTITIAL";
    public static final String IOS_CONFIG_USE_DFP = "IOS_CONFIG_USE_DFP";
    public static final String IOS_CONFIG_DISABLE_AMPLITUDE = "disable_amplitude";
    public static final String VER_CODE = "app_ver_code";
    public static final String GOOGLE_USER_ID = "googleUseId";
    public static final String GOOGLE_DISPLAY_NAME = "googleDisplayName";
    public static final String GOOGLE_USER_EMAIL = "googleEmail";

    //Shared Pref keys for tutorial pages
    public static final String SEEN_WHATS_SOAPBOX_POPUP = "seen_usp_popup";
    public static final String SEEN_USER_PROFILE_TUTORIAL= "seen_up_tut";

    //COMMENTS
    public static final String COMMENTS_USER_NAME = "comments_un";
    public static final String COMMENTS_USER_NAME_GOOGLE = "comments_un_go";
    public static final String COMMENTS_USER_NAME_TWITTER = "comments_un_tw";
    public static final String COMMENTS_USER_NAME_FACEBOOK = "comments_un_fb";
    public static final String COMMENTS_USER_NAME_ANONYMOUS = "comments_un_anon";
    public static final String COMMENTS_ANONYMOUS_NICK = "comments_an";
    public static final String COMMENTS_SERVER_KEY = "comments_sk";
    public static final String COMMENTS_REPLY_NOTIFICATION = "comments_reply_not";
    public static final String COMMENTS_ACCESS_TOKEN = "comments_at";
    public static final String COMMENTS_ACCESS_SECRET = "comments_as";
    public static final String COMMENTS_NETWORK_NAME = "comments_nn";
    public static final String COMMENTS_TOS_ACCEPTED = "comments_tos";
    public static final String COMMENTS_ENABLED= "comments_ena";
    public static final String BLOCKED_COMMENTING_USERS = "blocked_commenting_users";

    public static final String TAGS_USER_NAME = "tags_un";
    public static final String TAGS_RESPONSE = "tags_r";
    public static final String TAGS_RESPONSE_TIME = "tags_r_t";
    public static final String TAGS_NETWORK_NAME = "tags_nn";
    public static final String TAGS_SERVER_KEY = "tags_sk";
    public static final String SOAPBOX_DRAFT = "sp_draft";

    public static final String ADS_FREE = "ads_free";
    public static final String IAB_ON_TRIAL = "on_trial";
    public static final String IAB_STARTED_TRIAL = "started_trial";
    public static final String PURCHASED_AD_REMOVAL = "ad_removal";

    public static final String WIDGET_MODE = "widget_mode";
    public static final String WIDGET_FREQUENCY = "widget_freq";
    public static final String NOTIFICATION_DEVICE_HASH = "noti_dev_hash";
    public static final String LIST_MODE = "list_mode";
    public static final String CHANGED_FONT_SIZE_COLLAPSED = "font_size_collapsed";
    public static final String CHANGED_FONT_SIZE_ITEM_VIEW = "font_size_item";

    public static final String SEEN_CLUSTER_IDS = "seen_cluster_ids";

    public static final String LATEST_PERSPECTIVE = "latest_perspective";
    public static final String LAST_TIME_AD_SHOWN = "last_time_ad_shown";
    public static final String TAP_REASON_SHARE_EVENTS = "tapreason_share_event";

    /**
     * Writes through a new editor with apply after passing the key to validKey, which logs a
     * warning for a null or empty key.
     */
    public static void writeBoolean(String strKey, boolean bValue) {
        if (validKey(strKey)) {
            getEditor().putBoolean(strKey, bValue).apply();
        }
    }

    /**
     * Returns bDefaultValue when the key is absent; as with the other readers, a value stored
     * under the key with another type makes the platform getter throw ClassCastException.
     */
    public static boolean readBoolean(String strKey, boolean bDefaultValue) {
        return getPreferences().getBoolean(strKey, bDefaultValue);
    }

    public static void writeInteger(String strKey, int nValue) {
        if (validKey(strKey)) {
            getEditor().putInt(strKey, nValue).apply();
        }
    }

    public static int readInteger(String strKey, int nDefaultValue) {
        return getPreferences().getInt(strKey, nDefaultValue);
    }

    /**
     * A null strValue passed to putString is treated by the platform like removing the key.
     */
    public static void writeString(String strKey, String strValue) {
        if (validKey(strKey)) {
            getEditor().putString(strKey, strValue).apply();
        }
    }

    public static String readString(String strKey, String sDefaultValue) {
        // When the key is absent the caller's default comes back, and that default may itself be
        // null.
        return getPreferences().getString(strKey, sDefaultValue);
    }

    public static void writeFloat(String strKey, float fValue) {
        if (validKey(strKey)) {
            getEditor().putFloat(strKey, fValue).apply();
        }
    }

    public static float readFloat(String strKey, float fDefaultValue) {
        return getPreferences().getFloat(strKey, fDefaultValue);
    }

    public static void writeLong(String strKey, long lValue) {
        if (validKey(strKey)) {
            getEditor().putLong(strKey, lValue).apply();
        }
    }

    public static long readLong(String strKey, long lDefaultValue) {
        return getPreferences().getLong(strKey, lDefaultValue);
    }

    /**
     * Removes the key with apply; unlike the writers, it does not pass the key through validKey.
     */
    public static void removeKey(String strKey) {
        getEditor().remove(strKey).apply();
    }

    /**
     * Opens the file on first use with mode 0, which is private to the app, and reuses that
     * instance afterwards, so all callers share one cached SharedPreferences.
     */
    private static SharedPreferences getPreferences() {
        if (mPrefs == null) {
            mPrefs = ElnoVikApplication.getinstance().getSharedPreferences(PREF_NAME, 0);
        }
        return mPrefs;
    }

    /**
     * Each call returns a new editor, so each write applies only its own change.
     */
    private static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * Loads the hit map from the JSON under SOURCE_HIT, or starts an empty map if nothing is
     * stored yet.
     */
    public static void initializeSourceHitCount() {
        String strJson = getPreferences().getString(SOURCE_HIT, null);
        if (strJson == null) {
            sourceToHits = new HashMap<>();
        } else {
            // Gson needs the TypeToken to rebuild the generic HashMap<String, Integer>; a plain
            // HashMap class would not carry the Integer value type.
            Type typeOfHash = new TypeToken<HashMap<String, Integer>>() {
            }.getType();
            sourceToHits = new Gson().fromJson(strJson, typeOfHash);
        }
    }

    /**
     * Sets one source's count, saves the whole map as JSON, then reloads it through
     * initializeSourceHitCount. Because apply updates the in-memory preferences at once, the
     * reload reads back the map just written. Example: starting from {"a":3}, writing ("b", 1)
     * stores {"a":3,"b":1}.
     */
    public static void writeHitSourcesCount(String strSource, int nCount) {
        sourceToHits.put(strSource, nCount);
        String strJson = new Gson().toJson(sourceToHits);
        getEditor().putString(SOURCE_HIT, strJson).apply();
        initializeSourceHitCount();
    }

    /**
     * Returns 0 for a source never written; for example, asking for "x" on an empty map gives 0.
     */
    public static int getHitSourcesCount(String strSource) {
        if (sourceToHits.containsKey(strSource)) {
            return sourceToHits.get(strSource);
        } else {
            return 0;
        }
    }

    /**
     * Empties the map in place and saves the JSON of an empty map, {}, so a later
     * initializeSourceHitCount loads an empty map.
     */
    public static void clearHitSourceCount() {
        if (sourceToHits != null) {
            sourceToHits.clear();
            String strJson = new Gson().toJson(sourceToHits);
            getEditor().putString(SOURCE_HIT, strJson).apply();
        }
    }


    /**
     * Stored as a string set, so duplicates and order are lost: writing [b, a, b] saves just the
     * two values a and b.
     */
    public static void writeStringList(String strKey, List<String> list) {
        if (validKey(strKey)) {
            Set<String> stringSet = new HashSet<>(list);
            getEditor().putStringSet(strKey, stringSet).apply();
        }
    }

    public static List<String> readStringList(String strKey) {
        // Copies the stored set into a new list in the set's iteration order; an absent key gives
        // an empty list.
        return new ArrayList<>(getPreferences().getStringSet(strKey, new HashSet<String>()));
    }

    /**
     * Logs a warning for a null or empty key and returns true.
     */
    private static boolean validKey(String strKey) {
        if (TextUtils.isEmpty(strKey)) {
            LogUtils.LOGW("SharedPreference", "Ignoring invalid key (null or \"\")");
        }
        return true;
    }


}

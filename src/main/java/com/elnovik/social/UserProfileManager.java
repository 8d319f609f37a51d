package com.elnovik.social;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.OrmDatabaseHelper;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Badge;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * User profile, engagements (notifications) and in-feed data of the signed-in user, plus the local
 * seen/clicked state of each engagement (table engagementmetadata).
 */
public class UserProfileManager {

    public static final String TAG = UserProfileManager.class.getSimpleName();

    /**
     * Both take the subsystem of the current locale and are rebuilt by updateURLs() when the
     * locale changes.
     */
    public static String URL_PERSONAL_ENG;
    public static String URL_PERSONAL_PROFILE_SUBSYSTEM;
    private static String URL_UPDATE_TAGLINE;

    private static UserProfileManager mInstance;

    private final Context mCon;
    private final HTTPSConnection client;
    private final Handler mHandler;
    private final OrmDatabaseHelper helper;
    /**
     * Every stored engagement state, loaded once; each change is written through to the database.
     */
    private final List<EngagementMetadata> metadatas;

    static {
        updateURLs();
    }

    public static UserProfileManager getInstance(Context con) {
        if (mInstance == null) {
            mInstance = new UserProfileManager(con);
        }
        return mInstance;
    }

    private UserProfileManager(Context con) {
        mCon = con.getApplicationContext();
        client = new HTTPSConnection(mCon);
        mHandler = new Handler(Looper.getMainLooper());
        helper = new OrmDatabaseHelper(mCon);
        metadatas = new ArrayList<>();
        try {
            metadatas.addAll(helper.getEngagementMetadataDao().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateURLs() {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        String baseHttps = locale.getContentHost().replace("http", "https");

        URL_PERSONAL_PROFILE_SUBSYSTEM = baseHttps + String.format("api/%s/user_profile.json", locale.getSubsystem());
        URL_PERSONAL_ENG = baseHttps + String.format("api/%s/user_engagements.json", locale.getSubsystem());
        URL_UPDATE_TAGLINE = baseHttps + "api/update_tagline.json";
    }

    /**
     * Profiles, badges and engagements are part of commenting, so they follow its switch.
     */
    public static boolean isSupported() {
        return CommentsManager.isEnabled();
    }

    public static boolean hasBadgeOfType(List<Badge> badges, String badgeType) {
        if (badges != null) {
            for (Badge badge : badges) {
                if (badge != null && badgeType.equals(badge.badgeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * What others did to the user's comments and entries, and a new badge. The user's own tagging
     * and the dusty/clean badge reminders are not high priority.
     */
    public static boolean isHighPriority(UserEngagement engagement) {
        String type = engagement.getEngagementType();
        return UserEngagement.TYPE_REPLIES_ON_COMMENT.equals(type)
                || UserEngagement.TYPE_VOTES_ON_COMMENT.equals(type)
                || UserEngagement.TYPE_UGC_ENTRY_DISCUSSION.equals(type)
                || UserEngagement.TYPE_UGC_ENTRY_VOTES.equals(type)
                || UserEngagement.TYPE_POLL_VOTES.equals(type)
                || UserEngagement.TYPE_OBTAINED_BADGE.equals(type);
    }

    /**
     * A small disc in the colour of the app of the best badge (highest level, not dusty), or null
     * when no badge can be shown.
     */
    public Drawable getCommentBadgeDrawable(List<Badge> badges) {
        Badge best = null;
        for (Badge badge : badges) {
            if (badge.ownedLevel >= 1 && !badge.dusty
                    && (!badge.isSuperFan() || canShowSuperfanBadge(badge.getSubsystem()))
                    && (best == null || badge.ownedLevel > best.ownedLevel)) {
                best = badge;
            }
        }
        if (best == null) {
            return null;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(getColorOfSystem(TextUtils.isEmpty(best.subsystem) ? "root" : best.subsystem));
        return drawable;
    }

    /**
     * The app's own subsystems (its locales) get the primary colour; "root" and other apps a
     * neutral one.
     */
    public int getColorOfSystem(String subsystem) {
        if (isOwnSubsystem(subsystem)) {
            return ContextCompat.getColor(mCon, R.color.primary);
        }
        return ContextCompat.getColor(mCon, R.color.badge_other_system);
    }

    /**
     * @return the icon of the app that runs this subsystem, or 0 when it is not this app.
     */
    public int getAppIconResourceId(String subsystem) {
        return isOwnSubsystem(subsystem) ? R.drawable.logo : 0;
    }

    /**
     * A superfan badge belongs to one app; only the badges of this app's subsystems are shown.
     */
    public boolean canShowSuperfanBadge(String subsystem) {
        return isOwnSubsystem(subsystem);
    }

    private boolean isOwnSubsystem(String subsystem) {
        if (subsystem == null) {
            return false;
        }
        for (SourceLocale locale : LocaleManager.getInstance().getAvailableLocales()) {
            if (subsystem.equals(locale.getSubsystem())) {
                return true;
            }
        }
        return subsystem.equals(LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    }

    private EngagementMetadata findMetadata(EngagementMetadata engagementMetadata) {
        for (EngagementMetadata stored : metadatas) {
            if (engagementMetadata.equals(stored)) {
                return stored;
            }
        }
        return null;
    }

    public boolean isEngagementClicked(UserEngagement engagement) {
        EngagementMetadata stored = findMetadata(new EngagementMetadata(engagement));
        return stored != null && stored.isClicked();
    }

    public void markEngagementAsClicked(UserEngagement engagement) {
        EngagementMetadata engagementMetadata = new EngagementMetadata(engagement);
        engagementMetadata.setClicked(true);
        markEngagementAsSeen(engagementMetadata);
    }

    /**
     * Stores the engagement as seen, and as clicked when the given record says so. A clicked
     * state is never taken back.
     */
    public void markEngagementAsSeen(EngagementMetadata engagementMetadata) {
        EngagementMetadata stored = findMetadata(engagementMetadata);
        try {
            if (stored == null) {
                engagementMetadata.setSeen(true);
                helper.getEngagementMetadataDao().create(engagementMetadata);
                metadatas.add(engagementMetadata);
            } else {
                stored.setSeen(true);
                if (engagementMetadata.isClicked()) {
                    stored.setClicked(true);
                }
                helper.getEngagementMetadataDao().update(stored);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Everything received up to now counts as seen: only engagements newer than this moment raise
     * the notification count again.
     */
    public void markEngagementsAsSeen() {
        SharedPreference.writeLong("engagements_seen_time", System.currentTimeMillis());
    }

    public boolean shouldIncreaseNotificationCount(UserEngagement engagement) {
        if (!isHighPriority(engagement)) {
            return false;
        }
        if (engagement.getTime() <= SharedPreference.readLong("engagements_seen_time", 0)) {
            return false;
        }
        EngagementMetadata stored = findMetadata(new EngagementMetadata(engagement));
        return stored == null || !stored.isSeen();
    }

    /**
     * Tells of the badge engagements newer than the last one told of, once each: the local broadcast
     * EVENT_WON_BADGE, EVENT_DUSTY_BADGE or EVENT_CLEAN_AGAIN_BADGE with the badge's type and owned level.
     */
    public void tellOfNewBadges(List<UserEngagement> engagements) {
        long toldUntil = SharedPreference.readLong("badges_told_time", 0);
        long newest = toldUntil;
        for (UserEngagement engagement : engagements) {
            String type = engagement.getEngagementType();
            String action = UserEngagement.TYPE_OBTAINED_BADGE.equals(type) ? "EVENT_WON_BADGE"
                    : UserEngagement.TYPE_DUSTY_BADGE.equals(type) ? "EVENT_DUSTY_BADGE"
                    : UserEngagement.TYPE_CLEANED_AGAIN_BADGE.equals(type) ? "EVENT_CLEAN_AGAIN_BADGE" : null;
            if (action != null && engagement.getTime() > toldUntil) {
                Intent intent = new Intent(action);
                intent.putExtra("badgeType", engagement.getDetails().badgeType);
                intent.putExtra("badgeLevel", engagement.getDetails().ownedLevel);
                LocalBroadcastManager.getInstance(mCon).sendBroadcast(intent);
                newest = Math.max(newest, engagement.getTime());
            }
        }
        SharedPreference.writeLong("badges_told_time", newest);
    }

    /**
     * Posts the new tagline of the signed-in user; the listener hears on the main thread, with the
     * tagline on success.
     */
    public void updateUserTagline(final String tagline, final TaskListener<String> listener) {
        JsonObject jsonObject = CommentsManager.getBaseJsonObject();
        jsonObject.addProperty("tagline", tagline);
        client.postDataAsync(URL_UPDATE_TAGLINE, jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.LOGW(TAG, "Error updating tagline " + e.getMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                boolean success = false;
                if (response.isSuccessful()) {
                    try {
                        success = new JsonParser().parse(response.body().string()).getAsJsonObject().get("success").getAsBoolean();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    response.body().close();
                }
                final boolean updated = success;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (updated) {
                            listener.onSuccess(tagline);
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        });
    }

    /**
     * The identity whose profile is asked for; serverKey is null for another user's profile.
     */
    public JsonObject getUserProfileJsonObject(String networkName, String serverKey, String userName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", networkName);
        jsonObject.addProperty("userName", userName);
        jsonObject.addProperty("serverKey", serverKey);
        return jsonObject;
    }

    public UserProfile parseUserProfileResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new Gson().fromJson(response, UserProfile.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return the engagements (empty when the answer has none), or null when the request failed.
     */
    public ArrayList<UserEngagement> parseUserEngagementResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            JsonObject jsonResponse = new JsonParser().parse(response).getAsJsonObject();
            if (!jsonResponse.get("success").getAsBoolean()) {
                return null;
            }
            if (!jsonResponse.has("engagements")) {
                return new ArrayList<>();
            }
            return new Gson().fromJson(jsonResponse.get("engagements"),
                    new TypeToken<ArrayList<UserEngagement>>() { }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return the in-feed items of the engagements answer, or null when it has none or failed.
     */
    public ArrayList<InFeed> parseInFeedsResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            JsonObject jsonResponse = new JsonParser().parse(response).getAsJsonObject();
            if (!jsonResponse.get("success").getAsBoolean() || !jsonResponse.has("inFeeds")) {
                return null;
            }
            return new Gson().fromJson(jsonResponse.get("inFeeds"),
                    new TypeToken<ArrayList<InFeed>>() { }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

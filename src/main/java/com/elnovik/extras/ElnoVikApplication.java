package com.elnovik.extras;

import android.app.Activity;
import android.app.Application;

import com.amplitude.api.Amplitude;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.GrowManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Comment;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommentAvatarLoader;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.PhotoModelLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.VideoThumbnailLoader;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: loads the shipped settings (res/raw/elnovik_config.json: default hosts,
 * subsystem, app config and the locale list), registers the Glide model loaders, starts
 * analytics and keeps the session: a new session starts when the app comes to the foreground
 * more than Constants.SESSION_TIME after it last went to the background.
 */
public class ElnoVikApplication extends Application {

    private static final String TAG = ElnoVikApplication.class.getSimpleName();

    private static final String DFP_NATIVE_UNIT_ID = "/elnovik/android_native";
    private static final String DFP_INTERSTITIAL_UNIT_ID = "/elnovik/android_interstitial";
    private static final String DFP_COMMENTS_UNIT_ID = "/elnovik/android_comments";

    private static ElnoVikApplication instance;

    public static boolean disableInterstitialAfterSplash = false;
    /**
     * Analytics and ad SDK keys, from the shipped settings.
     */
    public static String amplitudeKey;
    public static String androidImmersvAppId;

    private static int startedActivities = 0;
    private static long currentSessionID = -1;
    private static boolean inBackground = true;

    public ElnovikConfig config;
    private List<SourceLocale> sourceLocales = new ArrayList<>();
    private WeakReference<Activity> activityContext;

    public static ElnoVikApplication getinstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        loadSettings();

        // Glide 3 refuses models without a registered loader ("Unknown type"), so this must run
        // before any ImageLoader builds its requests.
        Glide glide = Glide.get(this);
        glide.register(Photo.class, InputStream.class, new PhotoModelLoader.Factory());
        glide.register(Comment.class, InputStream.class, new CommentAvatarLoader.Factory());
        glide.register(VideoThumbnail.class, InputStream.class, new VideoThumbnailLoader.Factory());

        new FlurryAgent.Builder().build(this, config.flurryApiKey);
        amplitudeKey = config.amplitudeKey;
        androidImmersvAppId = config.androidImmersvAppId;
        Amplitude.getInstance().initialize(this, amplitudeKey).enableForegroundTracking(this);
        AnalyticsManager.init();
    }

    private void loadSettings() {
        InputStream in = getResources().openRawResource(R.raw.elnovik_config);
        try {
            JsonObject settings = new JsonParser().parse(new InputStreamReader(in, Charset.forName("UTF-8"))).getAsJsonObject();
            Gson gson = new Gson();
            config = gson.fromJson(settings, ElnovikConfig.class);
            List<SourceLocale> locales = gson.fromJson(settings.get("locales"), new TypeToken<List<SourceLocale>>() {
            }.getType());
            if (locales != null) {
                sourceLocales = locales;
            }
        } finally {
            try {
                in.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setActivityContext(Activity activity) {
        activityContext = new WeakReference<>(activity);
    }

    public List<SourceLocale> getSourceLocales() {
        return sourceLocales;
    }

    /**
     * Language code of the content locale in use.
     */
    public String getPreviewLocale() {
        return LocaleManager.getInstance().getCurrentLocale().getLang();
    }

    public ElnovikConfig.AppConfig getAppConfig() {
        return config.getAppConfig();
    }

    public static void activityCreated(Activity activity) {
        Crashlytics.log("Created " + activity.getClass().getSimpleName());
    }

    public static void activityStarted(Activity activity) {
        startedActivities++;
    }

    /**
     * When the last started activity stops, the app went to the background: the time is kept
     * for the session check.
     */
    public static void activityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            inBackground = true;
            SharedPreference.writeLong(SharedPreference.LAST_FOREGROUND_END_TIME, System.currentTimeMillis());
            AnalyticsManager.onAppGoingToBackground();
        }
    }

    /**
     * Starts a new session when there is none yet or the app was in the background longer than
     * Constants.SESSION_TIME.
     */
    public static void activityResumed() {
        long now = System.currentTimeMillis();
        long sessionId = getCurrentSessionID();
        long lastForegroundEnd = SharedPreference.readLong(SharedPreference.LAST_FOREGROUND_END_TIME, 0);
        if (sessionId <= 0 || (inBackground && now - lastForegroundEnd > Constants.SESSION_TIME)) {
            currentSessionID = now;
            SharedPreference.writeLong(SharedPreference.ELNOVIK_SESSION_ID, now);
            SharedPreference.writeLong(SharedPreference.LAST_FOREGROUND_START_TIME, now);
            GrowManager.incSessionCount();
            LogUtils.LOGI(TAG, "New session " + now);
        }
        inBackground = false;
        // Keeps the session alive while the app is in use.
        SharedPreference.writeLong(SharedPreference.LAST_FOREGROUND_END_TIME, now);
    }

    public static long getCurrentSessionID() {
        if (currentSessionID == -1) {
            currentSessionID = SharedPreference.readLong(SharedPreference.ELNOVIK_SESSION_ID, 0);
        }
        return currentSessionID;
    }

    public static boolean isHebrewApp() {
        return "he".equals(getinstance().config.subsystem);
    }

    /**
     * Cover images keep their top (faces, headlines) when cropped.
     */
    public static boolean isCropToTop() {
        return true;
    }

    /**
     * The Discussed perspective orders by comments, so it goes when comments are off.
     */
    public static boolean removeDiscussedPerspective() {
        return !CommentsManager.isEnabled();
    }

    /**
     * Path segment of the app's links (go.app-links.example/{appName}/item/...).
     */
    public static String getAppName() {
        String packageName = getinstance().getPackageName();
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static String getDFPNativeUnitID() {
        return DFP_NATIVE_UNIT_ID;
    }

    public static String getDFPInterstitialUnitID() {
        return DFP_INTERSTITIAL_UNIT_ID;
    }

    public static String getDfpCommentsUnitID() {
        return DFP_COMMENTS_UNIT_ID;
    }
}

/*
 * Process-wide singleton that keeps the current content locale and builds feed API URLs from it.
 * The constructor chooses the language stored under "current_locale" from the available locales.
 * The default language is the locale whose hosts and subsystem match the app config. If no locale
 * matches, it builds one from the config. setLocale switches to a listed locale, and when the
 * language differs from the stored one it notifies several managers before saving the choice. Each
 * URL builder appends a formatted path to the locale's host and then may add query parameters.
 */
package com.elnovik.locale;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.connection.ServerKeyRecoveryInterceptor;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.DeleteRegistrationTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;
import com.squareup.okhttp.HttpUrl;

import java.util.List;
import java.util.Locale;

public class LocaleManager {

    public static final String TAG = LocaleManager.class.getSimpleName();

    private SourceLocale mCurrentLocale;

    //singleton
    private static LocaleManager mInstance;

    /**
     * Created lazily on the first call. The constructor reads the application config and locale
     * list, so those must already be available.
     */
    public static LocaleManager getInstance() {
        if (mInstance == null) {
            mInstance = new LocaleManager();
        }
        return mInstance;
    }

    private LocaleManager() {
        /**
         * instancing current locale
         */
        List<SourceLocale> locales = getAvailableLocales();
        String defaultLang = findDefaultLang();

        String currentLang = SharedPreference.readString("current_locale", defaultLang);
        for (SourceLocale currentLocale : locales) {
            if (currentLang.equals(currentLocale.getLang())) {
                LogUtils.LOGI(TAG, "Found locale " + currentLang);
                mCurrentLocale = currentLocale;
                break;
            }
        }

        if (mCurrentLocale == null) {
            LogUtils.LOGI(TAG, "No locale found using a default one");
            ElnovikConfig config = ElnoVikApplication.getinstance().config;
            // A locale built here keeps the requested language code but uses the config's hosts
            // and subsystem.
            mCurrentLocale = new SourceLocale(currentLang, config.staticContentHost, config.contentHost, config.subsystem);
        }
    }

    /**
     * A language code that matches no available locale is ignored, and nothing changes.
     * isNewLocale compares against the stored preference, not mCurrentLocale, so the write at the
     * end must come after the side effects. The new locale is already current when the managers
     * are told to update.
     */
    public void setLocale(String locale, Context c) {
        List<SourceLocale> locales = ElnoVikApplication.getinstance().getSourceLocales();

        SourceLocale lastLocale = mCurrentLocale;
        for (SourceLocale currentLocale : locales) {
            if (currentLocale.getLang().equals(locale)) {
                mCurrentLocale = currentLocale;
                if (isNewLocale(currentLocale)) {
                    // lastLocale was captured before the reassignment, so the registration
                    // deletion targets the previous host and subsystem.
                    new DeleteRegistrationTaskV7(c.getApplicationContext()).execute(lastLocale.getContentHost(), lastLocale.getSubsystem());
                    broadcastEvent(c);
                    CommentsManager.updateURLs();
                    SoapboxManager.updateURLs();
                    UserProfileManager.updateURLs();
                    TagsManager.updateURLs();
                    TagsManager.getInstance(c).onLanguageChanged();
                    MassiveInviteManager.updateURLs();
                    ServerKeyRecoveryInterceptor.onLocaleChanged();
                    AnalyticsManager.log("User changed language", new EventParameter[]{EventParameter.from("Locale", locale)});
                    AnalyticsManager.setUserProperty("Feed locale", locale);
                }
                SharedPreference.writeString("current_locale", currentLocale.getLang());
                break;
            }
        }
    }

    private void broadcastEvent(Context c) {
        Intent i = new Intent("event_language_changed");
        LocalBroadcastManager.getInstance(c.getApplicationContext()).sendBroadcast(i);
    }

    private boolean isNewLocale(SourceLocale newLocale) {
        String currenLocaleString = SharedPreference.readString("current_locale", findDefaultLang());
        return !currenLocaleString.equals(newLocale.getLang());
    }

    /**
     * PERSPECTIVE_MAJOR gives 24 and PERSPECTIVE_NEWEST gives 0. Any other value, including −1,
     * gives 168.
     */
    public int getTimePerspective(int timePerspective) {
        int tperspective = 168;

        if (timePerspective == Constants.PERSPECTIVE_MAJOR) {
            tperspective = 24;
        } else if (timePerspective == Constants.PERSPECTIVE_NEWEST) {
            tperspective = 0;
        }

        return tperspective;
    }

    /**
     * HttpUrl.parse returns null for a string it cannot parse, so url must be a full http or https
     * URL. Only the discussed and newest perspectives add sortBy.
     */
    private String addRequiredParameters(String url, int timePerspective, boolean isProprietaryContent) {
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();

        if (timePerspective == Constants.PERSPECTIVE_DISCUESSED) {
            builder.addQueryParameter("sortBy", "discussed");
        } else if (timePerspective == Constants.PERSPECTIVE_NEWEST) {
            builder.addQueryParameter("sortBy", "newest");
        }
        if (isProprietaryContent) {
            builder.addQueryParameter("proprietaryContent", "1");
        }

        return builder.build().toString();
    }

    public String getAllNewsURL(int offset, int limit, int timePerspective) {
        String URL = getCurrentLocale().getStaticContentHost();
        int tperspective = getTimePerspective(timePerspective);
        // Positional indices reorder the arguments. The path becomes
        // subsystem/perspective/topic/offset/limit, for example
        // …/get_mixed_summary_global/24/<encoded All Topics>/0/20.json for the major perspective.
        // The host is concatenated directly, so it must end with "/".
        URL += String.format("api6/%1$s/get_mixed_summary_global/%5$d/%2$s/%3$d/%4$d.json",
                getCurrentLocale().getSubsystem(),
                UrlEncoder.encode("All Topics"),
                offset,
                limit,
                tperspective);

        return addRequiredParameters(URL, timePerspective, true);
    }

    public String getMyTopicsURL(int offset, int limit, int timePerspective, List<Topic> myTopics) {
        int tperspective = getTimePerspective(timePerspective);
        String URL = getCurrentLocale().getStaticContentHost();
        // Here offset and limit come before the topic segment:
        // subsystem/perspective/offset/limit/topics. That order differs from getAllNewsURL.
        URL += String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json",
                getCurrentLocale().getSubsystem(), offset,
                limit,
                CommonUtilities.getMyTopicUrl(myTopics),
                tperspective);

        return addRequiredParameters(URL, timePerspective, true);
    }

    public String getNotificationsURL(int offset, int limit) {
        String URL = getCurrentLocale().getStaticContentHost();

        // Uses api3 and a different path format, and returns the URL without sortBy or
        // proprietaryContent parameters.
        URL += String.format("api3/%1$s/get_notifications_summary/%2$d/%3$s.json",
                mCurrentLocale.getSubsystem(),
                offset,
                limit);
        return URL;
    }

    public String getTopicURL(int offset, int limit, String selectedTopic, int timePerspective) {
        int tperspective = getTimePerspective(timePerspective);
        String URL = getCurrentLocale().getStaticContentHost();
        // Uses the same path layout as getMyTopicsURL, but with one encoded topic in place of the
        // joined topic list.
        URL += String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json",
                mCurrentLocale.getSubsystem(),
                offset,
                limit,
                UrlEncoder.encode(selectedTopic),
                tperspective);
        return addRequiredParameters(URL, timePerspective, true);
    }

    public String getSingleClusterURL(long itemID) {
        String URL = String.format("%1$sapi6/%2$s/get_cluster_global/%3$d.json", getCurrentLocale().getStaticContentHost(),
                getCurrentLocale().getSubsystem(), itemID);
        return addRequiredParameters(URL, -1, true);
    }

    public SourceLocale getCurrentLocale() {
        return mCurrentLocale;
    }

    public List<SourceLocale> getAvailableLocales() {
        return ElnoVikApplication.getinstance().getSourceLocales();
    }

    /**
     * A device set to English always gives false, even when an English locale is available.
     * Otherwise it is true only if the device language code equals some available locale's
     * language.
     */
    public boolean isDeviceForeignLocaleSupported() {
        boolean isCompatible = false;

        Locale localeToSupport = Locale.getDefault();
        //if english return false

        if (localeToSupport.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            return isCompatible;
        }
        
        List<SourceLocale> locales = getAvailableLocales();

        for (SourceLocale currentLocale : locales) {
            if (localeToSupport.getLanguage().equals(currentLocale.getLang())) {
                isCompatible = true;
                break;
            }
        }

        return isCompatible;
    }

    /**
     * Returns the first locale whose content host, static host and subsystem all equal the
     * config's. It returns an empty string when none match.
     */
    public String findDefaultLang() {
        ElnovikConfig config = ElnoVikApplication.getinstance().config;
        List<SourceLocale> locales = getAvailableLocales();

        String ans = "";
        for (SourceLocale currentLocale : locales) {
            if (currentLocale.getContentHost().equals(config.contentHost) && currentLocale.getStaticContentHost().equals(config.staticContentHost) && currentLocale.getSubsystem().equals(config.subsystem)) {
                ans = currentLocale.getLang();
                break;
            }
        }

        LogUtils.LOGI(TAG, "found default locale " + ans);
        return ans;
    }

    public boolean isMultiLanguage() {
        List<SourceLocale> locales = getAvailableLocales();
        // A null list counts as not multi-language.
        return locales != null && locales.size() > 1;
    }

    public Locale getAppLocale() {
        Locale locale = null;
        // Any exception while reading the preview code or building the Locale, such as a null
        // code, falls back to the device default.
        try {
            String code = ElnoVikApplication.getinstance().getPreviewLocale();
            locale = new Locale(code);
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Cant return app locale, returning default one");
            locale = Locale.getDefault();
        }

        return locale;
    }

    public boolean isForeignLanguage() {
        // True only when more than one locale is available and the current one is not English.
        return isMultiLanguage() && !mCurrentLocale.getLang().equals(Locale.ENGLISH.getLanguage());
    }

    public String getItemUrl(long id, boolean isProprietaryContent) {
        String URL = String.format("%1$sapi3/%2$s/get_item/%3$d.json", mCurrentLocale.getStaticContentHost(), mCurrentLocale.getSubsystem(), id);
        return addRequiredParameters(URL, -1, isProprietaryContent);
    }

    public String getItemHTMLUrl(long itemId) {
        // Uses a fixed "android" path segment instead of the locale's subsystem, and adds no query
        // parameters.
        return String.format("%1$sapi3/android/get_item/%2$d.html", mCurrentLocale.getStaticContentHost(), itemId);
    }

    public String getRecommendationsURL() {
        // Builds from the content host, not the static content host that the other URL builders
        // use.
        return String.format("%1$sconfig/%2$s/recommendations.json", mCurrentLocale.getContentHost(), mCurrentLocale.getSubsystem());
    }

}

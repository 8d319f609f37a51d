/*
 * Runs an invite-friends challenge. Server responses are parsed into the config and status fields,
 * which the query methods such as isChallengeGoing and hasTimeExpired read. The manager launches
 * the invitation UI and posts sent invitation ids to the server. It also reports installs that
 * came from someone else's invitation. A failed install report is saved in shared preferences, and
 * the singleton's constructor posts it again. Endpoint URLs are static, built from the current
 * locale when the class loads, and rebuilt only by updateURLs.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.EmptyTaskListener;
import com.elnovik.tasks.GetMassiveInviteStatusTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MassiveInviteManager {
  /**
   * Request code for the invitation screen; the caller's onActivityResult should match it before
   * passing the result to handleActivityResult.
   */
  public static final int REQUEST_INVITE = 2020;
  public static final String TAG = MassiveInviteManager.class.getCanonicalName();
  private static MassiveInviteManager instance;
  private static String URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
  public static String URL_INVITE_FRIENDS = URL_BASE_HTTPS + String.format("api/%1$s/invite_friends.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
  public static String URL_INSTALLED_FROM_INVITE = URL_BASE_HTTPS + String.format("api/%1$s/installed_from_invite.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
  private final HTTPSConnection client;
  private final Context context;
  /**
   * Both fields stay null until the matching parse method succeeds, and every query method treats
   * null as not started or not active.
   */
  private Config config;
  private Status status;

  public static MassiveInviteManager getInstance(Context context) {
    if (instance == null) {
      instance = new MassiveInviteManager(context);
    }
    return instance;
  }

  private MassiveInviteManager(Context context) {
    this.context = context.getApplicationContext();
    client = new HTTPSConnection(context);
    // Any install report saved after an earlier failure is sent again each time the singleton is
    // created.
    rePostFailedAppInstallRequest();
  }


  public static class Config {
    /**
     * Compared against System.currentTimeMillis, so it holds epoch milliseconds.
     */
    public long allowedToJoinBy; //expires on date
    public int requiredInstalls;
    public int daysGivenToComplete;
    public String customMessage;

    @Override
    public String toString() {
      return "Config{" +
          "allowedToJoinBy=" + allowedToJoinBy +
          ", requiredInstalls=" + requiredInstalls +
          ", daysGivenToComplete=" + daysGivenToComplete +
          ", customMessage='" + customMessage + '\'' +
          '}';
    }
  }

  public static class Status {
    public int numInstallsObtained;
    public int numPendingInvites;
    public long entryDate;
    public boolean achievedWinState;

    @Override
    public String toString() {
      return "Status{" +
          "numInstallsObtained=" + numInstallsObtained +
          ", numPendingInvites=" + numPendingInvites +
          ", entryDate=" + entryDate +
          ", achievedWinState=" + achievedWinState +
          '}';
    }
  }

  /**
   * Returns null for an empty response, success false, a missing "inviteChallengeConfig" or any
   * exception, and in those cases the config field keeps its earlier value. Only a full success
   * stores and broadcasts the ads-free flag. The promoter flags are reset when the stored
   * "mi_last_jd" is positive and differs from the new allowedToJoinBy. For example, a stored 1000
   * and a new 2000 cause a reset, while a stored 0 does not.
   */
  public Config parseMassiveInviteResponse(String response) {
    if (TextUtils.isEmpty(response)) {
      return null;
    } else {
      try {
        JsonObject jsonResponse = new JsonParser().parse(response).getAsJsonObject();
        // A response without "success" throws here and is caught below, giving null.
        if (jsonResponse.get("success").getAsBoolean()) {
          if (jsonResponse.has("inviteChallengeConfig")) {
            JsonObject challenge = jsonResponse.getAsJsonObject("inviteChallengeConfig");
            Type listType = new TypeToken<Config>() { }.getType();
            // Assigned before the later checks, so getConfig reflects this response even if a
            // later step throws.
            config = new Gson().fromJson(challenge, listType);
          } else {
            return null;
          }
          // Absent "adsFree" counts as false and overwrites any earlier true in preferences.
          boolean isAdsFree = false;
          if(jsonResponse.has("adsFree")){
            isAdsFree = jsonResponse.get("adsFree").getAsBoolean();
          }

          MassiveInvitePromoter promoter = new MassiveInvitePromoter();
          long lastOfferDate = SharedPreference.readLong("mi_last_jd", 0L);
          if (lastOfferDate > 0 && lastOfferDate != config.allowedToJoinBy) {
            LogUtils.LOGI(TAG, "New invite, resetting promoter flags");
            SharedPreference.writeLong(promoter.impKey(), 0);
            SharedPreference.writeBoolean(promoter.engKey(), false);
            SharedPreference.writeBoolean("mi_seen_over", false);
          }
          SharedPreference.writeBoolean("ads_free", isAdsFree);
          // The flag goes out as a local broadcast so in-app receivers can react without polling
          // preferences.
          dispatchAdsFreeFetchedEvent(isAdsFree);
          LogUtils.LOGI(TAG, "Fetched config " + config + " ,isAdsFree = " + isAdsFree);

          return config;
        } else {
          return null;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }

  }

  private void dispatchAdsFreeFetchedEvent(boolean adsFreeFetched) {
    Intent i = new Intent("EVENT_ADS_FREE_FETCHED");
    i.putExtra("adsFree", adsFreeFetched);
    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
  }

  public boolean isChallengeGoing() {
    // True only while a config exists and the current time is before its join deadline.
    if (config != null && System.currentTimeMillis() < config.allowedToJoinBy) {
      return true;
    }
    return false;
  }

  public boolean hasWonChallenge() {
    return status != null && status.achievedWinState;
  }

  /**
   * The end time is entryDate plus the given days in milliseconds. For example, 7 days add
   * 604800000 to entryDate. The method reports false whenever the status is missing, entryDate is
   * 0 or the user has not started.
   */
  public boolean hasTimeExpired() {
    if (status != null && config != null && status.entryDate > 0 && hasUserStartedChallenge()) {
      long startDate = status.entryDate;
      long endDate = startDate + TimeUnit.MILLISECONDS.convert(config.daysGivenToComplete, TimeUnit.DAYS);
      return endDate <= System.currentTimeMillis();
    }
    return false;
  }

  private void dispatchChallengeActiveEvent() {
    Intent i = new Intent("massive_invite_active");
    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
  }

  public void sendInvite(Activity activity) {
    SourceLocale sl = LocaleManager.getInstance().getCurrentLocale();

    // The deep link carries this device's id, so checkAppInvite can tell when the invitation is
    // opened on the sending device.
    HttpUrl parsed = new HttpUrl.Builder().scheme("https").host("www.publisher.example")
        .addPathSegment("invite")
        .addPathSegment(sl.getSubsystem())
        .addQueryParameter("deviceId",CommonUtilities.getAndroidUniqueID(context)).build();

    Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
        .setMessage(context.getResources().getString(R.string.invitation_message, getString(R.string.app_name)))
        .setDeepLink(Uri.parse(parsed.toString()))
        .setCustomImage(CommonUtilities.ResourceToUri(context, R.drawable.logo))
        .setCallToActionText(getString(R.string.install))
        .build();
    // The result comes back through the activity's onActivityResult with REQUEST_INVITE.
    activity.startActivityForResult(intent, REQUEST_INVITE);
  }

  public void handleActivityResult(int resultCode, Intent data) {
    // Canceled or failed results are ignored, so nothing is posted or counted.
    if (resultCode == Activity.RESULT_OK) {
      String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
      if (ids != null) {
        for (String id : ids) {
          LogUtils.LOGI(TAG, "onActivityResult: sent invitation " + id);
        }
        postFriendsInvited(ids);
        AnalyticsManager.log("Invite sent", EventParameter.from("Number of friends", ids.length));
        if (status != null) {
          // The local count rises at once, so hasUserStartedChallenge turns true before the next
          // status fetch.
          status.numPendingInvites += ids.length;
        }
      }
    }
  }

  private void postFriendsInvited(String[] ids) {
    final JsonObject jsonObject = CommentsManager.getBaseJsonObject();
    // The ids are sent as a JSON array under "addInviteIds", added to the common base object.
    jsonObject.add("addInviteIds", new Gson().toJsonTree(ids));
    client.postDataAsync(URL_INVITE_FRIENDS, jsonObject.toString(),
        new Callback() {
          @Override
          public void onFailure(Request request, IOException e) {
            LogUtils.LOGI(TAG, "Error posting invite");
          }

          @Override
          public void onResponse(Response response) throws IOException {
            // The body is closed to release the connection; the HTTP status code is not checked in
            // this callback.
            response.body().close();
            LogUtils.LOGI(TAG, "Posted invite with " + jsonObject.toString());
          }
        }
    );
  }

  private String getString(@StringRes int res) {
    return this.context.getString(res);
  }

  public Status parseInviteFriendsResponse(String response) {
    if (TextUtils.isEmpty(response)) {
      return null;
    } else {
      try {
        // The whole response is mapped onto Status, and fields missing from the JSON keep Java
        // defaults of 0 or false.
        Type listType = new TypeToken<Status>() { }.getType();
        status = new Gson().fromJson(response, listType);
        LogUtils.LOGI(TAG, "Fetched status " + status);

        return status;
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }
  }

  public void checkAppInvite(final Activity activity, GoogleApiClient googleApiClient) {
    // getInvitation is called with no activity and autoLaunch false, so the deep link is only read
    // and not opened.
    AppInvite.AppInviteApi.getInvitation(googleApiClient, null, false).setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
      @Override
      public void onResult(AppInviteInvitationResult result) {
        LogUtils.LOGI(TAG, "getInvitation:onResult:" + result.getStatus());
        if (result.getStatus().isSuccess()) {
          // Extract information from the intent
          Intent intent = result.getInvitationIntent();
          String deepLink = AppInviteReferral.getDeepLink(intent);
          String invitationId = AppInviteReferral.getInvitationId(intent);
          boolean isFromPlayStore = AppInviteReferral.isOpenedFromPlayStore(intent);
          boolean selfInvite = false;
          // HttpUrl.parse returns null for text that is not an http or https URL, which leaves
          // selfInvite false.
          HttpUrl url = HttpUrl.parse(deepLink);
          if (url != null) {
            String deviceId = HttpUrl.parse(deepLink).queryParameter("deviceId");
            String myDeviceID = CommonUtilities.getAndroidUniqueID(context);

            // Calling equals on this device's id also handles a deep link without a deviceId query
            // parameter, since equals(null) is false.
            if (myDeviceID.equals(deviceId)) {
              selfInvite = true;
            }
          }
          LogUtils.LOGI(TAG, " Deep link =" + deepLink);
          LogUtils.LOGI(TAG, " invitationId =" + invitationId);
          LogUtils.LOGI(TAG, " fromPlayStore =" + isFromPlayStore);
          LogUtils.LOGI(TAG, " selfInvite =" + selfInvite);

          // Only installs that arrived through the Play Store from another device are counted and
          // reported.
          if (isFromPlayStore && !selfInvite) {
            AnalyticsManager.log("User installed from invite");
            postAppInstalled(invitationId);
          }
        }
      }
    });
  }

  private void postAppInstalled(final String invitationId) {
    final JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("inviteId", invitationId);
    jsonObject.addProperty("deviceId", CommonUtilities.getAndroidUniqueID(context));
    client.postDataAsync(URL_INSTALLED_FROM_INVITE, jsonObject.toString(),
        new Callback() {
          @Override
          public void onFailure(Request request, IOException e) {
            LogUtils.LOGI(TAG, "Error posting invite");
            // Only one failed id is kept, and a newer failure overwrites an older one; the
            // constructor reads this key to post it again.
            SharedPreference.writeString("post_app_installed", invitationId);
          }

          @Override
          public void onResponse(Response response) throws IOException {
            response.body().close();
            if(response.isSuccessful()){
              LogUtils.LOGI(TAG, "Posted appInstalled with " + jsonObject.toString());
              // Clearing the key on success stops the constructor from posting the same install
              // again.
              SharedPreference.writeString("post_app_installed", "");

            }
            else{
              LogUtils.LOGI(TAG, "Error posting invite " + response.code());
              SharedPreference.writeString("post_app_installed", invitationId);

            }
          }
        }
    );
  }

  @Nullable
  public Status getStatus() {
    return status;
  }

  @Nullable
  public Config getConfig() {
    return config;
  }

  /**
   * The event is sent when the join window is open or when hasTimeExpired is false. hasTimeExpired
   * is also false when there is no status or the user has not started, so the event fires in those
   * cases too. The task is started here and then returned to the caller.
   */
  public GetMassiveInviteStatusTask fetchConfigAndStatus(final EmptyTaskListener listener) {
    GetMassiveInviteStatusTask getMassiveInviteStatusTask = new GetMassiveInviteStatusTask(context, new EmptyTaskListener() {
      @Override
      public void onSuccess() {
        LogUtils.LOGI(TAG, "GetMassiveInviteStatusTask");
        if(isChallengeGoing() || !hasTimeExpired()){
          LogUtils.LOGI(TAG, "Challenge is going or user challenge in progress,dispatching event!");
          dispatchChallengeActiveEvent();
        }
        if (listener != null) {
          listener.onSuccess();
        }
      }

      @Override
      public void onError() {
        if (listener != null) {
          listener.onError();
        }
      }
    });
    getMassiveInviteStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    return getMassiveInviteStatusTask;
  }

  public void fetchConfigAndStatus() {
    fetchConfigAndStatus(null);
  }

  public boolean hasUserStartedChallenge() {
    // Pending invites count as a start, so one sent invitation with no installs is enough.
    return status != null && ((status.numPendingInvites + status.numInstallsObtained) > 0);
  }

  //Retries posting an invitation id whose earlier app-installed post failed.
  private void rePostFailedAppInstallRequest() {
    // The empty default means nothing is pending, and in that case no request is made.
    String failedId = SharedPreference.readString("post_app_installed", "");
    if(!TextUtils.isEmpty(failedId)){
      postAppInstalled(failedId);
    }
  }

  /**
   * Prevent massive invite offer for non-english people
   */
  public static boolean isSupported() {
    // Returns true when the locale is not multi-language. Otherwise it returns true only for
    // Russian, or for English when the device's foreign locale is not supported.
    LocaleManager localeManager = LocaleManager.getInstance();
    boolean isSupported = true;
    if (localeManager.isMultiLanguage()) {
      String currentLocaleLanguage = localeManager.getCurrentLocale().getLang();
      if (currentLocaleLanguage.equals("ru")
          || (!localeManager.isDeviceForeignLocaleSupported() && currentLocaleLanguage.equals(Locale.ENGLISH.getLanguage()))) {
        isSupported = true;
      } else {
        isSupported = false;
      }
    }
    return isSupported;
  }

  /**
   * Must be called after the locale changes, since the static URLs otherwise keep the values
   * computed at class load.
   */
  public static void updateURLs() {
    URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
    URL_INVITE_FRIENDS = URL_BASE_HTTPS + String.format("api/%1$s/invite_friends.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
    URL_INSTALLED_FROM_INVITE = URL_BASE_HTTPS + String.format("api/%1$s/installed_from_invite.json", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
  }


}

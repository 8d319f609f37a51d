/*
 * Glide DataFetcher that turns a comment author's avatar into an InputStream. loadData picks a
 * source from the comment's network flags: a URL returned directly by the social object, a lookup
 * call through the OkHttp client whose JSON response holds the image URL, or the bundled empty
 * avatar. Any URL it resolves is then opened with java.net.URL. The resulting stream is kept in
 * input so cleanup and cancel can close it, and getId supplies the key Glide caches results by.
 * CommentAvatarLoader creates one fetcher per request.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonParser;
import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.social.TwitterSocial;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class CommentAvatarFetcher implements DataFetcher<InputStream> {
    private Comment comment;
    private SocialNetwork socialNetwork;
    private final OkHttpClient client;
    InputStream input;
    private final Context context;

    /**
     * Keeps only the application context, so the fetcher never holds on to an Activity.
     */
    CommentAvatarFetcher(Context context, Comment comment, OkHttpClient client) {
        this.comment = comment;
        this.client = client;
        this.context = context.getApplicationContext();
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        InputStream inputStream = null;
        // An empty string means no URL was resolved; the check after the branches opens a stream
        // only when a branch filled it in.
        String avatarURL = "";
        if(comment.isFacebook()) {
            socialNetwork = SocialManager.getInstance().getFacebookSocial();
            avatarURL = socialNetwork.getAvatarURL(comment.getAuthorNetworkID());
        }
        else if(comment.isTwitter() && SocialManager.getInstance().isTwitterLoggedInIn()){
            TwitterSocial twitterSocial = SocialManager.getInstance().getTwitterSocial();
            Request request = new Request.Builder().get().url(twitterSocial.getAvatarURL(comment.getAuthorNetworkID()))
                                .addHeader("Authorization", twitterSocial.getAuthHeaderValue(comment.getAuthorNetworkID())).build();
            // Runs synchronously and lets IOException escape loadData; on a non-success status or
            // empty body avatarURL stays empty, so loadData returns null.
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                String jsonRespData = response.body().string();
                if(!TextUtils.isEmpty(jsonRespData)) {
                    avatarURL = new JsonParser().parse(jsonRespData)
                            .getAsJsonObject().get("profile_image_url_https").getAsString();
                    // For example ".../photo_normal.jpg" becomes ".../photo.jpg".
                    if(ImageLoader.canDisplayLargeImages()) {
                        avatarURL = avatarURL.replace("_normal", "");
                    }
                }
            }
        }
        else if(comment.isGoogle()) {
            socialNetwork = SocialManager.getInstance().getGoogleSocial();
            avatarURL = socialNetwork.getAvatarURL(comment.getAuthorNetworkID());
            // Here getAvatarURL yields an endpoint whose JSON response carries the image address
            // under image.url, not the image itself.
            Request request = new Request.Builder().get().url(avatarURL).build();
            try {
                Response response = client.newCall(request).execute();
                if(response.isSuccessful()) {
                    String jsonRespData = response.body().string();
                    if(!TextUtils.isEmpty(jsonRespData)) {
                        avatarURL = new JsonParser().parse(jsonRespData)
                                .getAsJsonObject().get("image").getAsJsonObject().get("url").getAsString();
                        if(ImageLoader.canDisplayLargeImages()) {
                            // setQueryParameter replaces any existing sz value instead of adding a
                            // second one.
                            HttpUrl.Builder urlBuilder = HttpUrl.parse(avatarURL).newBuilder();
                            avatarURL = urlBuilder.setQueryParameter("sz", "150").toString();
                        }
                    }
                }
                else {
                    // Non-success responses are reported to Flurry with status code and body; no
                    // exception reaches Glide from this path.
                    String httpBody = response.body().string();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("httpCode", String.valueOf(response.code()));
                    params.put("responseBody", httpBody);
                    FlurryAgent.logEvent("GooglePlusApiError", params);
                }
            }
            catch (Exception e) {
                // Any exception in this branch, including JSON parsing failures, is reported the
                // same way and swallowed.
                HashMap<String, String> params = new HashMap<>();
                params.put("exceptionClassName", e.getClass().getCanonicalName());
                params.put("exceptionMessage", e.getMessage());
                FlurryAgent.logEvent("GooglePlusApiError", params);
            }
        }
        else {
            // Comments from no recognised network use the bundled placeholder; avatarURL stays
            // empty, so the stream is not replaced below.
            inputStream = context.getResources().openRawResource(R.drawable.emptyavatar);
        }

        if(!TextUtils.isEmpty(avatarURL)) {
            // A plain blocking fetch outside the OkHttp client, so no auth header or client
            // settings apply to the image download.
            inputStream = new URL(avatarURL).openStream();
        }

        // Keep a reference so cleanup() and cancel() can close it
        input = inputStream;
        return inputStream;
    }

    @Override
    public void cleanup() {
        // Closes and clears the stream; a failure to close is printed and otherwise ignored.
        if(input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        input = null;
    }

    @Override
    public String getId() {
        // Glide keys its cache on this, so comments by the same author ID share one cached avatar
        // whatever their network.
        return String.valueOf(comment.getAuthorNetworkID());
    }

    @Override
    public void cancel() {
        // Closes the stream but leaves input set; a later cleanup closes it again and then clears
        // it.
        if(input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

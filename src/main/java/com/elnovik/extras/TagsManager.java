package com.elnovik.extras;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.data.DataManager;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.TagView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

public class TagsManager {
    public static final String TAG = TagsManager.class.getSimpleName();
    public static final int TAGS_COUNT = 5;
    private static List<Tag> tags;
    private static boolean validTagsResponse;
    private static TagsManager mInstance;
    private LongSparseArray<String> votedTags;
    private LongSparseArray<List<Tag>> itemTags;
    private final HTTPSConnection client;
    private boolean fetchInProgress;
    private Context mCon;
    private static String URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
    private static String URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
    private static String URL_TAGS = URL_BASE + "api/tags.json";
    public static String URL_POST_TAG = URL_BASE_HTTPS + "api/post_tag.json";
    public static String URL_USER_TAGS = URL_BASE_HTTPS + "api/get_user_item_tags.json";

    /**
     * The first call creates the instance and starts a fetch; later calls ignore the context.
     */
    public static TagsManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TagsManager(context);
        }
        return mInstance;
    }

    private TagsManager(Context context) {
        // Keeps the application context so the singleton does not hold an activity.
        mCon = context.getApplicationContext();
        client = new HTTPSConnection(mCon);
        votedTags = ItemMetaDataDbAdapter.getInstance(mCon).getVotedTags();
        itemTags = new LongSparseArray<>();

        fetchTags();
    }

    public void fetchTags() {

        if (!isValidLanguageForTags()) {
            validTagsResponse = false;
            return;
        }

        // Fetches at most once per hour and never while another fetch is running. Otherwise the
        // list is rebuilt from the cached "tags_r" response.
        if (!fetchInProgress && CacheUtil.isCacheExpired("tags_r_t", TimeUnit.HOURS.toMillis(1))) {
            fetchInProgress = true;
            // Cleared while the request runs so canShowTags() stays false until a validated list
            // arrives.
            validTagsResponse = false;

            client.getDataAsync(URL_TAGS, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // A failure leaves the cache untouched, and tags stay hidden until a later
                    // fetch succeeds.
                    fetchInProgress = false;
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    fetchInProgress = false;

                    if (response.isSuccessful()) {
                        // The body can be read only once, so it is kept for both parsing and
                        // caching.
                        String responseStr = response.body().string();

                        try {
                            Type listType = new TypeToken<ArrayList<Tag>>() {
                            }.getType();
                            // The static list is replaced before validation. canShowTags() still
                            // reports false until validTagsResponse is set below.
                            tags = new Gson().fromJson(responseStr, listType);
                            // Exactly TAGS_COUNT tags are required because initColors maps them by
                            // position onto five fallback colors. Only a valid list is cached and
                            // timestamped, so after a bad response the cache stays expired and the
                            // next call fetches again.
                            if (tags != null && tags.size() == TAGS_COUNT) {
                                initColors();
                                SharedPreference.writeString("tags_r", responseStr);
                                SharedPreference.writeLong("tags_r_t", System.currentTimeMillis());
                                validTagsResponse = true;
                            }
                        } catch (RuntimeException ex) {
                            LOGE(TAG, ex.getMessage());
                            LOGI(TAG, "Can not parse tags response");
                        }
                    }
                }
            });
        } else {
            // use the cached tags response
            try {
                // A list with the wrong count clears this cached string below.
                String tagsResponse = SharedPreference.readString("tags_r", "");
                Type listType = new TypeToken<ArrayList<Tag>>() {
                }.getType();
                tags = new Gson().fromJson(tagsResponse, listType);

                if (tags != null && tags.size() == TAGS_COUNT) {
                    initColors();
                    validTagsResponse = true;
                } else {
                    // the number of tags is invalid, delete the cached response
                    // so the tags are fetched again next time.
                    validTagsResponse = false;
                    // The timestamp is left as is, so an unexpired cache now yields no valid list
                    // until it expires.
                    SharedPreference.writeString("tags_r", "");
                }
            } catch (RuntimeException ex) {
                LOGE(TAG, ex.getMessage());
                LOGI(TAG, "Can not parse tags response");
            }
        }
    }

    /**
     * A backend hex color wins. An empty or unparsable one falls back to the resource color at the
     * same index.
     */
    private void initColors() {
        if (tags.size() != TAGS_COUNT) {
            LOGW(TAG, "Could not initialize tags colors");
            return;
        }

        final int[] colors = new int[]{ContextCompat.getColor(mCon, R.color.tag1),
                ContextCompat.getColor(mCon, R.color.tag2),
                ContextCompat.getColor(mCon, R.color.tag3),
                ContextCompat.getColor(mCon, R.color.tag4),
                ContextCompat.getColor(mCon, R.color.tag5)};

        for (int i = 0; i < TAGS_COUNT; i++) {
            final String hexColorString = tags.get(i).getHexColor();

            if (!TextUtils.isEmpty(hexColorString)) {
                try {
                    // The hex string might come from the backend with missing # character, be sure to add it
                    // if it's missing.
                    int color = Color.parseColor(validateColor(hexColorString));
                    tags.get(i).setColor(color);
                } catch (IllegalArgumentException ex) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // read.
                    tags.get(i).setColor(colors[i]);
                }
            } else {
                tags.get(i).setColor(colors[i]);
            }
        }
    }

    /**
     * Prefixes a missing '#', so "ff0000" becomes "#ff0000"; "#ff0000" is returned unchanged.
     */
    private String validateColor(String hexColorString) {
        String formattedHexString = hexColorString;

        if (!formattedHexString.startsWith("#")) {
            formattedHexString = "#".concat(formattedHexString);
        }

        return formattedHexString;
    }

    public static boolean canShowTags() {
        return validTagsResponse && tags != null && tags.size() == TAGS_COUNT;
    }

    /**
     * Be sure to call this function if the user is logged.
     *
     * @param itemID The item that's currently viewed or selected by the user.
     * @param tag    the tag that's selected by the user.
     */

    public void postTag(final long itemID, final Tag tag) {

        // Posting requires either a normal or a silent login.
        if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) {
            LOGW(TAG, "Could not post tag without being logged in first!");
            return;
        }

        // Item id 0 is rejected.
        if (itemID == 0) {
            LOGW(TAG, "cancelTag , itemId = 0");
            return;
        }

        JsonObject data = CommentsManager.getBaseJsonObject();

        // An empty name omits the "tag" property. cancelTag relies on this to clear the vote on
        // the server.
        if (!TextUtils.isEmpty(tag.getName())) {
            data.addProperty("tag", tag.getName());
        }

        data.addProperty("forArticle", itemID);

        // Each post uses its own connection object.
        HTTPSConnection client = new HTTPSConnection(mCon);
        client.postDataAsync(URL_POST_TAG, data.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOGI(TAG, "Error posting tag");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().close();
                if (response.isSuccessful()) {
                    LOGI(TAG, "Tagged posted successfully - " + tag);

                } else {
                    LOGI(TAG, "Error posting tag");
                }
            }
        });
    }

    /**
     * pos must be within 0 to TAGS_COUNT - 1 once tags can be shown.
     */
    public static Tag getTag(int pos) {
        if (!canShowTags()) {
            // callers may call this without checking canShowTags(), so return a dummy tag
            // instead of accessing the tags list.
            Log.w(TAG, "Calling getTag while canShowTag is false, returning dummy tag");
            return new Tag("");
        }

        return tags.get(pos);
    }

    /**
     * A cluster-bound tag counts as voted if any item in itemsIds has that tag name.
     */
    public boolean isTagVoted(Tag tag, long itemID, List<Long> itemsIds) {
        String votedTag = votedTags.get(itemID);

        if (isClusterBound(tag)) {
            return isTagVotedInAnyItem(tag, itemsIds);
        }

        return !TextUtils.isEmpty(votedTag) && votedTag.equals(tag.getName());
    }

    /**
     * @return returns the tag that associated with this itemID
     * the user has voted for it before.
     * <p/>
     * if the user has not voted for this giving itemID
     * then it will return null.
     */
    @Nullable
    public String getVotedTag(long itemID) {
        return votedTags.get(itemID);
    }

    public interface TagsActionsListener {
        void onItemTagged(long itemID, Tag tag);
    }

    /**
     * Order of steps: database, local counts, in-memory vote, then server.
     */
    public void cancelTag(long itemId, Tag tag) {
        LOGI(TAG, "cancelTag - " + tag);

        if (itemId == 0) {
            LOGW(TAG, "cancelTag , itemId = 0");
            return;
        }

        // empty it out from the database
        ItemMetaDataDbAdapter.getInstance(mCon).setTag(null, itemId);

        // decrement the popularity of it
        decrementCount(itemId, tag);

        // empty it out from the memory
        votedTags.remove(itemId);

        // in order to cancel the tag from the server
        // post the tag as an empty string
        Tag countdTag = new Tag(tag);
        countdTag.setName("");
        postTag(itemId, countdTag);
    }

    private void decrementCount(long itemId, Tag tag) {
        List<Tag> items = itemTags.get(itemId);
        if (items != null && items.contains(tag)) {
            Tag countdTag = items.get(items.indexOf(tag));
            // A count of 1 or less removes the entry. Otherwise it drops by one, for example 3
            // becomes 2. For a cluster-bound tag the base is the sum over this item's list.
            if (countdTag.getCount() <= 1) {
                items.remove(countdTag);
            } else {
                countdTag.setCount(countOfTag(items, tag, itemId) - 1);
            }
        }
    }

    /**
     * @param itemID    the id of the item which we are voting
     * @param itemsIds  if the tag is cluster bound, this list
     *                  is the list of items in this cluster.
     * @param tag       representing the tag that we are voting for.
     * @return if the action is successfully performed or a user error has happened
     */
    public boolean voteTag(long itemID, List<Long> itemsIds, @NonNull Tag tag) {
        // Returns false only without a network or for item id 0. Every other path returns true,
        // including one that only starts an anonymous login.
        if (!NetworkUtil.isNetworkAvailable(mCon)) {
            return false;
        }

        if (itemID == 0) {
            LOGW(TAG, "cancelTag , itemId = 0");
            return false;
        }

        LOGI(TAG, "votingTag - " + tag);
        // if it's not logged in then create a fake user
        if (!CommentsManager.isLoggedIn() && !CommentsManager.isLoggedInSilently()) {
            // On this path the vote is not stored locally; it is only posted once the silent login
            // succeeds.
            loginAnonymouslyForTags(itemID, tag);
        } else {

            Tag existingVotedTag = getVotedTag(tag, itemID, itemsIds);

            LOGI(TAG, "found existingVoteTag - " + existingVotedTag);

            // a tag is already voted for,
            // if the user clicks on the same tag we cancel the vote
            if (existingVotedTag != null) {


                // Clicking the already voted tag cancels it on the item where it was found, which
                // may be another item in the cluster.
                if (tag.equals(existingVotedTag)) {
                    cancelTag(existingVotedTag.getItemId(), tag);
                } else if (isClusterBound(existingVotedTag)) {
                    // cancel the old votes since it's cluster-bound
                    cancelTag(existingVotedTag.getItemId(), existingVotedTag);

                    // The old cluster-wide vote is cancelled first, then the new one is stored and
                    // posted.
                    persistInMemory(itemID, tag);
                    postTag(itemID, tag);
                }
                // else, the old vote is not cluster bound and is left as it is

            } else {

                // a different vote on this item is replaced, so its local count drops by one
                String oldTagName = getVotedTag(itemID);
                if (!TextUtils.isEmpty(oldTagName)) {
                    decrementCount(itemID, new Tag(oldTagName));
                }

                // for rest of the cases, persist the vote in the memory
                persistInMemory(itemID, tag);

                if (CommentsManager.isLoggedIn() || CommentsManager.isLoggedInSilently()) {
                    postTag(itemID, tag);
                }
            }
        }
        return true;
    }

    /**
     * Get the voted tag and its associated item.
     *
     * @param tag         Parameter to check if it's cluster bound or not,
     *                    If cluster bound, the search will extend to other items
     *                    in its cluster, otherwise no.
     * @param itemId      the id of the current item
     * @param clusterItemIds the list of items in the cluster
     * @return the first voted tag found in the cluster if the given tag is cluster bound,
     * otherwise the given tag on this item when the user has voted it here, else null.
     */
    @Nullable
    private Tag getVotedTag(@NonNull Tag tag, long itemId, @NonNull List<Long> clusterItemIds) {
        if (isClusterBound(tag)) {
            for (Long id : clusterItemIds) {
                String tagName = getVotedTag(id);

                if (!TextUtils.isEmpty(tagName)) {
                    Tag foundTag = new Tag(tagName);
                    foundTag.setItemId(id);
                    return foundTag;
                }
            }
        } else {
            Tag foundTag = new Tag(tag);
            foundTag.setItemId(itemId);

            return isCancelVote(tag, itemId, clusterItemIds) ? foundTag : null;
        }
        return null;
    }

    public void dump() {
    }

    /**
     * Persists the vote for future retrieval in the local instance
     * cache
     * A list is created if not added before, and if the doesn't
     * include a ```item``` object, it's created and added with
     * count of one, otherwise it will increment the count
     *
     */
    private void persistInMemory(long itemId, Tag tag) {
        // Id 0 is only logged here, and the vote is still stored.
        if (itemId == 0) {
            LOGW(TAG, "cancelTag , itemId = 0");
        }

        // store it in the database and in memory
        ItemMetaDataDbAdapter.getInstance(mCon).setTag(
                tag,
                itemId);
        votedTags.put(itemId, tag.getName());

        // get the list of tags associated with this item
        List<Tag> items = itemTags.get(itemId);

        // if the list is not initialized,
        // then create a new one and add it
        if (items == null) {
            // setTags stamps color and item id and stores this same list instance, so entries
            // added below are visible through itemTags.
            items = new ArrayList<>();
            setTags(itemId, items);
        }

        // if our list of content includes this item
        // then increment it, otherwise, add it for first
        // time.
        if (items.contains(tag)) {
            Tag foundTag = items.get(items.indexOf(tag));
            // Increments the stored count; for a cluster-bound tag the base is the sum over this
            // item's list.
            foundTag.setCount(countOfTag(items, tag, itemId) + 1);
        } else {
            // The caller's Tag object itself is stored and mutated here.
            tag.setCount(1);
            tag.setItemId(itemId);
            items.add(tag);
        }

    }

    private boolean isCancelVote(@NonNull Tag tag, long itemId, @NonNull List<Long> itemIds) {
        if (isClusterBound(tag)) {
            for (Long id : itemIds) {
                String loadedTag = votedTags.get(id);

                if (!TextUtils.isEmpty(loadedTag)) {
                    Tag theOldTag = new Tag(loadedTag);

                    if (tag.equals(theOldTag)) {
                        return true;
                    }
                }
            }
        } else {
            String loadedTag = votedTags.get(itemId);

            Tag theOldTag = new Tag(loadedTag);

            if (tag.equals(theOldTag)) {
                return true;
            }
        }

        return false;
    }

    private boolean isTagVotedInAnyItem(@NonNull Tag tag, @NonNull List<Long> items) {
        for (long item : items) {
            String value = votedTags.get(item);

            if (!TextUtils.isEmpty(value) && value.equals(tag.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A tag missing from the catalog, or any tag while the catalog is not loaded, gets Color.BLUE.
     */
    public static int colorOf(@NonNull Tag tag2) {
        if (tags == null) return Color.BLUE;
        for (Tag tag : tags) {
            if (tag.equals(tag2)) {
                return tag.getColor();
            }
        }
        return Color.BLUE;
    }

    /**
     * A function where it combines all the tags found in this cluster and sums them
     * up so in the resulting list, each tag will have the count of this cluster, useful for showing
     * the count of each tag accumulatively
     */
    public ArrayList<Tag> getItemsTags(long itemID, List<Long> itemsIds) {
        ArrayList<Tag> allTags = new ArrayList<>();
        if (tags == null) return allTags;

        for (Tag tag : tags) {
            allTags.add(new Tag(tag));
        }

        List<Tag> allItemTags =
                getAllItemTags(itemsIds);

        for (Tag tag : allTags) {
            int count = countOfTag(allItemTags, tag, itemID);
            tag.setCount(count);
            tag.setItemId(itemID);
        }

        return allTags;
    }

    /**
     * Returns null, not an empty list, when none of the ids has tags.
     */
    @Nullable
    public List<Tag> getAllItemTags(List<Long> itemsIds) {
        List<Tag> allItemTags = null;
        for (Long id : itemsIds) {
            List<Tag> currentItemTags = itemTags.get(id);
            if (currentItemTags != null) {
                if (allItemTags == null) {
                    allItemTags = new ArrayList<>();
                }
                allItemTags.addAll(currentItemTags);
            }
        }
        return allItemTags;
    }

    /**
     * @param allTags     all time associated with this article
     * @param currentItem the item of the tags we are searching for
     * @return null if there was no tags are found, otherwise
     * returns a tag object which represents the most occantly voted
     * tag of this item
     * <p/>
     * This function will filter out tags which are from other
     * items, UNLESS THEY'RE CLUSTER BOUND.
     */
    @Nullable
    public Tag getMostVotedTag(List<Tag> allTags, long currentItem) {
        if (allTags == null) return null;

        Tag maxCountOfTag = null;
        int maxCount = 0;

        // get the most occantly voted tag,.
        for (Tag tag : allTags) {

            // Votes on other items are skipped unless the tag is cluster-bound.
            if (!isClusterBound(tag) && tag.getItemId() != currentItem) continue;

            // find the count this tag count in the cluster
            // if this is the max, then mark it,
            int count = countOfTag(allTags, tag, currentItem);
            if (count > maxCount) {
                maxCount = count;
                maxCountOfTag = tag;
            }
        }

        if (maxCountOfTag != null) {

            // return a copy holding the total count
            maxCountOfTag = new Tag(maxCountOfTag);
            maxCountOfTag.setCount(maxCount);
        }

        return maxCountOfTag;
    }

    public void setTags(long clusterId, long itemID, List<Tag> tags) {
        DataManager agent = DataManager.getInstance();
        agent.addItemId(clusterId, itemID);
        setTags(itemID, tags);
    }

    public void setTags(long id, List<Tag> tags) {
        if (tags != null) {
            for (Tag tag : tags) {
                tag.setColor(colorOf(tag));
                tag.setItemId(id);
            }
            itemTags.put(id, tags);
        }
    }

    /**
     * @return The count of the given tag in the list, summed over all items
     * if the tag is cluster bound, otherwise only the count for the given item id.
     */
    public static int countOfTag(@Nullable List<Tag> allTags, @NonNull Tag tag, long id) {
        if (tag == null || allTags == null || allTags.isEmpty()) return 0;

        int count = 0;
        for (Tag addedTag : allTags) {
            if (addedTag == null) continue;

            if (isClusterBound(tag)) {
                // count them even if they're from a different item
                if (addedTag.equals(tag)) {
                    count += addedTag.getCount();
                    continue;
                }
            } else {
                // in case of non-cluster bound
                // we don't look into the other votes of other
                // items
                if (addedTag.equals(tag) && addedTag.getItemId() == id) {
                    count = addedTag.getCount();
                    break;
                }
            }
        }

        return count;
    }

    /**
     * Looks only at this item's list and returns the first matching entry's count, without
     * summing.
     */
    public int countOfTag(long itemID, @NonNull Tag tag) {
        List<Long> itemIds = new ArrayList<>();
        itemIds.add(itemID);

        List<Tag> allItemTags = getAllItemTags(itemIds);
        int count = 0;
        if (tag != null && allItemTags != null && allItemTags.contains(tag)) {
            Tag addedTag = allItemTags.get(allItemTags.indexOf(tag));
            count = addedTag.getCount();
        }

        return count;
    }

    public void getUserTags() {

        if (!isValidLanguageForTags()) {
            return;
        }

        JsonObject baseJsonObject = CommentsManager.getBaseJsonObject();

        HTTPSConnection client = new HTTPSConnection(mCon);

        client.postDataAsync(URL_USER_TAGS, baseJsonObject.toString(), new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {

                if (response.isSuccessful()) {
                    try {
                        String data = response.body().string();
                        JsonParser parser = new JsonParser();
                        JsonElement rootNode = parser.parse(data);
                        JsonArray tags = rootNode.getAsJsonObject().getAsJsonArray("userItemTags");

                        ArrayList<Tag> retreivedTags = new ArrayList<>();

                        // An entry missing "tag" or "itemId" throws, so the whole batch is dropped
                        // and nothing is written.
                        for (JsonElement jsonTag : tags) {
                            String tagName = jsonTag.getAsJsonObject().getAsJsonPrimitive("tag").getAsString();
                            long itemID = jsonTag.getAsJsonObject().getAsJsonPrimitive("itemId").getAsLong();
                            Tag tag = new Tag(tagName, itemID);
                            retreivedTags.add(tag);
                        }
                        // Replaces the voted tags in the database and reloads the in-memory
                        // votedTags map from it.
                        ItemMetaDataDbAdapter.getInstance(mCon).setVotedTags(retreivedTags);
                        votedTags = ItemMetaDataDbAdapter.getInstance(mCon).getVotedTags();
                    } catch (RuntimeException ex) {
                        LOGE(TAG, ex.getMessage());
                    }
                }

            }
        });
    }

    public void loginAnonymouslyForTags(final long itemID, final @NonNull Tag tag) {
        CommentsManager agent = CommentsManager.getInstance(mCon);

        agent.loginSilently(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();

            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().close();
                if (response.isSuccessful()) {
                    // Posts only if the silent login actually took effect.
                    if (CommentsManager.isLoggedInSilently() && tag != null) {
                        postTag(itemID, tag);
                    }
                }
            }
        });
    }

    /**
     * Looks the flag up in the catalog entry that matches by Tag.equals, because callers often
     * pass a copy built from a bare name. Returns false whenever canShowTags() is false.
     */
    public static boolean isClusterBound(@NonNull Tag tag) {
        if (canShowTags()) {
            if (tags.contains(tag)) {
                Tag realTag = tags.get(tags.indexOf(tag));
                return realTag.isClusterBound();
            }
        }

        return false;
    }

    /**
     * Clears the cached list so fetchTags does not reuse the previous language's tags.
     */
    public void onLanguageChanged() {
        SharedPreference.writeString("tags_r", "");
        CacheUtil.unExpire("tags_r_t");
        fetchTags();
    }

    /**
     * The URLs are computed once at class load; this recomputes them from the current locale.
     */
    public static void updateURLs() {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS = LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http", "https");
        URL_TAGS = URL_BASE + "api/tags.json";
        URL_POST_TAG = URL_BASE_HTTPS + "api/post_tag.json";
        URL_USER_TAGS = URL_BASE_HTTPS + "api/get_user_item_tags.json";
    }

    /**
     * Only multi-language setups are filtered. There, English, es, ru, de, it, fr or an empty
     * language are allowed; a single-language setup always allows tags.
     */
    public boolean isValidLanguageForTags() {
        LocaleManager locManager = LocaleManager.getInstance();
        if (locManager.isMultiLanguage()) {
            String language = locManager.getCurrentLocale().getLang();
            if (!language.equals(Locale.ENGLISH.getLanguage()) &&
                    !TextUtils.isEmpty(language) &&
                    !language.equals("es") &&
                    !language.equals("ru")&&
                    !language.equals("de")&&
                    !language.equals("it")&&
                    !language.equals("fr")
                )
                {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first view associated with the tag, or null.
     */
    @Nullable
    public static TagView getAssociatedTagView(Tag tag, ArrayList<TagView> tagViews) {
        for (TagView tagView : tagViews)
        {
            if (tagView.associatedWithTag(tag))
            {
                return tagView;
            }
        }
        return null;
    }
}

/*
 * Full-screen panel where the user votes a tag on an item. It receives the tapped view's
 * coordinates, the item's tags, the related item ids and a first topic name through its argument
 * Bundle. On its first draw it plays a circular reveal from the touch point on Lollipop and above.
 * Five fixed TagView slots are matched to the tags through TagsManager, and each shows a count and
 * whether the tag is already voted. A successful vote refreshes that slot, sends a local
 * EVENT_ITEM_TAGGED broadcast with the item id, logs a tagged or untagged analytics event and pops
 * the panel off the back stack.
 */
package com.elnovik.fragments;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.List;

public class SelectTagFragment extends Fragment implements TagsManager.TagsActionsListener {

    TagsManager tagsManager;
    ArrayList<TagView> tagViews;
    ViewGroup container;
    ArrayList<Tag> itemTags;
    private List<Long> itemIds;
    private String firstTopic;

    /**
     * Bundle only stores primitive long arrays, so itemIds is converted here and rebuilt into a
     * list in onCreateView.
     */
    public static SelectTagFragment newInstance (int[] coordinates, ArrayList<Tag> tags, List<Long> itemIds, String firstTopic) {
        Bundle args = new Bundle();
        args.putIntArray("viewCoordinates", coordinates);
        args.putParcelableArrayList("tags", tags);
        args.putLongArray("itemIds", CommonUtilities.listToPrimitive(itemIds));
        args.putString("firstTopic", firstTopic);
        SelectTagFragment rateDialog = new SelectTagFragment();
        rateDialog.setArguments(args);

        return rateDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_select_tag, container, false);
        tagsManager = TagsManager.getInstance(getContext());

        itemTags = getArguments().getParcelableArrayList("tags");
        firstTopic = getArguments().getString("firstTopic", "");
        long[] itemsIds = getArguments().getLongArray("itemIds");
        itemIds = new ArrayList<>();
        // Rebuilds the List<Long> from the primitive array stored by newInstance, because
        // TagsManager takes the ids as a list.
        for (long id : itemsIds) {
            itemIds.add(id);
        }

        // A clickable root consumes touches, so taps on empty areas of the panel do not reach
        // views underneath.
        view.setEnabled(true);
        view.setClickable(true);
        // expand the view
        view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ViewTreeObserver vto = view.getViewTreeObserver();
                        // The listener removes itself so the reveal plays only on the first draw.
                        // The removal goes through a freshly fetched observer because an earlier
                        // one may no longer be alive.
                        if (vto.isAlive()) {
                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        // createCircularReveal exists only from Lollipop, so older versions show
                        // the panel without animation.
                        if (UIUtils.isLollipopAndAbove()) {
                            // The end radius is three times the larger side. For a 1080x1920 view
                            // that is 5760 px, far beyond the diagonal of about 2203 px, so the
                            // reveal covers the view from any start point, including the fallback
                            // top-left corner.
                            int[] touchCoordinates = null;
                            if (getArguments() != null && getArguments().containsKey("viewCoordinates")) {
                                touchCoordinates = getArguments().getIntArray("viewCoordinates");
                            }
                            if (touchCoordinates == null) {
                                touchCoordinates = new int[]{0, 0};
                            }
                            // use the source's coordinates if passed else use the top-left corner
                            Animator anim = ViewAnimationUtils.createCircularReveal(view,
                                    touchCoordinates[0], touchCoordinates[1],
                                    0,
                                    Math.max(view.getWidth() * 3, view.getHeight() * 3)); //approximate diagonal

                            // start the animation
                            anim.setDuration(600);
                            anim.setInterpolator(new AccelerateDecelerateInterpolator());
                            anim.start();
                        }
                        // Returning true lets the current frame draw.
                        return true;
                    }
                });

        View close = view.findViewById(R.id.tags_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        tagViews = new ArrayList<>();
        tagViews.add((TagView)view.findViewById(R.id.tag1));
        tagViews.add((TagView)view.findViewById(R.id.tag2));
        tagViews.add((TagView)view.findViewById(R.id.tag3));
        tagViews.add((TagView)view.findViewById(R.id.tag4));
        tagViews.add((TagView)view.findViewById(R.id.tag5));

        // A tag with no matching slot is skipped and gets no listener. A slot with no tag keeps
        // its layout defaults and cannot be voted.
        for (Tag tag : itemTags) {
            TagView tagView = TagsManager.getAssociatedTagView(tag, tagViews);
            if (tagView != null) {
                initTagView(tagView, tag);
                tagView.setListener(this);
            }
        }

        return view;
    }

    /**
     * Pops the most recent back stack entry, which closes this panel when it is the last entry
     * added.
     */
    public void hide() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void initTagView(TagView tagView, Tag tag) {
        long itemId = tag.getItemId();
        int count = tag.getCount();
        // Whether the tag counts as voted is checked against both this item id and the related
        // item ids.
        boolean checked = tagsManager.isTagVoted(tag, itemId, itemIds);

        tagView.init(itemId, count, checked);
    }

    @Override
    public void onItemTagged(long itemId, Tag tag) {

        // Read before voting, so that a tag voted before the call is reported as an untag.
        boolean cancelVote = tagsManager.isTagVoted(tag, itemId, itemIds);

        // If voteTag returns false, nothing is refreshed, sent or logged, and the panel stays
        // open.
        if (tagsManager.voteTag(itemId, itemIds, tag)) {

            TagView tagView = TagsManager.getAssociatedTagView(tag, tagViews);
            if (tagView != null) {
                // Re-initialising the slot shows the count and checked state as they are after the
                // vote.
                initTagView(tagView, tag);
            }

            // A local broadcast carrying the item id lets other screens in the app update that
            // item.
            Intent i = new Intent("EVENT_ITEM_TAGGED");
            i.putExtra("itemID", itemId);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

            String text = cancelVote ? "Item untagged" : "Item tagged";
            EventParameter param1 = EventParameter.from("Tag", tag.getName());
            // The count is read after voteTag has run.
            EventParameter param2 = EventParameter.from("Existing count", tag.getCount());
            EventParameter param3 = EventParameter.from("From", "Summary");
            EventParameter param4 = EventParameter.from("First topic", firstTopic);

            AnalyticsManager.log(text, param1, param2, param3, param4);

            hide();
        }
    }

}

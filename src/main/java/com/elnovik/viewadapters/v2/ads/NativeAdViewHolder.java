/*
 * Caches the child views of an inflated native ad layout by resource id, so binders can reach them
 * without repeated lookups.
 */
package com.elnovik.viewadapters.v2.ads;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    public View bottomDivider;
    public CardView card;
    public ViewGroup container;
    public ViewGroup sponsorContainer;
    public TextView action;
    public View cover;
    public View coverParent;
    public TextView title;
    public TextView sponsor;
    public TextView description;
    public View starsContainer;
    public ImageView brandLogo;
    public View adChoice;
    public TextView category;

    /**
     * The item view itself, never null because RecyclerView.ViewHolder rejects a null itemView.
     */
    public View root;

    /**
     * Each lookup returns null when the inflated layout lacks that id, so callers must null-check
     * fields such as card, cover or container before use. The casts throw ClassCastException if a
     * view with that id has a different type.
     */
    public NativeAdViewHolder(View itemView) {
        super(itemView);
        root = itemView;
        card = (CardView) itemView.findViewById(R.id.ad_card);
        action = (TextView) itemView.findViewById(R.id.ad_action);
        cover = itemView.findViewById(R.id.ad_cover);
        coverParent = itemView.findViewById(R.id.cover_parent);
        sponsorContainer = (ViewGroup) itemView.findViewById(R.id.sponsor_container);
        title = (TextView) itemView.findViewById(R.id.ad_title);
        sponsor = (TextView) itemView.findViewById(R.id.sponsor);
        description = (TextView) itemView.findViewById(R.id.ad_description);
        container = (ViewGroup) itemView.findViewById(R.id.ad_container);
        bottomDivider = itemView.findViewById(R.id.bottom_divider);
        starsContainer = itemView.findViewById(R.id.stars_container);
        brandLogo = (ImageView) itemView.findViewById(R.id.brand_logo);
        category = (TextView) itemView.findViewById(R.id.category);
    }
}

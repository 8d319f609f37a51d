/*
 * Feed ad consumer whose own logic is choosing ad slots; the base class supplies the first index,
 * the index where regular spacing starts and the spacing, and holds the chosen positions.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class DefaultFeedConsumer extends BaseAdConsumer {

    public DefaultFeedConsumer(@NonNull Context context, @NonNull NativeAdsManager adsManager) {
        super(context, adsManager);
    }

    @Override public String getTag() {
        return "Summary";
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.NATIVE;
    }

    @Override public List<Integer> getPositions(List<RecyclerViewModel<?,RecyclerView.ViewHolder>> models, List<RecyclerViewModel> adModels) {
        final List<Integer> positions = new ArrayList<>();
        final int firstIndex = getFirstIndex();
        final int startingFrequencyIndex = getStartingFrequencyIndex();
        final int frequency = getFrequency();
        int adModelsCount = 0;

        // Indexes are raw positions in models, existing ad rows included, and a row already in
        // adModels is never chosen. The start slot counts only when it lies past the first index,
        // and interval slots only after the start. Example: first 2, start 5, frequency 4 gives 2,
        // 5, 9, 13 and so on.
        for (int i = 0; i < models.size(); i++) {
            RecyclerViewModel model = models.get(i);
            if (adModels.contains(model)) adModelsCount++;
            else {
                int newPosition = i;
                if (i == firstIndex) positions.add(newPosition);
                else if ((i == startingFrequencyIndex) && (i > firstIndex)) positions.add(newPosition);
                else if (((i - startingFrequencyIndex) % frequency == 0) && (i > startingFrequencyIndex)) positions.add(newPosition);
            }
        }
        this.positions = positions;
        return positions;
    }
}

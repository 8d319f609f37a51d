/*
 * Holds the outcome of a poll request: a success flag, vote counts per option, an error text, a
 * read token and up/down vote counts. It turns counts into whole percentages that are spread so
 * they reach 100 where the rounding pass allows. It is Parcelable, which lets SoapboxEntry write
 * it as a nested Parcelable.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class PollResult implements Parcelable {
    /**
     * true if request was successful
     */
    public boolean success;
    /**
     * vote count per poll option
     */
    public HashMap<String, Integer> votes;
    /**
     * error messages
     */
    public String error;

    public String readToken;

    public int downVotes;
    public int upVotes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        // The vote map goes through Java serialization and is read back in the Parcel constructor
        // with an unchecked cast.
        dest.writeSerializable(this.votes);
        dest.writeString(this.error);
        dest.writeString(this.readToken);
        dest.writeInt(this.downVotes);
        dest.writeInt(this.upVotes);
    }

    public PollResult() {
    }

    protected PollResult(Parcel in) {
        this.success = in.readByte() != 0;
        this.votes = (HashMap<String, Integer>) in.readSerializable();
        this.error = in.readString();
        this.readToken = in.readString();
        this.downVotes = in.readInt();
        this.upVotes = in.readInt();
    }

    public static final Parcelable.Creator<PollResult> CREATOR = new Parcelable.Creator<PollResult>() {
        @Override
        public PollResult createFromParcel(Parcel source) {
            return new PollResult(source);
        }

        @Override
        public PollResult[] newArray(int size) {
            return new PollResult[size];
        }
    };

    /**
     * Sums the count of every option; a null map gives 0.
     */
    public int getTotalVotes() {
        if (votes == null) {
            return 0;
        }
        int total = 0;
        for (Integer i : votes.values()) {
            total += i;
        }
        return total;
    }

    /**
     * An option missing from the map logs a warning and counts as 0, so callers never get null.
     */
    public int countOf(String option) {
        if (votes == null) {
            return 0;
        }
        Integer value = votes.get(option);

        if (value == null) {
            LogUtils.LOGW(SoapboxManager.TAG, String.format("Could not find count for option %s", option));
            value = 0;
        }
        return value;
    }

    /**
     * Each option's share is truncated to an int, and the shortfall from 100 is then handed out
     * one point at a time. Example: votes a=1, b=1, c=1 give 33 each and a sum of 99, so the first
     * option in sorted order, a, becomes 34.
     */
    public int percentOf(String option) {
        int total = getTotalVotes();

        if (total == 0) {
            return 0;
        } else {

            int[] finalPercentages = new int[votes.size()];
            int index;
            int percentageSum = 0;
            index = 0;

            ArrayList<String> options = new ArrayList<>();

            Set<String> keys = votes.keySet();
            for (String s : keys) {
                options.add(s);
            }

            // Sorting the keys fixes which options receive the extra points, and lets indexOf
            // below map an option name to its slot.
            Collections.sort(options);
            for (String s : options) {
                int percentage = (int) ((((float) countOf(s)) / total) * 100);
                percentageSum += percentage;
                finalPercentages[index] = percentage;
                index++;
            }

            if (percentageSum != 100) {
                // hand out the rounding remainder one point at a time to the leading non-zero options
                int count = 100 - percentageSum;

                // Slot i gets a point only if i is below the shortfall and its own share is
                // non-zero. A zero slot, or a shortfall larger than the number of options, leaves
                // those points unassigned, so the sum can stay under 100.
                for (index = 0; index < count; index++) {
                    if (index < finalPercentages.length) {
                        if (finalPercentages[index] > 0) {
                            finalPercentages[index] += 1;
                        }
                    }
                }
            }

            index = options.indexOf(option);

            // An option not among the keys falls back to the plain truncated share, which is 0
            // because countOf returns 0 for it.
            if (index < 0) {
                LogUtils.LOGW(PollResult.class.getSimpleName(), "Could not get accurate poll result");
                return (int) (((float) countOf(option)) / total * 100);
            } else {
                return finalPercentages[index];
            }
        }
    }

    public boolean isValid() {
        return votes != null && success;
    }
}

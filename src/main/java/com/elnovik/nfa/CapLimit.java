package com.elnovik.nfa;

/**
 * At most "times" impressions within "frequencyInHours" hours. Read by Gson from the NFA config
 * ({times, frequencyInHours}).
 */
public class CapLimit {
    private int times;
    private int frequencyInHours;

    public CapLimit(int times, int frequencyInHours) {
        this.times = times;
        this.frequencyInHours = frequencyInHours;
    }

    public int getTimes() {
        return times;
    }

    public int getFrequencyInHours() {
        return frequencyInHours;
    }
}

// Stand-in for the Facebook SDK's ProfileTracker (facebook-android-sdk 4.22.1 is served and compiles, but under Robolectric every call needs FacebookSdk initialised, which the app never does, and once initialised the SDK crashes the main looper: AttributionIdentifiers puts the null binder Robolectric answers its Google ads-id service binding with into a LinkedBlockingDeque): told of every change of the current Profile
// while tracking (it starts tracking when created).
package com.facebook;

public abstract class ProfileTracker {
    private boolean tracking;

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        synchronized (Profile.TRACKERS) {
            if (!tracking) {
                Profile.TRACKERS.add(this);
                tracking = true;
            }
        }
    }

    public void stopTracking() {
        synchronized (Profile.TRACKERS) {
            Profile.TRACKERS.remove(this);
            tracking = false;
        }
    }

    void dispatch(Profile oldProfile, Profile currentProfile) {
        onCurrentProfileChanged(oldProfile, currentProfile);
    }
}

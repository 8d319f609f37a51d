// Stand-in for MobFox's CustomEventNative (MobFox is not served by any registry): the mediation event that delivered a native ad; it
// remembers the view registered for clicks and impressions.
package com.mobfox.sdk.customevents;

import android.view.View;

public class CustomEventNative {
    private View registeredView;

    public void registerViewForInteraction(View view) {
        registeredView = view;
    }

}

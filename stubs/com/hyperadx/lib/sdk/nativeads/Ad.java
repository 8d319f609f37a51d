// Stand-in for HyperADX's native Ad (HyperADX is not served by any registry): a loaded native ad's assets (title, description, call to
// action, icon and image URLs). The stand-in HADNativeAd never fills, so none is created by it.
package com.hyperadx.lib.sdk.nativeads;

public class Ad {
    private final String title;
    private final String description;
    private final String cta;
    private final String icon_url;
    private final String image_url;

    public Ad(String title, String description, String cta, String iconUrl, String imageUrl) {
        this.title = title;
        this.description = description;
        this.cta = cta;
        this.icon_url = iconUrl;
        this.image_url = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCta() {
        return cta;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getImage_url() {
        return image_url;
    }
}

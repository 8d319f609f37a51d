// Stand-in for MobFox's ImageItem (MobFox is not served by any registry): an image asset of a native ad (type such as "icon", and its URL).
package com.mobfox.sdk.nativeads;

public class ImageItem {
    private final String type;
    private final String url;

    public ImageItem(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}

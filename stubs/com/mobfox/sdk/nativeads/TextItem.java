// Stand-in for MobFox's TextItem (MobFox is not served by any registry): a text asset of a native ad (type such as "title", and its text).
package com.mobfox.sdk.nativeads;

public class TextItem {
    private final String type;
    private final String text;

    public TextItem(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}

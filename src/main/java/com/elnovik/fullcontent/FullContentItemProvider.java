package com.elnovik.fullcontent;

import java.util.List;

/**
 * Splits the HTML of a full-content article into text, ad, image and video items.
 */
public interface FullContentItemProvider {
    List<FullContentItem> provideItems(String html);
}

package com.elnovik.fullcontent;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeVisitor;

/**
 * Splits an HTML body into items. Text is buffered until an image, a video or an ad interrupts it.
 * Both lists belong to the instance, and provideItems never clears items, so each call adds to
 * what earlier calls produced.
 */
public class FullContentItemProviderImpl implements FullContentItemProvider {

    private static final int MAX_ADS = 3;
    private static final int ADS_FREQUENCY = 4;

    ArrayList<Node> texts = new ArrayList<>();
    ArrayList<FullContentItem> items = new ArrayList<>();

    @Override
    public List<FullContentItem> provideItems(String source) {
        Document doc = Jsoup.parse(source);
        // Jsoup.parse always builds a body element, even for empty input.
        Element body = doc.select("body").first();
        body.children().traverse(new NodeVisitor() {
            int paragraphsCounts = 0;
            int adsCount = 0;
            // Every block stored so far, also those already flushed, so that text after an image
            // or an ad inside the same block does not emit the block again.
            ArrayList<Node> blocks = new ArrayList<>();

            @Override
            public void head(Node node, int depth) {
                if ("video".equals(node.nodeName())) {
                    Element videoTag = (Element) node;
                    // getAllElements includes the video element itself, so src is taken from it or
                    // from a descendant. A video without any src is skipped.
                    Elements video = videoTag.getAllElements();
                    final String videoSource = video.attr("src");
                    if (!TextUtils.isEmpty(videoSource)) {
                        flushTexts();
                        items.add(new FullContentItem(videoSource, FullContentItem.TYPE_VIDEO));
                    }
                }

                if ("img".equals(node.nodeName())) {
                    flushTexts();
                    String str = node.attr("src");
                    items.add(new FullContentItem(str, FullContentItem.TYPE_IMAGE));
                } else if (node.nodeName().equals("#text")) {
                    TextNode textNode = (TextNode) node;
                    if (!textNode.isBlank()) {
                        // Stores the nearest block element holding the text rather than the text,
                        // so flushTexts emits that element's markup, once however many text
                        // children it has.
                        Node block = node.parent();
                        while (block.parent() != body && block instanceof Element && !((Element) block).isBlock()) {
                            block = block.parent();
                        }
                        if (!blocks.contains(block)) {
                            blocks.add(block);
                            texts.add(block);
                            // Only <p> elements count toward ad spacing.
                            if (block.nodeName().equals("p")) {
                                paragraphsCounts++;
                            }
                        }
                    }
                }
                // Checked after every node. Example: once the 4th paragraph is counted, an ad is
                // added and the counter restarts at 0. Because the check allows adsCount 0 through
                // 2, at most three ads are added.
                if (addAdItem()) {
                    adsCount++;
                    flushTexts();
                    items.add(new FullContentItem(null, FullContentItem.TYPE_AD));
                    //reset paragraphs count to count ads properly.
                    paragraphsCounts = 0;
                }

            }

            @Override
            public void tail(Node node, int depth) {
            }

            boolean addAdItem() {
                return paragraphsCounts % ADS_FREQUENCY == 0 && paragraphsCounts > 0 && adsCount < MAX_ADS;
            }
        });

        // Emits any text left after the last image, video or ad.
        flushTexts();

        return items;
    }

    private void flushTexts() {
        if (!texts.isEmpty()) {
            StringBuilder b = new StringBuilder();

            for (Node textNode : texts) {
                b.append(textNode.toString());
            }
            items.add(new FullContentItem(b.toString(), FullContentItem.TYPE_TEXT));

            texts.clear();
        }
    }
}

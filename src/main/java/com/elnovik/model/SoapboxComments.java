/*
 * Flattens a list of top-level comments into one list. The top level is copied and sorted by
 * Comment's natural order, then each comment's own flatten() result is appended in turn, and the
 * result is kept in the inherited flatted field.
 */
package com.elnovik.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoapboxComments extends BaseCommentsModel {
    public SoapboxComments(){
        filtered =  new ArrayList<Comment>();
    }
    List<Comment> comments = new ArrayList<>();

    @Override
    protected List<Comment> flatten() {

        flatted = new ArrayList<>();
        // Sorting a copy leaves the comments list itself in its original order.
        ArrayList<Comment> firstDepthOnly = new ArrayList<>();
        for (Comment item :
                comments) {
            firstDepthOnly.add(item);
        }

        // sort items
        Collections.sort(firstDepthOnly);

        for (Comment cmt :
                firstDepthOnly) {
            List<Comment> flat = cmt.flatten();
            flatted.addAll(flat);
        }

        return flatted;
    }
}

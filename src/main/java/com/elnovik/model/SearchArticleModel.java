package com.elnovik.model;

import java.util.List;

/**
 * Answer of search/{term}.json (Gson): the clusters whose articles match the term.
 */
public class SearchArticleModel {

    public List<Clusters> clusters;
    public int maxResults;
}

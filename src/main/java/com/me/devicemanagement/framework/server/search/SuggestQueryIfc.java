package com.me.devicemanagement.framework.server.search;

import java.util.List;

/**
 * Suggestions for a search box: the entries that match what the user typed so far.
 */
public interface SuggestQueryIfc {

    /** The entries matching the search text; params narrow the search as the search box defines. */
    List getSuggestData(String searchString, String params);
}

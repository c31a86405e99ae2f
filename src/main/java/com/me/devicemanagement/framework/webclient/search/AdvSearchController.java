package com.me.devicemanagement.framework.webclient.search;

/**
 * The controller of an advanced search view; its search is that of AdvSearchViewRetriever (criteriaId and
 * searchText of the request), under the name the search views' controllers extend.
 */
public class AdvSearchController extends AdvSearchViewRetriever {
}

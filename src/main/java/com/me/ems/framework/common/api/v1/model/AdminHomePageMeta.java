/*
 * Pairs a section's own AdminHomePageData with the list of pages under it. There are no setters or
 * constructor arguments, so getDummyInstance returns an instance with both fields null.
 */
package com.me.ems.framework.common.api.v1.model;

import java.util.List;

public class AdminHomePageMeta {
    private AdminHomePageData sectionDetails;
    private List<AdminHomePageData> sectionPages;
    public static AdminHomePageMeta getDummyInstance(){
        return new AdminHomePageMeta();
    }

    public AdminHomePageData getSectionDetails() {
        return sectionDetails;
    }

    public List<AdminHomePageData> getSectionPages() {
        return sectionPages;
    }
}

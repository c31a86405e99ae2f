/*
 * Pairs a list of device ids to notify with a list of document ids; both are set once in the
 * constructor and only read afterwards.
 */
package com.me.mdm.server.doc;

import java.util.List;

public class DocTagModel {
    private final List<Long> toBeNotifiedDeviceList;
    private final List<Long> docsList;

    public List<Long> getDocsList() {
        return docsList;
    }

    /**
     * Stores both lists as passed, with no null check, so either getter can return null.
     */
    public DocTagModel(final List<Long> toBeNotifiedDeviceList, List<Long> docsList) {
        this.toBeNotifiedDeviceList = toBeNotifiedDeviceList;
        this.docsList = docsList;
    }

    public List<Long> getToBeNotifiedDeviceList() {
        return toBeNotifiedDeviceList;
    }
}

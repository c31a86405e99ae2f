package com.adventnet.sym.server.config;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

/**
 * The collection operations other modules use without depending on the configuration module
 * (CollectionUtilImpl).
 */
public interface CollectionUtilAPI {

    void deleteCollection(Long collectionId) throws SyMException;

    void ModifyAndPopulateCollRepRelEntry(List filterDOList, Long collectionID);
}

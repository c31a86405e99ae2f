/*
 * Forwards both calls unchanged to the matching static methods of CollectionUtil, so callers can
 * reach them through the CollectionUtilAPI interface.
 */
package com.adventnet.sym.server.config;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;

public class CollectionUtilImpl implements CollectionUtilAPI { 
    public void deleteCollection(Long collectionId) throws SyMException {
        CollectionUtil.deleteCollection(collectionId);
    }
    public void ModifyAndPopulateCollRepRelEntry(List filterDOList, Long collectionID) {
        CollectionUtil.ModifyAndPopulateCollRepRelEntry(filterDOList, collectionID);
    }    
}

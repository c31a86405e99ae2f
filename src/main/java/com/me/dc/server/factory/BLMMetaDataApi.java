/*
 * Declares three operations a BitLocker implementation supplies. Two store configurations, one new
 * and one changed by collection id, each returning a Hashtable or failing with DCAPIException. The
 * third adds or updates the meta data for a key across a whole set of domain NetBIOS names at
 * once.
 */
package com.me.dc.server.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The meta data of the BitLocker module that the agents download.
 */
public interface BLMMetaDataApi {

    Hashtable persistConfiguration(Long customerID, Map configFieldsMap, DCUser dcuser) throws DCAPIException;

    /**
     * The customer id is a primitive long here, so it can never be null, unlike the Long ids of
     * the two persist methods.
     */
    void addOrUpdateMetaData(String metaDataKey, long customerID, Set<String> domainNetBIOSNameSet) throws SyMException;

    Hashtable persistModifiedSingleConfig(Long collectionID, Long customerId, Map configFieldsMap, DCUser dcuser) throws DCAPIException;
}

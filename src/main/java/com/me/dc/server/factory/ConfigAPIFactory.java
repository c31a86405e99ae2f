/*
 * Collection operations for one kind of collection, passed as Properties: one method builds them
 * from a ConfigCollection, an action and a login id, and the others store, modify, delete or
 * deploy the collection.
 */
package com.me.dc.server.factory;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.Properties;

/**
 * Builds and stores a kind of collection (patch, configuration ...) for the configuration API.
 */
public interface ConfigAPIFactory {

    Properties constructSingleConfigProps(ConfigCollection collnObject, String action, Long loginId) throws DCAPIException;

    Properties persistCollection(Properties props) throws SyMException;

    Properties persistModifiedCollection(Properties props);

    Properties deleteCollection(Long collectionID);

    Properties deployCollection(Properties props);

    Properties persistAndDeployCollection(Properties props) throws SyMException;

    Properties persistAndDeployModifiedCollection(Properties props);

    /**
     * Tells whether the collection described by props is of the given type.
     */
    Boolean isConfigTypeMatched(Properties props, String type);
}

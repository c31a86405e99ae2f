/*
 * Defines the hooks an asset-sync integration implements: queuing and posting scan data, matching
 * it to existing assets, creating or updating assets, keeping resource-to-asset mappings, handling
 * deletions, and exposing asset types and statuses. Every default throws DCAPIException with
 * INVALID_IMPL_CALL, except three kinds. The sync flag reports false, and the three link getters
 * return an empty string. An implementation therefore overrides only what it supports, and a call
 * to anything else fails with that error code.
 */
package com.me.dc.integration.core.handler;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.queue.DCQueueData;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;

public interface AssetHandlerInterface {

    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * logger named "AssetHandlerInterface".
     */
    static Logger logger = Logger.getLogger("AssetHandlerInterface");

    /**
     * An implementation that does not override this reports asset data sync as disabled.
     */
    public default boolean isAssetDataSyncEnabled() {
        return false;
    }

    /**
     * Not overriding this means any call fails with INVALID_IMPL_CALL and the invalid_impl_call
     * message key, the same as the other data methods below.
     */
    public default void postAssetData(int scanType,Map assetDataFromQueue, Map queueExtnParams) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default void addToQueue(DCQueueData dcQueueData, Map queueParams) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default Map getMatchingAssetDetails(int scanType,Properties constructedAssetData, Map queueExtnParams) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default Long addOrUpdateAssetMapping(Long resourceID,Map matchingAssetDetails) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default Long getMappedAssetID(Long resourceID) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default Map updateAsset(int scanType, Long assetID, Map existingAssetDetails, Properties constructedAssetData, Map queueExtnParams) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default Map createAsset(int scanType,Properties constructedAssetData, Map queueExtnParams) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default void handleAssetDeletion(SoMEvent[] events) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default JSONArray getAllAssetTypes() throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default List getMappedAssetTypes() throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default JSONArray getAssetStatuses(String assetStatusName, int start, int limit) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    public default Map addAssetTypeMapping(List<Map> data) throws Exception {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL, "dc.common.summaryserver.api.invalid_impl_call");
    }

    /**
     * Unlike the data methods, the link getters return an empty string rather than throwing when
     * not overridden, so a caller still gets a usable value for handlers without links.
     */
    public default String getAssetManagementLink(Long resourceID) {
        return "";
    }

    public default String getRemoteControlLink(Long resourceID) {
        return "";
    }

    public default String getSystemManagerLink(Long resourceID) {
        return "";
    }
}

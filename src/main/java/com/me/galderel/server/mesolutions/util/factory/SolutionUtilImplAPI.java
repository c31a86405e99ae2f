package com.me.galderel.server.mesolutions.util.factory;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of the help desk integration (com.me.galderel.server.mesolutions.util.SolutionUtilImpl)
 * that depends on the kind of server this is: the calls to the integrated help desk server and the
 * records kept of them. SolutionFactoryProvider hands out the implementation.
 */
public interface SolutionUtilImplAPI {

    /** Registers or removes the listener that passes configuration status changes to the help desk; answers whether it is registered now. */
    boolean registerConfigListener(boolean isSDPIntegrate, boolean isRegistered) throws Exception;

    String getBuildNumberFromSDP() throws Exception;

    String validateKey(String baseURL, String authKey) throws Exception;

    String updateDCServerDetailsToSDP(String url, String authKey) throws Exception;

    HashMap getHowToAccessDC() throws Exception;

    Map getValidationResultMap(String urlStr) throws Exception;

    void addWorklogEnrtyToSDP(HashMap logmap, HashMap resPropMap) throws Exception;

    void addRDSHistoryToSDP(HashMap logmap, HashMap resPropMap) throws Exception;

    void postDCLicenseToSDP() throws Exception;

    void addOrUpdatePostTable(Long resourceID, String dataPostDescription, Boolean isDataPosted, Boolean isDiffData, Boolean isFullScanNeeded) throws Exception;

    void updateHelpDeskVideoFileDetails(String videoFile, Long customerID) throws Exception;

    String getVideoFileID(String videoFile) throws Exception;

    void DeleteHelpDeskOlderVideos() throws Exception;
}

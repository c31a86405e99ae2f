/*
 * Declares dashboard operations for patch graphs: reading cards, dashboards, graph details and
 * filter names, reordering cards, saving dashboard content, and getting or setting a user's
 * favourite dashboard. Every method declares throws Exception, so callers must catch or propagate
 * it.
 */
package com.me.dc.server.factory;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;

public interface PatchGraphAPI{


    String getCardName(Long cardID) throws Exception;

    DataObject getCardDO(Long cardID,Long dashboardId) throws Exception;

    DataObject getDashBoardDO(Long userId) throws Exception;

    LinkedHashMap getDashBoardContent(Long userId) throws Exception;

    HashMap getGraphDetails(Long cardId,String filter) throws Exception;

    /**
     * Takes both the old and the new position of the moved card, along with the login and
     * dashboard ids.
     */
    void updateCardDisplayOrder(Long loginID,Long cardID,String eventDetails,Long dashboardId,Long oldPosition,Long newPosition) throws Exception;

    void updateDashboardDO(Long dashboardId,JSONArray dashboardContent) throws Exception;

    DataObject getCardFilterDO(Long loginID) throws Exception;

    HashMap<String,Long> getUserFilterValues(Long dashboardId,Long loginID) throws Exception;

    String getFilterName(Long filterID) throws Exception;

    String getValueName(Long filterID,Long valueID) throws Exception;

    String getFavouriteDashboard(Long loginID,Long customerID) throws Exception;

    void updateFavouriteDashboard(Long loginID,Long dashboardID,Long customerId) throws Exception;
}

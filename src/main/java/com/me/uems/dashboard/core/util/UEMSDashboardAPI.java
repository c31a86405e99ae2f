/*
 * Declares dashboard operations as an interface only: lookups that turn dashboard and card names
 * into IDs and back, reads that return persistence DataObjects, maps or JSON for dashboards,
 * cards, graphs and per-user card filters, and updates to card order, dashboard filters, per-user
 * filter settings and a user's favourite dashboard. Every method declares a checked Exception, so
 * callers must handle failures from any implementation.
 */
package com.me.uems.dashboard.core.util;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public interface UEMSDashboardAPI {

    public Long getDashBoardId(String dash) throws Exception;

    public Long getCardId(String card) throws Exception;

    public String getCardName(Long cardId) throws Exception;

    public DataObject getCardDO(Long cardId, Long dashId) throws Exception;

    public DataObject getDashBoardDO(Long dashId) throws Exception;

    public LinkedHashMap getDashBoardContent(Long dashId) throws Exception;

    public HashMap getGraphDetails(Long dashId, String filter) throws Exception;

    public void updateCardDisplayOrder(Long customerId, Long dashId, String cardIds, Long userId, Long cardId, Long chartType) throws Exception;

    public void updateDashboardDO(Long dashId, JSONArray filterOpc) throws Exception;

    public DataObject getCardFilterDO(Long cardId) throws Exception;

    public HashMap<String, Long> getUserFilterValues(Long userId, Long cardId) throws Exception;

    public String getFilterName(Long cardId) throws Exception;

    public String getValueName(Long cardId, Long userId) throws Exception;

    public String getFavouriteDashboard(Long userId, Long customerId) throws Exception;

    public void updateFavouriteDashboard(Long userId, Long dashId, Long customerId) throws Exception;

    /**
     * Overloaded by the two-argument getCardFilterUserDO below, and the overloads differ only by
     * how many Long IDs they take, so a misordered Long argument still compiles.
     */
    public DataObject getCardFilterUserDO(Long userId, Long cardId, Long dashId, Long customerId) throws Exception;

    public void updateCardFilterUser(Long resId, Long userId, Properties props) throws Exception;

    public String getCardNameFromFilter(Properties cardFilterProps) throws Exception;

    public JSONArray getFavouriteDashboardMETrack() throws Exception;

    public JSONObject getChartMetaData(Properties ruleSet) throws Exception;

    public DataObject getCardFilterUserDO(Long cardFltId, Long userId) throws Exception;
}

package com.me.dc.som.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Database and static-data reads and writes of the scope of management service
 * (com.me.dc.som.api.v1.service.SoMServiceImpl): the computer actions, the SoM summary cards and the
 * Mac notification window settings.
 * <p>
 * The computer actions are static data shipped with the main code (RESOURCE_ACTIONS_FILE on the
 * class path): groups ("actionName") of actions ("actionList"), each with the roles that may run it
 * ("roles", any one suffices), whether it is a modern management action ("modernMgmt"), and the
 * filter fields the service reads and then strips: "platformToOSFlavor" (platform, osFlavorId,
 * processorId; 0 and 10000 match anything), "liveStatus" (0 any, 1 live, 2 not live),
 * "displayOrder" and "category".
 */
public class SoMDAOUtil {

    private static final Logger somLogger = Logger.getLogger("SoMLogger");

    /** The static computer action data, on the class path. */
    public static final String RESOURCE_ACTIONS_FILE = "som/som-resource-actions.json";

    /** The notification methods of the Mac notification window: remind the user, or force the install. */
    static final List<String> NOTIFICATION_METHODS = java.util.Arrays.asList("reminder", "force");

    /**
     * The static action groups with the actions the roles may run, each group's actions in display
     * order; groups left empty are omitted. Modern management actions are included only when asked
     * for. Every call returns fresh maps, which the caller may change.
     */
    public List<Map<String, Object>> getStaticResourceActionsData(Long loginID, List<String> roles, Boolean includeModernMgmtActions) throws Exception {
        JSONArray groups;
        try (InputStream in = SoMDAOUtil.class.getClassLoader().getResourceAsStream(RESOURCE_ACTIONS_FILE)) {
            if (in == null) {
                throw new IllegalStateException("Static resource action data " + RESOURCE_ACTIONS_FILE + " not found");
            }
            groups = new JSONArray(new JSONTokener(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        List<String> userRoles = roles == null ? Collections.<String>emptyList() : roles;
        List<Map<String, Object>> actionGroups = new ArrayList<Map<String, Object>>(groups.length());
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.getJSONObject(g);
            JSONArray actions = group.getJSONArray("actionList");
            List<Map<String, Object>> actionList = new ArrayList<Map<String, Object>>(actions.length());
            for (int a = 0; a < actions.length(); a++) {
                JSONObject action = actions.getJSONObject(a);
                if (action.optBoolean("modernMgmt", false) && !Boolean.TRUE.equals(includeModernMgmtActions)) {
                    continue;
                }
                if (!hasAnyRole(userRoles, action.optJSONArray("roles"))) {
                    continue;
                }
                actionList.add(toActionMap(action));
            }
            if (!actionList.isEmpty()) {
                actionList.sort((first, second) -> Integer.compare((Integer) first.get("displayOrder"), (Integer) second.get("displayOrder")));
                Map<String, Object> actionGroup = new LinkedHashMap<String, Object>(2);
                actionGroup.put("actionName", group.getString("actionName"));
                actionGroup.put("actionList", actionList);
                actionGroups.add(actionGroup);
            }
        }
        somLogger.log(Level.FINE, "Static resource actions for login {0}: {1} groups", new Object[]{loginID, actionGroups.size()});
        return actionGroups;
    }

    private static boolean hasAnyRole(List<String> userRoles, JSONArray actionRoles) {
        if (actionRoles == null || actionRoles.length() == 0) {
            return true;
        }
        for (int i = 0; i < actionRoles.length(); i++) {
            if (userRoles.contains(actionRoles.getString(i))) {
                return true;
            }
        }
        return false;
    }

    /** One action as the service reads it, with the filter fields in the types it casts them to. */
    private static Map<String, Object> toActionMap(JSONObject action) {
        Map<String, Object> actionMap = new LinkedHashMap<String, Object>();
        for (String key : action.keySet()) {
            if (!key.equals("roles") && !key.equals("modernMgmt") && !key.equals("platformToOSFlavor")) {
                actionMap.put(key, action.get(key));
            }
        }
        actionMap.put("displayOrder", action.optInt("displayOrder", 0));
        actionMap.put("liveStatus", action.optInt("liveStatus", 0));
        actionMap.put("category", action.optString("category", ""));
        List<Map<String, Object>> platformToOSFlavor = new ArrayList<Map<String, Object>>();
        JSONArray mappings = action.optJSONArray("platformToOSFlavor");
        if (mappings == null || mappings.length() == 0) {
            mappings = new JSONArray().put(new JSONObject());
        }
        for (int i = 0; i < mappings.length(); i++) {
            JSONObject mapping = mappings.getJSONObject(i);
            Map<String, Object> mappingMap = new HashMap<String, Object>(4);
            mappingMap.put("platform", mapping.optInt("platform", 0));
            mappingMap.put("osFlavorId", mapping.optLong("osFlavorId", 10000L));
            mappingMap.put("processorId", mapping.optInt("processorId", 0));
            platformToOSFlavor.add(mappingMap);
        }
        actionMap.put("platformToOSFlavor", platformToOSFlavor);
        return actionMap;
    }

    /**
     * The computer's Resource row with, where present, its Computer row and the OSFamily row of
     * its OS; null when no such resource exists.
     */
    public static DataObject getResourceInfoDO(Long resourceID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            return dataObject == null || dataObject.isEmpty() ? null : dataObject;
        } catch (Exception ex) {
            somLogger.log(Level.SEVERE, "Exception while reading the resource info of " + resourceID, ex);
        }
        return null;
    }

    /**
     * The SoM summary cards (SoMSummaryCards), in display order: card ID to its cardID, cardName
     * and position. Empty when no cards are defined.
     */
    public Map<Long, Map<String, Object>> getSoMSummaryCards() throws Exception {
        Map<Long, Map<String, Object>> cards = new LinkedHashMap<Long, Map<String, Object>>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoMSummaryCards"));
        query.addSelectColumn(Column.getColumn("SoMSummaryCards", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("SoMSummaryCards", "DISPLAY_ORDER"), true));
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("SoMSummaryCards");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Map<String, Object> card = new LinkedHashMap<String, Object>(3);
            card.put("cardID", row.get("CARD_ID"));
            card.put("cardName", row.get("CARD_NAME"));
            card.put("position", row.get("DISPLAY_ORDER"));
            cards.put((Long) row.get("CARD_ID"), card);
        }
        return cards;
    }

    /** The IDs of the default summary cards, in their default order (card ID order). */
    public List<Long> getDefaultCards() throws Exception {
        List<Long> cardIDs = new ArrayList<Long>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoMSummaryCards"));
        query.addSelectColumn(Column.getColumn("SoMSummaryCards", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SoMSummaryCards", "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("SoMSummaryCards", "CARD_ID"), true));
        Iterator rows = SyMUtil.getPersistence().get(query).getRows("SoMSummaryCards");
        while (rows.hasNext()) {
            cardIDs.add((Long) ((Row) rows.next()).get("CARD_ID"));
        }
        return cardIDs;
    }

    /** Stores each card's new position (SoMSummaryCards.DISPLAY_ORDER); cards not named keep theirs. */
    public void changeSoMDashboardCardPosition(Map<Long, Integer> cardIDVsPos) throws Exception {
        if (cardIDVsPos == null || cardIDVsPos.isEmpty()) {
            return;
        }
        DataObject cardsDO = SyMUtil.getPersistence().get("SoMSummaryCards",
                new Criteria(Column.getColumn("SoMSummaryCards", "CARD_ID"), cardIDVsPos.keySet().toArray(new Long[0]), QueryConstants.IN));
        Iterator rows = cardsDO.getRows("SoMSummaryCards");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("DISPLAY_ORDER", cardIDVsPos.get((Long) row.get("CARD_ID")));
            cardsDO.updateRow(row);
        }
        SyMUtil.getPersistence().update(cardsDO);
    }

    /**
     * The customer's Mac notification window settings (notificationMethod, modifiedTime); empty
     * when the customer has none.
     */
    public Map getMacNotificationWindow(Long customerID) throws Exception {
        Map settings = new HashMap();
        Row row = SyMUtil.getPersistence().get("MacNotificationWindow",
                new Criteria(Column.getColumn("MacNotificationWindow", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)).getRow("MacNotificationWindow");
        if (row != null) {
            settings.put("notificationMethod", row.get("NOTIFICATION_METHOD"));
            settings.put("modifiedTime", row.get("MODIFIED_TIME"));
        }
        return settings;
    }

    /**
     * Stores the customer's new Mac notification window method ("notificationMethod": reminder or
     * force): the settings file the Mac agent reads and the MacNotificationWindow row, whose
     * MODIFIED_TIME tells the agents to fetch the file again. The customer gets the default settings
     * first when it has none. The answer's "status" is false, with nothing stored, for an unknown
     * method.
     */
    public Map updateMacNotificationWindowSettings(Map notificationWindow, Long customerID, Long userID) throws Exception {
        Map response = new HashMap();
        Object method = notificationWindow == null ? null : notificationWindow.get("notificationMethod");
        if (method == null || !NOTIFICATION_METHODS.contains(String.valueOf(method).toLowerCase())) {
            somLogger.log(Level.WARNING, "Unknown Mac notification method {0} for customer {1}", new Object[]{method, customerID});
            response.put("status", Boolean.FALSE);
            return response;
        }
        String notificationMethod = String.valueOf(method).toLowerCase();
        SoMOnboardUtil.getInstance().populateMacNotificationWindowSettings(customerID);
        DataObject windowDO = SyMUtil.getPersistence().get("MacNotificationWindow",
                new Criteria(Column.getColumn("MacNotificationWindow", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        Row row = windowDO.getRow("MacNotificationWindow");
        if (row == null) {
            response.put("status", Boolean.FALSE);
            return response;
        }
        long modifiedTime = System.currentTimeMillis();
        JSONObject settings = new JSONObject();
        settings.put("notificationMethod", notificationMethod);
        settings.put("modifiedTime", modifiedTime);
        File settingsFile = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID), SoMOnboardUtil.MAC_NOTIFICATION_WINDOW_FILE);
        settingsFile.getParentFile().mkdirs();
        Files.write(settingsFile.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        row.set("NOTIFICATION_METHOD", notificationMethod);
        row.set("MODIFIED_TIME", modifiedTime);
        windowDO.updateRow(row);
        SyMUtil.getPersistence().update(windowDO);
        somLogger.log(Level.INFO, "Mac notification window of customer {0} set to {1} by user {2}", new Object[]{customerID, notificationMethod, userID});
        response.put("status", Boolean.TRUE);
        return response;
    }
}

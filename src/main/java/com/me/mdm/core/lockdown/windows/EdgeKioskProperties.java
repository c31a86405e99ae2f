/*
 * Holds the Edge kiosk settings of a Windows lockdown rule and moves them between the database,
 * the data object being saved and JSON. One constructor loads idle timeout, kiosk type and home
 * page id from the rule's WindowsEdgeKioskProperties row, then resolves that id's address and name
 * from WebClipPolicies. The no-argument constructor starts empty, and the caller fills in the
 * values. On save, createRowAndUpdateDo adds the base rule row, one link row per listed URL and
 * the property row, all keyed by the same RULE_ID. toJSON extends the base JSON with these
 * settings and the home page details.
 */
package com.me.mdm.core.lockdown.windows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.core.lockdown.data.WindowsLockdownConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EdgeKioskProperties extends WindowsLockdownConfig {

    protected static Logger logger = Logger.getLogger("MDMConfigLogger");
    public int idleTimeout;
    public int edgeKioskType;
    public int edgeFirstRun;
    /**
     * Initialised only by the no-argument constructor; on save each entry's URL_ID is linked to
     * the rule.
     */
    public List<WindowsEdgeKioskURLS> windowsEdgeKioskURLSList;
    /**
     * createRowAndUpdateDo and toJSON read its fields directly, so it must be set before either is
     * called.
     */
    public WindowsEdgeKioskURLS homePageURL;

    public EdgeKioskProperties(Row kioskRow, Row ruleRow) {
        super(kioskRow, ruleRow);
        // RULE_ID from the kiosk row is the key for every property lookup below.
        Long rule_ID = (Long) kioskRow.get("RULE_ID");

        // A failed lookup yields null, and unboxing null in these int casts throws
        // NullPointerException.
        this.idleTimeout = (int) getValueFromEdgePropertyTable(rule_ID, "EDGE_KIOSK_IDLE_TIMEOUT");
        this.edgeKioskType = (int) getValueFromEdgePropertyTable(rule_ID, "EDGE_KIOSK_TYPE");
        // HOME_PAGE_URL holds a WebClipPolicies id, which getURLForURLID turns into an address and
        // display name.
        Long urlID = (Long) getValueFromEdgePropertyTable(rule_ID, "HOME_PAGE_URL");
        this.homePageURL = getURLForURLID(urlID);
    }

    public EdgeKioskProperties() {
        super(3, 3);
        this.windowsEdgeKioskURLSList = new ArrayList<>();
    }

    @Override
    public Row createRowAndUpdateDo(DataObject modelObject) throws DataAccessException {
        // The base row comes first because its RULE_ID keys both the link rows and the property
        // row.
        Row ruleRow = super.createRowAndUpdateDo(modelObject);
        createRowAndUpdateURLSDo(modelObject, ruleRow);
        //insert the data in Kiosk Property table
        Row kioskRow = new Row("WindowsEdgeKioskProperties");
        kioskRow.set("RULE_ID", ruleRow.get("RULE_ID"));
        kioskRow.set("EDGE_KIOSK_TYPE", this.edgeKioskType);
        kioskRow.set("EDGE_KIOSK_IDLE_TIMEOUT", this.idleTimeout);
        // Only the id is stored; the address and name stay in WebClipPolicies.
        kioskRow.set("HOME_PAGE_URL", this.homePageURL.URL_ID);
        modelObject.addRow(kioskRow);
        return ruleRow;
    }

    /**
     * Fetches the WebClipPolicies rows for all listed URL ids in one IN query, so
     * createRowAndUpdateURLSDo can match each URL in memory instead of querying once per URL.
     */
    private DataObject getExistingURLSDO() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("WebClipPolicies"));
        selectQuery.addSelectColumn(Column.getColumn("WebClipPolicies", "*"));
        List<Long> list = new ArrayList<>();
        for (WindowsEdgeKioskURLS url : this.windowsEdgeKioskURLSList) {
            list.add(url.URL_ID);
        }
        // 8: IN comparator
        selectQuery.setCriteria(new Criteria(Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID"), list.toArray(), QueryConstants.IN));
        return MDMUtil.getPersistenceLite().get(selectQuery);
    }

    private void createRowAndUpdateURLSDo(DataObject modelObject, Row ruleRow) throws DataAccessException {
        DataObject URLSDO = getExistingURLSDO();
        for (WindowsEdgeKioskURLS url : this.windowsEdgeKioskURLSList) {
            // 0: EQUAL comparator
            Criteria criteria = new Criteria(Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID"), url.URL_ID, QueryConstants.EQUAL);
            // Looked up in memory among the rows fetched by getExistingURLSDO.
            Row URLRow = URLSDO.getRow("WebClipPolicies", criteria);
            //creating rows in WindowsLockdownRuleToURL
            Row allowedAppRow = new Row("WindowsLockdownRuleToURL");
            allowedAppRow.set("RULE_ID", ruleRow.get("RULE_ID"));
            allowedAppRow.set("URL_ID", URLRow.get("WEBCLIP_POLICY_ID"));
            modelObject.addRow(allowedAppRow);
        }
    }
    /**
     * Makes two single-value lookups against WebClipPolicies by id. If either throws, including
     * toString on a missing value, the error is logged and the object is returned with URL_ID set
     * and any later field not filled.
     */
    private WindowsEdgeKioskURLS getURLForURLID(Long URL_ID) {
        WindowsEdgeKioskURLS windowsEdgeKioskURLS = new WindowsEdgeKioskURLS();
        windowsEdgeKioskURLS.URL_ID = URL_ID;
        try {
            windowsEdgeKioskURLS.URL = DBUtil.getValueFromDB("WebClipPolicies", "WEBCLIP_POLICY_ID", URL_ID, "WEBCLIP_URL").toString();
            windowsEdgeKioskURLS.WEBCLIP_URL_NAME= DBUtil.getValueFromDB("WebClipPolicies", "WEBCLIP_POLICY_ID", URL_ID, "WEBCLIP_NAME").toString();

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace());
        }
        return windowsEdgeKioskURLS;
    }
    /**
     * Reads one column of the rule's WindowsEdgeKioskProperties row, logging at INFO and returning
     * null when the lookup throws.
     */
    private Object getValueFromEdgePropertyTable(Long rule_ID, String Col_Name) {
        Object value = null;
        try {
            value = DBUtil.getValueFromDB("WindowsEdgeKioskProperties", "RULE_ID", rule_ID, Col_Name);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getCause() + "\n" + e.getMessage() + "\n" + e.getStackTrace());
        }
        return value;
    }



    @Override
    public JSONObject toJSON() throws JSONException, DataAccessException {
        // For example, type 2 and timeout 15 add edge_kiosk_type 2, edge_idle_timeout 15 and a
        // webclip_properties object with the home page's name, URL and id.
        JSONObject kioskJson = super.toJSON();
        kioskJson.put("edge_kiosk_type", this.edgeKioskType);
        kioskJson.put("edge_idle_timeout", this.idleTimeout);
        JSONObject webClipJsonObject=new JSONObject();
        webClipJsonObject.put("webclip_name",this.homePageURL.WEBCLIP_URL_NAME);
        webClipJsonObject.put("webclip_url",this.homePageURL.URL);
        webClipJsonObject.put("webclip_policy_id",this.homePageURL.URL_ID);
        kioskJson.put("webclip_properties",webClipJsonObject);
        return kioskJson;
    }

}

/*
 * Stores per-computer data reported by agents: OS and language details in PatchMgmtOSInfo, the
 * languages seen across the network in LanguagesInNetwork, and contact times in AgentContact. One
 * shared instance comes from getInstance; the class extends SoMAgentStatusUpdator and logs through
 * its agentStatusUpdateLogger. Each write method reads the stored row for the resource first, then
 * adds a new row or updates the fetched one, so callers need not know whether the computer was
 * seen before. addOrUpdatePatchComputerInfo resolves the agent's language abbreviation to an ID
 * and registers that ID before saving the OS row.
 */
package com.adventnet.sym.server.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;

public class AgentStatusUpdator extends SoMAgentStatusUpdator {
    /**
     * Created lazily by getInstance; the synchronized getter makes concurrent first calls share
     * one instance.
     */
    private static AgentStatusUpdator agentStUpdator = null;
    private AgentStatusUpdator(){
    
    }
    public static synchronized AgentStatusUpdator getInstance(){
        if(agentStUpdator==null){
            agentStUpdator = new AgentStatusUpdator();
        }
        return agentStUpdator;
    }
    
    /**
     * Mutates prop by adding LANGUAGEID before the row is built, so the ID is stored along with
     * the other properties copied into PatchMgmtOSInfo.
     */
    public void addOrUpdatePatchComputerInfo(final Long resourceID, final Properties prop) throws Exception {
        agentStatusUpdateLogger.log(Level.INFO,"Language from AgentSide is " + (String)prop.get("LANGUAGE"));
        // A missing LANGUAGE maps to ID 1 and an unknown abbreviation to 0; either value is still
        // registered and stored.
        Integer languageId = getOSLangIdFromAbbrv((String) prop.get("LANGUAGE"));
        // Failures in this step are logged and swallowed, so they never stop the OS info save
        // below.
        addOrUpdateLanguageInNetworInfo(languageId);
        prop.put("LANGUAGEID", languageId);
        //Adding or updating in patch table for OS info
        Row compRow = DBUtil.constructRowFromProps("PatchMgmtOSInfo", prop);
        compRow.set("RESOURCE_ID", resourceID);
        // Fetches the stored PatchMgmtOSInfo data matching compRow; an empty result selects the
        // insert branch.
        final DataObject resultDO = SyMUtil.getPersistence().get("PatchMgmtOSInfo", compRow);
        compRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
        if (resultDO.isEmpty()) {
            resultDO.addRow(compRow);
            SyMUtil.getPersistence().add(resultDO);
        } else {
            final Row resultRow = resultDO.getFirstRow("PatchMgmtOSInfo");
            // These two columns keep their stored values on update, replacing whatever the agent
            // properties put into compRow.
            compRow.set("ENROLLMENT_TYPE", resultRow.get("ENROLLMENT_TYPE"));
            compRow.set("BIOS_PROTECTED_STATUS", resultRow.get("BIOS_PROTECTED_STATUS"));
            resultDO.updateRow(compRow);
            SyMUtil.getPersistence().update(resultDO);
        }
    }
    /**
     * Returns 1 for a null abbreviation, 0 when no OSLanguage row has that ABBREVIATION, otherwise
     * the LANGUAGEID of the first matching row.
     */
    public static Integer getOSLangIdFromAbbrv(final String langAbbrv) throws DataAccessException {
        if (langAbbrv == null) {
            return 1;
        }
        final SelectQuery selectQuery = new SelectQueryImpl(new Table("OSLanguage"));
        final Column col = Column.getColumn("OSLanguage", "*");
        selectQuery.addSelectColumn(col);
        final Column critcol = Column.getColumn("OSLanguage", "ABBREVIATION");
        final Criteria cri = new Criteria(critcol, langAbbrv, QueryConstants.EQUAL);
        selectQuery.setCriteria(cri);
        final DataObject osDO = SyMUtil.getPersistence().get(selectQuery);
        if (osDO.isEmpty()) {
            return 0;
        }
        final Row osLangRow = osDO.getFirstRow("OSLanguage");
        if (osLangRow == null) {
            return 0;
        }
        final Integer osLanId = (Integer)osLangRow.get("LANGUAGEID");
        return osLanId;
    }
    /**
     * Only inserts: an ID already present leaves the table unchanged, so repeated reports of one
     * language keep a single row.
     */
    private void addOrUpdateLanguageInNetworInfo(Integer languageId) {
        try {
            final Criteria resCrit = new Criteria(Column.getColumn("LanguagesInNetwork", "LANGUAGEID"), languageId, QueryConstants.EQUAL);
            DataObject resultDO;
            resultDO = SyMUtil.getPersistence().get("LanguagesInNetwork", resCrit);
            if (resultDO.isEmpty()) {
                final Row langRow = new Row("LanguagesInNetwork");
                langRow.set("LANGUAGEID", languageId);
                resultDO.addRow(langRow);
                SyMUtil.getPersistence().add(resultDO);
            }
        }
        catch (final Exception ex) {
            agentStatusUpdateLogger.log(Level.INFO," addOrUpdateLanguageInNetworInfo --> Caught exception while updating languages in the LanguagesInNetwork table", ex);
        }
    }
    /**
     * Records when the computer's agent last reported (AgentContact.LAST_CONTACT_TIME) from the
     * agent's data: its RESOURCE_ID and LAST_CONTACT_TIME. Data lacking either changes nothing.
     */
    public void updateAgentLastContact(Properties props) throws Exception {
        Object resourceID = props == null ? null : props.get(com.me.devicemanagement.framework.som.RequestConstants.RESOURCE_ID.getCommonKey());
        Object contactTime = props == null ? null : props.get("LAST_CONTACT_TIME");
        if (resourceID == null || contactTime == null) {
            return;
        }
        // Both values go through toString, so they may arrive as numbers or numeric strings; a
        // non-numeric value makes Long.valueOf throw NumberFormatException to the caller.
        Long resID = Long.valueOf(resourceID.toString());
        DataObject contactDO = SyMUtil.getPersistence().get("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resID, QueryConstants.EQUAL));
        // Null when the resource has no AgentContact row yet, which selects the insert branch.
        Row contactRow = contactDO.getRow("AgentContact");
        if (contactRow == null) {
            contactRow = new Row("AgentContact");
            contactRow.set("RESOURCE_ID", resID);
            contactRow.set("LAST_CONTACT_TIME", Long.valueOf(contactTime.toString()));
            contactDO.addRow(contactRow);
            SyMUtil.getPersistence().add(contactDO);
        } else {
            contactRow.set("LAST_CONTACT_TIME", Long.valueOf(contactTime.toString()));
            contactDO.updateRow(contactRow);
            SyMUtil.getPersistence().update(contactDO);
        }
    }

    /**
     * Records the agent's contact from its queued data (AgentContact): the contact time, and where
     * given the logged-on users, the active logged-on users, the boot-up time and the last contact
     * through a distribution server; a null value leaves its column as it is. postTime is when the
     * agent posted the data.
     */
    public void updateLastContactFromQueueData(Long resourceID, long lastContactTime, long postTime, String loggedOnUsers, String activeLoggedOnUsers,
            Long lastBootUpTime, Long lastDSContactTime) throws Exception {
        // Same fetch-then-add-or-update pattern as updateAgentLastContact, but the optional
        // columns are written only when non-null.
        DataObject contactDO = SyMUtil.getPersistence().get("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        Row contactRow = contactDO.getRow("AgentContact");
        boolean isNew = contactRow == null;
        if (isNew) {
            contactRow = new Row("AgentContact");
            contactRow.set("RESOURCE_ID", resourceID);
        }
        // The contact time is written on every call; a new row leaves each unsupplied optional
        // column unset.
        contactRow.set("LAST_CONTACT_TIME", lastContactTime);
        if (loggedOnUsers != null) {
            contactRow.set("LOGGED_ON_USERS", loggedOnUsers);
        }
        if (activeLoggedOnUsers != null) {
            contactRow.set("ACTIVE_LOGGED_ON_USERS", activeLoggedOnUsers);
        }
        if (lastBootUpTime != null) {
            contactRow.set("LAST_BOOTUP_TIME", lastBootUpTime);
        }
        if (lastDSContactTime != null) {
            contactRow.set("LAST_DS_CONTACT_TIME", lastDSContactTime);
        }
        if (isNew) {
            contactDO.addRow(contactRow);
            SyMUtil.getPersistence().add(contactDO);
        } else {
            contactDO.updateRow(contactRow);
            SyMUtil.getPersistence().update(contactDO);
        }
        // postTime is used only in this FINE-level log message.
        agentStatusUpdateLogger.log(Level.FINE, "Last contact of {0} updated from data posted at {1}", new Object[]{resourceID, postTime});
    }
}

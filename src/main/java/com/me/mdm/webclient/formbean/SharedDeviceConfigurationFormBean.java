/*
 * Turns a shared-device configuration form's list of domain names into persistence rows, and
 * copies those links when a configuration is cloned. On save, the base form bean fills the
 * DataObject first. Known domain rows are then found by name in one query, and names not found get
 * a new SharedDeviceConfigurationDomains row. Each name gets a SharedDeviceConfigurationDomainsRel
 * row that links the config data item's ID to the domain's ID. Cloning copies only those link
 * rows, so a clone points at the same domain rows as its source.
 */
package com.me.mdm.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.mdm.server.payload.PayloadException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedDeviceConfigurationFormBean extends MDMDefaultFormBean {

    public static final String DOMAINS = "DOMAINS";

    @Override
    public void dynaFormToDO(final JSONObject multipleConfigForm, final JSONObject[] dynaActionForm,
            final DataObject dataObject) throws SyMException, PayloadException {
        super.dynaFormToDO(multipleConfigForm, dynaActionForm, dataObject);

        try {
            final JSONObject dynaForm = dynaActionForm[0];
            final JSONArray domains = dynaForm.optJSONArray(DOMAINS);
            Object configDataItemID = dynaForm.optLong("CONFIG_DATA_ITEM_ID");

            // optLong gives 0 when the key is missing or not numeric, so only a positive ID drops
            // the relation rows already in the DataObject before they are rebuilt from the form.
            if (configDataItemID != null && (Long) (configDataItemID) > 0) {
                dataObject.deleteRows("SharedDeviceConfigurationDomainsRel", (Criteria) null);
            }

            // Reassigned from the DataObject's ConfigDataItem row after super has run, so the link
            // rows carry the ID held there rather than the form's.
            configDataItemID = dataObject.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID");
            if (domains != null) {
                final Map<String, Object> existingDomains = this.getExistingDomainsId(domains.toList());
                for (int i = 0; i < domains.length(); i++) {
                    final String domainName = domains.optString(i);
                    // Names missing from the query result get a new domain row, and its DOMAIN_ID
                    // is read back from that row. The name is cached, so a name repeated in the
                    // same array reuses the row instead of adding a second one.
                    Object domainId = existingDomains.get(domainName);
                    if (domainId == null) {
                        final Row domainRow = new Row("SharedDeviceConfigurationDomains");
                        domainRow.set("DOMAIN", domainName);
                        dataObject.addRow(domainRow);
                        domainId = domainRow.get("DOMAIN_ID");
                        existingDomains.put(domainName, domainId);
                    }
                    final Row domainRelRow = new Row("SharedDeviceConfigurationDomainsRel");
                    domainRelRow.set("CONFIG_DATA_ITEM_ID", configDataItemID);
                    domainRelRow.set("DOMAIN_ID", domainId);
                    dataObject.addRow(domainRelRow);
                }
            }
        } catch (Exception exp) {
            // Any failure in the mapping is logged and surfaced as SyMException code 1002.
            logger.log(Level.SEVERE, "Exception while saving the config data item DO - SharedDeviceConfiguration", exp);
            // The caught exception itself is passed on.
            throw new SyMException(1002, exp);
        }

    }

    /**
     * Returns a map from domain name to DOMAIN_ID for every stored domain whose DOMAIN matches a
     * name in the list. Any exception is logged and the map built so far is returned, so the
     * caller treats the unmatched names as new domains.
     */
    public Map<String, Object> getExistingDomainsId(final List domainsList) {
        final Map<String, Object> existingDomains = new HashMap<String, Object>();
        try {
            // comparator 8: IN
            final Criteria domainsCriteria = new Criteria(Column.getColumn("SharedDeviceConfigurationDomains", "DOMAIN"), domainsList.toArray(), QueryConstants.IN);
            final DataObject dataObject = MDMUtil.getPersistence().get("SharedDeviceConfigurationDomains", domainsCriteria);
            final Iterator domainItr = dataObject.getRows("SharedDeviceConfigurationDomains");
            while (domainItr.hasNext()) {
                final Row domainRow = (Row) domainItr.next();
                final Long domainId = (Long) domainRow.get("DOMAIN_ID");
                final String domain = (String) domainRow.get("DOMAIN");
                existingDomains.put(domain, (Object) domainId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getExistingDomains", e);
        }
        return existingDomains;
    }

    /**
     * Reads the clone's ConfigDataItem ID only after super has run, then adds one link row per
     * source link. Each link row keeps the source's DOMAIN_ID, so the domain rows are shared, not
     * duplicated.
     */
    @Override
    public void cloneConfigDO(final Integer configID, final DataObject configDOFromDB, final DataObject cloneConfigDO) throws DataAccessException {
        super.cloneConfigDO(configID, configDOFromDB, cloneConfigDO);

        final Iterator domainRelRows = configDOFromDB.getRows("SharedDeviceConfigurationDomainsRel");
        final Long clonedConfigDataItemID = (Long) cloneConfigDO.getRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID");
        while (domainRelRows.hasNext()) {
            final Row domainRelRow = (Row) domainRelRows.next();
            final Row clonedDomainRelRow = new Row("SharedDeviceConfigurationDomainsRel");
            clonedDomainRelRow.set("CONFIG_DATA_ITEM_ID", clonedConfigDataItemID);
            clonedDomainRelRow.set("DOMAIN_ID", domainRelRow.get("DOMAIN_ID"));
            cloneConfigDO.addRow(clonedDomainRelRow);
        }
    }
}

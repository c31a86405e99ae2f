/*
 * Turns an API request into a full sync of one customer's directory domains. It reads the
 * customer's DMDomain rows, loads each domain and hands it to DirectoryUtil.syncDomain. Read and
 * sync failures are logged, not thrown.
 */
package com.me.idps.core.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dmj.core.error.DmjAPIException;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.util.DirectoryUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The directory operations the API requests ask for.
 */
public class DirectoryAPIFacade {

    private static final Logger LOGGER = Logger.getLogger("IDPSLogger");

    private DirectoryAPIFacade() {
    }

    /**
     * Starts a full sync of each directory domain (DMDomain) of the request's customer (msg_header.filters.customer_id,
     * else the default customer). A domain whose sync cannot start is logged and the others go on.
     */
    public static void syncAllDomain(JSONObject apiRequestJSON) throws DmjAPIException {
        // When msg_header or its filters are absent, filters stays null instead of throwing, and
        // the default customer is then used.
        JSONObject filters = apiRequestJSON.optJSONObject("msg_header") == null ? null : apiRequestJSON.getJSONObject("msg_header").optJSONObject("filters");
        Long customerID = filters != null && filters.has("customer_id") ? filters.getLong("customer_id") : CustomerInfoUtil.getInstance().getDefaultCustomer();
        try {
            Iterator rows = SyMUtil.getPersistence().get("DMDomain", new Criteria(Column.getColumn("DMDomain", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)).getRows("DMDomain");
            while (rows.hasNext()) {
                // DOMAIN_ID is read through Number, so any numeric column type yields a long.
                long domainID = ((Number) ((Row) rows.next()).get("DOMAIN_ID")).longValue();
                try {
                    // The boolean that syncDomain returns is ignored. A domain whose row is gone
                    // loads as null, and syncDomain then returns false without starting anything.
                    DirectoryUtil.syncDomain(DMDomainDataHandler.getDmDomainById(domainID), true);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Unable to start the sync of directory domain " + domainID, ex);
                }
            }
        } catch (Exception ex) {
            // This catch also ends the loop, so domains before the failing row may already have
            // started syncing.
            LOGGER.log(Level.WARNING, "Unable to read the directory domains of customer " + customerID, ex);
        }
    }
}

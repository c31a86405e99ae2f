package com.me.devicemanagement.onpremise.webclient.admin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The users' side of the web console's sign-in: the Active Directory domains users may sign in
 * through (ActiveDirectoryInfo).
 */
public class UserController {

    private static final Logger LOGGER = Logger.getLogger(UserController.class.getName());

    /**
     * The sign-in domains, sorted, keyed by their lower-case name; null when there is none (or they
     * cannot be read).
     */
    public static TreeMap<String, String> getADDomainNamesForLoginPage() {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("ActiveDirectoryInfo", (com.adventnet.ds.query.Criteria) null);
            if (dobj == null || dobj.isEmpty()) {
                return null;
            }
            TreeMap<String, String> domains = new TreeMap<String, String>();
            Iterator rows = dobj.getRows("ActiveDirectoryInfo");
            while (rows.hasNext()) {
                String domain = (String) ((Row) rows.next()).get("DEFAULTDOMAIN");
                domains.put(domain.toLowerCase(), domain);
            }
            return domains;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the sign-in domains", e);
            return null;
        }
    }
}

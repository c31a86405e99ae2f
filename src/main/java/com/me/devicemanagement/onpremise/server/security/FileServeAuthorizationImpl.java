package com.me.devicemanagement.onpremise.server.security;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.security.FileServeAuthorizationAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;

/**
 * The authorization of the files agents fetch from the client-data folder (client-data/CUSTOMER/domains/DOMAIN/...,
 * com.adventnet.sym.server.filter.FileServeFilter): a request passes when its ResourceID names a managed computer of
 * that customer and domain. The managed computers are cached (resource id to customer and domain), filled at the start
 * and kept current by the update methods; a computer not cached yet is read from the database. The tree names no
 * setting that turns the check off, so it is always on and no request skips it.
 */
public class FileServeAuthorizationImpl implements FileServeAuthorizationAPI {

    private static final Logger LOGGER = Logger.getLogger("AgentServerAuthLogger");

    private static final String MANAGED_COMPUTERS = "SELECT r.RESOURCE_ID, r.CUSTOMER_ID, r.DOMAIN_NETBIOS_NAME FROM Resource r"
            + " JOIN ManagedComputer m ON m.RESOURCE_ID = r.RESOURCE_ID";

    /** Resource id to {customer id, domain name}. */
    private static final Map<String, String[]> RESOURCES = new ConcurrentHashMap<>();

    @Override
    public boolean isFileServeAuthSkipNeeded(ServletRequest request) {
        return false;
    }

    @Override
    public boolean isValidRequest(String customerId, String resourceId, String domainName) {
        String[] resource = RESOURCES.get(resourceId);
        if (resource == null) {
            resource = read(resourceId);
        }
        return resource != null && resource[0].equals(customerId) && resource[1] != null && resource[1].equalsIgnoreCase(domainName);
    }

    @Override
    public boolean isFileAuthorizationOn() {
        return true;
    }

    @Override
    public void initResourceCache() {
        RESOURCES.clear();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = con.prepareStatement(MANAGED_COMPUTERS);
             ResultSet rows = select.executeQuery()) {
            while (rows.next()) {
                RESOURCES.put(rows.getString(1), new String[]{rows.getString(2), rows.getString(3)});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not read the managed computers for the file authorization", ex);
        }
    }

    @Override
    public void updateCache(String resourceId, String resourceName, String domainName) {
        String[] resource = RESOURCES.containsKey(resourceId) ? RESOURCES.get(resourceId) : read(resourceId);
        if (resource != null) {
            RESOURCES.put(resourceId, new String[]{resource[0], domainName});
        }
    }

    @Override
    public void updateCacheAndRemoveOldResID(String oldResId, String newResId, String resourceName, String domainName) {
        RESOURCES.remove(oldResId);
        updateCache(newResId, resourceName, domainName);
    }

    @Override
    public void updateCacheForDomainNameChange(String oldDomainName, String newDomainName, String resId) {
        String[] resource = RESOURCES.get(resId);
        if (resource != null && resource[1] != null && resource[1].toLowerCase(Locale.ROOT).equals(oldDomainName == null ? null : oldDomainName.toLowerCase(Locale.ROOT))) {
            RESOURCES.put(resId, new String[]{resource[0], newDomainName});
        }
    }

    /** The managed computer's customer and domain from the database, cached; null when it is no managed computer. */
    private static String[] read(String resourceId) {
        if (resourceId == null || !resourceId.trim().matches("\\d+")) {
            return null;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = con.prepareStatement(MANAGED_COMPUTERS + " WHERE r.RESOURCE_ID = ?")) {
            select.setLong(1, Long.parseLong(resourceId.trim()));
            try (ResultSet rows = select.executeQuery()) {
                if (rows.next()) {
                    String[] resource = {rows.getString(2), rows.getString(3)};
                    RESOURCES.put(resourceId, resource);
                    return resource;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not read the computer " + resourceId + " for the file authorization", ex);
        }
        return null;
    }
}

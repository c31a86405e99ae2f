package com.adventnet.sym.server.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.activedir.ADListener;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds resources (Resource rows, one per name, domain, resource type and customer) or updates the
 * one already stored, together with the rows of their type-specific tables.
 */
public class ResourceDataPopulator {

    private static Logger logger = Logger.getLogger(ResourceDataPopulator.class.getName());

    private static final List<ADListener> AD_LISTENERS = new CopyOnWriteArrayList<>();

    /** The listener is told of every Active Directory object (a resource with an ADResource row) stored here. */
    public static void addADListener(ADListener listener) {
        if (!AD_LISTENERS.contains(listener)) {
            AD_LISTENERS.add(listener);
        }
    }

    public static void removeADListener(ADListener listener) {
        AD_LISTENERS.remove(listener);
    }

    /** The stored Resource row of that name, domain, type and customer, added when there is none. */
    public static Row addOrUpdateResourceRow(String name, String domainName, Integer resourceType, Long customerId, String uniqueValue) throws SyMException {
        Row resourceRow = new Row("Resource");
        resourceRow.set("NAME", name);
        resourceRow.set("DOMAIN_NETBIOS_NAME", domainName);
        resourceRow.set("RESOURCE_TYPE", resourceType);
        resourceRow.set("CUSTOMER_ID", customerId);
        if (uniqueValue != null) {
            resourceRow.set("UNIQUE_VALUE", uniqueValue);
        }
        try {
            return addOrUpdateResourceRow(resourceRow).getFirstRow("Resource");
        } catch (SyMException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException(1001, "Could not read the stored resource " + name, ex);
        }
    }

    /** Stores the Resource row: the matching stored row takes its values, or it is added. Returns the stored row. */
    public static DataObject addOrUpdateResourceRow(Row resourceRow) throws SyMException {
        List rows = new ArrayList();
        rows.add(resourceRow);
        return addOrUpdateResource(rows, (Integer) resourceRow.get("RESOURCE_TYPE"));
    }

    /**
     * Stores a resource given as its rows: the Resource row first matched with the stored one
     * (name and domain ignoring case, resource type, customer), then every other row (ADResource and
     * the like) under the resource's RESOURCE_ID, updated when its table already holds a row for it.
     * Returns the stored rows. A failure to store is thrown as a SyMException (code 1001) with its
     * cause.
     */
    public static DataObject addOrUpdateResource(List resourceRows, int resourceType) throws SyMException {
        try {
            return storeResource(resourceRows, resourceType);
        } catch (SyMException | IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SyMException(1001, "Could not store the resource " + resourceRows, ex);
        }
    }

    private static DataObject storeResource(List resourceRows, int resourceType) throws Exception {
        Row resourceRow = null;
        List otherRows = new ArrayList();
        for (Object row : resourceRows) {
            if ("Resource".equalsIgnoreCase(((Row) row).getTableName())) {
                resourceRow = (Row) row;
            } else {
                otherRows.add(row);
            }
        }
        if (resourceRow == null) {
            throw new IllegalArgumentException("No Resource row in " + resourceRows);
        }
        resourceRow.set("RESOURCE_TYPE", resourceType);
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), resourceRow.get("NAME"), QueryConstants.EQUAL, false);
        criteria = criteria.and(ResourceDataProvider.getDomainCriteria((String) resourceRow.get("DOMAIN_NETBIOS_NAME")));
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
        if (resourceRow.get("CUSTOMER_ID") != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), resourceRow.get("CUSTOMER_ID"), QueryConstants.EQUAL));
        }
        DataObject resourceDO = SyMUtil.getPersistence().get("Resource", criteria);
        long now = System.currentTimeMillis();
        Row stored = resourceDO.getRow("Resource");
        if (stored == null) {
            resourceRow.set("DB_ADDED_TIME", now);
            resourceRow.set("DB_UPDATED_TIME", now);
            resourceDO = new WritableDataObject();
            resourceDO.addRow(resourceRow);
            resourceDO = SyMUtil.getPersistence().add(resourceDO);
        } else {
            for (Object column : resourceRow.getColumns()) {
                String columnName = (String) column;
                if (!"RESOURCE_ID".equalsIgnoreCase(columnName) && !"DB_ADDED_TIME".equalsIgnoreCase(columnName) && resourceRow.get(columnName) != null) {
                    stored.set(columnName, resourceRow.get(columnName));
                }
            }
            stored.set("DB_UPDATED_TIME", now);
            resourceDO.updateRow(stored);
            resourceDO = SyMUtil.getPersistence().update(resourceDO);
        }
        Long resourceId = (Long) resourceDO.getFirstValue("Resource", "RESOURCE_ID");
        for (Object other : otherRows) {
            Row row = (Row) other;
            row.set("RESOURCE_ID", resourceId);
            DataObject rowDO = SyMUtil.getPersistence().get(row.getTableName(), new Criteria(Column.getColumn(row.getTableName(), "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            Row existing = rowDO.getRow(row.getTableName());
            if (existing == null) {
                rowDO.addRow(row);
            } else {
                for (Object column : row.getColumns()) {
                    if (row.get((String) column) != null) {
                        existing.set((String) column, row.get((String) column));
                    }
                }
                rowDO.updateRow(existing);
            }
            SyMUtil.getPersistence().update(rowDO);
            resourceDO.addRow(rowDO.getRow(row.getTableName()));
        }
        logger.log(Level.FINE, "Resource {0} stored", resourceId);
        if (resourceDO.getRow("ADResource") != null) {
            for (ADListener listener : AD_LISTENERS) {
                try {
                    if (stored == null) {
                        listener.objectAdded(resourceDO);
                    } else {
                        listener.objectModified(resourceDO);
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "AD listener " + listener.getClass().getName() + " failed for resource " + resourceId, ex);
                }
            }
        }
        return resourceDO;
    }
}

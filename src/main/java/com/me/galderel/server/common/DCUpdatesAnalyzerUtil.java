package com.me.galderel.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server values that the update and flash message conditions of this product compare against
 * (DCUpdatesAnalyzer).
 */
public class DCUpdatesAnalyzerUtil {

    private static final Logger logger = Logger.getLogger(DCUpdatesAnalyzerUtil.class.getName());

    private static DCUpdatesAnalyzerUtil analyzerUtil = null;

    public static synchronized DCUpdatesAnalyzerUtil getInstance() {
        if (analyzerUtil == null) {
            analyzerUtil = new DCUpdatesAnalyzerUtil();
        }
        return analyzerUtil;
    }

    /**
     * The condition key "agentos": the distinct operating systems (Computer.OS_NAME) of the
     * computers with an installed agent (ManagedComputer.MANAGED_STATUS 61), sorted and joined with
     * commas; an empty string when there are none, null when they cannot be read.
     */
    public String getAgentOSList() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Computer", "OS_NAME"), null, QueryConstants.NOT_EQUAL)));
            Set<String> osNames = new TreeSet<String>();
            Iterator rows = SyMUtil.getPersistence().get(query).getRows("Computer");
            while (rows.hasNext()) {
                osNames.add(((String) ((Row) rows.next()).get("OS_NAME")).trim());
            }
            return String.join(",", osNames);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reading the agent OS list", ex);
        }
        return null;
    }
}

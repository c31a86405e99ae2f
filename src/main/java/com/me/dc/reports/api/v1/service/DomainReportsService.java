package com.me.dc.reports.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.reports.core.ADReportsUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * The Active Directory reports of sites, domains, domain controllers, printers and the built-in
 * containers, read from the server's copy of the directory (ADReportsUtility). Each resource is
 * first checked to be of the report's resource type.
 */
public class DomainReportsService {

    private static Logger logger = SyMLogger.getADLogger();

    /** Resource type of a domain controller. */
    private static final int DOMAIN_CONTROLLER = 1;

    /** The site's details with its domain controllers (dcSite, as links) and their count. */
    public Map getSiteDetails(Long resourceID, Integer resourceType) throws DCAPIException {
        ADReportsService.validateResourceType(resourceID, resourceType);
        try {
            HashMap siteHash = ADReportsUtility.getSiteDetails(resourceID);
            siteHash.put("dcSite", ADReportsService.getLinkDetails((List) siteHash.get("dcSite"), null));
            return siteHash;
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw internalError("site " + resourceID, ex);
        }
    }

    /**
     * The domain controller's details with the state of its services; the resource type is not
     * checked again when isValidated.
     */
    public static Map getDomainControllerDetails(Long resourceID, Integer resourceType, boolean isValidated) throws DCAPIException {
        if (!isValidated) {
            ADReportsService.validateResourceType(resourceID, resourceType);
        }
        HashMap objectHash = ADReportsUtility.getDetailsAsHash(resourceID);
        return ADReportsUtility.getDCDetailsHash(resourceID, objectHash);
    }

    /** The domain's details with the number of its domain controllers (dcCount). */
    public Map getDomainDetails(Long resourceID, Integer resourceType) throws DCAPIException {
        ADReportsService.validateResourceType(resourceID, resourceType);
        HashMap objectHash = ADReportsUtility.getDetailsAsHash(resourceID);
        objectHash.put("dcCount", getDomainControllerRows(resourceID).size());
        return objectHash;
    }

    /** The domain controllers of the domain, as links. */
    public List getDomainControllerList(Long resourceID, Integer resourceType) throws DCAPIException {
        ADReportsService.validateResourceType(resourceID, resourceType);
        List dcList = new ArrayList();
        try {
            for (Row row : getDomainControllerRows(resourceID)) {
                dcList.add(ADReportsUtility.getRowAsHash(row));
            }
        } catch (Exception ex) {
            throw internalError("domain controllers of " + resourceID, ex);
        }
        return ADReportsService.getLinkDetails(dcList, null);
    }

    /** The printer's details. */
    public Map getPrinterDetails(Long resourceID, Integer resourceType) throws DCAPIException {
        ADReportsService.validateResourceType(resourceID, resourceType);
        return ADReportsUtility.getDetailsAsHash(resourceID);
    }

    /** The built-in container (users, computers, builtin): its report constant and member counts. */
    public Map getContainerDetails(String containerType) throws DCAPIException {
        Map containerMap = new HashMap(ADReportsUtility.getReportConstant(containerType));
        containerMap.putAll(ADReportsUtility.getContainerMemberCount((Integer) containerMap.get("reportConstant")));
        return containerMap;
    }

    /** The Resource rows of the domain's controllers: those ADDomainController names in the domain (same DOMAIN_NETBIOS_NAME). */
    private static List<Row> getDomainControllerRows(Long domainResourceID) throws DCAPIException {
        List<Row> rows = new ArrayList<>();
        try {
            DataObject domainDO = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainResourceID, QueryConstants.EQUAL));
            if (domainDO.isEmpty()) {
                return rows;
            }
            Object domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "ADDomainController", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), DOMAIN_CONTROLLER, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADDomainController", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false)));
            Iterator iterator = SyMUtil.getPersistence().get(query).getRows("Resource");
            while (iterator.hasNext()) {
                rows.add((Row) iterator.next());
            }
        } catch (Exception ex) {
            throw internalError("domain controllers of " + domainResourceID, ex);
        }
        return rows;
    }

    private static DCAPIException internalError(String what, Exception ex) {
        logger.log(Level.SEVERE, "Exception while fetching details of " + what, ex);
        return new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
    }
}

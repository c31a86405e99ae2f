package com.me.dc.inventory.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.inventory.InvSWLicenseUtil;
import com.adventnet.sym.server.inventory.InvSWUtils;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.factory.InvSoftwareInterface;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.utils.SanitizerUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class InvSoftwareService implements InvSoftwareInterface {

    Logger logger = Logger.getLogger("InvSoftwareService");
    private static String sourceClass = InvSoftwareService.class.getName();

    @Override
    public List<Hashtable> getSoftwareNames(String filterChar, Long technicianID, Integer offset, Integer limit, List customerIdList) {
        filterChar = filterChar == null ? "" : filterChar;
        offset = offset == null ? -1 : offset;
        limit = limit == null ? 30 : limit;
        List swList = new ArrayList<>();
        String sourceMethod = "getSoftwareNames";
        boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvManagedSW", new String[] { "SOFTWARE_ID" }, new String[] { "MANAGED_SW_ID" }, 2));
            query.addSelectColumn(Column.getColumn("InvSW", "DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
            query.addSortColumn(new SortColumn("InvSW", "DISPLAY_NAME", true));
            Criteria criteria;

            if ("".equals(filterChar)) {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
            }  else if (filterChar.length() < 3) {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 10, false);
            }  else {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false);
            }
            
            if (isMSP) {
				// For MSP setups customerIdList must be non-null. A null list throws here, which
				// is logged below, and the method returns an empty list.
				criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerIdList.toArray(), 8));
			}


            // Paging applies only when an offset is given, so the limit of 30 has no effect when
            // offset is null.
            if (offset != -1) {
                query.setRange(new Range(offset, limit));
            }
            // Admins are scoped through InvSWSummary and other technicians through their own rows
            // in InvTechSWSummary. A non-admin with a null technicianID gets no scoping join.
            if (isAdmin == true) {
                query.addJoin(new Join("InvSW", "InvSWSummary", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            } else if (technicianID != null) {
                Criteria joinCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), Column.getColumn("InvTechSWSummary", "SOFTWARE_ID"), 0)
                        .and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0));
                query.addJoin(new Join("InvSW", "InvTechSWSummary", joinCriteria, 2));
            }

            query.setCriteria(criteria);
            query.setDistinct(true);
            swList = executeDistinctQuery(query);

            // When a short filter finds nothing, the query is retried with the criterion used for
            // filters of 3 or more characters. The range, joins and distinct flag from the first
            // attempt are kept.
            if (swList.size() == 0 && filterChar.length() < 3) {
                criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), filterChar, 12, false);
                if (isMSP) {
					criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerIdList, 8, false));
				}
                query.setCriteria(criteria);
                query.setDistinct(true);
                swList = executeDistinctQuery(query);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting softwares", ex);

        }
        return swList;
    }

    public List<Hashtable> executeDistinctQuery(SelectQuery query) throws QueryConstructionException, SQLException {
        List swList = new ArrayList<>();
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query, conn);
            while (ds.next()) {
                String swName = (String) ds.getValue("DISPLAY_NAME");
                String version = (String) ds.getValue("SOFTWARE_VERSION");
                // A name "App" with version "1.2" gives "App(1.2)". A null version shows as
                // "App(null)".
                String swDisplayName = swName + "(" + version + ")";
                Hashtable swHash = new Hashtable();
                swHash.put("softwareName",swName);
                swHash.put("softwareDisplayName",swDisplayName);
                swHash.put("softwareVersion",version);
                swList.add(swHash);
            }
            ds.close();
        } catch (Exception ex2) {
            throw ex2;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return swList;
    }

    @Override
    public List<Map<String, Object>> getAvailableDomains(Long softwareID, Long licenseID, Long techID) throws DCAPIException {
		// The scope check runs only when a software ID is given; a null ID lists domains without
		// it.
		if(softwareID != null){
			if(!new InvSWUtils().checkIfSoftwareManaged(softwareID,techID)) {
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.USER_AUTH_FAILED, "Software is not under the scope of the user", new String[]{});
			}
		}
        List<Map<String, Object>> domainList = new ArrayList<>();
        try {
            // getDomainDetails logs its own failures and returns what it collected, so an error
            // there usually surfaces as an empty or partial list, not an exception.
            domainList = getDomainDetails(softwareID, licenseID, techID);
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occurred in getAvailableDomains...",ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[]{});
        }
        return domainList;
    }

    private List<Map<String, Object>> getDomainDetails(Long softwareID, Long licenseID, Long techID) {
        List<Map<String,Object>> domainDetails = new ArrayList<>();
        try {
            InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
            List managedDomainNames;
            Criteria existingComputerCriteria = null;
            SelectQuery existingComputerQuery = licenseUtil.getExisitingComputers(softwareID, techID, licenseID);
            // A null query from getExisitingComputers leaves the domain list unrestricted by
            // existing computers.
            if (existingComputerQuery != null) {
                Column derivedColumn = new DerivedColumn("RESOURCE_ID", existingComputerQuery);
                existingComputerCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), derivedColumn, 9);
            }
            SelectQuery managedDomainQuery = getBaseQueryForManagedDomains(existingComputerCriteria);
            managedDomainNames = getDomainNameList(managedDomainQuery);
            // The domain names found among managed computers select which domain records are
            // returned.
            Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), managedDomainNames.toArray(), 8, Boolean.FALSE.booleanValue());
            List managedDomainProps = SoMHandler.getInstance().getAllManagedDomains(domainCriteria);
            List domainNames = new ArrayList();
            if (softwareID != null) {
                // A fresh base query is built here because the joins added below would otherwise
                // change the query already used for managedDomainNames.
                SelectQuery query = getBaseQueryForManagedDomains(existingComputerCriteria);
                query.addJoin(new Join("ManagedComputer", "InvSWInstalled", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, 2));
                query.addJoin(new Join("InvSWInstalled", "InvSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                query.addJoin(new Join("InvSW", "InvManagedSW", new String[]{"SOFTWARE_ID"}, new String[]{"SOFTWARE_ID"}, 2));
                Criteria criteria = query.getCriteria();
                Criteria swCriteria = new Criteria(Column.getColumn("InvManagedSW", "MANAGED_SW_ID"), softwareID, 0);
                criteria = criteria.and(swCriteria);
                query.setCriteria(criteria);
                domainNames = getDomainNameList(query);
            }
            for (int i=0; i<managedDomainProps.size(); i++) {
                Properties domainProps = (Properties) managedDomainProps.get(i);
                Map<String,Object> domainMap = new HashMap<String,Object>();
                Long domainID = Long.parseLong(domainProps.get("RESOURCE_ID").toString());
                String domainName = domainProps.get("DOMAIN_NETBIOS_NAME").toString();
                domainMap.put("domainID",domainID);
                domainMap.put("domainName",domainName);
                // isInstalled is true only for domains where a managed computer has this software.
                // With no software ID every domain reports false.
                domainMap.put("isInstalled",domainNames.contains(domainName));
                domainDetails.add(domainMap);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occurred in getDomainDetails while fetching domain details",ex);
        }
        return domainDetails;
    }

    /**
     * The query selects only DOMAIN_NETBIOS_NAME, which getDomainNameList relies on when reading
     * column 1. The distinct flag returns each domain once.
     */
    public SelectQuery getBaseQueryForManagedDomains(Criteria existingComputerCriteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        if (existingComputerCriteria != null) {
            criteria = criteria.and(existingComputerCriteria);
        }
        query.setCriteria(criteria);
        query = InvDBUtil.setTechnicianScope(query);
        query.setDistinct(true);
        return query;
    }

    public List getDomainNameList(SelectQuery query) {
        List domainNames = new ArrayList();
        logger.log(Level.INFO,"Fetching List of Domain Names");
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        // Both the connection and the data set are closed by try-with-resources. Errors are logged
        // and whatever names were read so far are returned.
        try( Connection conn = relationalAPI.getConnection(); DataSet ds = relationalAPI.executeQuery(query, conn)) {
            while(ds.next()) {
                String domainName = (String) ds.getValue(1);
                domainNames.add(domainName);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING,"Exception occurred while fetching List of Domain Names", ex);
        }
        return domainNames;
    }

    @Override
    public Map importComputersForAssociation(Map csvFileDetails, Long techID, Long customerID)
            throws DCAPIException {
        // The "fileID" entry must be present and parse as a long; otherwise this throws before any
        // file access.
        Long fileID = Long.parseLong(csvFileDetails.get("fileID").toString());
        FileAccess fileAccess = new FileAccess();
        FileAccessAPI fileAccessAPI = ApiFactory.getFileAccessAPI();
        String csvFilePath = null;
        try {
            csvFilePath = fileAccess.getFilePath(fileID, customerID, "Inv_csv");
        } catch (APIException e) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        Map importResponse = new HashMap();
        String csvFileName = null;
        try {
            csvFileName = fileAccess.getFileName(fileID, customerID, "Inv_csv");
        } catch (APIException e) {
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        // The stored file name is checked before the file is opened, so a rejected name never gets
        // read.
        if (FileUploadUtil.hasVulnerabilityInFileName(csvFileName)) {
            logger.log(Level.INFO, "Managed License CSV Import for Computer Association terminated due to Vulnerability in file name");
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Invalid File Name", new String[0]);
        }
        logger.log(Level.INFO, "Managed License CSV Import for Computer Association initiated");
        try (InputStream fileInputStream = fileAccessAPI.getInputStream(csvFilePath);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            String[] headers;
            String domainHeader = null;
            String computerHeader = null;
            StringBuffer invalidHeadersBuffer = new StringBuffer();
            UEMSCSVReader csvReader = new UEMSCSVReader(bufferedReader);
            headers = csvReader.getHeaders();

            if (headers != null && headers.length > 0) {
                for (String header : headers) {
                    // Header matching ignores case and accepts either "Domain Name" or "Domain".
                    // If several headers match, the last one wins.
                    if (header.equalsIgnoreCase("Domain Name") || header.equalsIgnoreCase("Domain")) {
                        domainHeader = header;
                    } else if (header.equalsIgnoreCase("Computer Name")) {
                        computerHeader = header;
                    } else {
                        invalidHeadersBuffer.append(header).append(",");
                    }
                }
            } else {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BLANK_CSV,
                        "dc.rest.api_blank_csv", new String[0]);
            }

            // Both a domain column and a computer column are required. Any other headers are
            // reported back in the error message.
            if (domainHeader == null || computerHeader == null) {
                // Drop the trailing comma, if any invalid headers were collected
                String invalidHeaders = invalidHeadersBuffer.length() > 0
                        ? invalidHeadersBuffer.substring(0, invalidHeadersBuffer.length() - 1) : "";
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.IMPORT_HEADER_MISSING,
                        "dc.inv.license.import_not_allowed", new String[]{invalidHeaders});
            }

            Map<String, Integer> duplicateCounterMap = new HashMap<String, Integer>();
            Map<String, List<String>> domainAndResourcesMap = new HashMap<String, List<String>>();

            while (csvReader.readNextWithHeader()) {
                // Values are trimmed and lower-cased before de-duplication, so " PC1 " and "pc1"
                // in the same domain count as one computer plus one duplicate.
                String domainName = csvReader.get(domainHeader).trim().toLowerCase();
                String resourceName = csvReader.get(computerHeader).trim().toLowerCase();

                // Rows with both cells blank are skipped; a row with only one blank cell is still
                // recorded.
                if (StringUtils.isEmpty(domainName) && StringUtils.isEmpty(resourceName)) {
                    continue;
                }

                // Sanitizing happens after the blank check, so the map keys and list entries are
                // the sanitized forms.
                domainName = SanitizerUtil.getInstance().sanitizeValue(domainName);
				resourceName = SanitizerUtil.getInstance().sanitizeValue(resourceName);

                List<String> resourceList = domainAndResourcesMap.get(domainName);
                if (resourceList == null) {
                    resourceList = new ArrayList<String>();
                    domainAndResourcesMap.put(domainName, resourceList);
                }

                if (!resourceList.contains(resourceName)) {
                    resourceList.add(resourceName);
                } else {
                    // Duplicates are counted per domain. Repeating one computer three times under
                    // a domain keeps one entry and records a count of 2.
                    int count = duplicateCounterMap.getOrDefault(domainName, 0);
                    count++;
                    duplicateCounterMap.put(domainName, count);
                }
            }

            // The error is raised when the headers are valid but every row was blank.
            if (domainAndResourcesMap.size() == 0) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.BLANK_CSV,
                        "dc.inv.license.import_empty", new String[0]);
            }
            logger.log(Level.INFO, "Managed License CSV Import (Computer Association) Summary data --> {0}", domainAndResourcesMap);
            InvSWLicenseUtil licenseUtil = new InvSWLicenseUtil();
            licenseUtil.processDomainAndResourceDetails(domainAndResourcesMap, duplicateCounterMap, importResponse);
            logger.log(Level.INFO, "Managed License CSV Import (Computer Association) outputResponse --> {0}", importResponse);

        } catch (Exception e) {
            // DCAPIExceptions raised above (blank CSV, missing headers) are rethrown unchanged so
            // their BAD_REQUEST status reaches the caller. Any other failure becomes a generic
            // internal error.
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            logger.log(Level.SEVERE, "Caught exception in importComputersForAssociation", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.rest.api_internal_error", new String[0]);
        } finally {
            // The uploaded file is deleted whether the import succeeded or failed, so a file ID
            // cannot be imported twice. If the delete throws, its DCAPIException replaces any
            // exception already leaving the try block.
            if (csvFilePath != null && fileAccessAPI.isFileExists(csvFilePath)) {
                try {
                    fileAccess.deleteFileFromTableAndLocation(fileID, customerID, "Inv_csv");
                } catch (Exception e) {
                    throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR,
                            "dc.rest.api_internal_error", new String[0]);
                }
            }
        }

        return importResponse;
    }

}

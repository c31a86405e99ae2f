/*
 * Reads and writes the server address details recorded for an enrollment request. The data sits in
 * three tables: a detail row keyed by enrollment request id, a shared FQDN row holding host and
 * port, and a mapping row that links the two. Both public methods start from the same inner-joined
 * lookup, so a detail row without its mapping and FQDN rows counts as absent. Reading turns the
 * joined rows into an AppleMdmProfileDetail through its builder. Writing adds all three rows in
 * one persistence call when nothing is found; when a record already exists, it can only fill in a
 * missing check-in path.
 */
package com.me.mdm.server.enrollment.ios;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class AppleMdmProfileDetailDAO 
{
    private AppleMdmProfileDetailDAO() {
    }
    
    /**
     * Returns null when the joined lookup finds nothing for erid, so callers must handle null. The
     * port is read from the shared FQDN row, which holds the port stored when that host name was
     * first added.
     */
    public static AppleMdmProfileDetail getAppleMdmProfileDetailForEnrollmentRequest(long erid) throws DataAccessException {
        DataObject dataObject = getAppleMdmProfileDoForEnrollmentRequest(erid);
        
        if(dataObject.isEmpty()) {
            return null;
        }
        Row mdmProfileDetailRow = dataObject.getFirstRow("AppleMdmProfileDetail");
        String serverUrlPath = (String) mdmProfileDetailRow.get("SERVER_URL_PATH");
        String checkInUrlPath = (String) mdmProfileDetailRow.get("CHECK_IN_URL_PATH");
        String queryParams = (String) mdmProfileDetailRow.get("QUERY_PARAMS");
        String managedAppleId = mdmProfileDetailRow.get("MANAGED_APPLE_ID") == null ? null : (String) mdmProfileDetailRow.get("MANAGED_APPLE_ID");
        
        Row mdmProfileDetailFqdnRow = dataObject.getFirstRow("AppleMdmProfileDetailFqdn");
        String serverFqdn = (String) mdmProfileDetailFqdnRow.get("SERVER_FQDN");
        // The cast unboxes the stored value, so PORT must hold an Integer; a null there throws
        // NullPointerException.
        int serverPort = (int) mdmProfileDetailFqdnRow.get("PORT");
        
        return new AppleMdmProfileDetail.Builder(erid)
                                        .setServerFqdn(serverFqdn)
                                        .setServerPort(serverPort)
                                        .setServerUrlPath(serverUrlPath)
                                        .setCheckInUrlPath(checkInUrlPath)
                                        .setUrlQueryParams(queryParams)
                                        .setManagedAppleId(managedAppleId)
                                        .build();
    }
    
    /**
     * When a record already exists, every stored field except the check-in path is left as it is,
     * including host, port, path, query parameters and managed Apple ID.
     */
    public static void addOrUpdateAppleMdmProfileDetail(AppleMdmProfileDetail mdmProfileDetail) throws DataAccessException {
        DataObject dataObject = getAppleMdmProfileDoForEnrollmentRequest(mdmProfileDetail.enrollmentRequestId);
        
        if(dataObject.isEmpty()) {
            Row mdmProfileDetailRow = constructAppleMdmProfileDetailRow(mdmProfileDetail);
            dataObject.addRow(mdmProfileDetailRow);
            
            // Runs after the detail row is added and before the mapping row is built. The mapping
            // row receives the FQDN_ID this returns, so one add writes the detail, any new FQDN
            // row and the mapping together.
            Object fqdnId = checkAndAddServerFqdn(mdmProfileDetail, dataObject);
            
            Row appleMdmProfileDetailToFqdnRow = constructAppleMdmProfileDetailToFqdnMappingRow(mdmProfileDetail.enrollmentRequestId,
                                                                                                fqdnId);
            dataObject.addRow(appleMdmProfileDetailToFqdnRow);
            
            SyMUtil.getPersistence().add(dataObject);
        }
        else {
            Row mdmProfileDetailRow = dataObject.getFirstRow("AppleMdmProfileDetail");
            String checkInUrlPath = (String) mdmProfileDetailRow.get("CHECK_IN_URL_PATH");
            // The path is only filled in, never replaced. Example: stored null and incoming
            // "/checkin" gives an update; stored "/a" and incoming "/b" leaves "/a" and issues no
            // update call.
            if (MDMStringUtils.isEmpty(checkInUrlPath) && !MDMStringUtils.isEmpty(mdmProfileDetail.checkInUrlPath)) {
                mdmProfileDetailRow.set("CHECK_IN_URL_PATH", mdmProfileDetail.checkInUrlPath);
                SyMUtil.getPersistence().update(dataObject);
            }
        }
    }
    
    /**
     * Copies the fields as they are, nulls included, into a new detail row keyed by the enrollment
     * request id.
     */
    private static Row constructAppleMdmProfileDetailRow(AppleMdmProfileDetail mdmProfileDetail) {
        Row mdmProfileDetailRow = new Row("AppleMdmProfileDetail");
        
        mdmProfileDetailRow.set("ENROLLMENT_REQUEST_ID", mdmProfileDetail.enrollmentRequestId);
        mdmProfileDetailRow.set("SERVER_URL_PATH", mdmProfileDetail.serverUrlPath);
        mdmProfileDetailRow.set("CHECK_IN_URL_PATH", mdmProfileDetail.checkInUrlPath);
        mdmProfileDetailRow.set("QUERY_PARAMS", mdmProfileDetail.urlQueryParams);
        mdmProfileDetailRow.set("MANAGED_APPLE_ID", mdmProfileDetail.managedAppleId);
        
        return mdmProfileDetailRow;
    }
    
    private static Row constructAppleMdmProfileDetailToFqdnMappingRow(long enrollmentRequestId, Object fqdnId) {
        Row appleMdmProfileDetailToFqdnRow = new Row("AppleMdmProfileDetailToFqdn");
        
        appleMdmProfileDetailToFqdnRow.set("ENROLLMENT_REQUEST_ID", enrollmentRequestId);
        appleMdmProfileDetailToFqdnRow.set("FQDN_ID", fqdnId);
        
        return appleMdmProfileDetailToFqdnRow;
    }
    
    /**
     * Matches existing FQDN rows by host name only. A match is reused as is, and the port in
     * mdmProfileDetail is neither compared nor stored.
     */
    private static Object checkAndAddServerFqdn(AppleMdmProfileDetail mdmProfileDetail, DataObject dataObject) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AppleMdmProfileDetailFqdn"));
        selectQuery.setCriteria(new Criteria(new Column("AppleMdmProfileDetailFqdn", "SERVER_FQDN"), mdmProfileDetail.serverFqdn, QueryConstants.EQUAL, true));
        selectQuery.addSelectColumn(new Column("AppleMdmProfileDetailFqdn", "*"));
        
        DataObject appleMdmProfileDetailFqdnDo = SyMUtil.getPersistence().get(selectQuery);
        
        if(appleMdmProfileDetailFqdnDo.isEmpty()) {
            Row mdmProfileDetailFqdnRow = new Row("AppleMdmProfileDetailFqdn");
            mdmProfileDetailFqdnRow.set("SERVER_FQDN", mdmProfileDetail.serverFqdn);
            mdmProfileDetailFqdnRow.set("PORT", mdmProfileDetail.serverPort);
            // The new row only goes into the caller's DataObject; nothing is written here, and
            // persistence happens in the caller's add.
            dataObject.addRow(mdmProfileDetailFqdnRow);
            
            // The caller reaches this method only when its DataObject came back empty, so the
            // first FQDN row in it is the one just added.
            return dataObject.getFirstRow("AppleMdmProfileDetailFqdn").get("FQDN_ID");
        }
        
        return appleMdmProfileDetailFqdnDo.getFirstRow("AppleMdmProfileDetailFqdn").get("FQDN_ID");
    }
    
    /**
     * Inner-joins detail to mapping to FQDN for the given request id and selects every column,
     * giving one row per table. A detail row that lacks a mapping or FQDN row therefore yields an
     * empty result.
     */
    private static DataObject getAppleMdmProfileDoForEnrollmentRequest(long erid) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AppleMdmProfileDetail"));
        Join appleMdmProfileDetailToFqdnJoin = new Join("AppleMdmProfileDetail", "AppleMdmProfileDetailToFqdn", new String[] {"ENROLLMENT_REQUEST_ID"}, new String[] {"ENROLLMENT_REQUEST_ID"}, Join.INNER_JOIN);
        Join appleMdmProfileDetailFqdnJoin = new Join("AppleMdmProfileDetailToFqdn", "AppleMdmProfileDetailFqdn", new String[] {"FQDN_ID"}, new String[] {"FQDN_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(appleMdmProfileDetailToFqdnJoin);
        selectQuery.addJoin(appleMdmProfileDetailFqdnJoin);
        selectQuery.addSelectColumn(new Column(null, "*"));

        Criteria enrollmentRequestCriteria = new Criteria(new Column("AppleMdmProfileDetail", "ENROLLMENT_REQUEST_ID"), erid, QueryConstants.EQUAL);
        selectQuery.setCriteria(enrollmentRequestCriteria);
        
        return SyMUtil.getPersistence().get(selectQuery);
    }

}

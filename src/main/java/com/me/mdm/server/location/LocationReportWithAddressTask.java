/*
 * Runs one location-report export from scheduler properties. It narrows the given query to the
 * customer, the chosen groups and the login's device scope, then streams the result into a CSV
 * file. It then queues a mail with the file attached and records the request's status before and
 * after. groupMembers turns group ids into device ids for the filter, writeReport turns each row
 * into cells by column name, and writeLine quotes those cells. Any exception on the main path
 * marks the request failed instead of propagating.
 */
package com.me.mdm.server.location;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.mdm.server.export.ExportRequestDetailsHandler;
import com.me.mdm.server.role.RBDAUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The location report with addresses that LocationReportWithAddressService hands to the scheduler: the export
 * request (EXPORT_REQ_ID) goes in progress (103), the report's query (select_query, LocationReport) runs for the
 * customer's devices that the login may see (login_id) and, with group_ids, for the members of those groups; the rows
 * are written as a CSV file of the report's columns (columns_list) under the server's mdm/export folder and mailed to
 * EMAIL_IDS, and the request is done (104), or failed (115). latLong is "latitude, longitude" and map_url the geo: URI
 * of those coordinates; the address needs a reverse-geocoding service, an outside party, so its column stays empty.
 */
public class LocationReportWithAddressTask implements SchedulerExecutionInterface {

    private static final Logger LOGGER = Logger.getLogger("MDMLocationLogger");

    private static final int IN_PROGRESS = 103;

    private static final int DONE = 104;

    private static final int FAILED = 115;

    /**
     * Passed with every status update for this request.
     */
    private static final int LOCATION_WITH_ADDRESS_EXPORT_TYPE = 2;

    @Override
    public void executeTask(Properties props) {
        // Property values go through toString, so an id stored as a Long or as a String both
        // convert; an absent key gives null.
        Long customerID = toLong(props.get("CUSTOMER_ID"));
        Long userID = toLong(props.get("USER_ID"));
        Long exportRequestID = toLong(props.get("EXPORT_REQ_ID"));
        try {
            // The request is marked in progress before any query runs, so a failure anywhere below
            // moves it from 103 to 115.
            ExportRequestDetailsHandler.updateExportRequestStatus(customerID, userID, IN_PROGRESS, LOCATION_WITH_ADDRESS_EXPORT_TYPE, exportRequestID);
            SelectQuery query = (SelectQuery) props.get("select_query");
            // The columns are copied into a new list, so the collection held in the properties is
            // neither changed nor kept.
            List<String> columns = new ArrayList<>((Collection<String>) props.get("columns_list"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Collection groupIds = (Collection) props.get("group_ids");
            if (groupIds != null && !groupIds.isEmpty()) {
                // The group members become an IN list on RESOURCE_ID; when no group has members,
                // groupMembers gives [-1], which keeps that list from being empty.
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), groupMembers(groupIds).toArray(), QueryConstants.IN));
            }
            Long loginID = toLong(props.get("login_id"));
            if (!RBDAUtil.hasUserAllDeviceScopeGroup(loginID, false)) {
                // The join goes onto the query now, while its criteria joins the combined filter
                // that is set on the query at the end.
                query.addJoin(RBDAUtil.getUserDeviceMappingJoin("Resource", "RESOURCE_ID"));
                criteria = criteria.and(RBDAUtil.getUserDeviceMappingCriteria(loginID));
            }
            // Any criteria the query came with, such as a platform filter, are kept and ANDed with
            // these instead of being replaced.
            query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));

            // The path is serverHome/mdm/export/<customer>/LocationReport_<request>.csv; for
            // example, customer 5 and request 42 give .../mdm/export/5/LocationReport_42.csv, and
            // rerunning the same request overwrites that file.
            File report = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "mdm" + File.separator + "export"
                    + File.separator + customerID + File.separator + "LocationReport_" + exportRequestID + ".csv");
            // Creates the customer's folder when needed, before the file is opened for writing.
            report.getParentFile().mkdirs();
            int rows = writeReport(query, columns, report);

            String title = I18N.getMsg("mdm.inv.geoLocation.report.title");
            MailDetails mail = new MailDetails(ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress"),
                    String.join(",", (Collection<String>) props.get("EMAIL_IDS")));
            mail.subject = title;
            // The device count from writeReport is passed as the message argument of the mail
            // body.
            mail.bodyContent = I18N.getMsg("mdm.inv.geoLocation.with_address.report.mail_body", rows);
            mail.attachment = new String[]{report.getCanonicalPath()};
            // The mail is only queued here, so DONE marks the mail as queued, not as delivered.
            ApiFactoryProvider.getMailSettingAPI().addToMailQueue(mail, 0);
            ExportRequestDetailsHandler.updateExportRequestStatus(customerID, userID, DONE, LOCATION_WITH_ADDRESS_EXPORT_TYPE, exportRequestID);
            LOGGER.log(Level.INFO, "Location report {0} of customer {1}: {2} devices written to {3}", new Object[]{exportRequestID, customerID, rows, report});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Location report " + exportRequestID + " of customer " + customerID + " failed", ex);
            try {
                ExportRequestDetailsHandler.updateExportRequestStatus(customerID, userID, FAILED, LOCATION_WITH_ADDRESS_EXPORT_TYPE, exportRequestID);
            } catch (Exception statusEx) {
                LOGGER.log(Level.SEVERE, "Cannot mark location report " + exportRequestID + " failed", statusEx);
            }
        }
    }

    /** The devices that are members of the groups (CustomGroupMemberRel); -1 alone when none is. */
    private static List<Long> groupMembers(Collection groupIds) throws Exception {
        // Ids are converted one by one because the collection may hold strings or numbers.
        List<Long> groups = new ArrayList<>();
        for (Object groupId : groupIds) {
            groups.add(toLong(groupId));
        }
        DataObject members = DataAccess.get("CustomGroupMemberRel", new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groups.toArray(), QueryConstants.IN));
        List<Long> memberIds = new ArrayList<>();
        for (Iterator rows = members.getRows("CustomGroupMemberRel"); rows.hasNext(); ) {
            Long member = (Long) ((Row) rows.next()).get("MEMBER_RESOURCE_ID");
            // A device that belongs to several of the groups is listed once.
            if (!memberIds.contains(member)) {
                memberIds.add(member);
            }
        }
        // Keeps the IN list built from this result from being empty when no group has members.
        if (memberIds.isEmpty()) {
            memberIds.add(-1L);
        }
        return memberIds;
    }

    /** Writes the header (each column's report name) and a line a device; gives the number of devices. */
    private static int writeReport(SelectQuery query, List<String> columns, File report) throws Exception {
        // Times are formatted in the server's default time zone; for example, 0 ms gives
        // 1970-01-01 00:00:00 when that zone is UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int rows = 0;
        // The resources close in reverse order (data set, then connection, then writer), also when
        // a row fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(report), StandardCharsets.UTF_8);
             Connection connection = RelationalAPI.getInstance().getConnection();
             DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
            List<String> header = new ArrayList<>();
            for (String column : columns) {
                // Header labels come from i18n keys built from the column name; for example,
                // latLong reads mdm.inv.geoLocation.report.latLong.
                header.add(I18N.getMsg("mdm.inv.geoLocation.report." + column));
            }
            writeLine(writer, header);
            while (dataSet.next()) {
                Object latitude = dataSet.getValue("latitude");
                Object longitude = dataSet.getValue("longitude");
                // A row counts as located only when both coordinates are present; otherwise
                // latLong and map_url stay empty.
                boolean located = latitude != null && longitude != null;
                List<String> line = new ArrayList<>();
                for (String column : columns) {
                    switch (column) {
                        case "latLong":
                            // For example, latitude 12.9 and longitude 77.6 give "12.9, 77.6" here
                            // and geo:12.9,77.6 for map_url.
                            line.add(located ? latitude + ", " + longitude : "");
                            break;
                        case "map_url":
                            line.add(located ? "geo:" + latitude + "," + longitude : "");
                            break;
                        case "address":
                            line.add("");
                            break;
                        case "last_located_time":
                        case "last_contact":
                            Object time = dataSet.getValue(column);
                            // Times are held as epoch milliseconds, and any Number type is
                            // accepted.
                            line.add(time == null ? "" : dateFormat.format(new Date(((Number) time).longValue())));
                            break;
                        default:
                            Object value = dataSet.getValue(column);
                            // Other columns are read by their alias, which the builder sets to the
                            // report column's name.
                            line.add(value == null ? "" : value.toString());
                    }
                }
                writeLine(writer, line);
                rows++;
            }
        }
        return rows;
    }

    private static void writeLine(Writer writer, List<String> cells) throws Exception {
        StringBuilder line = new StringBuilder();
        for (String cell : cells) {
            if (line.length() > 0) {
                line.append(',');
            }
            // Every cell is quoted and any inner quote doubled, so commas and quotes survive; for
            // example, a"b is written as "a""b".
            line.append('"').append(cell.replace("\"", "\"\"")).append('"');
        }
        // Each line ends in CRLF.
        writer.write(line.append("\r\n").toString());
    }

    private static Long toLong(Object value) {
        // Throws NumberFormatException for text that is not a whole number.
        return value == null ? null : Long.valueOf(value.toString());
    }
}

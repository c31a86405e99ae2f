/*
 * Builds the header model for a self-service portal usage PDF report: the title, logo path, time
 * zone, export time, an effective-from line, a filter block and, for users who manage all
 * computers, a savings summary. fetchModel starts from the parent's model map and gathers values
 * from the PDF meta, the request's PDF data, SSPUsageReportService and lookup utilities. The
 * filter block is one StringBuilder that the remote-office line and then getDurationFilter append
 * to, in that order. getWidgetData turns each summary widget into one display string.
 */
package com.me.dc.softwaredeployment.reports.pdf.template.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.utils.I18N;
import com.me.dc.softwaredeployment.api.v1.service.SSPUsageReportService;
import com.me.dc.softwaredeployment.core.SSPUsageReportUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class SSPInfoDataProvider extends TemplateDataProvider {

    /**
     * Reads customerID from the view's PDF meta but loginID and filters from the passed context's
     * PDF data, then adds its keys to the parent's model map. summaryData is set only for
     * all-computers users, and effectiveFromDate only when an enabled date exists.
     */
    @Override
    public Object fetchModel(final PDFViewContext viewContext, final HashMap templateConfig) throws PDFException {
        try {
            HashMap model = (HashMap) super.fetchModel(viewContext, templateConfig);
            HashMap meta = getPdfTemplate().getViewContext().getPdfMeta();
            HashMap pdfData = viewContext.getPdfData();

            SSPUsageReportService sspUsageReportService = new SSPUsageReportService();
            // A missing customerID or loginID becomes -1. customerID must already be a Long, while
            // loginID arrives as a String and is parsed.
            long customerID = meta.containsKey("customerID") ? (Long) meta.get("customerID") : -1l;
            long loginId = pdfData.containsKey("loginID") ? Long.parseLong((String) pdfData.get("loginID")) : -1l;
            String logoPath = CustomerInfoUtil.getInstance().getLogoPath(customerID);
            String timezone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID();
            Date generateDate = new Date();
            long dateValue = generateDate.getTime();
            String date = SYMClientUtil.getExportTimeString(dateValue);

            StringBuilder sspFilterInfo = new StringBuilder();

            //collecting ssp effective data
            HashMap sspEnabledDate = sspUsageReportService.getSSPReportsEnabledDate();
            String sspEnableDateStr = (String) sspEnabledDate.get("enabledDate");
            // The effective-from line is added only for a non-empty enabled date.
            if (!sspEnableDateStr.isEmpty()) {
                model.put("effectiveFromDate", I18N.getMsg("dc.sd.ssp.dashboard.effective_from") + " : " + sspEnableDateStr + "\n");
            }

            //branch filter
            if (pdfData.containsKey("roFilter")) {
                String roFilter = (String) pdfData.get("roFilter");
                // The regex strips leading and trailing whitespace and commas before splitting, so
                // " ,1,2, " becomes "1,2" and then the list ["1","2"].
                List roList = new ArrayList<>(Arrays.asList(roFilter.replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
                sspFilterInfo.append(I18N.getMsg("dc.sd.ssp.dashboard.remote_office") + " : " + getBranchOfficeNames(roList) + "\n");
            } else {
                // Without a roFilter key the remote-office line reads "All".
                sspFilterInfo.append(I18N.getMsg("dc.sd.ssp.dashboard.remote_office") + " : " + "All" + "\n");
            }
            //duration filter
            getDurationFilter(pdfData, sspFilterInfo);

            Object packageID = pdfData.get("packageID");
            String packageName = "";
            String title = "";
            // A packageID gives a package-specific title and, below, package-specific summary
            // data. Otherwise the general title and the overall summary are used.
            if(packageID != null){
                packageName = SWPackageUtil.getInstance().getPackageName(Long.parseLong(packageID.toString()));
                title = I18N.getMsg("dc.sd.ssp.dashboard.ssp_analytics_of_pack", new Object[]{packageName});
            }else{
                title = I18N.getMsg("dc.reports.selfserviceportal_roi");
            }

            boolean isManagingAllComp = DCCoreUserHandler.isUserManagingAllComputers(loginId);
            // Only users who manage all computers get the savings summary, so summaryData is
            // absent from the model for everyone else.
            if (isManagingAllComp) {
                //collecting ssp overall summary
                List<HashMap> widgetData = null;
                if(packageID != null){
                    widgetData = sspUsageReportService.getOverallSummaryPackagewise(customerID,Long.parseLong(packageID.toString()));

                }else{
                    widgetData = sspUsageReportService.getOverallSummary(customerID);
                }
                // Each of the three types is looked up separately in the same widget list returned
                // by the service.
                String timeData = getWidgetData(widgetData, "time");
                String costData = getWidgetData(widgetData, "cost");
                String ticketsData = getWidgetData(widgetData, "tickets");
                //creating summary information
                String summaryData = new String();
                summaryData += I18N.getMsg("dc.sd.ssp.dashboard.time_saved") + " : " + timeData + "\n";
                summaryData += I18N.getMsg("dc.sd.ssp.dashboard.cost_saved") + " : " + costData + "\n";
                summaryData += I18N.getMsg("dc.sd.ssp.dashboard.ticket_saved") + " : " + ticketsData + "\n";
                model.put("summaryData", summaryData);
            }

            model.put("logoPath", logoPath);
            model.put("timezone", timezone);
            model.put("date", date);
            model.put("title", title);
            // Stored as the StringBuilder itself rather than a String.
            model.put("filterData", sspFilterInfo);
            return model;
        } catch (Exception ex) {
            // Any failure, including parse or lookup errors, is wrapped so callers see only
            // PDFException.
            throw new PDFException("Exception in fetching model for report info template", ex);
        }
    }

    /**
     * Loads the BranchOfficeDetails rows whose IDs are in the list and joins their names with
     * commas. For names A and B the loop builds "A,B," and the trim gives "A,B". No matching rows
     * give an empty string.
     */
    private String getBranchOfficeNames(List roFilter) throws Exception {
        String branchNames = new String();
        Criteria branchIDs = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roFilter.toArray(), QueryConstants.IN);
        DataObject branchDO = DataAccess.get("BranchOfficeDetails", branchIDs);
        List<Properties> branchOfficeData = DBUtil.getListfromDataObject(branchDO, "BranchOfficeDetails");
        for (Properties branchProp : branchOfficeData) {
            branchNames += branchProp.get("BRANCH_OFFICE_NAME") + ",";
        }
        // Drops the comma left after the last name.
        if (!branchNames.isEmpty()) {
            branchNames = branchNames.substring(0, branchNames.length() - 1);
        }
        return branchNames;
    }

    /**
     * Appends "From : " and "To : " lines, formatted as "MMM d,yyyy" in the user's time zone. With
     * a durationFilter, both ends come from SSPUsageReportUtils for the parsed integer list.
     * Without one, the start comes from the list [3] and the end is the current time.
     */
    private void getDurationFilter(HashMap pdfData, StringBuilder sspFilterInfo) {
        SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d,yyyy");
        sdf.setTimeZone(ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone());
        String fromDate = "";
        String toDate = "";
        if (pdfData.containsKey("durationFilter")) {
            Object durationFromFilter = pdfData.get("durationFilter");
            // Uses the same comma-trimming regex as the remote-office filter. Each remaining token
            // must parse as an integer.
            List<String> durationFilterList = durationFromFilter == null ? null : new ArrayList<>(Arrays.asList(((String) durationFromFilter).replaceAll("(^(\\s*?\\,+)+\\s?)|(^\\s+)|(\\s+$)|((\\s*?\\,+)+\\s?$)", "").split(",")));
            List<Integer> durationList = durationFilterList == null ? null : durationFilterList.stream().map(e -> Integer.parseInt(e)).collect(Collectors.toList());
            Long durationFromTime = null;
            Long durationToTime = null;
            durationFromTime = sspUsageReportUtils.getStartTimeForFilter(durationList);
            fromDate = sdf.format(new Date(durationFromTime));
            durationToTime = sspUsageReportUtils.getEndTimeForFilter(durationList);
            toDate = sdf.format(new Date(durationToTime));
        } else {
            List<Integer> durationList = new ArrayList<>();
            durationList.add(3);
            Long durationFromTime = sspUsageReportUtils.getStartTimeForFilter(durationList);
            fromDate = sdf.format(new Date(durationFromTime));
            // In the default case the end date is now, not a value from getEndTimeForFilter.
            toDate = sdf.format(new Date());
        }
        sspFilterInfo.append("From : " + fromDate + "\n");
        sspFilterInfo.append("To : " + toDate + "\n");
    }

    /**
     * Finds the first widget whose "type" matches case-insensitively and formats its "data" map.
     * An unmatched type leaves an empty map.
     */
    private String getWidgetData(List<HashMap> widgetData, String type) {
        String displayInfo = "";
        Map data = new HashMap<>();
        for (Map map : widgetData) {
            if (((String) map.get("type")).equalsIgnoreCase(type)) {
                data = (Map) map.get("data");
                break;
            }
        }
        if (type.equalsIgnoreCase("time")) {
            // Writes each entry as "value key ", so {"hours":"5"} gives "5 hours ". The order
            // follows the map's iteration order.
            Iterator<Map.Entry<String, String>> itr = data.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> entry = itr.next();
                displayInfo += entry.getValue() + " " + entry.getKey() + " ";
            }
        } else if (type.equalsIgnoreCase("cost")) {
            // A missing symbol becomes "", so cost 120 with currency USD gives "120  USD". With
            // symbol "$" it gives "120 $ USD".
            String symbol = data.containsKey("symbol") ? (String) data.get("symbol") : "";
            displayInfo = data.get("cost") + " " + symbol + " " + data.get("currency");
        } else if (type.equalsIgnoreCase("tickets")) {
            displayInfo = data.get("count").toString();
        }
        return displayInfo;
    }

}

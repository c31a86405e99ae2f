/*
 * Formats cells and headers for several SSP report tables, choosing behaviour first by the view's
 * unique id and then by the column alias. It turns action codes into words and durations in
 * seconds into minute and second text. UTC launch timestamps are reparsed into epoch milliseconds
 * for Utils.getTime, and the ROI cost and time-saved totals become text through RoiCostSSPSettings
 * and SSPUsageReportUtils. Percentage columns divide each row's count by a total stored in the
 * request attributes as "maxValue" or "sumValue", so whatever builds the view must set that
 * attribute before cells render.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.softwaredeployment.api.v1.service.RoiCostSSPSettings;
import com.me.dc.softwaredeployment.core.SSPUsageReportUtils;
import com.me.devicemanagement.framework.server.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SSPUsageReportTransformer extends DefaultTransformer {
    /**
     * Shared by renderCell, which uses it for the cost total, and by renderHeader, which uses it
     * for the currency label; both look up settings for the current customer.
     */
    private RoiCostSSPSettings roiCostSSPSettings = new RoiCostSSPSettings();
    /**
     * Supplies cost text, time text and the most-installed percentage.
     */
    private SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();
    /**
     * Hides the package id column in every view this transformer serves; all other columns fall
     * back to the parent's decision.
     */
    @Override
    protected boolean checkIfColumnRendererable(final TransformerContext tableContext) throws Exception {
        final String columnalias = tableContext.getPropertyName();

        if (columnalias.equalsIgnoreCase("SWPackage.PACKAGE_ID")) {
            return false;
        }
        return super.checkIfColumnRendererable(tableContext);
    }
    /**
     * Does not call the parent renderCell; it only writes VALUE or PAYLOAD for the aliases matched
     * below and leaves other cells' rendered attributes as they are.
     */
    @Override
    public void renderCell(final TransformerContext tableContext) throws Exception {
        final String viewIdName=tableContext.getViewContext().getUniqueId();
        final String colAlias = tableContext.getPropertyName();
        HashMap colProp = tableContext.getRenderedAttributes();
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        // Export mode needs the parameter to equal "true", ignoring case; the export then gets
        // plain text where the screen relies on the payload.
        boolean isExport = (request.getParameter("isExport")!=null) && request.getParameter("isExport").equalsIgnoreCase("true");
        if (viewIdName.equalsIgnoreCase("SSPUsageReport")) {
            if (colAlias.equalsIgnoreCase("SSPUsageReport.ACTION_TYPE")) {
                // The value is parsed through toString, so it may arrive as a number or as text; a
                // code that matches none of the three constants leaves VALUE unchanged.
                Integer actionType = Integer.parseInt(tableContext.getAssociatedPropertyValue("SSPUsageReport.ACTION_TYPE").toString());
                if (actionType == SSPUsageReportUtils.installAction) {
                    colProp.put("VALUE", "Install");
                } else if (actionType == SSPUsageReportUtils.reinstallAction) {
                    colProp.put("VALUE", "Reinstall");
                } else if (actionType == SSPUsageReportUtils.uninstallAction) {
                    colProp.put("VALUE", "Uninstall");
                }
            } else if (colAlias.equalsIgnoreCase("SSPUsageReport.ACTION_DURATION")) { //Formatting the duration 
                // The duration is in seconds: 125 gives 2 minutes and 5 seconds, rendered as "2
                // mins 5 secs"; 61 gives "1 min 1 sec"; 60 gives "1 min" with no seconds part.
                Long actionDuration = (Long) tableContext.getAssociatedPropertyValue("SSPUsageReport.ACTION_DURATION");
                String duration = "";
                Long minutes = actionDuration / 60;
                Long seconds = actionDuration % 60;
                if (minutes != 0) {
                    duration += minutes == 1 ? (minutes + " min") : (minutes + " mins");
                }
                if (seconds != 0) {
                    // A space separates the two parts only when a minute part was already written.
                    duration += (minutes != 0) ? " " : "";
                    duration += seconds == 1 ? (seconds + " sec") : (seconds + " secs");
                }
                // A zero duration would otherwise leave an empty string.
                if (minutes == 0 && seconds == 0) {
                    duration = "0 sec";
                }
                colProp.put("VALUE", duration);
            } else if (colAlias.equalsIgnoreCase("SWPackage.PACKAGE_NAME")) {
                // State 2 reaches the client as the isDeleted flag in the payload.
                int packageState = (int) tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_STATE");
                boolean isDeleted = false;
                if (packageState == 2) {
                    isDeleted = true;
                }
                JSONObject payload = new JSONObject();
                payload.put("isDeleted", isDeleted);
                colProp.put("PAYLOAD", payload);

                // Only the export gets the raw package name as VALUE; the on-screen cell is driven
                // by the payload.
                if (isExport) {
                    colProp.put("VALUE", tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_NAME").toString());
                }
            } else if (colAlias.equalsIgnoreCase("SSPUsageReport.ACTION_LAUNCH_TIME")) {
                String timeStamp = tableContext.getAssociatedPropertyValue("SSPUsageReport.ACTION_LAUNCH_TIME").toString(); //Action_Launch_Time is stored in UTC 
                // The pattern expects a fractional-second suffix, and the explicit UTC zone makes
                // the epoch value independent of the server's default zone.
                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                sd.setTimeZone(TimeZone.getTimeZone("UTC"));
                long timeinMillis = sd.parse(timeStamp).toInstant().toEpochMilli();
                // Utils.getTime converts the epoch milliseconds into the display string.
                String dateStr = Utils.getTime(timeinMillis);
                colProp.put("VALUE", dateStr);
            }
        } else if (viewIdName.equalsIgnoreCase("SSPRoiSummary")) {
            if (colAlias.equalsIgnoreCase("SSPRoiSummary.TOTAL_COST_SAVED")) {
                Long totalTimeSaved = (Long) tableContext.getAssociatedPropertyValue("SSPRoiSummary.TOTAL_TIME_SAVED");
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // The cost is derived from the saved time and the current customer's ROI settings.
                Double totalCostSaved = roiCostSSPSettings.getTotalCostForCustomer(customerId, totalTimeSaved);
                String finalCost = "--";
                // A zero or negative cost shows "--"; otherwise costToString supplies the number
                // and, when present, a symbol appended after a space.
                if (totalCostSaved > 0) {
                    HashMap costData = sspUsageReportUtils.costToString(totalCostSaved);
                    finalCost = costData.get("cost").toString();
                    finalCost = costData.containsKey("symbol") ? ((finalCost) + " " + costData.get("symbol").toString()) : finalCost;
                }
                colProp.put("VALUE", finalCost);
            } else if (colAlias.equalsIgnoreCase("SSPRoiSummary.TOTAL_TIME_SAVED")) {
                Long totalTimeSaved = (Long) tableContext.getAssociatedPropertyValue(colAlias);
                // Each map entry is written as value then key plus a space, in insertion order,
                // and the trim drops the last space; for example, entries {"a"→1, "b"→2} would
                // give "1a 2b".
                LinkedHashMap timeData = sspUsageReportUtils.secondsToString(totalTimeSaved, 3);
                String finalTime = new String();
                Set set = timeData.entrySet();
                Iterator i = set.iterator();
                while (i.hasNext()) {
                    Map.Entry me = (Map.Entry) i.next();
                    finalTime += String.valueOf(me.getValue()) + String.valueOf(me.getKey()) + " ";
                }
                finalTime = finalTime.trim();
                colProp.put("VALUE", finalTime);
            }
        } else if (viewIdName.equalsIgnoreCase("SSPUserInstallationSummary")) {
            if (colAlias.equalsIgnoreCase("SSPUserInstallationSummary.Percentage")) {
                // The count is divided by maxValue and scaled to a percent, so 3 out of 8 gives
                // 37.5.
                Long maxValue = (Long) tableContext.getViewContext().getRequest().getAttribute("maxValue");
                Long count = (Long) tableContext.getAssociatedPropertyValue("SSPUserInstallationSummary.UserInstalledCount");
                Double percentage = ((count) / (maxValue.doubleValue())) * 100;
                // Rounding goes through the Double's decimal string, so HALF_UP acts on the
                // printed digits: 12.345 becomes 12.35.
                Double roundValue = new BigDecimal(Double.toString(percentage)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                colProp.put("VALUE", roundValue);
            }
        } else if (viewIdName.equalsIgnoreCase("SSPPackageInstallationSummary")) {
            if (colAlias.equalsIgnoreCase("SSPPackageInstallationSummary.Percentage")) {
                // This is the same computation as the user summary, using the per-package
                // installed count.
                Long maxValue = (Long) tableContext.getViewContext().getRequest().getAttribute("maxValue");
                Long count = (Long) tableContext.getAssociatedPropertyValue("SSPPackageInstallationSummary.PkgInstalledCount");
                Double percentage = ((count) / (maxValue.doubleValue())) * 100;
                Double roundValue = new BigDecimal(Double.toString(percentage)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                colProp.put("VALUE", roundValue);
            }
        } else if (viewIdName.equalsIgnoreCase("SSPMostInstalledPackages")) {
            if (colAlias.equalsIgnoreCase("SSPMostInstalledPackages.Percentage")) {
                Long sumValue = (Long) tableContext.getViewContext().getRequest().getAttribute("sumValue");
                Long count = (Long) tableContext.getAssociatedPropertyValue("SSPMostInstalledPackages.InstalledCount");
                // Here the divisor is the request's sumValue, and calculatePercentage does the
                // division.
                Double percentage = sspUsageReportUtils.calculatePercentage(count, sumValue);
                Double roundValue = new BigDecimal(Double.toString(percentage)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                colProp.put("VALUE", roundValue);
            }
        }
    }
    /**
     * Every header gets the display name as VALUE; only the ROI summary's cost column adds the
     * customer's currency, so the name "Total Cost" with currency X gives "Total Cost (X)".
     */
    @Override
    public void renderHeader(TransformerContext tableContext) {
        String viewIdName=tableContext.getViewContext().getUniqueId();
        final String colAlias = tableContext.getPropertyName();
        HashMap colProp = tableContext.getRenderedAttributes();
        String displayName = tableContext.getDisplayName();
        if (viewIdName.equalsIgnoreCase("SSPRoiSummary")) {
            if (colAlias.equalsIgnoreCase("SSPRoiSummary.TOTAL_COST_SAVED")) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                String currency = roiCostSSPSettings.getRoiCurrencyForCustomer(customerId);
                // An empty currency string leaves the plain display name.
                if (!currency.isEmpty()) {
                    colProp.put("VALUE", displayName + " (" + currency + ")");
                } else {
                    colProp.put("VALUE", displayName);
                }
            } else {
                colProp.put("VALUE", displayName);
            }
        } else {
            colProp.put("VALUE", displayName);
        }
    }
}

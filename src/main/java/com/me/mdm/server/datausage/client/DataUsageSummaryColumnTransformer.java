/*
 * Formats the cells of a data-usage summary table and decides which of its columns are shown,
 * based on the "isView" request parameter. checkIfColumnRendererable hides the domestic and
 * roaming columns in view calls and hides GROUP_NAME otherwise. renderCell matches the column
 * alias, writes a display string to "VALUE" and, for most columns, a JSON "PAYLOAD" with a
 * cellValue and often a status label. The helpers scale raw amounts, round percentages and map
 * percentages to the labels "exceeded", "nearing", "safe" or "none". Other values from the same
 * row (unit, percentages, resource ID) are read through getAssociatedPropertyValue.
 */
package com.me.mdm.server.datausage.client;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUsageSummaryColumnTransformer extends DefaultTransformer {


@Override
protected boolean checkIfColumnRendererable(TransformerContext tableContext)
        throws Exception {
    String isView = tableContext.getViewContext().getRequest().getParameter("isView");
    // Boolean.parseBoolean yields true only for "true" in any case, so a missing or other value
    // means a non-view call.
    Boolean isViewCall = isView != null ? Boolean.parseBoolean(isView): false;
    String columnAlias = tableContext.getPropertyName();
    // In view calls these four columns are dropped because the TotalUsagePercentage cell carries
    // the domestic and roaming breakdown in its otherUsages payload instead.
    if (isViewCall && (columnAlias.equalsIgnoreCase("DomesticUsage") || columnAlias.equalsIgnoreCase("DomesticUsagePercentage") || columnAlias.equalsIgnoreCase("RoamingUsage") || columnAlias.equalsIgnoreCase("RoamingUsagePercentage") ) ) {
        return false;
    }
    // The group name column is shown only in view calls, where renderCell resolves it from the
    // request's device group map.
    if (!isViewCall && columnAlias.equalsIgnoreCase("GROUP_NAME")) {
        return false;
    }
    return super.checkIfColumnRendererable(tableContext);
}

@Override
public void renderCell(TransformerContext tableContext) throws Exception {
    // This is the renderer's attribute map, so each put below directly sets what the cell
    // displays.
    HashMap columnProperties = tableContext.getRenderedAttributes();
    String columnAlias = tableContext.getPropertyName();
    Object data = tableContext.getPropertyValue();
    String isView = tableContext.getViewContext().getRequest().getParameter("isView");
    Boolean isViewCall = isView != null ? Boolean.parseBoolean(isView): false;
    // A null or empty billing cycle is shown as "--".
    if (columnAlias.equalsIgnoreCase("DataTrackingPolicy.BILLING_CYCLE")) {
        if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
            columnProperties.put("VALUE", data);
        }
        else
        {
            columnProperties.put("VALUE", "--");
        }
    }
    // Unlike the other columns, the device name keeps the raw value, so an empty or null name
    // reaches both the payload and VALUE as-is.
    if (columnAlias.equalsIgnoreCase("ManagedDeviceExtn.NAME")) {
        JSONObject payload = new JSONObject();
        if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
            payload.put("cellValue", data.toString());
        }
        else
        {
            payload.put("cellValue",data);
        }
        columnProperties.put("PAYLOAD", payload);
        columnProperties.put("VALUE", data);
    }
    // The status depends only on whether a count is present, not on its size, so any non-empty
    // count is tagged "exceeded".
    if (columnAlias.equalsIgnoreCase("ExceededDeviceCount")) {
        JSONObject payload = new JSONObject();
        if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
            payload.put("cellValue", data.toString());
            payload.put("status", "exceeded");
            columnProperties.put("VALUE", data.toString());
        }
        else {
            payload.put("cellValue", "--");
            payload.put("status", "none");
            columnProperties.put("VALUE", "--");
        }
        columnProperties.put("PAYLOAD", payload);
    }
    if (columnAlias.equalsIgnoreCase("NearingDeviceCount")) {
        JSONObject payload = new JSONObject();
        if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
            payload.put("cellValue", data.toString());
            payload.put("status", "nearing");
            columnProperties.put("VALUE", data.toString());

        }
        else {
            payload.put("cellValue", "--");
            payload.put("status", "none");
            columnProperties.put("VALUE", "--");
        }
        columnProperties.put("PAYLOAD", payload);
    }
    if (columnAlias.equalsIgnoreCase("TotalBound")) {
        // The limit comes from the row's TotalBound value and is labelled using the row's
        // TotalUnit.
        data = getLimitConfigured((Double) tableContext.getAssociatedPropertyValue("TotalBound"), tableContext);
        columnProperties.put("VALUE", data);
    }

    if (columnAlias.equalsIgnoreCase("TotalUsagePercentage") || columnAlias.equalsIgnoreCase("DomesticUsagePercentage") || columnAlias.equalsIgnoreCase("RoamingUsagePercentage")) {
        JSONObject payload = new JSONObject();

        // Keep the numeric percentage, because data is replaced by a formatted string next and the
        // status label needs the number.
        Double dataUsage = (Double) data;

        // For example, 85.4567 becomes "85.46%" with status "nearing", and a null value becomes
        // "--" with status "none".
        data = getDataUsageInPercentage((Double) data);

        payload.put("cellValue", data);
        payload.put("status", getColorLabelForPercentage(dataUsage));

        // Only the total percentage cell in a view call gets the breakdown, matching the columns
        // hidden in checkIfColumnRendererable.
        if (isViewCall && columnAlias.equalsIgnoreCase("TotalUsagePercentage")) {
            JSONArray otherUsages = new JSONArray();

            Double domesticDataUsagePercentage = (Double) tableContext.getAssociatedPropertyValue("DomesticUsagePercentage");
            // Each breakdown entry is added only when its percentage is present; its amount is
            // scaled by getDataUsage and its status comes from the percentage.
            if (domesticDataUsagePercentage != null) {
                JSONObject domesticUsagePayload = new JSONObject();

                Double domesticDataUsage = (Double) tableContext.getAssociatedPropertyValue("DomesticUsage");

                domesticUsagePayload.put("dataUsed", getDataUsage(domesticDataUsage, tableContext));
                domesticUsagePayload.put("status", getColorLabelForDataUsed(domesticDataUsagePercentage));
                domesticUsagePayload.put("displayKey", I18N.getMsg("mdm.data_domestic_usage"));

                otherUsages.put(domesticUsagePayload);
            }

            Double roamingUsagePercentage = (Double) tableContext.getAssociatedPropertyValue("RoamingUsagePercentage");
            if (roamingUsagePercentage != null) {
                JSONObject roamingUsagePayload = new JSONObject();

                Double roamingDataUsage = (Double) tableContext.getAssociatedPropertyValue("RoamingUsage");

                roamingUsagePayload.put("dataUsed", getDataUsage(roamingDataUsage, tableContext));
                roamingUsagePayload.put("status", getColorLabelForDataUsed(roamingUsagePercentage));
                roamingUsagePayload.put("displayKey", I18N.getMsg("mdm.data.roaming_usage"));

                otherUsages.put(roamingUsagePayload);
            }
            // The otherUsages key is left out entirely when neither breakdown is available.
            if (otherUsages.length() > 0) {
                payload.put("otherUsages", otherUsages);
            }
        }
        columnProperties.put("PAYLOAD", payload);
        columnProperties.put("VALUE", data.toString());
    }

    if (columnAlias.equalsIgnoreCase("TotalUsage") || columnAlias.equalsIgnoreCase("DomesticUsage") || columnAlias.equalsIgnoreCase("RoamingUsage")) {
        JSONObject payload = new JSONObject();

        // The status of an amount cell comes from the matching percentage column of the same row,
        // not from the amount itself.
        Double dataUsage = null;

        if (columnAlias.equalsIgnoreCase("TotalUsage")) {
            dataUsage = (Double) tableContext.getAssociatedPropertyValue("TotalUsagePercentage");
        }
        else if (columnAlias.equalsIgnoreCase("DomesticUsage")) {
            dataUsage = (Double) tableContext.getAssociatedPropertyValue("DomesticUsagePercentage");
        }
        else if (columnAlias.equalsIgnoreCase("RoamingUsage")) {
            dataUsage = (Double) tableContext.getAssociatedPropertyValue("RoamingUsagePercentage");
        }

        // For example, 1500 becomes "1.5" followed by the GB label, and a null amount becomes
        // "--".
        data = getDataUsage((Double) data, tableContext);

        payload.put("cellValue", data);
        payload.put("status", getColorLabelForDataUsed(dataUsage));

        columnProperties.put("PAYLOAD", payload);
        columnProperties.put("VALUE", data.toString());

    }

    // Total data used gets a formatted amount but no status label; null or empty values show "--".
    if (columnAlias.equalsIgnoreCase("TotalDataUsed")) {
        if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
            JSONObject payload = new JSONObject();

            data = getDataUsage((Double) data, tableContext);
            payload.put("cellValue", data);

            columnProperties.put("PAYLOAD", payload);
            columnProperties.put("VALUE", data);
        }
        else {
            JSONObject payload = new JSONObject();

            payload.put("cellValue", "--");

            columnProperties.put("PAYLOAD", payload);
            columnProperties.put("VALUE", "--");
        }
    }

    if (columnAlias.equalsIgnoreCase("GROUP_NAME")) {
        // The request must carry a "DEVICE_GROUP_MAP" attribute keyed by Long resource ID, because
        // the map is read without a null check; rows absent from it show "--".
        HashMap hashMap = (HashMap) tableContext.getViewContext().getRequest().getAttribute("DEVICE_GROUP_MAP");
        Long resourceId = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");

        String groupName = (String) hashMap.get(resourceId);

        if (groupName != null) {
            columnProperties.put("VALUE", groupName);
        }
        else {
            columnProperties.put("VALUE", "--");
        }
    }
}

/**
 * Unit 1 gives megabytes and unit 2 gives gigabytes; a null limit or any other unit falls through
 * to "--".
 */
private String getLimitConfigured(Double limit,TransformerContext transformerContext) {
    Integer unit = (Integer) transformerContext.getAssociatedPropertyValue("TotalUnit");
    if (limit != null && !MDMStringUtils.isEmpty(limit.toString())) {
        switch (unit) {
            case 1:
                // The number and the unit label are separated by a tab, for example "5.0", a tab,
                // then the GB label for limit 5.0 and unit 2.
                return limit + "\t"+ "" + I18N.getMsg("dc.common.MB");
            case 2:
                return limit + "\t" +"" +  I18N.getMsg("dc.common.GB");
            }
        }
    return "--";
}
/**
 * Thresholds: 100 or more is "exceeded", 80 up to below 100 is "nearing", anything lower
 * (including negatives) is "safe", and null is "none".
 */
private String getColorLabelForPercentage(Double dataUsagePercentage)
{
    if(dataUsagePercentage!=null && !MDMStringUtils.isEmpty(dataUsagePercentage.toString()))
    {
        if(dataUsagePercentage>=100)
        {
            return "exceeded";
        }
        else if(dataUsagePercentage>=80 && dataUsagePercentage<100)
        {

            return "nearing";
        }
        else
        {
            return "safe";
        }
    }
    return "none";
}

/**
 * Uses the same thresholds as getColorLabelForPercentage, applied to the usage percentage of an
 * amount column.
 */
private String getColorLabelForDataUsed(Double dataUsagePercentage) {
    if(dataUsagePercentage!=null && !MDMStringUtils.isEmpty(dataUsagePercentage.toString()))
    {
        if(dataUsagePercentage>=100)
        {
            return "exceeded";
        }
        else if(dataUsagePercentage>=80 && dataUsagePercentage<100)
        {
            return "nearing";
        }
        else {
            return "safe";
        }
    }
    return "none";
}

private String getDataUsageInPercentage(Double usage) {
    // The separators are fixed to '.' and ',' so that Double.parseDouble can read back the
    // formatted text whatever the default locale is.
    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
    otherSymbols.setDecimalSeparator('.');
    otherSymbols.setGroupingSeparator(',');
    DecimalFormat decimalFormat = new DecimalFormat("0.00", otherSymbols);

    // Rounding to two decimals and then parsing back drops trailing zeros, so 50 gives "50.0%" and
    // 12.3456 gives "12.35%".
    return (usage != null && !MDMStringUtils.isEmpty(usage.toString())) ? (Double.parseDouble(decimalFormat.format(usage)) + "%"): "--";
}

/**
 * Scales the amount by factors of 1000, treating values under 1000 as megabytes, then values under
 * a million as gigabytes, and the rest as terabytes.
 */
private String getDataUsage(Double data, TransformerContext transformerContext) {
    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
    otherSymbols.setDecimalSeparator('.');
    otherSymbols.setGroupingSeparator(',');
    DecimalFormat decimalFormat = new DecimalFormat("0.00", otherSymbols);

    if (data != null && !MDMStringUtils.isEmpty(data.toString())) {
        // For example, 2,500,000 is divided twice to 2.5 and returned as "2.5" followed by the TB
        // label.
        if (data >= 1000) {
            data = data / 1000;
            if (data >= 1000) {
                data = data / 1000;
                data = Double.parseDouble(decimalFormat.format(data));
                return data + I18N.getMsg("mdm.data.TB");
            }
            else {
                data = Double.parseDouble(decimalFormat.format(data));
                return data + I18N.getMsg("dc.common.GB");
            }
        }
        else {
            // No space is added between the number and the unit label, unlike getLimitConfigured,
            // which uses a tab.
            data = Double.parseDouble(decimalFormat.format(data));
            return data + I18N.getMsg("dc.common.MB");
        }
    }
    return "--";
}
}

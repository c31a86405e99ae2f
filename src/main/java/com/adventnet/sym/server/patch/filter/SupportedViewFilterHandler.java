/*
 * Turns one view-filter request on a patch column into a query Criteria, or null when no filter
 * applies. Column details come from PatchFilterUtil by column ID, and the resolved alias picks the
 * branch. Status and updated-time columns adjust the values or add a clause before or after
 * calling DCViewFilterUtil. The superseded column builds its Criteria directly, and any other
 * alias leaves the result null. Any exception is printed and the Criteria built so far is
 * returned.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class SupportedViewFilterHandler implements DCViewFilterHandler {

    @Override
    public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        Criteria criteria = null;
        JSONObject dcViewFilterCriteriaJSON = new JSONObject();
        String dataType = null;
        String tableName = null;
        String columnName = null;
        String comparator = null;
        String customComparator = null;
        List searchVal = null;
        String searchValue1 = null;
        String searchValue2 = null;
        try {
            String columnID = dcViewFilterCriteria.getColumnID().toString();
            if (columnID != null && columnID != "") {
                // The returned JSON must carry the dataType, tableName and columnName keys, since
                // they are read below once an alias resolves.
                dcViewFilterCriteriaJSON = PatchFilterUtil.getInstance().getColumnDetails(columnID);
            }
            // An empty or null alias skips every branch, so the method returns null and no filter
            // is applied.
            String columnName_db_alias = PatchFilterUtil.getInstance().getColumnAliasName(dcViewFilterCriteriaJSON);
            if (columnName_db_alias != null && columnName_db_alias != "") {
                dataType = dcViewFilterCriteriaJSON.get("dataType").toString();
                tableName = dcViewFilterCriteriaJSON.get("tableName").toString();
                columnName = dcViewFilterCriteriaJSON.get("columnName").toString();

                comparator = dcViewFilterCriteria.getComparator();
                customComparator = dcViewFilterCriteria.getCustomComparator();
                //To get the selected value/list which has to be filtered
                searchVal = dcViewFilterCriteria.getSearchValue();
                // For getting the Search Values - Start
                if (searchVal != null && !searchVal.isEmpty()) {
                    // For "between" the first two values are the range bounds. Any other
                    // comparator joins all values with "$@$", so ["a","b"] becomes "a$@$b". This
                    // overwrites the single value read here.
                    searchValue1 = (String) searchVal.get(0);
                    if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                        searchValue2 = (String) searchVal.get(1);
                    } else {
                        searchValue1 = (String) searchVal.stream().collect(Collectors.joining("$@$"));
                    }
                }
                // For getting the Search Values - End
                if ("CustomerPatchStatus.STATUS_ID".equals(columnName_db_alias) || "cps.STATUS_ID".equals(columnName_db_alias)) {
                    // The joined string is split back into the separate selections so single
                    // values can be remapped and counted.
                    String[] searchVals_spilt = searchValue1.split(Pattern.quote("$@$"));
                    Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                    // The remapping below only runs when the customer's PATCH_APPROVAL setting is
                    // off: "null" becomes "-1", then "211" becomes "null". For example,
                    // ["null","211"] becomes ["-1","null"].
                    boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
                    if (!isManualApprovedEnabled) {
                        for (int i = 0; i < searchVals_spilt.length; i++) {
                            if (String.valueOf(searchVals_spilt[i]).equals("null")) {
                                searchVals_spilt[i] = "-1";
                            }
                            if (searchVals_spilt[i].equals("211")) {
                                searchVals_spilt[i] = "null";
                            }
                        }
                        // The string is rejoined only when the remap ran, so the generic filter
                        // sees the remapped values.
                        searchValue1 = String.join("$@$", searchVals_spilt);
                    }
                    // A lone "null" selection is turned into an IS NULL match on
                    // CustomerPatchStatus.STATUS_ID rather than passed on as text. Exactly three
                    // selections fall through both cases and leave the criteria null, so no status
                    // filter is applied.
                    if (searchVals_spilt.length == 1 && searchVals_spilt[0].equals("null")) {
                        criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
                    } else if (searchVals_spilt.length != 3) {
                        criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    }
                } else if ("CustomerPatchStatus.UPDATED_TIME".equals(columnName_db_alias)) {
                    // This clause always excludes rows whose UPDATED_TIME is null, whether or not
                    // the date filter itself produced a Criteria.
                    Criteria nullfilterCriteria = new Criteria(Column.getColumn("CustomerPatchStatus", "UPDATED_TIME"), null, QueryConstants.NOT_EQUAL);
                    Criteria dateCriteriais = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, searchValue1, searchValue2);
                    if(dateCriteriais!=null){
                        criteria = dateCriteriais.and(nullfilterCriteria);
                    }
                    else{
                        criteria= nullfilterCriteria;
                    }
                } else if ("Patch.ISSUPERCEDED".equals(columnName_db_alias)) {
                    Criteria isSupercededCriteria = null;
                    Criteria isPatchScanCreteria = null;
                    Criteria noSuperCededCreteria = null;
                    // Only a single selection builds a filter here. Choosing both "0" and "1", or
                    // any value other than these two, leaves the criteria null.
                    String[] values = searchValue1.split(Pattern.quote("$@$"));
                    if (values.length == 1) {
                        // "0" requires all three: ISSUPERCEDED = 0, PMPatchType.STATUS not 6, and
                        // SUPERCEDEDBY either "NA" or matched against the empty string with
                        // comparator code 0.
                        if (searchValue1.equals("0")) {
                            isSupercededCriteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(0), QueryConstants.EQUAL);
                            isPatchScanCreteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(6), QueryConstants.NOT_EQUAL);
                            noSuperCededCreteria = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), "NA", QueryConstants.EQUAL);
                            noSuperCededCreteria = noSuperCededCreteria.or(Column.getColumn("Patch", "SUPERCEDEDBY"), "", 0);
                            isSupercededCriteria = isSupercededCriteria.and(isPatchScanCreteria).and(noSuperCededCreteria);
                            if(criteria != null)
                            {
                                criteria = criteria.and(isSupercededCriteria);
                            }
                            else{
                                criteria = isSupercededCriteria;
                            }
                        } else if (searchValue1.equals("1")) {
                            isSupercededCriteria = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), Integer.valueOf(1), QueryConstants.EQUAL);
                            isPatchScanCreteria = new Criteria(Column.getColumn("PMPatchType", "STATUS"), Integer.valueOf(6), QueryConstants.EQUAL);
                            noSuperCededCreteria = new Criteria(Column.getColumn("Patch", "SUPERCEDEDBY"), "NA", QueryConstants.NOT_EQUAL);
                            noSuperCededCreteria = noSuperCededCreteria.and(Column.getColumn("Patch", "SUPERCEDEDBY"), "", 1);
                            isSupercededCriteria = isSupercededCriteria.or(isPatchScanCreteria).or(noSuperCededCreteria);
                            if(criteria != null)
                            {
                                criteria = criteria.and(isSupercededCriteria);
                            }
                            else{
                                criteria = isSupercededCriteria;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Failures are only printed, so the caller gets whatever Criteria was set before the
            // exception, often null.
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * An empty string means no native SQL fragment is added for this filter.
     */
    @Override
    public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
        //No action required for Query view
        return "";
    }

}

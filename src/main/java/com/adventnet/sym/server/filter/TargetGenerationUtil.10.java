package com.adventnet.sym.server.filter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

    /*
     * Function to set the value isTargetRemoved for all relevant entries in the singleFilterComponent
     * Params : singleFilterComponent - The main JSONArray object containing single target row objects
     * collection_type - Int representing the type of collection mapping
     * isTechMapWithCG - boolean representing when the collection is for tech and also has assigned custom groups.
     * Return : None
     */
    private static void markMovedTargetsInvalid(JSONArray singleFilterComponent, int collection_type, boolean isTechMapWithCG) throws JSONException, DataAccessException {
        ArrayList<Long> mainTargetResIDList = new ArrayList<Long>();
        ArrayList<Long> computersResIDList = new ArrayList<Long>();
        ArrayList<Long> usersResIDList = new ArrayList<Long>(); 
        int mainTargetClass = -1;
        for (int i = 0; i < singleFilterComponent.length(); i++) { //looping through each single target object
            JSONObject singleTargetRow = singleFilterComponent.getJSONObject(i).getJSONObject("singleTargetRow");
            JSONObject rowProps = singleTargetRow.getJSONObject("rowProperties");
            JSONArray rowValues = singleTargetRow.getJSONArray("rowValues");
            int targetType = rowProps.getInt("targetType");
            if (!(targetType == 8 || targetType == 9|| targetType == 3 || targetType == 2 || targetType == 20)) { //skip to next object if it is not one of the handled target types
                continue;
            }
            if (rowProps.getBoolean("isMainTarget")) { //gather the res Ids if it is the main target row
                if (targetType == 3 || targetType == 2) { //If the main target is a custom group or branch office add it to the relevant list
                    mainTargetClass = targetType;
                    for (int j = 0; j < rowValues.length(); j++) {
                        JSONObject singleVal = rowValues.getJSONObject(j);
                        // The flag is compared through toString, so both a Boolean true and the
                        // string "true" count as removed. This method itself always writes the
                        // string form.
                        if (singleVal.has("isTargetRemoved") && singleVal.get("isTargetRemoved").toString().equalsIgnoreCase("true")) { //skip if this object value has already been removed (invalid entry)
                            continue;
                        }
                        // The cast throws ClassCastException if idValue is stored as a number.
                        // isNumeric accepts only plain digits, so signed or decimal ids are
                        // skipped. A digit string too long for a long still makes Long.valueOf
                        // throw NumberFormatException.
                        String idValueStr = (String) singleVal.get("idValue");
                        if(StringUtils.isNumeric(idValueStr)) {
                            mainTargetResIDList.add(Long.valueOf(idValueStr));
                        }
                    }
                } else { // If the main target is of any other type, there can be no moved targets hence we can exit the loop
                    // Rows after the first main row of another type are never gathered, so all
                    // lists stay as collected so far. A later main row of type 2 or 3 overwrites
                    // mainTargetClass, and the ids of both main rows end up in one list.
                    break;
                }
            } else {
                if (targetType == 8||targetType==20) { // if the target is computer or mobile device
                    for (int j = 0; j < rowValues.length(); j++) {
                        JSONObject singleVal = rowValues.getJSONObject(j);
                        if (singleVal.has("isTargetRemoved") && singleVal.get("isTargetRemoved").toString().equalsIgnoreCase("true")) {
                            continue;
                        }
                        String idValueStr = (String) singleVal.get("idValue");
                        if (StringUtils.isNumeric(idValueStr)) {
                            computersResIDList.add(Long.valueOf(idValueStr));
                        }
                    }
                } else if(targetType == 9 && collection_type == 2 && !isTechMapWithCG) { // If the target is a user and there are no custom groups
                    for (int j = 0; j < rowValues.length(); j++) {
                        JSONObject singleVal = rowValues.getJSONObject(j);
                        if (singleVal.has("isTargetRemoved") && singleVal.get("isTargetRemoved").toString().equalsIgnoreCase("true")) {
                            continue;
                        }
                        String idValueStr = (String) singleVal.get("idValue");
                        if(StringUtils.isNumeric(idValueStr)) {
                            usersResIDList.add(Long.valueOf(idValueStr));
                        }
                    }
                }
            }
        }
        // No query runs unless at least one usable id came from a main row of type 2 or 3.
        if (!mainTargetResIDList.isEmpty()) {//if main target is present
            if (mainTargetClass == 2 && !computersResIDList.isEmpty()) { //if main target is a branch office and computers are present
                SelectQuery query = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
                query.addSelectColumn(new Column("BranchMemberResourceRel", "RESOURCE_ID"));
                query.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
                Criteria compCriteria = new Criteria(new Column("BranchMemberResourceRel", "RESOURCE_ID"), computersResIDList.toArray(), 8);
                Criteria roCriteria = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), mainTargetResIDList.toArray(), 9);
                query.setCriteria(compCriteria.and(roCriteria));
                DataObject compResDO = SyMUtil.getPersistence().get(query);
                // A null or empty result means no member matched, and nothing is marked.
                if(compResDO != null && !compResDO.isEmpty()) {
                    Iterator iter = compResDO.getRows("BranchMemberResourceRel");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        Long compResID = (Long) row.get("RESOURCE_ID");
                        // The cost is every returned row times every target row times its values.
                        // Values that are already removed are not skipped, so marking one again is
                        // harmless.
                        for (int i = 0; i < singleFilterComponent.length(); i++) { //looping through target rows and for values invalidate values that match the computer resource id's present
                            JSONObject singleTargetRow = singleFilterComponent.getJSONObject(i).getJSONObject("singleTargetRow");
                            JSONObject rowProps = singleTargetRow.getJSONObject("rowProperties");
                            if (rowProps.getBoolean("isMainTarget") || !(rowProps.getInt("targetType") == 8 || rowProps.getInt("targetType") == 20)) {
                                continue;
                            }
                            JSONArray rowValues = singleTargetRow.getJSONArray("rowValues");
                            for (int j = 0; j < rowValues.length(); j++) {
                                JSONObject singleVal = rowValues.getJSONObject(j);
                                String idValueStr = (String) singleVal.get("idValue");
                                if(StringUtils.isNumeric(idValueStr)) {
                                    Long resID = Long.valueOf(idValueStr);
                                    // compareTo compares the numeric values. == on two Long
                                    // objects would compare references and could miss equal ids.
                                    if (resID.compareTo(compResID) == 0) {
                                        singleVal.put("isTargetRemoved", "true");
                                        // Only the first matching value in each row is marked. A
                                        // duplicate id later in the same row stays valid.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                
            } else if (mainTargetClass == 3) { //if main target is a custom group
                // targetTypeToCheck stays -1, and the query is skipped, when the list for the
                // chosen case is empty.
                int targetTypeToCheck = -1; //set the target type according to the collection mapped
                if (collection_type == 1 && !computersResIDList.isEmpty()) {
                    targetTypeToCheck = 1;
                } else if (collection_type == 2 && !isTechMapWithCG && !usersResIDList.isEmpty()) {
                    targetTypeToCheck = 2;
                } else if (collection_type == 2 && isTechMapWithCG && !computersResIDList.isEmpty()) {
                    targetTypeToCheck = 1;
                }
                if (targetTypeToCheck != -1) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
                    query.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
                    query.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
                    Criteria compCriteria = new Criteria(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), computersResIDList.toArray(), 8);
                    Criteria roCriteria = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), mainTargetResIDList.toArray(), 9);
                    query.setCriteria(compCriteria.and(roCriteria));
                    DataObject compResDO = SyMUtil.getPersistence().get(query);
                    if (compResDO != null && !compResDO.isEmpty()) {
                        Iterator iter = compResDO.getRows("CustomGroupMemberRel");
                        while(iter.hasNext())
                        {
                            Row r = (Row) iter.next();
                            Long compResID = (Long) r.get("MEMBER_RESOURCE_ID");
                            for (int i = 0; i < singleFilterComponent.length(); i++) { //looping through target rows and for values invalidate values that match the computer resource id's present
                                JSONObject singleTargetRow = singleFilterComponent.getJSONObject(i).getJSONObject("singleTargetRow");
                                JSONObject rowProps = singleTargetRow.getJSONObject("rowProperties");
                                if (rowProps.getBoolean("isMainTarget") || !(rowProps.getInt("targetType") == targetTypeToCheck)) {
                                    continue;
                                }
                                JSONArray rowValues = singleTargetRow.getJSONArray("rowValues");
                                for (int j = 0; j < rowValues.length(); j++) {
                                    JSONObject singleVal = rowValues.getJSONObject(j);
                                    String idValueStr = (String) singleVal.get("idValue");
                                    if(StringUtils.isNumeric(idValueStr)) {
                                        Long resID = Long.valueOf(idValueStr);
                                        if (resID.compareTo(compResID) == 0) {
                                            singleVal.put("isTargetRemoved", "true");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

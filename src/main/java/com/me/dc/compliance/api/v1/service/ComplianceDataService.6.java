package com.me.dc.compliance.api.v1.service;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceDataService {

    private static final Logger logger = Logger.getLogger(ComplianceDataService.class.getName());

    /**
     * Builds the benchmark list for one resource within a group: "resourceName", "cgName" and
     * "benchmarks", a list of per-profile maps. For every filter parameter the string "undefined"
     * is handled like null. Any exception is logged and the map is returned as filled so far, so
     * callers must allow for a missing "benchmarks" key.
     */
    public HashMap<String, Object> getProfilesDataForRes(Long grpResourceId, Long resourceId, Long customerId, String filter, String app_filter, String scan_status,
            Long platformId) {
        HashMap<String, Object> benchmarkList = new HashMap<>();
        List<HashMap<String, Object>> benchmarkJSON = new ArrayList<>();
        try{
            // A resource id with no row makes the following read fail. That ends in the catch
            // block with no "benchmarks" entry.
            DataObject resDo = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));
            Row resDoFirstRow = resDo.getFirstRow("Resource");
            String resName = (String) resDoFirstRow.get("NAME"); 
            benchmarkList.put("resourceName", resName);

            // The group is looked up in the same Resource table as the member resource, and its
            // name is reported as "cgName".
            DataObject cgDo = DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), grpResourceId, 0));
            Row cgDoFirstRow = cgDo.getFirstRow("Resource");
            String cgName = (String) cgDoFirstRow.get("NAME"); 
            benchmarkList.put("cgName", cgName);

            // The collection id is derived from the group once and reused for every profile's
            // result and rule lookups.
            Long collectionId = getCollectionIdFromCG(grpResourceId);
            // The returned map must hold both "xccdf" and "oval" lists, even if empty. Both are
            // cast and checked for emptiness without a null check.
            HashMap profilesList = getProfilesForCG(grpResourceId, resourceId, customerId);
            ArrayList xccdfList = (ArrayList) profilesList.get("xccdf");
            ArrayList ovalList = (ArrayList) profilesList.get("oval");

            //To fetch xccdfProfiles
            if (!xccdfList.isEmpty()) {
                SelectQuery xccdfProfilesQuery = new SelectQueryImpl(Table.getTable("XCCDFProfileMetaData"));
                xccdfProfilesQuery.addJoin(new Join("XCCDFProfileMetaData", "XCCDFPolicyToProfiles", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 2));
                xccdfProfilesQuery.addJoin(new Join("XCCDFPolicyToProfiles","CISPolicyDetails",new String[]{"POLICYID"},new String[]{"POLICYID"}, 2));
                // Restricts to the group's XCCDF profile ids and to policies for the requested
                // platform. Because of the joins, a profile without a policy mapping and policy
                // details does not appear.
                xccdfProfilesQuery.setCriteria(new Criteria(Column.getColumn("XCCDFProfileMetaData", "PROFILE_ID"), xccdfList.toArray(),8).and(new Criteria(Column.getColumn("CISPolicyDetails", "OSPLATFORM_ID"),platformId,0)));
                // Selecting every column of all three joined tables keeps the mapping and policy
                // rows in the result. The per-profile lookups of XCCDFPolicyToProfiles and
                // CISPolicyDetails below depend on this.
                xccdfProfilesQuery.addSelectColumn(Column.getColumn(null, "*"));

                DataObject dataObject1 = SyMUtil.getPersistence().get(xccdfProfilesQuery);

                if (!dataObject1.isEmpty()) {
                    Iterator xccdfItr = dataObject1.getRows("XCCDFProfileMetaData");
                    ArrayList profileIds = (ArrayList) DBUtil.getColumnValuesAsList(dataObject1.getRows("XCCDFProfileMetaData"), "PROFILE_ID");
                    HashMap rulesMap = new HashMap<>();
                    // Rules are fetched once for all profile ids in this result rather than per
                    // profile. Without a rule filter rulesMap stays empty, and no "rules" entry is
                    // ever added.
                    if(filter != null && !filter.contentEquals("undefined")) {
                        rulesMap = getRulesForProfile(profileIds,grpResourceId,collectionId,resourceId,filter,app_filter); 
                    }
                    
                    while (xccdfItr.hasNext()) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        Row xccdfRow = (Row) xccdfItr.next();
                        Long profileId = (Long) xccdfRow.get("PROFILE_ID");
                        // Each profile is resolved to the policy row fetched with it by the query
                        // above. No second database read is made.
                        Row xccdfPolicyDetailsRow = dataObject1.getRow("XCCDFPolicyToProfiles", new Criteria(Column.getColumn("XCCDFPolicyToProfiles", "PROFILE_ID"), profileId, 0));
                        Long policyId = (Long) xccdfPolicyDetailsRow.get("POLICYID");
                        Row cisPolicyDetailsRow = dataObject1.getRow("CISPolicyDetails", new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), policyId, 0));
                        String policyName = (String) cisPolicyDetailsRow.get("POLICYNAME");
                        policyName = policyName.replaceAll("_"," ");
                        String title = (String) xccdfRow.get("TITLE");
                        // Underscores become spaces and the part before "-xccdf.xml" prefixes the
                        // profile title. For example, policy "Win_Server-xccdf.xml" with title
                        // "Level 1" gives "Win Server Level 1".
                        title = policyName.split("-xccdf.xml")[0]+" "+title;
                        String scapType = (String) cisPolicyDetailsRow.get("SCAPTYPE");

                        hashMap.put("profileId", profileId);
                        // Both XCCDF and OVAL entries are tagged with profile type 1. The same
                        // type is passed to getResultGraphDataForProfile.
                        hashMap.put("profileType",1);
                        hashMap.put("title", title);
                        hashMap.put("scapType", scapType);
                        // The branches below read "scan", "result" and "status" from this map.
                        // "status" is itself a map holding "percentage".
                        HashMap<String, Object> resultDataMap = getResultGraphDataForProfile(resourceId, collectionId, profileId,1);
                        // A specific scan_status only admits "YET_TO_SCAN" or "SCAN_COMPLETED".
                        // Any other value leaves this profile out of the list.
                        if (scan_status != null && !scan_status.contentEquals("undefined") && !scan_status.contentEquals("ALL")) {
                            if(scan_status == null && scan_status.contentEquals("undefined") || (scan_status.contentEquals("YET_TO_SCAN"))) {
                                // Not-yet-scanned profiles are listed only when both app_filter
                                // and filter are unset or "ALL". They never carry a "rules" entry.
                                if(resultDataMap.get("scan").equals("YET_TO_SCAN") &&  (app_filter == null || app_filter.contentEquals("undefined") || app_filter.contentEquals("ALL")) && (filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))) {
                                    hashMap.put("result", resultDataMap.get("result"));
                                    hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    benchmarkJSON.add(hashMap);
                                }
                            }
                            else if(scan_status == null && scan_status.contentEquals("undefined") || (scan_status.contentEquals("SCAN_COMPLETED"))) {
                                // An app_filter of "0" lists only completed profiles whose result
                                // is "NA", and only when no specific rule filter is given.
                                if(app_filter != null && !app_filter.contentEquals("undefined") && app_filter.equals("0")) {
                                    if(resultDataMap != null && resultDataMap.size()>0 && resultDataMap.get("result").equals("NA") && resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                        if(filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL")) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                            benchmarkJSON.add(hashMap);
                                        }
                                    }  
                                }
                                else if ((app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.contentEquals("ALL"))) {
                                    if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.equals("0")) {
                                        if(resultDataMap.get("result") == "NA")
                                            continue;
                                        // Without result data, "result" falls back to the
                                        // profile's rule count and the percentage is reported as
                                        // 0.
                                        if(resultDataMap!=null && resultDataMap.size()>0) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        }
                                        else {
                                            // To fetch xccdf rule count
                                            String result = getxccdfRuleCount(profileId);
                                            hashMap.put("result", result);
                                            hashMap.put("successPercentage", 0);
                                        }
                                        if(filter != null && !filter.contentEquals("undefined")) {
                                            if(resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                                ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                                hashMap.put("rules",rules);
                                                // With a rule filter, a profile with no matching
                                                // rules is dropped unless the filter is "ALL". In
                                                // that case it is listed with a null "rules" entry.
                                                if(rules == null && !(filter.equals("ALL")))
                                                    continue;
                                            }
                                            else
                                                continue;
                                        }
                                        else if(filter != null && !resultDataMap.get("scan").equals("SCAN_COMPLETED"))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                                else {
                                    // This branch covers app_filter null, "undefined" or "ALL".
                                    // The rule-filter handling below matches the specific-app
                                    // branch above.
                                    if(resultDataMap.get("result") != "NA" || filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL") || filter.contentEquals("undefined")) {
                                        if(resultDataMap!=null && resultDataMap.size()>0) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        }
                                        else {
                                            // To fetch xccdf rule count
                                            String result = getxccdfRuleCount(profileId);
                                            hashMap.put("result", result);
                                            hashMap.put("successPercentage", 0);
                                        }
                                        if(filter != null && !filter.contentEquals("undefined")) {
                                            if(resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                                ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                                hashMap.put("rules",rules);
                                                if(rules == null && !(filter.equals("ALL")))
                                                    continue;
                                            }
                                            else
                                                continue;
                                        }
                                        else if(filter != null && !resultDataMap.get("scan").equals("SCAN_COMPLETED"))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                            }
                        } else {
                            // No scan-status restriction applies here: scan_status is null,
                            // "undefined" or "ALL". The same three app_filter cases follow,
                            // without checks on the "scan" value.
                            if(app_filter != null && !app_filter.contentEquals("undefined") && app_filter.equals("0")) {
                                if(resultDataMap != null && resultDataMap.size()>0 && resultDataMap.get("result").equals("NA")) {
                                    if(filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))
                                    {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                            }
                            else if ((app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.contentEquals("ALL"))) {
                                if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.equals("0")) {
                                    if(resultDataMap.get("result") == "NA")
                                        continue;
                                    if(resultDataMap!=null && resultDataMap.size()>0) {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    }
                                    else {
                                        // To fetch xccdf rule count
                                        String result = getxccdfRuleCount(profileId);
                                        hashMap.put("result", result);
                                        hashMap.put("successPercentage", 0);
                                    }
                                    // Unlike the scan-status branch, rules are attached here
                                    // whatever the scan state of the profile.
                                    if(filter != null && !filter.contentEquals("undefined")) {
                                        ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                        hashMap.put("rules",rules);
                                        if(rules == null && !(filter.equals("ALL")))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                    else
                                        benchmarkJSON.add(hashMap);
                                }
                            }
                            else {
                                if(resultDataMap.get("result") != "NA" || filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL") || filter.contentEquals("undefined")) { 
                                    if(resultDataMap!=null && resultDataMap.size()>0) { 
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    }
                                    else {
                                        // To fetch xccdf rule count
                                        String result = getxccdfRuleCount(profileId);
                                        hashMap.put("result", result);
                                        hashMap.put("successPercentage", 0);
                                    }
                                    if(filter != null && !filter.contentEquals("undefined")) {
                                        ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                        hashMap.put("rules",rules);
                                        if(rules == null && !(filter.equals("ALL")))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    } 
                                    else
                                        benchmarkJSON.add(hashMap);
                                }
                            }
                        }
                    }
                }
            }
            //To fetch ovalProfiles
            if (!ovalList.isEmpty()) {
                SelectQuery cisPolicyDetailsQuery = new SelectQueryImpl(Table.getTable("CISPolicyDetails"));
                cisPolicyDetailsQuery.setCriteria(new Criteria(Column.getColumn("CISPolicyDetails", "POLICYID"), ovalList.toArray(), 8));
                cisPolicyDetailsQuery.addSelectColumn(Column.getColumn("CISPolicyDetails", "*"));

                DataObject dataObject1 = SyMUtil.getPersistence().get(cisPolicyDetailsQuery);

                if (!dataObject1.isEmpty()) {
                    Iterator ovalItr = dataObject1.getRows("CISPolicyDetails");
                    // The ids handed to getRulesForProfile here are policy ids, so rulesMap is
                    // keyed by policy id.
                    ArrayList profileIds = (ArrayList) DBUtil.getColumnValuesAsList(dataObject1.getRows("CISPolicyDetails"), "POLICYID");
                    HashMap rulesMap = new HashMap<>();
                    if(filter != null && !filter.contentEquals("undefined")) {
                        rulesMap = getRulesForProfile(profileIds,grpResourceId,collectionId,resourceId,filter,app_filter); 
                    }
     
                    while (ovalItr.hasNext()) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        Row cisPolicyDetailsRow = (Row) ovalItr.next();
                        Long profileId = (Long) cisPolicyDetailsRow.get("POLICYID");
                        String policyName = (String) cisPolicyDetailsRow.get("POLICYNAME");
                        policyName = policyName.replaceAll("_"," ");
                        // Underscores become spaces and the "-oval.xml" suffix is cut off. For
                        // example, "Win_Server-oval.xml" becomes "Win Server", which is the whole
                        // title.
                        policyName = policyName.split("-oval.xml")[0];
                        String scapType = (String) cisPolicyDetailsRow.get("SCAPTYPE");

                        hashMap.put("profileId", profileId);
                        // Tagged with type 1 like the XCCDF entries, so consumers cannot tell the
                        // two apart by this field; "scapType" carries the policy's own type.
                        hashMap.put("profileType",1);
                        hashMap.put("title", policyName);
                        hashMap.put("scapType", scapType);
                        HashMap<String, Object> resultDataMap = getResultGraphDataForProfile(resourceId, collectionId, profileId,1);
                        // The filtering below mirrors the XCCDF loop step for step. A change to
                        // the rules there usually needs the same change here.
                        if (scan_status != null && !scan_status.contentEquals("undefined") && !scan_status.contentEquals("ALL")) {
                            if(scan_status == null && scan_status.contentEquals("undefined") || (scan_status.contentEquals("YET_TO_SCAN"))) {
                                if(resultDataMap.get("scan").equals("YET_TO_SCAN") && (app_filter == null || app_filter.contentEquals("undefined") || app_filter.contentEquals("ALL")) && (filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))) {
                                    hashMap.put("result", resultDataMap.get("result"));
                                    hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    benchmarkJSON.add(hashMap);
                                }
                            }
                            else if(scan_status == null && scan_status.contentEquals("undefined") || (scan_status.contentEquals("SCAN_COMPLETED"))) {
                                // An app_filter of "0" lists only completed policies whose result
                                // is "NA", and only without a specific rule filter.
                                if(app_filter != null && !app_filter.contentEquals("undefined") && app_filter.equals("0")) {
                                    if(resultDataMap != null && resultDataMap.size()>0 && resultDataMap.get("result").equals("NA") && resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                        if(filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))
                                        {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                            benchmarkJSON.add(hashMap);
                                        }
                                    }
                                }
                                else if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.contentEquals("ALL")) {
                                    if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.equals("0")) {
                                        if(resultDataMap.get("result") == "NA")
                                            continue;
                                        if(resultDataMap!=null && resultDataMap.size()>0) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        }
                                        else {
                                            // To fetch OVAL rule count
                                            String result = getOvalRuleCount(profileId);
                                            hashMap.put("result", result);
                                            hashMap.put("successPercentage", 0);
                                        }
                                        if(filter != null && !filter.contentEquals("undefined")) {
                                            if(resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                                // A policy with no matching rules is dropped unless
                                                // the rule filter is "ALL".
                                                ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                                hashMap.put("rules",rules);
                                                if(rules == null && !(filter.equals("ALL")))
                                                    continue;
                                            }
                                            else {
                                                continue;
                                            }
                                        }
                                        else if(filter != null && !resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                            continue;
                                        }
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                                else {
                                    if(resultDataMap.get("result") != "NA" || filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL") || filter.contentEquals("undefined")) {
                                        if(resultDataMap!=null && resultDataMap.size()>0) {
                                            hashMap.put("result", resultDataMap.get("result"));
                                            hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        }
                                        else {
                                            // To fetch OVAL rule count
                                            String result = getOvalRuleCount(profileId);
                                            hashMap.put("result", result);
                                            hashMap.put("successPercentage", 0);
                                        }

                                        if(filter != null && !filter.contentEquals("undefined")) {
                                            if(resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                                ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                                hashMap.put("rules",rules);
                                                if(rules == null && !(filter.equals("ALL")))
                                                    continue;
                                            }
                                            else {
                                                continue;
                                            }
                                        }
                                        else if(filter != null && !resultDataMap.get("scan").equals("SCAN_COMPLETED")) {
                                            continue;
                                        }
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                            }
                        } else {
                            // Without a scan-status restriction, the app_filter "0" case still
                            // requires an "NA" result and no specific rule filter.
                            if(app_filter != null && !app_filter.contentEquals("undefined") && app_filter.equals("0")) {
                                if(resultDataMap != null && resultDataMap.size()>0 && resultDataMap.get("result").equals("NA")) {
                                    if(filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL"))
                                    {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                        benchmarkJSON.add(hashMap);
                                    }
                                }
                            }
                            else if ((app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.contentEquals("ALL"))) {
                                if(app_filter != null && !app_filter.contentEquals("undefined") && !app_filter.equals("0")) {
                                    if(resultDataMap.get("result") == "NA")
                                        continue;
                                    if(resultDataMap!=null && resultDataMap.size()>0) {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    }
                                    else {
                                        // To fetch OVAL rule count
                                        String result = getOvalRuleCount(profileId);
                                        hashMap.put("result", result);
                                        hashMap.put("successPercentage", 0);
                                    }
                                    if(filter != null && !filter.contentEquals("undefined")) {
                                        // As in the XCCDF loop, rules are attached here regardless
                                        // of the scan state.
                                        ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                        hashMap.put("rules",rules);
                                        if(rules == null && !(filter.equals("ALL")))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                    else
                                        benchmarkJSON.add(hashMap);
                                }
                            }
                            else {
                                if(resultDataMap.get("result") != "NA" || filter == null || filter.contentEquals("undefined") || filter.contentEquals("ALL") || filter.contentEquals("undefined")) {
                                    if(resultDataMap!=null && resultDataMap.size()>0) {
                                        hashMap.put("result", resultDataMap.get("result"));
                                        hashMap.put("successPercentage", ((HashMap) resultDataMap.get("status")).get("percentage"));
                                    }
                                    else {
                                        // To fetch OVAL rule count
                                        String result = getOvalRuleCount(profileId);
                                        hashMap.put("result", result);
                                        hashMap.put("successPercentage", 0);
                                    }
                                    if(filter != null && !filter.contentEquals("undefined")) {
                                        ArrayList rules = (ArrayList) rulesMap.get(profileId);
                                        hashMap.put("rules",rules);
                                        if(rules == null && !(filter.equals("ALL")))
                                            continue;
                                        benchmarkJSON.add(hashMap);
                                    }
                                    else
                                        benchmarkJSON.add(hashMap);
                                }
                            }
                        }
                    }
                }
            }
            // Only reached when nothing above threw, so the presence of this key marks a complete
            // result.
            benchmarkList.put("benchmarks", benchmarkJSON);
        }
        catch (Exception ex) {
            // The failure is not rethrown. The caller gets the names read so far but no
            // "benchmarks" entry.
            logger.log(Level.WARNING, "Exception while fetching resource mapped profiles list", ex);
        }
        return benchmarkList;
    }

}

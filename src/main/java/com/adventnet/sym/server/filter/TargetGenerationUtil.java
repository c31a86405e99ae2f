package com.adventnet.sym.server.filter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.core.featureflags.ConfigurationFeatureFlags;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

    private static TargetGenerationUtil targetGenUtill = null;
    private static Logger out = Logger.getLogger("ConfigLogger");

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized TargetGenerationUtil getInstance() {
        if (targetGenUtill == null) {
            targetGenUtill = new TargetGenerationUtil();
        }
        return targetGenUtill;
    }

    /**
     * Function to get targetType from filterClassID.
     *
     * @param classID the class ID
     * @return the target type from filter class id
     */
    public static int getTargetTypeFromFilterClassID(final int classID) {
        // Any class ID not listed returns 0. For example, 11 maps to 12 and 30 maps to 30. Callers
        // must treat 0 as unmapped.
        int targetType = 0;
        if (classID == 11) {
            targetType = 12;
        } else if (classID == 20) {
            targetType = 13;
        } else if (classID == 26) {
            targetType = 19;
        } else if (classID == 3) {
            targetType = 6;
        } else if (classID == 4) {
            targetType = 7;
        } else if (classID == 7) {
            targetType = 9;
        } else if (classID == 9) {
            targetType = 8;
        } else if (classID == 14) {
            targetType = 14;
        } else if (classID == 2) {
            targetType = 5;
        } else if (classID == 16) {
            targetType = 3;
        } else if (classID == 25) {
            targetType = 15;
        } else if (classID == 8) {
            targetType = 10;
        } else if (classID == 18) {
            targetType = 11;
        } else if (classID == 52) {
            targetType = 2;
        } else if (classID == 1) {
            targetType = 4;
        } else if (classID == 30) {
            targetType = 30;
        } else if (classID == 53) {
            targetType = 20;
        }
        return targetType;
    }

    /**
     * This function returns the query to get the Domain to RO Mapping
     *
     * @return SelectQuery
     */
    public SelectQuery domainROMappingQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchToDomainRel"));
        query.addJoin(new Join("BranchToDomainRel", "Resource",
                new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"},
                2));
        query.addJoin(new Join("BranchToDomainRel", "BranchOfficeDetails",
                new String[]{"BRANCH_OFFICE_ID"},
                new String[]{"BRANCH_OFFICE_ID"},
                2));
        query.addJoin(new Join("BranchToDomainRel", "ManagedDomain",
                new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"},
                2));

        // Columns are selected from each joined table so that the resulting DataObject holds rows
        // for each table.
        query.addSelectColumn(new Column("BranchToDomainRel", "BRANCH_OFFICE_ID"));
        query.addSelectColumn(new Column("BranchToDomainRel", "RESOURCE_ID"));
        query.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
        query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        query.addSelectColumn(new Column("ManagedDomain", "RESOURCE_ID"));
        return query;
    }

    public boolean isADDomain(final String domainName) {
        boolean isAD = false;
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDomain",
                new String[]{"RESOURCE_ID"},
                new String[]{"RESOURCE_ID"},
                2));
        query.addSelectColumn(new Column("ManagedDomain", "RESOURCE_ID"));
        query.addSelectColumn(new Column("ManagedDomain", "AD_DOMAIN_NAME"));
        query.addSelectColumn(new Column("ManagedDomain", "IS_AD_DOMAIN"));
        query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        query.addSelectColumn(new Column("Resource", "NAME"));
        Criteria domainNameCrit = null;
        Column domainNameCol = Column.getColumn("Resource", "NAME");
        // Matches Resource.NAME against domainName with comparator 0.
        domainNameCrit = new Criteria(domainNameCol, domainName, 0, false);
        query.setCriteria(domainNameCrit);
        DataObject resultDO = null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                Iterator managedDomains = resultDO.getRows("ManagedDomain");
                while (managedDomains.hasNext()) {
                    Row row = (Row) managedDomains.next();
                    // Each row overwrites the flag, so the last ManagedDomain row decides the
                    // result. The result is false when nothing matches or the query fails. A null
                    // IS_AD_DOMAIN throws on unboxing, the catch logs it, and the earlier value is
                    // kept.
                    isAD = (Boolean) row.get("IS_AD_DOMAIN");
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while getting isADDomain value ", ex);
        }
        return isAD;
    }

    public static JSONObject getTargetTypesList(final Long loginID, final String configType, final int platFormID) throws JSONException, DataAccessException {
        JSONObject targetTypesList = new JSONObject();
        targetTypesList.put("targetsList", getTargetNames(configType, loginID, platFormID));
        targetTypesList.put("targetMapping", getTargetMapping(configType));
        return targetTypesList;
    }

    public static JSONObject uiDataForTargetDefinition(final Long loginID, final String configType, final Integer platFormID) throws SyMException, DataAccessException, JSONException {
        return uiDataForTargetDefinition(loginID, configType, null, platFormID);
    }

    public static JSONObject uiDataForTargetDefinition(final Long loginID, final String configType, Long collCreatedTechId, final Integer platFormID) throws SyMException, DataAccessException, JSONException {
        JSONObject targetValuesList = new JSONObject();
        Criteria rbcaCri = null;
        List roInScope = null;
        List domainsInScope = null;
        Long loginScope = getLoginScope(loginID);
        boolean techMappedWithCG = false;
        // loginScope is unboxed here, so a null scope throws. Scope 2 limits results to the
        // login's branch offices, scope 1 marks a CG-mapped technician, and any other value adds
        // no scope filter.
        if (loginScope != 0) {
            if (loginScope == 2) {
                domainsInScope = new ArrayList<String>();
                roInScope = getROInScope(loginID);
                // An empty roInScope gives an IN criteria with no values.
                rbcaCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roInScope.toArray(), 8);
                if (collCreatedTechId != null) {
                    List createdTechRos = getROInScope(collCreatedTechId);
                    if (!createdTechRos.isEmpty()) {
                        // Both IN criteria must hold, so only branch offices shared by the login
                        // and the creating technician remain. If the creator has no branch
                        // offices, only the login's set is used.
                        rbcaCri = rbcaCri.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), createdTechRos.toArray(), 8));
                    }
                }
            } else if (loginScope == 1) {
                techMappedWithCG = true;
            }
        }
        // Domains without managed computers are always excluded, whatever the login scope.
        if (rbcaCri != null) {
            rbcaCri = rbcaCri.and(new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), Boolean.TRUE, 0));
        } else {
            rbcaCri = new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), Boolean.TRUE, 0);
        }
        DataObject branchDomainDetails = getBranchDomainAndPolicyDO(rbcaCri);
        JSONArray branchOfficeDomainMapping = new JSONArray(); //To hold Domain and its corresponding branch office ID
        JSONArray domainsList = new JSONArray();
        JSONArray branchOfficesList = new JSONArray();
        if (!branchDomainDetails.isEmpty()) {
            Iterator<Row> domainsIter = branchDomainDetails.getRows("ManagedDomain");
            while (domainsIter.hasNext()) {
                Row domainRow = domainsIter.next();
                JSONObject domainDetails = new JSONObject();
                Long domainResourceID = (Long) domainRow.get("RESOURCE_ID");
                Criteria domainNameCriteria = new Criteria(new Column("Resource", "RESOURCE_ID"), domainResourceID, 0);
                // This assumes every ManagedDomain row has a matching Resource row in the same
                // DataObject. If one is missing, next() throws NoSuchElementException, which is
                // not caught here.
                Row resourceRow = (Row) branchDomainDetails.getRows("Resource", domainNameCriteria).next();
                String domain = (String) resourceRow.get("NAME");
                domainDetails.put("domainName", resourceRow.get("NAME"));
                // domainsInScope is non-null only for scope 2. This check matches the branch that
                // created it, so the add cannot hit null.
                if (loginScope == 2) {
                    domainsInScope.add(domain);
                }
                Boolean isAdDomain = (Boolean) domainRow.get("IS_AD_DOMAIN");
                domainDetails.put("isADDomain", isAdDomain);
                domainDetails.put("id", resourceRow.get("RESOURCE_ID"));
                domainsList.put(domainDetails);
            }

            Iterator<Row> branchOfficesIter = branchDomainDetails.getRows("BranchOfficeDetails");
            while (branchOfficesIter.hasNext()) {
                Row branchRow = branchOfficesIter.next();
                JSONObject branchDetails = new JSONObject();
                branchDetails.put("branchID", branchRow.get("BRANCH_OFFICE_ID"));
                branchDetails.put("branchName", branchRow.get("BRANCH_OFFICE_NAME"));

                // A branch with no policy relation, or whose policy row is absent, is reported as
                // having its replication window reached.
                Boolean isRWReached = Boolean.TRUE;
                Row polToBrRel = new Row("PolicyToBranchOfficeRel");
                polToBrRel.set("BRANCH_OFFICE_ID", branchRow.get("BRANCH_OFFICE_ID"));
                // The template row matches on BRANCH_OFFICE_ID alone, and getRow returns null when
                // nothing matches.
                polToBrRel = branchDomainDetails.getRow("PolicyToBranchOfficeRel", polToBrRel);
                if (polToBrRel != null) {
                    Row policyRow = new Row("ReplicationPolicyDetails");
                    policyRow.set("POLICY_ID", polToBrRel.get("POLICY_ID"));
                    policyRow = branchDomainDetails.getRow("ReplicationPolicyDetails", policyRow);
                    if (policyRow != null) {
                        String dayOfWeek = (String) policyRow.get("REP_DAYS_OF_WEEK");
                        String windowStartTime = (String) policyRow.get("REP_WINDOW_START_TIME");
                        String windowEndTime = (String) policyRow.get("REP_WINDOW_END_TIME");
                        Integer replicationInterval = (Integer) policyRow.get("POLLING_INTERVAL");
                        isRWReached = isRepWindowReached(dayOfWeek, windowStartTime, windowEndTime, replicationInterval);
                    }
                }
                branchDetails.put("isRWReached", isRWReached);
                branchOfficesList.put(branchDetails);
            }

            //Mapping of Domain names to their corresponding branch office ID
            Iterator<Row> branchOfficeDomainIter = branchDomainDetails.getRows("BranchToDomainRel");
            while (branchOfficeDomainIter.hasNext()) {
                Row branchToDomainRow = branchOfficeDomainIter.next();
                JSONObject roDomainMapping = new JSONObject();
                roDomainMapping.put("branchID", branchToDomainRow.get("BRANCH_OFFICE_ID"));
                // getRow returns null when no Resource row matches, and the next line would then
                // throw.
                Row resourceRow = branchDomainDetails.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), branchToDomainRow.get("RESOURCE_ID"), 0));
                // This mapping uses DOMAIN_NETBIOS_NAME, while domainsList above uses NAME. A
                // consumer matching the two lists must allow for that.
                roDomainMapping.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME"));
                branchOfficeDomainMapping.put(roDomainMapping);
            }
        }
        targetValuesList.put("techMappedWithCG", techMappedWithCG);
        if (techMappedWithCG) {
            HashMap domainsListForCGTech = getDomainsListForCGTech(loginID);
            targetValuesList.put("domainsListForCGTech", domainsListForCGTech);
        }
        targetValuesList.put("branchOfficesList", branchOfficesList);
        targetValuesList.put("domainsList", domainsList);
        targetValuesList.put("branchOfficeDomainMapping", branchOfficeDomainMapping);
        targetValuesList.put("predefinedTargetValues", getTargetValues(platFormID));
        // domainsInScope stays null unless the scope is 2.
        targetValuesList.put("cgBrowseList", cgBrowseValues(loginID, configType, domainsInScope, collCreatedTechId));
        targetValuesList.put("minLengthForSearch", getMinLengthForSearchText());
        return targetValuesList;
    }

    /**
     * This function is to get the target to its possible target mapping for refine targets
     *
     * @param configType configuration type
     * @return target mapping for refine targets
     */
    public static JSONArray getTargetMapping(String configType) {
        JSONArray targetMapping = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("DTRefineTargetMapping"));
        Criteria criteria = null;
        // The feature flag chooses PRODUCT_TYPE {0, 2} when set and {0, 1} when not.
        boolean isEnterPriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
        if (isEnterPriseEdition) {
            criteria = new Criteria(new Column("DTRefineTargetMapping", "PRODUCT_TYPE"), new Integer[]{0, 2}, 8);
        } else {
            criteria = new Criteria(new Column("DTRefineTargetMapping", "PRODUCT_TYPE"), new Integer[]{0, 1}, 8);
        }

        // Only the criteria built on this line goes to the query. It drops rows whose parent
        // target is 3 and whose refine target is 4, 6, 7 or 5, and keeps every other row.
        criteria = new Criteria(new Column("DTRefineTargetMapping", "PARENT_TARGET_ID"), 3, 0).and(new Criteria(new Column("DTRefineTargetMapping", "REFINE_TARGET_ID"), new Object[]{4, 6, 7, 5}, 8)).negate();
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        DataObject resultDO = null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                // Without enterprise target filters, these domain based refine targets get refine type 2
                if (!isEnterPriseEdition) {
                    // Only rows under parent target 4 are checked, and only the listed refine
                    // targets are moved to refine type 2.
                    Criteria domainTypeCriteria = new Criteria(new Column("DTRefineTargetMapping", "PARENT_TARGET_ID"), 4, 0);
                    Iterator domainBasedRows = resultDO.getRows("DTRefineTargetMapping", domainTypeCriteria);
                    while (domainBasedRows.hasNext()) {
                        Row row = (Row) domainBasedRows.next();
                        Long targetID = (Long) row.get("REFINE_TARGET_ID");
                        // REFINE_TARGET_ID is unboxed for each comparison, so a null value throws.
                        // The catch below absorbs that and the method returns an empty array.
                        if (targetID == 6L || targetID == 7L || targetID == 8L || targetID == 9L || targetID == 5L || targetID == 3L || targetID == 20L) {
                            row.set("REFINE_TYPE", 2);
                            // updateRow changes only the in-memory DataObject. The grouping below
                            // reads these same rows, so these overrides must run before it, or the
                            // new refine types will not appear in the result.
                            resultDO.updateRow(row);
                        }
                    }
                }
                // A null configType throws here. The catch returns whatever targetMapping holds,
                // which is still empty at this point.
                if (configType.equalsIgnoreCase("User")) {
                    Criteria refineTypeCriteria = new Criteria(new Column("DTRefineTargetMapping", "REFINE_TARGET_ID"), 8, 0);
                    refineTypeCriteria = refineTypeCriteria.or(new Criteria(new Column("DTRefineTargetMapping", "REFINE_TARGET_ID"), 20, 0));
                    Iterator compRefineBasedRows = resultDO.getRows("DTRefineTargetMapping", refineTypeCriteria);
                    while (compRefineBasedRows.hasNext()) {
                        Row row = (Row) compRefineBasedRows.next();
                        Long targetID = (Long) row.get("PARENT_TARGET_ID");
                        // PARENT_TARGET_ID is unboxed against int literals. Only refine targets 8
                        // and 20 under parents 4, 2 or 3 are moved to refine type 2.
                        if (targetID == 4 || targetID == 2 || targetID == 3) {
                            row.set("REFINE_TYPE", 2);
                            resultDO.updateRow(row);
                        }
                    }
                }
                // Groups rows first by parent target, then by refine type, in the order each value
                // first appears. Two rows (parent 4, type 1, target 6) and (parent 4, type 1,
                // target 7) give one entry: {parentTargetID:4, refineTargetDetails:[{refineType:1,
                // refineTargetList:[6,7]}]}.
                Iterator targetRows = resultDO.getRows("DTRefineTargetMapping");
                ArrayList<Long> parentIDList = new ArrayList<>();
                while (targetRows.hasNext()) {
                    Row row = (Row) targetRows.next();
                    Long parentTargetID = (Long) row.get("PARENT_TARGET_ID");
                    // The list skips parent IDs that were already grouped. Its contains check is
                    // linear, so cost grows with the square of the row count.
                    if (!parentIDList.contains(parentTargetID)) {
                        parentIDList.add(parentTargetID);
                        Criteria setParentTargetIDCrit = new Criteria(new Column("DTRefineTargetMapping", "PARENT_TARGET_ID"), parentTargetID, 0);
                        Iterator rowsForGivenTargetID = resultDO.getRows("DTRefineTargetMapping", setParentTargetIDCrit);
                        JSONArray targetGroup = new JSONArray();
                        ArrayList<Integer> refineTypeList = new ArrayList<>();
                        while (rowsForGivenTargetID.hasNext()) {
                            Row rowWithTargetScope = (Row) rowsForGivenTargetID.next();
                            // Casting to int unboxes REFINE_TYPE, so a null value throws here.
                            int refineType = (int) rowWithTargetScope.get("REFINE_TYPE");
                            if (!refineTypeList.contains(refineType)) {
                                refineTypeList.add(refineType);
                                Criteria setRefineTypeCrit = new Criteria(new Column("DTRefineTargetMapping", "REFINE_TYPE"), refineType, 0);
                                setRefineTypeCrit = setParentTargetIDCrit.and(setRefineTypeCrit);
                                Iterator rowsForGivenRefineTypeAndTargetID = resultDO.getRows("DTRefineTargetMapping", setRefineTypeCrit);
                                JSONArray refineTargetList = new JSONArray();
                                while (rowsForGivenRefineTypeAndTargetID.hasNext()) {
                                    Row rowWithTargetType = (Row) rowsForGivenRefineTypeAndTargetID.next();
                                    Long refineTargetID = (Long) rowWithTargetType.get("REFINE_TARGET_ID");
                                    refineTargetList.put(refineTargetID);
                                }
                                JSONObject targetGroupObject = new JSONObject();
                                targetGroupObject.put("refineType", refineType);
                                targetGroupObject.put("refineTargetList", refineTargetList);
                                targetGroup.put(targetGroupObject);
                            }
                        }
                        JSONObject targetName = new JSONObject();
                        targetName.put("parentTargetID", parentTargetID);
                        targetName.put("refineTargetDetails", targetGroup);
                        targetMapping.put(targetName);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop early. Groups added before the failure stay in the
            // returned array.
            out.log(Level.SEVERE, "Caught exception while getting isADDomain value ", ex);
        }
        return targetMapping;
    }

}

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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigSettingsService;
import com.me.ems.framework.featureflags.UMFlags;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.activedir.ADPostUpdateActionsHandler;
import com.adventnet.sym.server.admin.SoMCustomGroupUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.dc.customgroup.core.SoMDynamicCustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.util.Hashtable;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.me.dc.configuration.core.TargetUtil;
import java.util.TreeMap;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.activedir.ADDataProvider;
import com.me.devicemanagement.framework.server.config.CollectionUtil;
import java.util.Collections;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.sym.server.admin.WANUtil;
import com.adventnet.ds.query.GroupByClause;
import java.util.LinkedHashSet;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.customgroup.core.SoMCustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.authentication.DCUserConstants;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import com.me.dc.customgroup.core.DynamicCustomGroupUtil;

public class TargetGenerationUtil extends TargetGenerationUtilCore {

    private static TargetGenerationUtil targetGenUtill = null;
	private static Logger out = Logger.getLogger("ConfigLogger");	//logger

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

    public static JSONArray getTargetNames(String configType, Long loginID, int platFormID) throws JSONException, DataAccessException {
        JSONArray targetNames = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("DTTargetsList"));
        query.addJoin(new Join("DTTargetsList", "DTTargetsScope", new String[]{"TARGET_ID"}, new String[]{"TARGET_ID"}, 2));
        // configType must not be null. Only "Computer" (any case) gives 2; every other value gives
        // 1. The same value later decides whether targets 8 and 20 are forced to targetScope 0.
        int configTypeIsNot = (configType.equalsIgnoreCase("Computer")) ? 2 : 1;
        Criteria criteria = new Criteria(new Column("DTTargetsList", "CONFIG_TYPE"), configTypeIsNot, 1);
        boolean isEnterpriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
        if (isEnterpriseEdition) {
            criteria = criteria.and(new Criteria(new Column("DTTargetsScope", "PRODUCT_TYPE"), 2, 0));
        }
        else {
            criteria = criteria.and(new Criteria(new Column("DTTargetsScope", "PRODUCT_TYPE"), 1, 0));
        }
        // Stays 0 when no loginID is given, and the per-row scope logic below then treats the
        // caller as unscoped.
        Long loginScope = 0L;
        if (loginID != null) {
            loginScope = getLoginScope(loginID);
            Criteria rbcaCriteria = null;
            // Scope 0 means no login restriction. Scopes 2 and 1 limit LOGIN_SCOPE to 0 plus the
            // login's own scope value.
            if (loginScope != 0L) {
                if (loginScope == 2L) {
                    rbcaCriteria = new Criteria(new Column("DTTargetsScope", "LOGIN_SCOPE"), new Integer[]{0, 2}, 8);
                }
                else if (loginScope == 1L) {
                    rbcaCriteria = new Criteria(new Column("DTTargetsScope", "LOGIN_SCOPE"), new Integer[]{0, 1}, 8);
                }
                criteria = criteria.and(rbcaCriteria);
            }
        }
        if (platFormID == 3) {
            Criteria mspCriteria = null;
            mspCriteria = new Criteria(new Column("DTTargetsList", "IS_ENTERPRISE_ONLY"), 1, 1);
            criteria = criteria.and(mspCriteria);
        }
        // Platform 2 drops target IDs 13 and 5. Every other platform, including 3, drops 19
        // instead.
        if (platFormID == 2) {
            Criteria osArchCriteria = null;
            osArchCriteria = new Criteria(new Column("DTTargetsList", "TARGET_ID"), 13, 1);
            Criteria siteCriteria = new Criteria(new Column("DTTargetsList", "TARGET_ID"), 5, 1);
            criteria = criteria.and(osArchCriteria).and(siteCriteria);
        }
        else {
            Criteria osArchCriteria = null;
            osArchCriteria = new Criteria(new Column("DTTargetsList", "TARGET_ID"), 19, 1);
            criteria = criteria.and(osArchCriteria);
        }

        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        Map configSetting = new HashMap();
        // On DCAPIException the failure is only logged and configSetting stays an empty map.
        try {
            configSetting = new ConfigSettingsService().getConfigSettings(customerID);
        }
        catch (DCAPIException e) {
            out.log(Level.SEVERE, "DCAPIException while fetching configuration settings for customerID = "+customerID+". ", e);
        }
        boolean isDeviceFriendlyNameEnabled = (boolean) configSetting.get("enableDeviceFriendlyName");

        // Target 20 is listed only when device friendly names are enabled for the current
        // customer.
        if (!isDeviceFriendlyNameEnabled) {
            criteria = criteria.and(new Criteria(new Column("DTTargetsList", "TARGET_ID"), 20, 1));
        }

        query.addSelectColumn(new Column(null, "*"));
        query.setCriteria(criteria);
        // The output array follows DISPLAY_ORDER, ascending.
        query.addSortColumn(new SortColumn(new Column("DTTargetsScope", "DISPLAY_ORDER"), true));

        DataObject resultDO = null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                Iterator targetRows = resultDO.getRows("DTTargetsList");
                Iterator targetScopeRows = resultDO.getRows("DTTargetsScope");
                // Rows of the two tables are paired by position, the i-th DTTargetsList row with
                // the i-th DTTargetsScope row, and the loop stops when the shorter iterator runs
                // out.
                while (targetRows.hasNext() && targetScopeRows.hasNext()) {
                    Row row = (Row) targetRows.next();
                    Row scopeRow = (Row) targetScopeRows.next();
                    Long targetID = (Long) row.get("TARGET_ID");
                    int targetScope;
                    // A scoped login only gets the target matching its own scope as a main target
                    if (loginID == null || loginScope == 0L) {
                        // With enterprise target filters on, targets 2 and 3 are never main for an
                        // unscoped login. All other targets take IS_MAIN_TARGET from the scope
                        // row.
                        if (isEnterpriseEdition) {
                            if (targetID == 2L || targetID == 3L) {
                                targetScope = 0;
                            }
                            else {
                                targetScope = (int) scopeRow.get("IS_MAIN_TARGET");
                            }
                        }
                        else {
                            targetScope = (int) scopeRow.get("IS_MAIN_TARGET");
                        }
                    }
                    else if (loginScope == 2L && targetID == 2L) {
                        targetScope = 1;
                    }
                    else if (loginScope == 1L && targetID == 3L) {
                        targetScope = 1;
                    }
                    else {
                        targetScope = 0;
                    }
                    // This runs after every branch above, so for any non-Computer config type,
                    // targets 8 and 20 are never main targets, even when IS_MAIN_TARGET or the
                    // login scope says otherwise.
                    if (configTypeIsNot == 1 && (targetID == 8L || targetID == 20L)) {
                        targetScope = 0;
                    }
                    String groupNameI18N = (String) row.get("GROUP_NAME_I18N");
                    String targetName = (String) row.get("TARGET_NAME");
                    String dispNameI18n = (String) row.get("DISPLAY_NAME_I18N");
                    int valueBrowseType = (int) row.get("VALUE_BROWSE_TYPE");
                    int displayOrder = (int) scopeRow.get("DISPLAY_ORDER");
                    boolean isADTarget = (boolean) row.get("IS_AD_TARGET");
                    JSONObject targetTypeDetails = new JSONObject();
                    // targetID, valueBrowseType and displayOrder are sent as strings, while
                    // targetScope and isADTarget keep their JSON number and boolean types.
                    targetTypeDetails.put("targetID", String.valueOf(targetID));
                    targetTypeDetails.put("targetName", targetName);
                    targetTypeDetails.put("dispNameI18n", dispNameI18n);
                    targetTypeDetails.put("valueBrowseType", String.valueOf(valueBrowseType));
                    targetTypeDetails.put("displayOrder", String.valueOf(displayOrder));
                    targetTypeDetails.put("groupName", groupNameI18N);
                    targetTypeDetails.put("targetScope", targetScope);
                    targetTypeDetails.put("isADTarget", isADTarget);
                    targetNames.put(targetTypeDetails);
                }
            }
        }
        catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while getting isADDomain value ", ex);
        }
        return  targetNames;
    }

    /**
     * Returns the BRANCH_OFFICE_ID of every UserRemoteOfficeMapping row for the login. The list is
     * empty when there are none.
     */
    public static List getROInScope(Long loginID) throws DataAccessException{
        List roList = new ArrayList();
        Row roMappingForUser = new Row("UserRemoteOfficeMapping");
        roMappingForUser.set("LOGIN_ID", loginID);
        DataObject dobj = SyMUtil.getPersistence().get("UserRemoteOfficeMapping", roMappingForUser);
        if(!dobj.isEmpty()){
            Iterator<Row> roMappingIter = dobj.getRows("UserRemoteOfficeMapping");
            while(roMappingIter.hasNext()){
                Row roMappingRow = roMappingIter.next();
                roList.add(roMappingRow.get("BRANCH_OFFICE_ID"));
            }
        }
        return roList;
    }

    /**
     * Returns the custom group IDs mapped to the login, limited by group type and category. The
     * category set is wider when static group scope is supported.
     */
    public static List getCGInScope(Long loginID) throws DataAccessException {
        List cgList = new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
        selectQuery.addJoin(new Join("UserCustomGroupMapping", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria loginIDCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, 0);
        Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), new Integer[]{1}, 8);
        Criteria categoryCriteria = null;
        if (UMFlags.isStaticGroupScopeSupported()) {
            categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{5, 1}, 8);
        }
        else {
            categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{5}, 8);
        }
        selectQuery.setCriteria(loginIDCriteria.and(groupTypeCriteria).and(categoryCriteria));
        selectQuery.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"));
        DataObject dataObject = DataAccess.get(selectQuery);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator iterator = dataObject.getRows("UserCustomGroupMapping");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long cgResourceId = (Long) row.get("GROUP_RESOURCE_ID");
                cgList.add(cgResourceId);
            }
        }
        return cgList;
    }

    public static Long getLoginScope(Long loginID) throws DataAccessException {
        Row loginExtnRow = new Row("DCLoginExtn");
        loginExtnRow.set("LOGIN_ID", loginID);
        DataObject dobj = SyMUtil.getPersistence().get("DCLoginExtn", loginExtnRow);
        // A login with no DCLoginExtn row is treated as scope 0, which callers read as
        // unrestricted.
        if (dobj.isEmpty()) {
            return 0L;
        }
        // Only the first row is read, and SCOPE is returned exactly as stored.
        Row loginScope = dobj.getFirstRow("DCLoginExtn");
        return (Long) loginScope.get("SCOPE");
    }

    /**
     * Builds one entry per target for the platform. Each entry holds its groups, and each group
     * holds the translated display names and raw values belonging to it.
     */
    public static JSONArray getTargetValues(Integer platFormID) {
         JSONArray targetValues = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("DTTargetValues"));
        query.addSelectColumn(new Column(null, "*"));
        Criteria platFormCrit = new Criteria(Column.getColumn("DTTargetValues", "PLATFORM_ID"), platFormID, 0);
        query.setCriteria(platFormCrit);
        DataObject resultDO = null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                Iterator targetRows = resultDO.getRows("DTTargetValues");
                ArrayList<Long> targetIDlist = new ArrayList<Long>();
                while (targetRows.hasNext()) {
                    Row row = (Row) targetRows.next();
                    Long targetID = (Long) row.get("TARGET_ID");
                    // Each target is emitted once, in the order its first row appears. All of its
                    // rows are then fetched from resultDO by criteria rather than read from the
                    // outer iterator.
                    if (!targetIDlist.contains(targetID)) {
                        targetIDlist.add(targetID);
                        Criteria setScopeCrit = new Criteria(new Column("DTTargetValues", "TARGET_ID"), targetID, 0);
	                    Iterator rowsForGivenTargetID = resultDO.getRows("DTTargetValues", setScopeCrit);
	                    JSONArray targetGroup = new JSONArray();
	                    ArrayList<String> groupList = new ArrayList<String>();
	                    while (rowsForGivenTargetID.hasNext()) {
	                        Row rowWithTargetScope = (Row) rowsForGivenTargetID.next();
	                        String groupNameI18N = (String) rowWithTargetScope.get("GROUP_NAME_I18N");
	                        String groupName = I18N.getMsg(groupNameI18N, new Object[0]);
	                        // groupList holds translated names, not keys. A second GROUP_NAME_I18N
	                        // key that translates to the same text is skipped, and its values do
	                        // not appear in the output.
	                        if (!groupList.contains(groupName)) {
	                            groupList.add(groupName);
	                            Criteria setGroupCrit = new Criteria(new Column("DTTargetValues", "GROUP_NAME_I18N"), groupNameI18N, 0);
	                            setGroupCrit = setGroupCrit.and(setScopeCrit);
	                            Iterator rowsForGivenTargetIDAndGroup = resultDO.getRows("DTTargetValues", setGroupCrit);
                                JSONArray targetListOfGroup = new JSONArray();
	                            while (rowsForGivenTargetIDAndGroup.hasNext()) {
	                                Row rowForGivenTargetIDAndGroup = (Row) rowsForGivenTargetIDAndGroup.next();
	                                String dispNameI18n = I18N.getMsg( (String) rowForGivenTargetIDAndGroup.get("DISPLAY_NAME_I18N") ,new Object[0]);
	                                String value = (String) rowForGivenTargetIDAndGroup.get("VALUE");
                                    JSONObject targetTypeDetails = new JSONObject();
		                            targetTypeDetails.put("dispNameI18n", dispNameI18n);
		                            targetTypeDetails.put("value", String.valueOf(value));
                                    targetListOfGroup.put(targetTypeDetails);
	                            }
	                            JSONObject singleTargetGroup = new JSONObject();
	                            singleTargetGroup.put("groupName",  groupName);
		                        singleTargetGroup.put("targetsList", targetListOfGroup);
	                            targetGroup.put(singleTargetGroup);
	                        }
	                    }
	                    JSONObject targetName = new JSONObject();
	                    targetName.put("targetID",  targetID);
	                    targetName.put("targetGroup",  targetGroup);
	                    targetValues.put(targetName);
                    }
                }
            }
        }
        catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while getting isADDomain value ", ex);
        }
            return  targetValues;
    }

    /**
     * Builds the minimum search-text length per resource type. A type only gets the configured
     * length once its resource count exceeds the threshold; otherwise it gets 1.
     */
    public static JSONObject getMinLengthForSearchText() {
       JSONObject minLengthForSearch = new JSONObject();
        try{
            // Defaults are a threshold of 5000 resources and a minimum length of 1. Either can be
            // replaced by a SyM parameter.
            Long minLengthcondition = 5000L; int minLengthForSearchText = 1;
            String minLengthCond = SyMUtil.getSyMParameter("MIN_RES_COUNT_FOR_SEARCH_CONDITION");
            if (minLengthCond!=null ){
                minLengthcondition = Long.parseLong(minLengthCond);
            }
            String minLengthForSearchTxt = SyMUtil.getSyMParameter("MIN_LENGTH_FOR_SEARCH_TEXT");
            if (minLengthForSearchTxt!=null){
                minLengthForSearchText = Integer.parseInt(minLengthForSearchTxt);
            } else if (minLengthcondition >= 5000L){
                minLengthForSearchText = 3;
            }
            minLengthForSearch.put("Computer", getMinLengthForSearchTextComputer(minLengthcondition, minLengthForSearchText));
            minLengthForSearch.put("User", getMinLengthForSearchTextUser(minLengthcondition, minLengthForSearchText));   
            minLengthForSearch.put("OU", getMinLengthForSearchTextOU(minLengthcondition, minLengthForSearchText));
            minLengthForSearch.put("Group", getMinLengthForSearchTextGroup(minLengthcondition, minLengthForSearchText));  
        } catch (JSONException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : JSONException : ", e);
        }
        return minLengthForSearch;
    }

    /**
     * Counts Resource rows of RESOURCE_TYPE 2 with a single COUNT query on its own connection,
     * which is closed in finally.
     */
    public static int getMinLengthForSearchTextUser(Long minLengthcondition, int minLengthForSearchText) {
        int userLimitCount = 1;
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(2), 0);
        Column resCountColumn = new Column("Resource", "RESOURCE_ID").count();
        query.addSelectColumn(resCountColumn);
        query.setCriteria(crit);

        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            if (ds.next() && ds.getValue(1) != null) {
                Long resCount = Long.parseLong(ds.getValue(1).toString());
                // The count must be strictly greater than the threshold. A count equal to it, a
                // query failure or a null count all leave the result at 1.
                if (resCount > minLengthcondition) {
                    userLimitCount = minLengthForSearchText;
                }
            }
        } catch (SQLException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : SQLException : ", e);
        } catch (QueryConstructionException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : QueryConstructionException : ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, "getMinLengthForSearchText : Exception when closing streams : ", e);
            }
        }
       return userLimitCount;
    }

    /**
     * Counts Resource rows of RESOURCE_TYPE 1 joined to ManagedComputer, using its own connection.
     */
    public static int getMinLengthForSearchTextComputer(Long minLengthcondition, int minLengthForSearchText) {
        int computerLimitCount = 1;
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        // Only resources that also have a ManagedComputer row are counted, so the count covers
        // managed computers rather than every computer resource.
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(1), 0);
        Column resCountColumn = new Column("Resource", "RESOURCE_ID").count();
        query.addSelectColumn(resCountColumn);
        query.setCriteria(crit);

        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            if (ds.next() && ds.getValue(1) != null) {
                Long resCount = Long.parseLong(ds.getValue(1).toString());
                // Same rule as the user count: a strictly greater count gives
                // minLengthForSearchText. Anything else, including a failed query, keeps 1.
                if (resCount > minLengthcondition) {
                    computerLimitCount = minLengthForSearchText;
                }
            }
        } catch (SQLException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : SQLException : ", e);
        } catch (QueryConstructionException e) {
            out.log(Level.SEVERE, "getMinLengthForSearchText : QueryConstructionException : ", e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                out.log(Level.SEVERE, "getMinLengthForSearchText : Exception when closing streams : ", e);
            }
        }
       return computerLimitCount;
    }

	/**
	 * Retrieves the minimum length for searching text within a group.
	 *
	 * @param minLengthcondition    the minimum length condition
	 * @param minLengthForSearchText the default minimum length for searching text
	 * @return the adjusted minimum length for searching text
	 */
	public static int getMinLengthForSearchTextGroup(Long minLengthcondition, int minLengthForSearchText) {
		// The result stays 1 when the count is not above the condition, when no row comes back,
		// and when the query fails, since SQL errors are logged rather than thrown.
		int groupLimitCount = 1;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
		query.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(7), 0);
		Column resCountColumn = new Column("Resource", "RESOURCE_ID").count();
		query.addSelectColumn(resCountColumn);
		query.setCriteria(crit);
		// Creating the connection
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		try {
			relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);
			if (ds.next() && ds.getValue(1) != null) {
				// Parsing via toString accepts whatever numeric type the driver returns for the
				// count.
				Long resCount = Long.parseLong(ds.getValue(1).toString());
				// The comparison is strict. With minLengthcondition 1000, a count of 1001 returns
				// minLengthForSearchText, while 1000 returns 1. minLengthcondition is unboxed
				// here, so it must not be null.
				if (resCount > minLengthcondition) {
					groupLimitCount = minLengthForSearchText;
				}
			}

		} catch (SQLException e) {
			out.log(Level.SEVERE, "getMinLengthForSearchText : SQLException : ", e);
		} catch (QueryConstructionException e) {
			out.log(Level.SEVERE, "getMinLengthForSearchText : QueryConstructionException : ", e);
		} finally {
			// The data set is closed before its connection. Failures while closing are logged, not
			// propagated.
			try {
				if (ds != null) {
					ds.close();
				}
				if (!conn.isClosed()) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.SEVERE, "getMinLengthForSearchText : Exception when closing streams : ", e);
			}
		}
		return groupLimitCount;
	}

	/**
	 * Retrieves the minimum length for searching text for organizational units.
	 *
	 * @param minLengthcondition    the minimum length condition
	 * @param minLengthForSearchText the default minimum length for searching text
	 * @return the adjusted minimum length for searching text
	 */
	public static int getMinLengthForSearchTextOU(Long minLengthcondition, int minLengthForSearchText) {
		int ouLimitCount = 1;
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
		query.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		// This is the same query and threshold rule as getMinLengthForSearchTextGroup, counting
		// RESOURCE_TYPE 6 instead of 7.
		Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(6), 0);
		Column resCountColumn = new Column("Resource", "RESOURCE_ID").count();
		query.addSelectColumn(resCountColumn);
		query.setCriteria(crit);
		// Creating the connection
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		try {
			relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query, conn);
			if (ds.next() && ds.getValue(1) != null) {
				Long resCount = Long.parseLong(ds.getValue(1).toString());
				if (resCount > minLengthcondition) {
					ouLimitCount = minLengthForSearchText;
				}
			}

		} catch (SQLException e) {
			out.log(Level.SEVERE, "getMinLengthForSearchText : SQLException : ", e);
		} catch (QueryConstructionException e) {
			out.log(Level.SEVERE, "getMinLengthForSearchText : QueryConstructionException : ", e);
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (!conn.isClosed()) {
					conn.close();
				}
			} catch (Exception e) {
				out.log(Level.SEVERE, "getMinLengthForSearchText : Exception when closing streams : ", e);
			}
		}
		return ouLimitCount;
	}

	/**
	 * Returns a fixed GUID value; the domain and FQDN arguments are not used.
	 *
	 * @param domain The domain name.
	 * @param fqdn   The fully qualified domain name.
	 * @return The fixed GUID.
	 */
	private String getGUID(String domain, String fqdn) {
		String guid = "bzreswhaerhtejtau45634";
		return guid;
	}

	/**
	 * Retrieves the list of custom groups to be shown in the Browse CG view,
	 * limited to the groups the login is allowed to see.
	 *
	 * @param loginID             The ID of the user attempting to access the custom groups.
	 * @param configType          The type of configuration profile we are querying for(User, Device).
	 * @param domainsInScope      List of domain names in scope (not used here).
	 * @param collCreatedTechId   The ID of the technician who created the collection.
	 * @return                    A JSONArray containing the retrieved custom groups.
	 * @throws SyMException       If an error occurs during processing.
	 * @throws DataAccessException If an error occurs accessing the database.
	 * @throws JSONException      If an error occurs in JSON processing.
	 */
	public static JSONArray cgBrowseValues(Long loginID, String configType, List domainsInScope, Long collCreatedTechId) throws SyMException, DataAccessException, JSONException {
		Long loginScope = getLoginScope(loginID);
		JSONArray cgList = new JSONArray();
		List groupTypeList = new ArrayList();
		Criteria categoryCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1), Integer.valueOf(5), Integer.valueOf(2)}, 8);
		Criteria finalCriteria = categoryCri.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(9), 1));
		int groupType;
		// Case-insensitive "User" maps to group type 2. Every other value maps to 1. A null
		// configType throws before any query runs.
		if (configType.equalsIgnoreCase("User")) {
			groupType = 2;
		} else {
			groupType = 1;
		}
		// The type restriction is applied to the outer query only outside scope 1.
		if (loginScope.longValue() != 1L) {
			groupTypeList.add(Integer.valueOf(groupType));
			Criteria typeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupTypeList.toArray(), 8);
			finalCriteria = finalCriteria.and(typeCri);
		}

		Criteria rbcaCriteria = null;
		// Scope 1 skips the GROUP_TYPE filter on the outer query. Instead, groupType limits each
		// of the three lookups, and their union becomes the allowed RESOURCE_ID set. The lists may
		// overlap, and repeated IDs in the membership criteria do not change the match.
		if (loginScope.longValue() == 1L) {
			List scopeCgs = getCGInScope(loginID);
			List<Long> dynamiCGsList = getDynamicCGs(loginID, groupType);
			List<Long> staticCGsList = getStaticCGs(loginID, groupType);
			List<Long> staticUniqueCGsList = getStaticUniqueCGs(loginID, groupType);
			// The list returned by getCGInScope is extended in place, so it must be modifiable.
			scopeCgs.addAll(dynamiCGsList);
			scopeCgs.addAll(staticCGsList);
			scopeCgs.addAll(staticUniqueCGsList);

			rbcaCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), scopeCgs.toArray(), 8);
			// Groups are further limited to those mapped to the collection's creator. If that
			// creator has no mapped groups, the login's set is left unchanged.
			if (collCreatedTechId != null) {
				List createdTechCgs = getCGInScope(collCreatedTechId);
				if (!createdTechCgs.isEmpty()) {
					rbcaCriteria = rbcaCriteria.and(new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"), createdTechCgs.toArray(), 8));
				}
			}
		} else if (loginScope.longValue() == 2L || (loginScope.longValue() == 0L && !DMUserHandler.isUserInAdminRole(loginID) && !DMUserHandler.isUserInRole(loginID, "CA_Write"))) {
			List<Long> staticAndDynamiCGsList = getStaticAndDynamicCGs(loginID, groupType);

			rbcaCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), staticAndDynamiCGsList.toArray(), 8);
		}

		if (rbcaCriteria != null) {
			finalCriteria = finalCriteria.and(rbcaCriteria);
		}
		cgList = getCustomGroupsListNewLatest(finalCriteria, configType);
		return cgList;
	}

	/**
     * Retrieves a list of static custom groups (CGs) based on the provided login ID and group type.
     *
     * <p>Note: Users without the admin role or the "CA_Write" role get the custom group
	 * share criteria appended to the query.
     *
     * @param loginID   The ID of the user attempting to access the custom groups.
     * @param groupType The type of custom group to retrieve.
     * @return The list of resource IDs of the retrieved custom groups.
     * @throws SyMException       If an error occurs during processing.
     * @throws DataAccessException If an error occurs accessing the database.
     */
    private static List<Long> getStaticCGs(Long loginID, int groupType) throws SyMException, DataAccessException {
        List<Long> cgIds = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            // Joining the member relation can return a group once per member. The set below keeps
            // each RESOURCE_ID once, so the order of the returned list is not defined.
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[] {"RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"}, 2));

            Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(groupType), 0);
            Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(1)}, 8);

            selectQuery.setCriteria(groupTypeCriteria.and(categoryCriteria));

            // Admins and CA_Write users get every static group of this type. Other users are
            // narrowed by the share criteria.
            if (!DMUserHandler.isUserInAdminRole(loginID) && !DMUserHandler.isUserInRole(loginID, "CA_Write")) {
                CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, CustomerInfoUtil.getInstance().getCustomerId(), Arrays.asList(new Integer[]{Integer.valueOf(groupType)}), Arrays.asList(new Integer[]{Integer.valueOf(1)}), false);
            }
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
            	Iterator iterator = dataObject.getRows("CustomGroup");
            	Set<Long> cgIdSet = new HashSet<>();
            	while (iterator.hasNext()) {
                     Row row = (Row) iterator.next();
                     Long resourceId = (Long) row.get("RESOURCE_ID");
                     cgIdSet.add(resourceId);
            	}
            	cgIds.addAll(cgIdSet);
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in getStaticAndDynamicCGs ", e);
            // Rethrowing the caught Exception compiles only because the try body throws no checked
            // types beyond the declared SyMException and DataAccessException. A new call that
            // throws another checked exception needs the throws clause widened.
            throw e;
        }
        return cgIds;
    }

    /**
     * Retrieves a list of dynamic custom groups (CGs) based on the provided login ID and group type.
     *
     * <p>Note: Besides the dynamic custom groups created by the user, when "isCompCGShareSettingsEnabled"
	 * is set the groups created by users with the "Common_Write" or "CA_Write" roles, by the
	 * system user, or with no creator are included as well.
	 *
     * @param loginID   The ID of the user attempting to access the custom groups.
     * @param groupType The type of custom group to retrieve.
     * @return The list of resource IDs of the retrieved custom groups.
     * @throws SyMException       If an error occurs during processing.
     * @throws DataAccessException If an error occurs accessing the database.
     */
    private static List<Long> getDynamicCGs(Long loginID, int groupType) throws SyMException, DataAccessException {
        List<Long> cgIds = new ArrayList<>();
        try {
        	boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 1));
            Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(groupType), 0);
            Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{Integer.valueOf(2)}, 8);
            Criteria createdByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginID), 0);
            selectQuery.setCriteria(groupTypeCriteria.and(categoryCriteria).and(createdByCriteria));

            if (isCGShareSettingsEnabled) {
	            List<String> roleNameList = Arrays.asList(new String[] {"Common_Write", "CA_Write"});
	            List<Long> adminUsersUserIdList = CustomGroupCoreUtil.getUserIDsForAAARoleName(roleNameList, CustomerInfoUtil.getInstance().getCustomerId());
	            // The list from the role lookup is appended to in place, so it must be modifiable.
	            adminUsersUserIdList.add(DMUserHandler.getUserID("DC-SYSTEM-USER"));
	            adminUsersUserIdList.add(null);
	            Criteria adminUsersUserIdCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), adminUsersUserIdList.toArray(), 8);
	            // The shared-creator branch repeats the type and category criteria, so the OR
	            // widens only the set of creators. Without them it would pull in every group those
	            // users created.
	            selectQuery.setCriteria(selectQuery.getCriteria().or(adminUsersUserIdCriteria.and(groupTypeCriteria).and(categoryCriteria)));
            }
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
            	Iterator iterator = dataObject.getRows("CustomGroup");
            	while (iterator.hasNext()){
                     Row row = (Row) iterator.next();
                     Long resourceId = (Long) row.get("RESOURCE_ID");
                     cgIds.add(resourceId);
                 }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in getStaticAndDynamicCGs ", e);
            throw e;
        }
        return cgIds;
    }

    /**
     * Retrieves a list of static unique custom groups (CGs) based on the provided login ID and group type.
     *
     * <p>Note: The static unique groups created by the login are always retrieved.
	 * - If "isCompCGShareSettingsEnabled" is set, those created by users with the "Common_Write"
	 * or "CA_Write" roles, or with no creator, are included.
	 * - If any static custom group share setting is enabled, those owned by the login or by
	 * the technicians it shares custom groups with are included.
	 *
     * @param loginID   The ID of the user attempting to access the custom groups.
     * @param groupType The type of custom group to retrieve.
     * @return The list of resource IDs of the retrieved custom groups.
     * @throws SyMException       If an error occurs during processing.
     * @throws DataAccessException If an error occurs accessing the database.
     */
    private static List<Long> getStaticUniqueCGs(Long loginID, int groupType) throws SyMException, DataAccessException {
        List<Long> cgIds = new ArrayList<>();
        try {
            boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
            selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(groupType), 0);
            Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[] { Integer.valueOf(5) }, 8);
            Criteria createdByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginID), 0);
            selectQuery.setCriteria(groupTypeCriteria.and(categoryCriteria).and(createdByCriteria));

            if (isCGShareSettingsEnabled) {
                List<String> roleNameList = Arrays.asList(new String[] {"Common_Write", "CA_Write"});
                List<Long> adminUsersUserIdList = CustomGroupCoreUtil.getUserIDsForAAARoleName(roleNameList, CustomerInfoUtil.getInstance().getCustomerId());
                // The list from the role lookup is appended to in place, so it must be modifiable.
                // Unlike the dynamic lookup, the system user is not added here.
                adminUsersUserIdList.add(null);
                Criteria adminUsersUserIdCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"),adminUsersUserIdList.toArray(), 8);
                selectQuery.setCriteria(selectQuery.getCriteria().or(adminUsersUserIdCriteria.and(groupTypeCriteria).and(categoryCriteria)));
            }
            Map<String, Boolean> shareSettings = CustomGroupCoreUtil.getStaticCGShareSettings(CustomerInfoUtil.getInstance().getCustomerId());
            // Groups owned by the login or by technicians it shares with are added only when at
            // least one static share setting is true. This branch matches OWNED_BY rather than
            // CREATED_BY, and it filters on category 5 alone, not on groupType.
            if (!shareSettings.isEmpty() && shareSettings.values().stream().anyMatch(Boolean::booleanValue)) {
                List<Long> allowedSet = new ArrayList<>();
                CustomGroupCoreUtil.addCGSharingTechUserIds(allowedSet, loginID, CustomerInfoUtil.getInstance().getCustomerId());
                // The login's own user ID is always in the owner list, so groups it owns match
                // even when it shares with no one.
                allowedSet.add(DMUserHandler.getUserID(loginID));

                Criteria otherTechCGCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "OWNED_BY"), allowedSet.toArray(), 8);
                otherTechCGCriteria = otherTechCGCriteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(5), 0));
                selectQuery.setCriteria(selectQuery.getCriteria().or(otherTechCGCriteria));
            }
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));

            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("CustomGroup");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long resourceId = (Long) row.get("RESOURCE_ID");
                    cgIds.add(resourceId);
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in getStaticUniqueCGs ", e);
            throw e;
        }
        return cgIds;
    }

	/**
	 * This API fetches static and dynamic custom group ids.
	 * @param loginID
	 * @param groupType
	 * @return List of Custom Group Ids
	 * @throws DataAccessException
	 * @throws SyMException
	 */
	private static List<Long> getStaticAndDynamicCGs(Long loginID, int groupType) throws SyMException, DataAccessException {
		List<Long> cgIds = new ArrayList<>();
		try {
			Row row = null;
			Long resourceID = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
			// The LEFT JOIN keeps groups that have no CustomGroupExtn row.
			selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			Criteria groupTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), groupType,
					QueryConstants.EQUAL);
			Criteria categoryCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),
					new Integer[] { 1, 2, 5 },
					QueryConstants.IN);

			selectQuery.setCriteria(groupTypeCriteria.and(categoryCriteria));
			// The share filter is added only for users who are neither admin nor holders of
			// CA_Write. Those two roles see every group of the type in categories 1, 2 and 5.
			if (!DMUserHandler.isUserInAdminRole(loginID) && !DMUserHandler.isUserInRole(loginID, "CA_Write")) {
				CustomGroupCoreUtil.appendCGShareCriteria(selectQuery,
						CustomerInfoUtil.getInstance().getCustomerId(), Arrays.asList(groupType),
						Arrays.asList(1, 5, 2),
						false);
			}
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));

			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CustomGroup");
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					resourceID = (Long) row.get("RESOURCE_ID");
					cgIds.add(resourceID);
				}
			}
			return cgIds;
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception in getStaticAndDynamicCGs ", e);
			// The exception is logged and then rethrown unchanged, so callers still see the
			// failure.
			throw e;
		}
	}

	/**
	 * Each element must be a Hashtable holding CUSTOM_GP_ID and CUSTOM_GP_NAME. An empty list
	 * gives an empty array.
	 */
	private static JSONArray getCgListFromHash(List cgList) throws JSONException {
		JSONArray cgArray = new JSONArray();
		int cgCount = cgList.size();
		for (int cgIter = 0; cgIter < cgCount; cgIter++) {
			JSONObject cg = new JSONObject();
			Hashtable cgHash = new Hashtable();
			cgHash = (Hashtable) cgList.get(cgIter);
			cg.put("cgID", cgHash.get("CUSTOM_GP_ID"));
			cg.put("cgName", cgHash.get("CUSTOM_GP_NAME"));
			cgArray.put(cg);
			}
		return cgArray;
	}

	private JSONArray getDomainsForCG(Long cgID) throws DataAccessException {
		JSONArray domains = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		Criteria cgIDCrit = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), cgID, QueryConstants.EQUAL);
		selectQuery.setCriteria(cgIDCrit);
		SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
		selectQuery.addSortColumn(sortCol);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		out.log(Level.FINE, "Select Query to get Custom Group : {0}", selectQuery);
		DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
		out.log(Level.FINE, "DataObject Obtained : {0}", dobj);

		if (!dobj.isEmpty()) {
			Row row = null;
			Iterator iterator = dobj.getRows("Resource");
			while (iterator.hasNext()) {
				row = (Row) iterator.next();
				// One domain name is added per Resource row, in ascending name order. Duplicates
				// are not removed.
				domains.put((String) row.get("DOMAIN_NETBIOS_NAME"));
			}
		}
		return domains;

	}

	public static JSONArray getCustomGroupsList(Criteria criteria, Long loginID) {
		JSONArray cgList = new JSONArray();

		try {
			String currentLoginName = String.valueOf(DBUtil.getValueFromDB("AaaLogin", "LOGIN_ID", loginID, "NAME"));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[] { "RESOURCE_ID" },
					new String[] { "GROUP_RESOURCE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("CustomGroupExtn", "AaaUser", new String[] { "CREATED_BY" },
					new String[] { "USER_ID" }, Join.LEFT_JOIN));
			selectQuery.setCriteria(criteria);
			SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
			selectQuery.addSortColumn(sortCol);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			out.log(Level.FINE, "Select Query to get Custom Group : {0}", selectQuery);
			DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
			out.log(Level.FINE, "DataObject Obtained : {0}", dobj);

			if (!dobj.isEmpty() && dobj.containsTable("Resource")) {
				Row row = null;
				Iterator iterator = dobj.getRows("Resource");
				List<Long> groupIds = new ArrayList<>();
				while (iterator.hasNext()) {
					row = (Row) iterator.next();
					JSONObject customGpHash = new JSONObject();
					customGpHash.put("cgID", row.get("RESOURCE_ID"));
					customGpHash.put("cgName", row.get("NAME"));
					Row cgExtnRow = dobj.getRow("CustomGroupExtn",
							new Criteria(new Column("CustomGroupExtn", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					String loginName;
					// With no CustomGroupExtn row, the creator is reported with the "Unknown"
					// message.
					if (cgExtnRow == null) {
						loginName = I18N.getMsg("dc.rest.api.admin.cg_ui_createdBy_Unknown", new Object[0]);
					} else {
						Row aaaUserRow = dobj.getRow("AaaUser",
								new Criteria(new Column("AaaUser", "USER_ID"), cgExtnRow.get("CREATED_BY"), 0));
						loginName = String.valueOf(aaaUserRow.get("FIRST_NAME"));
					}
					if (loginName.equals(currentLoginName)) {
						customGpHash.put("cgCreatedBy",
								I18N.getMsg("dc.rest.api.admin.cg_ui_createdBy_Me", new Object[0]));
					} else {
						customGpHash.put("cgCreatedBy", loginName);
					}

					Row cgRow = dobj.getRow("CustomGroup",
							new Criteria(new Column("CustomGroup", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					// To support static groups & smart groups
					int category = (Integer) cgRow.get("GROUP_CATEGORY");
					int groupType = (Integer) cgRow.get("GROUP_TYPE");
					// Category 2 groups get no domains or branch offices here. Their ids are
					// gathered and checked together after the loop.
					if (category != 2) {
						Map<String, Long> cgDomainNameAndId = SoMCustomGroupUtil
								.getCGActiveDomainList(customGpHash.getLong("cgID"));
						Set<String> cgDomainNameSet = cgDomainNameAndId.keySet();
						JSONArray domainsList = new JSONArray(cgDomainNameSet);
						customGpHash.put("cgDomains", domainsList);
						// For group type 2, branch offices come from the group's domains. For
						// other types they come from member resources.
						if ((Integer) cgRow.get("GROUP_TYPE") != 2) {
							customGpHash.put("cgROs", getBranchOfficeListForCG((Long) row.get("RESOURCE_ID")));
						} else {
							customGpHash.put("cgROs", getBranchOfficeListForUserCG(cgDomainNameSet));
						}
					} else {
						Long groupId = (Long) row.get("RESOURCE_ID");
						groupIds.add(groupId);
					}
					customGpHash.put("cgType", category);
					customGpHash.put("groupType", groupType);
					cgList.put(customGpHash);
				}
				// One call covers every category 2 group. Only ids that come back in the map
				// receive isTargetComputable, and the value is stored as a string.
				Map isTargetComputableMap = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(groupIds);
				Iterator itr = cgList.iterator();
				while (itr.hasNext()) {
					JSONObject customGpHash = (JSONObject) itr.next();
					// Values are read back through toString, so the Integer or Long type stored
					// earlier does not matter.
					Integer category = Integer.parseInt(customGpHash.get("cgType").toString());
					Long groupId = Long.parseLong(customGpHash.get("cgID").toString());
					if (category.equals(2)
							&& isTargetComputableMap.containsKey(groupId)) {
						customGpHash.put("isTargetComputable", String.valueOf(isTargetComputableMap.get(groupId)));
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed. The caller gets whatever groups were added before
			// the failure, possibly none.
			out.log(Level.WARNING, "Exception occoured in getCustomGroupsList....", e);
		}
		out.log(Level.FINE, "Custom group list for group type {0} is : {1}", new Object[]{cgList});
		return cgList;
	}

	public static JSONArray getBranchOfficeListForCG(Long cgResourceID) {
		JSONArray branchOfficeArray = new JSONArray();
		try
		{
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
			selectQuery.addJoin(new Join("CustomGroupMemberRel", "BranchMemberResourceRel", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			Criteria cgIDCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgResourceID, QueryConstants.EQUAL);
			selectQuery.setCriteria(cgIDCriteria);
			selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
			// DISTINCT lists a branch office once even when several members of the group belong to
			// it.
			selectQuery.setDistinct(true);      
			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			while(dmDataSetWrapper.next()) {
				Long branchOfficeID = (Long)dmDataSetWrapper.getValue("BRANCH_OFFICE_ID");
				branchOfficeArray.put(branchOfficeID);
			}
		}
		catch(Exception ex)
		{
			// On failure, the offices read so far are returned and the error is only logged.
			out.log(Level.WARNING, "Exception occoured in getBranchOfficeListForCG....", ex);
		}
		return branchOfficeArray;
	}

	/**
	 * When nothing matches, this returns null, not an empty array. JSONObject.put with a null
	 * value removes the key, so "cgROs" is then absent.
	 */
	public static JSONArray getBranchOfficeListForUserCG(Set<String> cgDomainNameSet) throws DataAccessException, QueryConstructionException {
		JSONArray branchOfficeArray = null;
		SelectQuery slQuery = getInstance().domainROMappingQuery();
		Column domainCol = Column.getColumn("Resource", "NAME");
		Criteria domainCriteria = new Criteria(domainCol, cgDomainNameSet.toArray(), QueryConstants.IN, false);
		slQuery.setCriteria(domainCriteria);
		DataObject roToDomainDO = SyMUtil.getPersistence().get(slQuery);
		if(!roToDomainDO.isEmpty() && roToDomainDO.containsTable("BranchOfficeDetails")) {
			branchOfficeArray = new JSONArray();
			Iterator iterator = roToDomainDO.getRows("BranchOfficeDetails");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				branchOfficeArray.put(row.get("BRANCH_OFFICE_ID"));
			}
		}
		return branchOfficeArray;
	}

	/**
	 * The mapping is 4, 0 and 1 to 5; 8 and 20 to 1; 9 to 2; and 5 to 4. Any other value passes
	 * through. The result is not stable under repetition: 5 becomes 4, and 4 then becomes 5.
	 */
	public static int getTargetTypeForResourceTypeTable(int targetType) {
		if (targetType == 4 || targetType == 0
				|| targetType == 1) {
			return 5;
		} else if (targetType == 8
				|| targetType == 20) {
			return 1;
		} else if (targetType == 9) {
			return 2;
		} else if (targetType == 5) {
			return 4;
		} 
		return targetType;
	}

	public static JSONObject getValues(int scopeType, JSONArray scopeList, int adTargetType, int platformID, int configID) throws DataAccessException, JSONException, Exception {
		JSONObject responseObject = new JSONObject();
		JSONArray valueList = new JSONArray();
		HashMap scopListForCG = new HashMap();
		Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
		int targetType = getTargetTypeForResourceTypeTable(adTargetType);
		
		// Branch order decides the path. Type 9 with scope 3 takes the scope-group path only for
		// users mapped to custom groups, and otherwise falls to the plain custom-group path. Type
		// 9 with any other scope goes to the user-domain path.
		if ((adTargetType == 8 || adTargetType == 20 ) && scopeType == 2) { 
			valueList = getROValuesfromDataSet(scopeList, targetType, platformID, configID, adTargetType);
			
		} else if(adTargetType == 9 && scopeType == 3 && isTechMapWithCG) {
			// Keys are custom group ids and values are domain names, as the Long cast below relies
			// on.
			scopListForCG = getDomainListForCG(scopeList);
			valueList = getScopeGroupValues(scopListForCG, targetType, platformID, configID, adTargetType);
		} else if ((adTargetType == 8 || adTargetType == 9) && scopeType == 3 ) {
			valueList = getCGValuesfromDataset(scopeList, targetType, platformID, configID, adTargetType);
		} else if (adTargetType == 9) {
			valueList = getDomainValuesForUserfromDataSet(scopeList, targetType);
		} else if (adTargetType == 7 || adTargetType == 6 || adTargetType == 5) {
			valueList = getADObjectsSuggestionList(scopeList, targetType, platformID, configID);
		} else if ((adTargetType == 8 || adTargetType == 20 ) && scopeType == 4 ) {
			valueList = getDomainValuesfromDataSet(scopeList, targetType, platformID, configID, adTargetType);
		} else {
			valueList = getDomainValues(scopeList, targetType, platformID, configID, adTargetType);
		}

		responseObject.put("scopeType", scopeType);
		// The caller's adTargetType is echoed back, not the mapped targetType.
		responseObject.put("targetType", adTargetType);
		responseObject.put("values", valueList);
		return responseObject;
	}

	public static JSONArray getScopeGroupValues(HashMap domainToCGMap, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException, JSONException, Exception {
		JSONArray adValueList = new JSONArray();
		List<String> domainsList = new ArrayList<>(); 
		Set cgList = domainToCGMap.keySet();

		Iterator it = cgList.iterator();
		while (it.hasNext()) {
			String domainName = (String) domainToCGMap.get(it.next());
			domainsList.add(domainName);
		}
		// A single query covers every domain. Rows are split per domain in memory below, so the
		// query must select Resource, ADResource, ADContainer and ADGroup.
		SelectQuery selectQuery = getQueryForResource(domainsList, targetType, platformID, configID, adTargetType);
		DataObject dobj = SyMUtil.getPersistence().get(selectQuery);

		int domainsCount = domainsList.size();
		for(int j = 0; j < domainsCount; j++) {
			String domain = domainsList.get(j);
			JSONObject targetDescription = new JSONObject();
			JSONArray adList = new JSONArray();

			if (!dobj.isEmpty()) {
				Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL, Boolean.FALSE);
				// Both checks run once per domain, not per row, because the loop below reuses
				// them.
				Boolean isADDomain = new TargetGenerationUtil().isADDomain(domain);
				Boolean isDomainSynced = !(new ADPostUpdateActionsHandler().isAdchangeSummaryEmpty(domain));
				Iterator iterator = dobj.getRows("Resource", domainCriteria);
				while (iterator.hasNext()) {
					JSONObject targetDetails = new JSONObject();
					Row row = (Row) iterator.next();
					Row adResourceRow = dobj.getRow("ADResource", new Criteria(new Column("ADResource", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					Row adContainerRow = dobj.getRow("ADContainer", new Criteria(new Column("ADContainer","RESOURCE_ID"), row.get("RESOURCE_ID"),0));
					Row adGroupRow = dobj.getRow("ADGroup", new Criteria(new Column("ADGroup", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					
					// A row is dropped only when all four hold: the target type is 2, the domain
					// is AD, it has synced changes and the row has no ADResource entry. Rows from
					// unsynced or non-AD domains are kept even without AD data.
					if(!(targetType == 2 && isADDomain && isDomainSynced && adResourceRow == null)) {
						targetDetails.put("name", row.get("NAME"));
						// For target type 2, or when there is no ADResource row, the id is the
						// Resource RESOURCE_ID and the dn is the domain name instead of a GUID and
						// location.
						if(adResourceRow != null && targetType != 2) {
							targetDetails.put("id", adResourceRow.get("GUID"));
							if(adContainerRow != null) {
								String location = (String) adContainerRow.get("LOCATION");
								// Worked example: "corp.local/Sales/Users/jdoe" drops its first
								// element to give "Sales/Users/jdoe", then keeps everything up to
								// and including the last slash, giving "Sales/Users/". With a
								// single slash, "corp.local/jdoe" becomes "jdoe" and the second
								// cut is skipped.
								if(location.contains("/")) { // strip the leading path element and the trailing one
									location = location.substring(location.indexOf("/") + 1, location.length());
									if(location.contains("/")) {
										location = location.substring(0, location.lastIndexOf("/") + 1);
									}
								}
								targetDetails.put("dn", location);
							}
							else if(adGroupRow != null){ // strip the leading path element and the trailing one
								String location = (String) adGroupRow.get("LOCATION");
								if(location.contains("/")) {
									location = location.substring(location.indexOf("/") + 1, location.length());
									if(location.contains("/")) {
										location = location.substring(0, location.lastIndexOf("/")+ 1);
									}
								}
								targetDetails.put("dn", location);
							} else {
								// Neither a container nor a group row exists, so the stored DN is
								// used untrimmed.
								targetDetails.put("dn",adResourceRow.get("DN"));
							}
						} else {
							targetDetails.put("id", row.get("RESOURCE_ID"));
							targetDetails.put("dn", domain);
						}
						adList.put(targetDetails);
					}
				}
			}
			// Every custom group is checked against each domain. Several groups mapped to the same
			// domain each get their own entry, and those entries share one adList instance. The
			// match ignores case.
			it = cgList.iterator(); // to find custom group Resource id using domain
			while(it.hasNext()) {
				Long cgID = (Long)it.next();
				String domainName = (String) domainToCGMap.get(cgID);
				if (domainName.equalsIgnoreCase(domain)) {				
					targetDescription.put("scopeID", cgID);
					targetDescription.put("values", adList);
					adValueList.put(targetDescription);
				}
			}
		}
		return adValueList;
	}

    /*
     * Static helpers that turn selected scope ids (custom groups, remote offices, domains) into JSON
     * arrays of {scopeID, values} entries, where values lists the target id, name and domain or DN
     * found in each scope.
     */
    // Target description for CustomGroups
    /**
    *
    * @return targetDescriptionArray
    * @throws DataAccessException
    * @throws JSONException
    */
    public static JSONArray getCGValues(JSONArray cgList, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException, JSONException{
        // Returns one {scopeID, values} entry per requested group in input order; groups with no
        // members, or an empty query result, get an empty values list.
        JSONArray valueList = new JSONArray();
        List<String> customGroupList = new ArrayList<String>();
        for(int i=0; i<cgList.length(); i++) {
            String cgname = cgList.getString(i);
            customGroupList.add(cgname);
        }

        SelectQuery selectQuery = getQueryToFetchCGValues(customGroupList, targetType, platformID, configID);
        DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        int cgCount = customGroupList.size();
        for (int j=0; j< cgCount;j++) {
            // Duplicate group ids in cgList produce duplicate entries, each with the same members.
            String cgID = customGroupList.get(j);  
            JSONObject targetDescription = new JSONObject();
            JSONArray list = new JSONArray();
            if (!dobj.isEmpty()){  
                Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgID, 0);
                Iterator iterator = dobj.getRows("CustomGroupMemberRel", cgCriteria);                
                while (iterator.hasNext()) {
                    JSONObject targetDetails = new JSONObject();
                    Row row = (Row) iterator.next();
                    Row resourceRow = dobj.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), row.get("MEMBER_RESOURCE_ID"), 0));
                    // computer targets take their name from ManagedComputer
                    if(targetType == 1){
                        Row mcRow = dobj.getRow("ManagedComputer", new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), row.get("MEMBER_RESOURCE_ID"), 0));
                        targetDetails.put("name", mcRow.get("FULL_NAME"));
                    }else{
                        targetDetails.put("name", resourceRow.get("NAME"));
                    }
                    targetDetails.put("id", resourceRow.get("RESOURCE_ID"));
                    targetDetails.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME"));
                    list.put(targetDetails);
                }
            }
            targetDescription.put("scopeID",cgID);
            targetDescription.put("values",list);
            valueList.put(targetDescription);
        }
        return valueList;
    }

    /**
     *
     * @return targetDescriptionArray
     * @throws DataAccessException
     * @throws JSONException
     */
    public static JSONArray getCGValuesfromDataset(JSONArray cgList, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException, JSONException, SQLException, QueryConstructionException {
        out.log(Level.INFO,"Inside getCGValuesfromDataset.");
        JSONArray targetList = new JSONArray();
        Connection conn = null;
        DataSet ds = null;
        // cgHash holds the output list per requested group and is filled while the DataSet is
        // read, so each group's values keep query row order.
        HashMap<Long, Long[]> cgMap = new HashMap<Long, Long[]>();
        HashMap<Long, JSONArray> cgHash = new HashMap<Long, JSONArray>();
        Long[] cgArr = null;
        try {
            // The query covers the union of mapped ids of all requested groups, while cgMap keeps
            // each requested group's own mapped ids so rows can be split back per group
            // afterwards.
            cgArr = CustomGroupUtil.getAllMappedCGIds(cgList.toList().toArray());
            for (int i = 0; i < cgList.length(); i++) {
                // Every entry must parse as a Long; otherwise the generic catch below logs the
                // error and an empty array is returned.
                Long cgname = Long.parseLong(cgList.getString(i));
                cgHash.put(cgname, new JSONArray());
                cgMap.put(cgname, CustomGroupUtil.getAllMappedCGIds(cgname));
            }
            SelectQuery selectQuery = getQueryToFetchCGValuesfromDataset(cgArr, targetType, platformID, configID, adTargetType);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            if (!ds.wasNull()) {
                while (ds.next()) {
                    JSONObject targetDetails = new JSONObject();
                    Long cg = (Long) ds.getValue("GROUP_RESOURCE_ID");
                    // requested groups whose mapped group ids contain this row's group
                    List cgKeyList = Arrays.asList(cgMap.keySet().stream().filter(key -> Arrays.asList(cgMap.get(key)).contains(cg)).map(Object::toString).toArray());
                    for (Object cgId : cgKeyList) {
                        JSONArray list = cgHash.get(Long.parseLong(cgId.toString()));
                        targetDetails.put("id", ds.getValue("RESOURCE_ID"));
                        targetDetails.put("name", ds.getValue("name"));
                        targetDetails.put("domainName", ds.getValue("DOMAIN_NETBIOS_NAME"));
                        list.put(targetDetails);
                        cgHash.put(Long.parseLong(cgId.toString()), list);
                    }
                }
            }
            for (int cg = 0; cg < cgList.length(); cg++) {
                JSONObject targetDescription = new JSONObject();
                // scopeID keeps the caller's original value rather than the parsed Long.
                JSONArray list = cgHash.get(Long.parseLong(cgList.getString(cg)));
                targetDescription.put("scopeID", cgList.get(cg));
                targetDescription.put("values", list);
                targetList.put(targetDescription);
            }
        } catch (NullPointerException ee) {
            out.log(Level.WARNING, "Null Pointer Exception Occurred in getCGValuesfromDataset.", ee);
        } catch (Exception ex) {
            ex.printStackTrace();
            out.log(Level.WARNING, "Exception occurred in getCGValuesfromDataset " + ex);
        } finally {
            // Closing each resource in its own try means a failure closing the DataSet still lets
            // the connection be closed.
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        return targetList;
    }

    /**
    * Fetch all associated RemoteOffice Resources / Computers
    * @return targetDescription
    * @throws DataAccessException
    * @throws JSONException
    */
    private static JSONArray getROValues(JSONArray roList, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException,JSONException{
        // Same shape as getCGValues but keyed by remote office id, with members read from
        // BranchMemberResourceRel.
        JSONArray valueList = new JSONArray();
        List<String> remoteOfficeList = new ArrayList<String>();
        for (int i = 0; i < roList.length(); i++) {
            String domainName = roList.getString(i);
            remoteOfficeList.add(domainName);
        }
        SelectQuery selectQuery = getQueryToFetchROValues(remoteOfficeList, targetType, platformID, configID);
        DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        int remoteOfficeCount = remoteOfficeList.size();
        for (int j = 0; j < remoteOfficeCount; j++) {
            String remoteOfficeID = remoteOfficeList.get(j);
            JSONObject targetDescription = new JSONObject();
            JSONArray list = new JSONArray();
            if (!dobj.isEmpty()){
                Criteria roCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
                Iterator iterator = dobj.getRows("BranchMemberResourceRel", roCriteria);
                while (iterator.hasNext()) {
                    JSONObject targetDetails = new JSONObject();
                    Row row = (Row) iterator.next();
                    Row resourceRow = dobj.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
                    // computer targets take their name from ManagedComputer
                    if(targetType == 1){
                        Row mcRow = dobj.getRow("ManagedComputer", new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
                        // For this adTargetType computers are named by FRIENDLY_NAME instead of
                        // FULL_NAME.
                        if (adTargetType == 20) {
                            targetDetails.put("name", mcRow.get("FRIENDLY_NAME"));
                        } else {
                            targetDetails.put("name", mcRow.get("FULL_NAME"));
                        }
                    }else{
                        targetDetails.put("name", resourceRow.get("NAME"));
                    }
                    targetDetails.put("id", resourceRow.get("RESOURCE_ID"));
                    targetDetails.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME"));
                    list.put(targetDetails);
                }
            }
            targetDescription.put("scopeID",remoteOfficeID);
            targetDescription.put("values",list);
            valueList.put(targetDescription);
        }
        return valueList;
    }

    /**
     * Builds the same per-office {scopeID, values} entries as getROValues from one DataSet query;
     * errors are logged, not thrown, and the connection and DataSet are closed in finally, DataSet
     * first.
     */
    private static JSONArray getROValuesfromDataSet(JSONArray roList, int targetType, int platformID, int configID, int adTargetType) throws JSONException {
        out.log(Level.INFO,"Inside getROValuesfromDataSet.");
        Connection conn = null;
        DataSet ds = null;
        JSONArray targetList = null;
        try {
            targetList = new JSONArray();
            conn = RelationalAPI.getInstance().getConnection();
            HashMap<String, JSONArray> remoteOfficeHash = new HashMap<String, JSONArray>();
            for (int i = 0; i < roList.length(); i++) {
                String remoteOfficeId = roList.getString(i);
                remoteOfficeHash.put(remoteOfficeId, new JSONArray());
            }
            SelectQuery selectQuery = getQueryToFetchROValuesUsingDataSet(remoteOfficeHash, targetType, platformID, configID, adTargetType);
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            out.log(Level.INFO,"Fetched values from Database");
            if (!ds.wasNull()) {
                while (ds.next()) {
                    JSONObject targetDetails = new JSONObject();
                    // Rows are matched by String.valueOf(BRANCH_OFFICE_ID), so input ids must have
                    // exactly that string form; a row whose office is not a key gives a null list,
                    // and the NullPointerException catch then returns the array without any
                    // entries.
                    JSONArray list = remoteOfficeHash.get(String.valueOf(ds.getValue("BRANCH_OFFICE_ID")));
                    targetDetails.put("name", ds.getValue("name"));
                    targetDetails.put("id", ds.getValue("RESOURCE_ID"));
                    targetDetails.put("domainName", ds.getValue("DOMAIN_NETBIOS_NAME"));
                    list.put(targetDetails);
                    remoteOfficeHash.put(String.valueOf(ds.getValue("BRANCH_OFFICE_ID")), list);
                }
            }
            // Output order follows roList, and offices with no rows still get an entry with an
            // empty values list.
            for (int ro = 0; ro < roList.length(); ro++) {
                JSONObject targetDetails = new JSONObject();
                String remoteOfficeID = roList.getString(ro);
                JSONArray list = remoteOfficeHash.get(remoteOfficeID);
                targetDetails.put("scopeID", remoteOfficeID);
                targetDetails.put("values", list);
                targetList.put(targetDetails);
            }
        } catch (NullPointerException ee) {
           out.log(Level.WARNING,"Null Pointer exception occurred in getROValuesfromDataSet",ee);
        } catch (JSONException je) {
            out.log(Level.WARNING,"JSonException while target list population ",je);
        } catch (Exception ex) {
            out.log(Level.WARNING,"Exception occurred in getROValuesfromDataSet ", ex);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        return targetList;
    }

    /**
     * function to get distinct AD objects of each domain having fetched ADDomain list(for MSP)
     * @param domainsList
     * @param targetType
     * @param platformID
     * @param configID
     * @return
     * @throws DataAccessException
     * @throws JSONException
     */
    private static JSONArray getDomainObjectsForMSP(List<String> domainsList, int targetType, int platformID, int configID) throws DataAccessException, JSONException, Exception {
        // Runs one query per domain, restricted to the current customer's containers and to
        // targetType, and returns one entry per domain in list order, even when it has no objects.
        JSONArray adObjectList = new JSONArray();
        int domainSize = domainsList.size();
        for (int i = 0 ; i< domainSize ;i++){
            String domain = domainsList.get(i);
            JSONObject targetDescription = new JSONObject();
            JSONArray adList = new JSONArray();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ContainerADObjectRel"));
            selectQuery.addJoin(new Join("ContainerADObjectRel", "Container", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
            Criteria criteria = new Criteria(Column.getColumn("Container", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("Container","DOMAIN_NETBIOS_NAME"), domain, 0, Boolean.FALSE));
            criteria = criteria.and(new Criteria(Column.getColumn("ContainerADObjectRel", "RESOURCE_TYPE"), targetType, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(new Column("ContainerADObjectRel", "ADOBJECT_ID"));
            selectQuery.addSelectColumn(new Column("ContainerADObjectRel", "NAME"));
            selectQuery.addSelectColumn(new Column("ContainerADObjectRel", "GUID"));
            selectQuery.addSelectColumn(new Column("ContainerADObjectRel", "DN"));
            selectQuery.addSelectColumn(new Column("Container","CONTAINER_ID"));
            selectQuery.addSelectColumn(new Column("Container","DOMAIN_NETBIOS_NAME"));
            selectQuery.addSortColumn(new SortColumn(new Column("ContainerADObjectRel", "NAME"), true));
            // Distinct rows, so an object reached through several matching containers is not
            // listed twice for that selection.
            selectQuery.setDistinct(true);
            DataObject domainObject = SyMUtil.getPersistence().get(selectQuery);
            if(domainObject!=null){
                Iterator iterator = domainObject.getRows("ContainerADObjectRel");
                while (iterator.hasNext()) {
                    JSONObject targetDetails = new JSONObject();
                    Row row = (Row) iterator.next();
                    // The id here is the AD object's GUID, not ADOBJECT_ID, unlike the resource
                    // ids used for groups and offices.
                    targetDetails.put("id", row.get("GUID"));
                    targetDetails.put("name", row.get("NAME"));
                    targetDetails.put("dn", row.get("DN"));
                    adList.put(targetDetails);
                }
            }
            targetDescription.put("scopeID",domain);
            targetDescription.put("values",adList);
            adObjectList.put(targetDescription);
        }
        return adObjectList;
    }

    /**
     *
     * @return domainDescription
     * @throws DataAccessException
     * @throws JSONException
     */
    private static JSONArray getDomainValuesForUser(JSONArray domains, int targetType) throws DataAccessException,JSONException, Exception{
        // Returns one {scopeID, values} entry per non-null domain, each value being a Resource of
        // targetType in that domain, sorted by name.
        JSONArray adValueList = new JSONArray();
        for(int i=0;i<domains.length();i++) {
            // Null entries are skipped, so the result can be shorter than the input and positions
            // need not line up with it.
            if (!domains.isNull(i)){
                String domainName = domains.getString(i);
                Boolean isADDomain = new TargetGenerationUtil().isADDomain(domainName);
                Boolean isDomainSynced = !(new ADPostUpdateActionsHandler().isAdchangeSummaryEmpty(domainName));
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
                Criteria domainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainName,0,Boolean.FALSE);
                Criteria adTypeCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"),targetType,0);
                Criteria finalCriteria = domainsCriteria.and(adTypeCriteria);
                selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
                selectQuery.addSelectColumn(new Column("Resource", "NAME"));
                // synced AD domains list only resources known to AD
                if (isADDomain && isDomainSynced) {
                    selectQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                    selectQuery.addSelectColumn(new Column("ADResource", "RESOURCE_ID"));
                }
                selectQuery.setCriteria(finalCriteria);
                selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));

                DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
                JSONObject targetDescription = new JSONObject();
                JSONArray adList = new JSONArray();
                if (!dobj.isEmpty()){
                    Iterator iterator = dobj.getRows("Resource");
                    while (iterator.hasNext()) {
                        JSONObject targetDetails = new JSONObject();
                        Row row = (Row) iterator.next();
                        targetDetails.put("name", row.get("NAME"));
                        targetDetails.put("id", row.get("RESOURCE_ID"));
                        // Holds the domain name, not a distinguished name as in
                        // getDomainObjectsForMSP.
                        targetDetails.put("dn", domainName);
                        adList.put(targetDetails);
                    }
                }
                targetDescription.put("scopeID",domainName);
                targetDescription.put("values",adList);
                adValueList.put(targetDescription);
            }
        }
        return adValueList;
    }

	/*
	 * This function is used for fetching values for Users target type. Inner join between Resource and ManagedDomain is done to get list of domains - a left join with
	 * ADChangeSummary identifies whether a domain is a synced AD domain. For synced AD domains only resources present in ADResource are taken; for the other domains
	 * all resources of the given RESOURCE_TYPE are taken.
	 */

    private static JSONArray getDomainValuesForUserfromDataSet(JSONArray domains, int targetType) {
        out.log(Level.INFO, "Inside getDomainValuesForUserfromDataSet.");
        JSONArray targetList = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            targetList = new JSONArray();
            // Keyed case-insensitively, so a domain name stored in a different case than the
            // request still finds its list.
            TreeMap<String, JSONArray> domainHash = new TreeMap<String, JSONArray>(String.CASE_INSENSITIVE_ORDER);

            List<String> adDomainList = new ArrayList<String>();
            List<String> nonAdDomainList = new ArrayList<String>();

            conn = RelationalAPI.getInstance().getConnection();
            SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("Resource"));
            domainQuery.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            domainQuery.addJoin(new Join("Resource", "ADChangeSummary", new String[]{"DOMAIN_NETBIOS_NAME"}, new String[]{"DOMAIN_NETBIOS_NAME"}, 1));
            Criteria domainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domains.toList().toArray(), 8, false);

            domainQuery.addSelectColumn(new Column("ManagedDomain", "AD_DOMAIN_NAME"));
            domainQuery.addSelectColumn(new Column("ManagedDomain", "IS_AD_DOMAIN"));
            domainQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
            domainQuery.addSelectColumn(new Column("ADChangeSummary", "DOMAIN_NETBIOS_NAME"));
            domainQuery.setCriteria(domainsCriteria);

            DataSet domainDs = null;
            domainDs = RelationalAPI.getInstance().executeQuery(domainQuery, conn);
            out.log(Level.INFO, "Fetched values from Database");
            
            if (!domainDs.wasNull()) {
                while (domainDs.next()) {
                    String domainName = (String) domainDs.getValue("DOMAIN_NETBIOS_NAME");
                    domainHash.put(domainName, new JSONArray());
                    Boolean isAdDomain = (Boolean) domainDs.getValue("IS_AD_DOMAIN");
                    // Column 4 is read by position because it shares the name DOMAIN_NETBIOS_NAME
                    // with the Resource column. A non-null value means ADChangeSummary has a row
                    // for this domain, so the domain counts as synced.
                    Boolean isAdChangeSummary = ((String) domainDs.getValue(4)) != null;

                    if (isAdDomain && isAdChangeSummary) {
                        adDomainList.add(domainName);
                    } else {
                        nonAdDomainList.add(domainName);
                    }
                }
            }
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria resCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
            Criteria addomainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), adDomainList.toArray(), 8, false);

            selectQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            Criteria adResCriteria = new Criteria(Column.getColumn("ADResource", "RESOURCE_ID"), null, 1);
            Criteria nonAddomainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), nonAdDomainList.toArray(), 8, false);

            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));

            // The chained calls group as ((AD domains AND an ADResource row exists) OR non-AD
            // domains) AND RESOURCE_TYPE. For example, with AD domain "CORP" and non-AD domain
            // "WG", a CORP user without an ADResource row is dropped, while every WG resource of
            // the requested type is kept.
            Criteria finalCriteria = addomainsCriteria.and(adResCriteria).or(nonAddomainsCriteria).and(resCriteria);

            selectQuery.setCriteria(finalCriteria);
            selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            JSONArray userList = new JSONArray();
            if (!ds.wasNull()) {
                while (ds.next()) {
                    JSONObject targetDetails = new JSONObject();
                    // The domain in each row is among those put into domainHash above, so this
                    // lookup finds the list created for it.
                    userList = domainHash.get(String.valueOf(ds.getValue("DOMAIN_NETBIOS_NAME")));
                    targetDetails.put("name", ds.getValue("NAME"));
                    targetDetails.put("id", ds.getValue("RESOURCE_ID"));
                    targetDetails.put("dn", ds.getValue("DOMAIN_NETBIOS_NAME"));

                    userList.put(targetDetails);
                    domainHash.put((String.valueOf(ds.getValue("DOMAIN_NETBIOS_NAME"))), userList);
                }
            }
            // Output follows the request order, and a duplicated request entry gives a duplicated
            // scope. A requested domain with no ManagedDomain match gets a null list, which
            // org.json's put drops, so that scope has no "values" key.
            for (int i = 0; i < domains.length(); i++) {
                JSONObject targetDetails = new JSONObject();
                String domainName = domains.getString(i);
                userList = domainHash.get(domainName);

                targetDetails.put("scopeID", domainName);
                targetDetails.put("values", userList);

                targetList.put(targetDetails);
            }
        } catch (NullPointerException e) {
            out.log(Level.WARNING, "Null Pointer Exception Occurred in getDomainValuesForUserfromDataSet.", e);
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception occurred in getDomainValuesForUserfromDataSet "+e);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        return targetList;
    }

	private static JSONArray getDomainValues(JSONArray domains, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException, JSONException, Exception
	{
		JSONArray adValueList = new JSONArray();

		List<String> domainsList = new ArrayList<String>();

		for (int i = 0; i < domains.length(); i++) 
		{
			if(!domains.isNull(i))
			{	
				String domainName = domains.getString(i);

				// Types 1 and 2 keep every non-null domain. Other types keep only AD domains.
				if(targetType == 1 || targetType == 2 || new TargetGenerationUtil().isADDomain(domainName))
				{
					domainsList.add(domainName);
				}
			}
		}

		SelectQuery selectQuery = null;

		if(targetType == 2 || targetType == 1)
		{
			selectQuery = getQueryForResource(domainsList,  targetType,  platformID,  configID, adTargetType);
		}
		else
		{
			// MSP/SAS setups build AD object scopes elsewhere and skip the query below.
			if(CustomerInfoUtil.getInstance().isMSPorSAS()) 
			{
				return getDomainObjectsForMSP(domainsList, targetType,  platformID,  configID);
			}

			selectQuery = getQueryToFetchADValues(domainsList,  targetType,  platformID,  configID);
		}


		// One query covers all domains. Rows are then split per domain in memory using a
		// case-insensitive match on DOMAIN_NETBIOS_NAME.
		DataObject dobj = SyMUtil.getPersistence().get(selectQuery);

		int domainsCount = domainsList.size();

		for (int j = 0; j < domainsCount; j++) 
		{
			String domain =  domainsList.get(j);
			Boolean isADDomain = new TargetGenerationUtil().isADDomain(domain);
			Boolean isDomainSynced = !new ADPostUpdateActionsHandler().isAdchangeSummaryEmpty(domain);
			JSONObject targetDescription = new JSONObject();
			JSONArray adList = new JSONArray();			

			// With no rows at all, every domain is still emitted with an empty values list.
			if(!dobj.isEmpty())
			{			
				Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domain,0,false);

				Iterator iterator = dobj.getRows("Resource",domainCriteria);			

				while(iterator.hasNext())
				{
					JSONObject targetDetails = new JSONObject();
					Row row = (Row)iterator.next();
					Row adResourceRow = dobj.getRow("ADResource", new Criteria(new Column("ADResource", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					Row adContainerRow = dobj.getRow("ADContainer", new Criteria(new Column("ADContainer", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					Row adGroupRow = dobj.getRow("ADGroup", new Criteria(new Column("ADGroup", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));

					if(targetType == 1)
					{
						Row mcRow = dobj.getRow("ManagedComputer",new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));

						// adTargetType 20 lists computers by FRIENDLY_NAME. Any other value uses
						// FULL_NAME. A ManagedComputer row is assumed to exist for every resource.
						if(adTargetType==20)
						{
							targetDetails.put("name", mcRow.get("FRIENDLY_NAME"));
						}

						else
						{
							targetDetails.put("name", mcRow.get("FULL_NAME"));
						}
					}
					else if(targetType == 2 && isADDomain && isDomainSynced)
					{

						if(adResourceRow != null)
						{
							targetDetails.put("name", row.get("NAME"));	
						}
						else
						{
							continue;
						}

					}
					else
					{
						targetDetails.put("name", row.get("NAME"));
					}

					// Entries backed by ADResource are identified by GUID. Users and non-AD
					// resources fall through to RESOURCE_ID with the domain as dn.
					if(adResourceRow!= null && targetType != 2)
					{
						targetDetails.put("id", adResourceRow.get("GUID"));

						// The dn comes from the container location first, then the group location,
						// and only then the ADResource DN.
						if(adContainerRow != null) 
						{
							String location = (String)adContainerRow.get("LOCATION");

							// The location keeps the text after the first '/' and up to and
							// including the last one. For example, "corp.local/Sales/Users/jdoe"
							// becomes "Sales/Users/", "corp.local/Sales" becomes "Sales", and a
							// value without '/' is kept unchanged.
							if (location.contains("/"))
							{
								location = location.substring(location.indexOf("/")+1,location.length());

								if (location.contains("/"))
								{
									location = location.substring(0,location.lastIndexOf("/")+1);

								}
							}
							targetDetails.put("dn", location);
						}
						else if (adGroupRow != null)
						{
							String location = (String)adGroupRow.get("LOCATION");

							if (location.contains("/"))
							{
								location = location.substring(location.indexOf("/")+1,location.length());

								if (location.contains("/"))
								{
									location = location.substring(0,location.lastIndexOf("/")+1);

								}
							}
							targetDetails.put("dn", location);
						}
						else
						{
							targetDetails.put("dn", adResourceRow.get("DN"));	
						}
					}

					else
					{
						targetDetails.put("id", row.get("RESOURCE_ID"));
						targetDetails.put("dn", domain);
					}

					adList.put(targetDetails);

				}

			}			
			targetDescription.put("scopeID", domain);
			targetDescription.put("values", adList);
			adValueList.put(targetDescription);
		}

		return adValueList;
        }

        /**
         * get domain values from DataSet
         * @param domains
         * @param targetType
         * @param platformID
         * @param configID
         * @param adTargetType
         * @return JSONArray
         */
        private static JSONArray getDomainValuesfromDataSet(JSONArray domains, int targetType, int platformID, int configID, int adTargetType) {
        out.log(Level.INFO, "Inside getDomainValuesfromDataSet.");
        JSONArray targetList = null;
        Connection conn = null;
        DataSet ds = null;
        // getConnection runs before targetList is assigned, so a connection failure makes this
        // method return null rather than an empty array.
        try {
            conn = RelationalAPI.getInstance().getConnection();
            targetList = new JSONArray();
            // Every requested domain is seeded with an empty list, so domains without matching
            // resources still appear with "values" as [].
            TreeMap<String, JSONArray> domainHash = new TreeMap<String, JSONArray>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < domains.length(); i++) {
                String domainName = domains.getString(i);
                domainHash.put(domainName, new JSONArray());
            }
            SelectQuery selectQuery = null;
            selectQuery = getQueryForResourceUsingDataset(domainHash, targetType, platformID, configID, adTargetType);
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            out.log(Level.INFO, "Fetched values from Database");
            JSONArray compList = new JSONArray();
            while (!ds.wasNull() && ds.next()) {
                JSONObject targetDetails = new JSONObject();
                compList = domainHash.get(ds.getValue("DOMAIN_NETBIOS_NAME"));
                targetDetails.put("name", ds.getValue("name"));
                targetDetails.put("id", ds.getValue("RESOURCE_ID"));
                targetDetails.put("dn", ds.getValue("DOMAIN_NETBIOS_NAME"));
                compList.put(targetDetails);
                domainHash.put((String.valueOf(ds.getValue("DOMAIN_NETBIOS_NAME"))), compList);
            }
            // TreeMap iteration orders scopes by domain name, ignoring case, not in request order.
            // Request entries differing only in case collapse into one scope.
            int domainsCount = domainHash.size();
            Object[] domainList = domainHash.keySet().toArray();
            for (int j = 0; j < domainsCount; j++) {
                JSONObject targetDescription = new JSONObject();
                String domain = domainList[j].toString();
                compList = domainHash.get(domain);
                targetDescription.put("scopeID", domain);
                targetDescription.put("values", compList);
                targetList.put(targetDescription);
            }
        } catch (NullPointerException e) {
            out.log(Level.WARNING, "Null Pointer Exception Occurred in getDomainValuesfromDataSet.", e);
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception occurred in getDomainValuesfromDataSet " , e);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        return targetList;
    }

	private static JSONArray getADObjectsSuggestionList(JSONArray domains, int targetType, int platformID, int configID) throws Exception
	{
		JSONArray adValueList = new JSONArray();
		out.log(Level.INFO,"starting util to get AD Group suggestion list");
		try
		{
			List<String> domainsList = new ArrayList<String>();

			for (int i = 0; i < domains.length(); i++)
			{
				if (!domains.isNull(i))
				{
					String domainName = domains.getString(i);
					if(targetType == 1 || targetType == 2 || new TargetGenerationUtil().isADDomain(domainName)) 
					{
						domainsList.add(domainName);
					}
				}
			}

			// The MSP/SAS check comes after filtering, so that path receives the same domain list
			// and no per-domain query is run.
			if (CustomerInfoUtil.getInstance().isMSPorSAS())
			{
				return getDomainObjectsForMSP(domainsList, targetType, platformID, configID);
			}

			int domainsCount = domainsList.size();

			// Each domain gets its own query and connection, closed in the finally below before
			// the next domain starts.
			for (int j = 0; j < domainsCount; j++)
			{
				String domain =  domainsList.get(j);

				List<String> tempDomainsList = new ArrayList<String>();
				tempDomainsList.add(domain);

				JSONArray adList = new JSONArray();
				JSONObject targetDescription = new JSONObject();

				SelectQuery selectQuery = getQueryToFetchADValues(tempDomainsList, targetType, platformID, configID);

				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn     = null;
				DataSet ds = null;

				conn = relapi.getConnection();
				ds = relapi.executeQuery(selectQuery, conn);

				try
				{
					// When no DataSet comes back, the domain is left out of the result entirely
					// rather than emitted with an empty list.
					if(ds != null)
					{
						while (ds.next())
						{
							JSONObject targetDetails = new JSONObject();

							targetDetails.put("name", (String)ds.getValue("NAME"));
							targetDetails.put("id", (String)ds.getValue("GUID"));

							// Types 7 and 6 take their dn from LOCATION, converted by TargetUtil
							// when it contains '/'. Other types use the DN column.
							if(targetType == 7 || targetType == 6)
							{
								String location = (String)ds.getValue("LOCATION");
								if (location.contains("/"))
								{
									location = TargetUtil.convertToCanonicalPath(location);
								}
								targetDetails.put("dn", location);
							}
							else
							{
								targetDetails.put("dn", (String)ds.getValue("DN"));
							}
							adList.put(targetDetails);
						}

						ds.close();

						targetDescription.put("scopeID", domain);
						targetDescription.put("values", adList);

						adValueList.put(targetDescription);
					}
				}

				catch (Exception ex)
				{

					out.log(Level.WARNING,"Exception while executing queery in getADGroupSuggestionList",ex);					
					// Rethrowing aborts the whole list, and scopes built for earlier domains are
					// discarded.
					throw ex;
				}
				finally
				{
					try
					{
						if(ds != null)
						{
							ds.close();
						}

						if(conn != null)
						{
							conn.close();
						}
					}
					catch (Exception ex)
					{						
						out.log(Level.WARNING,"Exception in finally block within in getADGroupSuggestionList",ex);							
					}
				}
			}		

			out.log(Level.INFO,"Util to get AD Group suggestion list Ended");
		}


		catch (Exception ex)
		{
			out.log(Level.SEVERE,"Exception while getting AD Group suggestion list");
			throw ex;
		}		

		return adValueList;

	}

    /*
     * Static helpers that build select queries and domain lookups for remote office and
     * custom group targets.
     */
	/**
	 * Maps each resource ID, as a String, to its DOMAIN_NETBIOS_NAME. Only custom groups mapped to
	 * loginID with GROUP_TYPE 1 count. The result is an empty map when the login has no such
	 * group.
	 */
	private static HashMap getDomainsListForCGTech(Long loginID) throws DataAccessException{
        HashMap cgMappedDomainList=new HashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserCustomGroupMapping"));
        selectQuery.addJoin(new Join("UserCustomGroupMapping", "Resource", new String[] {"GROUP_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
        selectQuery.addJoin(new Join("UserCustomGroupMapping", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        Criteria criteria=(new Criteria(new Column("UserCustomGroupMapping", "LOGIN_ID"), loginID, 0)).and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"),Integer.valueOf("1") , 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        if (!dobj.isEmpty()) {
            Iterator iterator = dobj.getRows("Resource");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // The key is the string form of RESOURCE_ID, so callers must look up with String
                // keys, not Long.
                cgMappedDomainList.put(row.get("RESOURCE_ID").toString(), row.get("DOMAIN_NETBIOS_NAME"));
            }
        }

        return cgMappedDomainList;

    }

    /**
     * Each entry must be a string holding a numeric group ID. Long.parseLong throws
     * NumberFormatException on anything else, before any lookup runs.
     */
    private static HashMap getDomainListForCG(JSONArray scopeList) throws DataAccessException, JSONException{
        HashMap cgMappedDomainList=new HashMap();
        List<Long> cgList=new ArrayList<>();
        for(int i=0;i<scopeList.length();i++){
        	Long cgResourceID=Long.parseLong(scopeList.getString(i));
        	cgList.add(cgResourceID);
        }
        Map<Long, String> cgDomainNameAndId = CustomGroupUtil.getActiveDomainListForMultiCG(cgList);
        // The map from getActiveDomainListForMultiCG is returned through a HashMap cast, not
        // copied into the map created above.
        cgMappedDomainList=(HashMap) cgDomainNameAndId;
       return cgMappedDomainList;
    }

    /**
     * This overload returns domain resource NAMEs, not a map. Only groups whose CG_STATUS equals
     * DCMetaDataUtil.CG_ACTIVE are included.
     */
    private static List getDomainListForCG(List cgIDList) throws DataAccessException, JSONException{
        List cgMappedDomainList=new ArrayList();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
		Join join = new Join("Resource", "MultiDomainCGMetaData", new String[]{"RESOURCE_ID"}, new String[]{"DOMAIN_NETBIOS_ID"},2);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        // The false flag sorts by DOMAIN_NETBIOS_NAME descending, so the returned names follow
        // that order.
        SortColumn sColumn = new SortColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), false);
        selectQuery.addSortColumn(sColumn);
        
        Criteria cgIDCriteria=new Criteria(new Column("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), cgIDList.toArray(),8);
        Criteria activeStatusCriteria=new Criteria(new Column("MultiDomainCGMetaData", "CG_STATUS"), DCMetaDataUtil.CG_ACTIVE, 0);
        selectQuery.setCriteria(cgIDCriteria.and(activeStatusCriteria));
         DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
        if (!dobj.isEmpty()) {
            Iterator iterator = dobj.getRows("Resource");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                cgMappedDomainList.add(row.get("NAME"));
            }
        }
       return cgMappedDomainList;
    }

    /**
     * Builds, but does not run, a query for the members of the given branch offices. The remote
     * office IDs are matched as an array with comparator 8. Computer-specific joins and filters
     * are added only when targetType is 1.
     */
    private static SelectQuery getQueryToFetchROValues(List remoteOfficeList,int targetType, int platformID,int configID) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
        Criteria roCriteria=new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), remoteOfficeList.toArray(), 8);
        if(targetType == 1){
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            // The OSFamily join is added for every computer target, because the flavor criteria
            // below refer to OSFamily columns. It uses join type 1 while the other joins here use
            // type 2.
            Join osFamilyJoin =  new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(osFamilyJoin);
            Criteria pfCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Extra filters apply only to platform 3 with configID 803, 800, 804 or 854. Any other
            // configID on platform 3 is filtered by OS_PLATFORM alone.
            if(platformID == 3){
                Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                // For configID 803 the allowed flavor set depends on isMSPorSAS():
                // LINUX_FLAVORS_SD when it is true, LINUX_FLAVORS_SD_WITH_REDHAT when it is false.
                // Both paths then also require a PROCESSOR_ARCHITECTURE listed in LINUX_AMD.
                if (configID == 803){
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD, 8));    
                    }else{
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));    
                    }
                    pfCriteria = pfCriteria.and(archCrit);
                }else if (configID == 800 || configID == 804 || configID == 854){
                    Criteria osFlavorCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS, 8);
                    pfCriteria = (pfCriteria.and(osFlavorCrit)).and(archCrit);
                }
            }
            roCriteria = roCriteria.and(pfCriteria);
            // Only computers whose MANAGED_STATUS equals 61 are returned. This applies whatever
            // the platform or configID.
            Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf("61"), 0);
            roCriteria = roCriteria.and(licenceCrit);
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        }
        selectQuery.setCriteria(roCriteria);
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        // Distinct collapses repeated rows that the joins can produce for one resource. Results
        // are sorted by Resource NAME ascending.
        selectQuery.setDistinct(true);
        return selectQuery; 

    }

    /**
     * Only the keys of remoteOfficeHash are used, as branch office IDs; its values are ignored.
     * Unlike getQueryToFetchROValues, this builds no distinct query. For non-computer targets it
     * also adds no sort column.
     */
    private static SelectQuery getQueryToFetchROValuesUsingDataSet(HashMap remoteOfficeHash,int targetType, int platformID,int configID,int adTargetType){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
        // The office IDs come from the map's key set, so the IN list's order follows the HashMap's
        // iteration order.
        Criteria roCriteria=new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), remoteOfficeHash.keySet().toArray(), 8);
        if(targetType == 1){
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Join osFamilyJoin =  new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(osFamilyJoin);
            Criteria pfCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Unlike the other query builders, this Linux branch adds no PROCESSOR_ARCHITECTURE
            // criterion. Only the OS flavor is restricted here.
            if(platformID == 3){
                if (configID == 803){
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD, 8));    
                    }else{
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));    
                    }
                }else if (configID == 800 || configID == 804 || configID == 854){
                    Criteria osFlavorCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS, 8);
                    pfCriteria = pfCriteria.and(osFlavorCrit);
                }
            }
            roCriteria = roCriteria.and(pfCriteria);
            Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf("61"), 0);
            roCriteria = roCriteria.and(licenceCrit);
            // Callers read the device label through the alias "name". For adTargetType 20 it is
            // FRIENDLY_NAME, sorted by FRIENDLY_NAME. Otherwise it is FULL_NAME, sorted by
            // Resource NAME. Changing the alias breaks every reader of that key.
            if(adTargetType == 20){
                Column name=new Column("ManagedComputer", "FRIENDLY_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
                selectQuery.addSortColumn(new SortColumn(new Column("ManagedComputer", "FRIENDLY_NAME"), true));
            }else{
                Column name=new Column("ManagedComputer", "FULL_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
                selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
            }
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
        }else{
        	// For non-computer targets the alias "name" is taken from Resource NAME, so readers
        	// can use one key for every target type.
        	Column name=new Column("Resource", "NAME");
        	name.setColumnAlias("name");
            selectQuery.addSelectColumn(name);
        }
        selectQuery.setCriteria(roCriteria);
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        return selectQuery; 

    }

    /**
     * Builds, but does not run, a query for members of the given custom groups whose RESOURCE_TYPE
     * equals targetType. For targetType 1 it applies the same platform, flavor, architecture and
     * MANAGED_STATUS filters as the remote office query.
     */
    private static SelectQuery getQueryToFetchCGValues(List cgList,int targetType, int platformID,int configID) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"},2));
        Criteria cgCriteria=new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList.toArray(), 8);
        // RESOURCE_TYPE is compared with targetType itself. A group member of another type is
        // excluded even when it belongs to the group.
        Criteria cgTypeCriteria=new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria finalCriteria = cgCriteria.and(cgTypeCriteria);
        if(targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
            Join osFamilyJoin =  new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(osFamilyJoin);
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria pfCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            if(platformID == 3){
                Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                if (configID == 803){
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD, 8));    
                    }else{
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));    
                    }
                    pfCriteria = pfCriteria.and(archCrit);
                }else if (configID == 800 || configID == 804 || configID == 854){
                    Criteria osFlavorCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS, 8);
                    pfCriteria = (pfCriteria.and(osFlavorCrit)).and(archCrit);
                }
            }
            finalCriteria = finalCriteria.and(pfCriteria);
            Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf("61"), 0);
            finalCriteria = finalCriteria.and(licenceCrit);
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        }
        selectQuery.setCriteria(finalCriteria);
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        selectQuery.setDistinct(true);
        return selectQuery; 

    }

    /**
     * This is the same filtering as getQueryToFetchCGValues, but the group IDs arrive as a Long
     * array. Extra columns are added for dataset consumers.
     */
    private static SelectQuery getQueryToFetchCGValuesfromDataset(Long[] cgList,int targetType, int platformID,int configID,int adTargetType) throws DataAccessException{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"},2));
        Criteria cgCriteria=new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgList, 8);
        Criteria cgTypeCriteria=new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria finalCriteria = cgCriteria.and(cgTypeCriteria);
        if(targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
            Join osFamilyJoin =  new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(osFamilyJoin);
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Criteria pfCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            if(platformID == 3){
                Criteria archCrit = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                if (configID == 803){
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD, 8));    
                    }else{
                    	pfCriteria = pfCriteria.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));    
                    }
                    pfCriteria = pfCriteria.and(archCrit);
                }else if (configID == 800 || configID == 804 || configID == 854){
                    Criteria osFlavorCrit = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), ConfigConstants.LINUX_FLAVORS, 8);
                    pfCriteria = (pfCriteria.and(osFlavorCrit)).and(archCrit);
                }
            }
            finalCriteria = finalCriteria.and(pfCriteria);
            Criteria licenceCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf("61"), 0);
            finalCriteria = finalCriteria.and(licenceCrit);
            // The aliased "name" column picks FRIENDLY_NAME for adTargetType 20 and FULL_NAME
            // otherwise. Both raw columns are also selected below. The sort stays on Resource NAME
            // whichever alias is chosen.
            if(adTargetType == 20){
                Column name=new Column("ManagedComputer", "FRIENDLY_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
            }else{
                Column name=new Column("ManagedComputer", "FULL_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
            }
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        }
        // This dataset variant does not call setDistinct, unlike getQueryToFetchCGValues.
        selectQuery.setCriteria(finalCriteria);
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        return selectQuery; 

    }

    /**
     * Builds a distinct, name-sorted query over the given domains for one resource type, always
     * joined to ADResource. Type 1 adds computer, OS and user-scope conditions; types 6 and 7 also
     * select the ADContainer or ADGroup location.
     */
    private static SelectQuery getQueryToFetchADValues(final List domainsList, final int targetType, final int platformID, final int configID) throws DataAccessException, Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        final Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainsList.toArray(), 8, (boolean) Boolean.FALSE);
        final Criteria resource = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria criteria = domainCriteria.and(resource);
        if (targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            Join computerJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(computerJoin);
            Criteria criteria2 = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Linux targets are limited to the flavours and architecture supported by the configuration
            if (platformID == 3) {
                // Built ahead of the config checks but used only by configs 803, 800, 804 and 854.
                // Other configs filter Linux only by OS platform.
                Criteria linuxArchCond = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                if (configID == 803) {
                    // The flavour list for config 803 depends on the customer type. Only the
                    // non-MSP/SAS branch uses the list with the RedHat suffix.
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD, 8));
                    } else{
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));
                    }
                    criteria2 = criteria2.and(linuxArchCond);
                } else if(configID == 800 || configID == 804 || configID == 854){
                    Criteria linuxFlavorCond = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS, 8);
                    criteria2 = criteria2.and(linuxFlavorCond).and(linuxArchCond);
                }
            }
            criteria = criteria.and(criteria2);
            // The user is read from the current login rather than passed in, so results depend on
            // the calling thread's session.
            final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            final Long scopeType = getLoginScope(userID);
            // A login scope other than 0 limits results to resources mapped to this login in
            // UserResourceMapping. Scope 0 applies no per-user restriction.
            if (scopeType != 0L) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                final Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), userID, 0);
                criteria = criteria.and(userCriteria);
            }
        } else if(targetType == 6) {
        	selectQuery.addJoin(new Join("Resource", "ADContainer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        	selectQuery.addSelectColumn(new Column("ADContainer", "RESOURCE_ID"));
        	selectQuery.addSelectColumn(new Column("ADContainer", "LOCATION"));
        } else if(targetType == 7) {
        	selectQuery.addJoin(new Join("Resource", "ADGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        	selectQuery.addSelectColumn(new Column("ADGroup", "RESOURCE_ID"));
        	selectQuery.addSelectColumn(new Column("ADGroup", "LOCATION"));
        }
        // Each and() result is reassigned to criteria, so the criteria is set only here, after
        // every branch has added its conditions. Setting it earlier would leave out the later
        // conditions.
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("ADResource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ADResource", "DN"));
        selectQuery.addSelectColumn(new Column("ADResource", "GUID"));
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        // Distinct keeps a single row for each combination of selected columns, even when the
        // joined tables give several rows for one resource.
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Same domain, type, Linux and scope rules as the AD query. Computers are further limited to
     * MANAGED_STATUS 61 and return their ManagedComputer full and friendly names. Type 2 joins
     * ADResource and adds its RESOURCE_ID to the output.
     */
    private static SelectQuery getQueryForResource(final List domainsList, final int targetType, final int platformID, final int configID, final int adTargetType) throws DataAccessException, Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        final Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainsList.toArray(), 8, (boolean) Boolean.FALSE);
        final Criteria resource = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria criteria = domainCriteria.and(resource);
        if (targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            final Join computerJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(computerJoin);
            Criteria criteria2 = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Linux targets are limited to the flavours and architecture supported by the configuration
            if (platformID == 3) {
                if (configID == 803) {
                    final Criteria linuxArchCond = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD, 8));
                    } else{
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));
                    }
                    criteria2 = criteria2.and(linuxArchCond);
                } else if(configID == 800 || configID == 804 || configID == 854){
                    final Criteria linuxFlavorCond = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS, 8);
                    final Criteria linuxArchCond = new Criteria(Column.getColumn("Computer", "PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_AMD, 8);
                    criteria2 = criteria2.and(linuxFlavorCond).and(linuxArchCond);
                }
            }
            // Only managed computers whose status equals 61 are returned, for every platform and
            // config.
            final Criteria licencecrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            criteria = criteria.and(criteria2);
            final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            criteria = criteria.and(licencecrit);
            final Long scopeType = getLoginScope(userID);
            if (scopeType != 0L) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                final Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), userID, 0);
                criteria = criteria.and(userCriteria);
            }
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        } else if (targetType == 2) {
            selectQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        // The ADResource column is added only for type 2. That is the only case where the
        // ADResource join exists.
        if(targetType == 2) {
            selectQuery.addSelectColumn(new Column("ADResource", "RESOURCE_ID"));
        }
        selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Only the keys of domainHash are used, as the domain list. TreeMap keys are unique and
     * sorted, so no domain name repeats in the criteria. Unlike the other queries, this one adds
     * no architecture condition for Linux and is not distinct. Sorting is applied only to
     * computers.
     */
    private static SelectQuery getQueryForResourceUsingDataset(final TreeMap<String,JSONArray> domainHash, final int targetType, final int platformID, final int configID, final int adTargetType) throws Exception {
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        final Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainHash.keySet().toArray(), 8, (boolean) Boolean.FALSE);
        final Criteria resource = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
        Criteria criteria = domainCriteria.and(resource);
        if (targetType == 1) {
            selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            final Join computerJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, 1);
            selectQuery.addJoin(computerJoin);
            Criteria criteria2 = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), platformID, 0);
            // Linux targets are limited to the flavours supported by the configuration
            if (platformID == 3) {
                if (configID == 803) {
                    if(CustomerInfoUtil.getInstance().isMSPorSAS()){
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD, 8));
                    } else{
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS_SD_WITH_REDHAT, 8));
                    }
                } else if(configID == 800 || configID == 804 || configID == 854){
                    final Criteria linuxFlavorCond = new Criteria(Column.getColumn("OSFamily", "OSFLAVOR_ID"), (Object) ConfigConstants.LINUX_FLAVORS, 8);
                    criteria2 = criteria2.and(linuxFlavorCond);
                }
            }
            final Criteria licencecrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
            criteria = criteria.and(criteria2);
            final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            criteria = criteria.and(licencecrit);
            
            // Friendly-name targets expose and sort by the friendly name, others by the full name
            if(adTargetType == 20) {
            
                final Column name = new Column("ManagedComputer","FRIENDLY_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
                selectQuery.addSortColumn(new SortColumn(new Column("ManagedComputer", "FRIENDLY_NAME"), true));
            
            } else {
            
                final Column name = new Column("ManagedComputer","FULL_NAME");
                name.setColumnAlias("name");
                selectQuery.addSelectColumn(name);
                selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
            }
            
            final Long scopeType = getLoginScope(userID);
            if (scopeType != 0L) {
                selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                final Criteria userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), userID, 0);
                criteria = criteria.and(userCriteria);
            }
            // FULL_NAME and FRIENDLY_NAME are selected again under their own names as well as
            // under the "name" alias.
            selectQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME"));
            selectQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME"));
        } 
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        return selectQuery;
    }																											  

 	/**
 	 * Wraps the target JSON in one DTMainTargetDetails row with display order 0. The row is only
 	 * added to the returned DataObject; this method does not write it.
 	 */
 	public static DataObject addTargetJsonToCollProps(String targetJsonString) throws DataAccessException{    	
    	DataObject targetDO = SyMUtil.getPersistence().constructDataObject();
    	Row targetRow =  new Row("DTMainTargetDetails");    	
    	targetRow.set("MAIN_FILTER_DETAILS",targetJsonString);
    	targetRow.set("DISPLAY_ORDER",0);    	
    	targetDO.addRow(targetRow);
    	return targetDO;    	
    }

    /**
     * @param id collection id or task id for which the target data is fetched
     * @return the target data in the old payload format
     */
    public static JSONObject getTargetData(Long id, String tableToJoin, String columnToJoinFilter, Long loginID) {
        return getTargetData(false, id, tableToJoin, columnToJoinFilter, loginID);
    }

    /**
     * @param id collection id or task id for which the target data is fetched
     * @return the target data in the new payload format
     */
    public static JSONObject getTargetDataNewPayload(Long id, String tableToJoin, String columnToJoinFilter, Long loginID) {
        return getTargetData(true, id, tableToJoin, columnToJoinFilter, loginID);
    }

    /**
     *
     * @param payloadWrapperReq whether the data from the new filter framework is wrapped in the new target payload format
     * @param id collection id or the task id
     * @param tableToJoin table joined with the filter table
     * @param columnToJoinFilter column of that table compared with the id
     * @param loginID current user's login id
     * @return the target data, empty when it could not be generated
     */
    public static JSONObject getTargetData(boolean payloadWrapperReq, Long id, String tableToJoin, String columnToJoinFilter, Long loginID) {
        JSONObject targetData = new JSONObject();

        try {
            boolean isEnterpriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
            // The new filter framework takes precedence whenever it holds type 8 filters for this
            // id. The edition flag then decides only how new-framework data is built; on the old
            // path it chooses between the two old-framework generators.
            if (targetsInNewFilterFramework(id, tableToJoin, columnToJoinFilter)) {
                targetData = generateTargetDataFromNewFilterDO(id, tableToJoin, columnToJoinFilter, loginID,isEnterpriseEdition);
                // Only data from the new framework is rewrapped into the new payload format. The
                // old-framework generators return their data unchanged even when the new payload
                // is requested.
                if(payloadWrapperReq){
                    targetData = targetPayloadWrapperOldToNew(targetData , id);
                }
            } else {
                if(! isEnterpriseEdition) {
                    targetData = generateTargetDataFromOldFilterDO(id, tableToJoin, columnToJoinFilter, loginID);
                } else {
                    targetData =generateTargetDataFromOldFilterDOEE(id, tableToJoin, columnToJoinFilter, loginID);
                }
            }
        } catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :", ex);
        } catch (JSONException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :", ex);
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :", ex);
        } catch(Exception ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :", ex);
        }
        // The full target JSON is logged only for the old payload format.
        if(!payloadWrapperReq){
            out.log(Level.INFO, "Target data for collection or Tarsk ID " + id + " is " + targetData.toString());
        }
        return targetData;
    }

    /**
     * Schedule-config overload. It runs the same flow as the loginID variant but passes
     * isScheduleConfig to the generators.
     */
    public static JSONObject getTargetData(Long id, String tableToJoin, String columnToJoinFilter, Boolean isScheduleConfig) {
        return getTargetData(false, id, tableToJoin, columnToJoinFilter, isScheduleConfig);
    }

    public static JSONObject getTargetDataNewPayload(Long id, String tableToJoin, String columnToJoinFilter, Boolean isScheduleConfig) {
        return getTargetData(true, id, tableToJoin, columnToJoinFilter, isScheduleConfig);
    }

    /**
     * The flow and fallbacks match the loginID variant. Exceptions are logged as text and their
     * stack traces are printed separately; an empty object is still returned on failure.
     */
    public static JSONObject getTargetData(boolean payloadWrapperReq, Long id, String tableToJoin, String columnToJoinFilter, Boolean isScheduleConfig) {
        JSONObject targetData = new JSONObject();

        try {
            boolean isEnterpriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
            if (targetsInNewFilterFramework(id, tableToJoin, columnToJoinFilter)) {
                targetData = generateTargetDataFromNewFilterDO(id, tableToJoin, columnToJoinFilter,isEnterpriseEdition,isScheduleConfig);
                if(payloadWrapperReq){
                    targetData = TargetGenerationUtilCore.targetPayloadWrapperOldToNew(targetData , id);
                }
            } else {
                if(! isEnterpriseEdition) {
                    targetData = generateTargetDataFromOldFilterDO(id, tableToJoin, columnToJoinFilter, isScheduleConfig);
                } else {
                    targetData =generateTargetDataFromOldFilterDOEE(id, tableToJoin, columnToJoinFilter, isScheduleConfig);
                }
            }
        } catch (DataAccessException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :" + ex);
            ex.printStackTrace();
        } catch (JSONException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :" + ex);
            ex.printStackTrace();
        } catch (SyMException ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :" + ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception occurred in getTargetData :" + ex);
            ex.printStackTrace();
        }
        if(!payloadWrapperReq){
            out.log(Level.INFO, "Target data for collection or Tarsk ID " + id + " is " + targetData.toString());
        }
        return targetData;
    }

    /**
     *
     * @param collectionID collection id or the task id
     * @param tableToJoin table joined with the filter table
     * @param columnToJoinFilter column of that table compared with the collection id
     * @return whether the filter table holds target filters for the collection id
     * @throws DataAccessException
     */
    private static boolean targetsInNewFilterFramework(Long collectionID, String tableToJoin, String columnToJoinFilter) throws DataAccessException {
        // Returns true when at least one Filter row of type 8 is linked by FILTER_ID to a
        // tableToJoin row whose columnToJoinFilter equals the id. The table and column names are
        // used directly as query identifiers, so they must name a real table with a FILTER_ID
        // column.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", tableToJoin, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        Criteria collnIDCrit = new Criteria(Column.getColumn(tableToJoin, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collnIDCrit.and(new Criteria(new Column("Filter", "FILTER_TYPE"), (Object)Integer.valueOf(8), 0)));
        // All columns are fetched, but only whether any row exists is used.
        selectQuery.addSelectColumn(new Column(null, "*"));
        DataObject targetDO = SyMUtil.getPersistence().get(selectQuery);
        // An empty result means the targets are not in the new framework, so callers fall back to
        // the old filter generators.
        if (targetDO.isEmpty()) {
            return false;
        }
        return true;
    }

    /*
     * Builds target data from stored filter rows, on top of TargetGenerationUtilCore.
     */
    /**
     * Builds the target data for the filters joined to the given collection from their stored
     * expressions, components and values.
     */
    private static JSONObject generateTargetDataFromNewFilterDO(final Long collectionID, final String tableToJoinFilter, final String columnToJoinFilter, Long loginID, final boolean isEnterpriseEdition) throws Exception {
        boolean isTechMapWithCG = false, isTechMapWithRO = false, isTechMapWithCGFromDO = false, isTechMapWithROFromDO = false;
        boolean isAdminLogin = false;
        boolean isFilterConversionFailed = false;
        String isUserConfigBasedOnROorWG = "false";
        // Only collections joined through FilterToCollection look up their type, and other joins
        // keep type 1.
        int collection_type = 1;
        if(tableToJoinFilter.equalsIgnoreCase("FilterToCollection")){
        collection_type=CollectionUtil.getCollectionType(collectionID);

        }
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID, tableToJoinFilter, columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID, tableToJoinFilter, columnToJoinFilter);
       
        // With a login, the mapping comes from the user, and a user with neither mapping counts as
        // admin. Without a login, the mappings stored for the collection are used instead.
        if (loginID != null) {
            isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            if(!isTechMapWithCG && !isTechMapWithRO)
            {
                isAdminLogin = true;
            }
        } else {
            isTechMapWithCG = isTechMapWithCGFromDO;
            isTechMapWithRO = isTechMapWithROFromDO;
        }

        final JSONObject targetData = new JSONObject();
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        final Join filterJoin = new Join("Filter", tableToJoinFilter, new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2);
        final Join filterExprJoin = new Join("Filter", "FilterExpression", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2);
        final Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[] { "FILTER_EXPRESSION_ID" }, new String[] { "FILTER_EXPRESSION_ID" }, 2);
        final Join filterValueJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, 2);
        final Join filterValueParamsJoin = new Join("FilterComponentValue", "FilterCompValueParams", new String[] { "FILTER_COMP_VALUE_ID" }, new String[] { "FILTER_COMP_VALUE_ID" }, 1);
        selectQuery.addJoin(filterJoin);
        selectQuery.addJoin(filterExprJoin);
        selectQuery.addJoin(filterCompExprJoin);
        selectQuery.addJoin(filterValueJoin);
        selectQuery.addJoin(filterValueParamsJoin);
        final Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), (Object)collectionID, 0);
        // Rows are restricted by FILTER_EXPRESSION_TYPE against 2. The loop below treats type 1 as
        // the main target and any other type as a refine expression.
        final Criteria filterExprCrit = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE"), (Object)2, 1);
        final Criteria targetDataCrit = collectionIDCrit.and(filterExprCrit);
        selectQuery.setCriteria(targetDataCrit);
        selectQuery.addSelectColumn(new Column((String)null, "*"));
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));

        final DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        final JSONArray allTargets = new JSONArray();

        for (Iterator filterIter = filterDO.getRows("Filter"); filterIter.hasNext();) {
            final JSONArray singleFilterComponent = new JSONArray();
            final Row filterRow = (Row)filterIter.next();
            final Long filterID = (Long)filterRow.get("FILTER_ID");
            // Per-filter rows are picked from the one fetched DataObject, so no query runs inside
            // the loops.
            final Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), (Object)filterID, 0);
            final Iterator filterExprIter = filterDO.getRows("FilterExpression", filterIDCrit, filterExprJoin);
            JSONObject mainTargetRow = new JSONObject();
            JSONObject refineTargetRow = new JSONObject();
            boolean isRefineAvailable = false;
            List domainListForRefine = new ArrayList();
            final List excludeTargetTypeList = new ArrayList();
            int mainTargetFilterID = 0;
            int refineTargetFilterID = 0;

            while (filterExprIter.hasNext()) {
                int mainTargetType = 0;
                boolean isMainExclude = false;
                List domainList = new ArrayList();
                List cgIDList = new ArrayList();
                final JSONObject singleTargetRow = new JSONObject();
                final JSONObject rowProperties = new JSONObject();
                JSONArray rowValues = new JSONArray();
                JSONArray refinedRowValues = new JSONArray();
                final Row filterExprRow = (Row)filterExprIter.next();
                final Long filterExprID = (Long)filterExprRow.get("FILTER_EXPRESSION_ID");
                final int isMainTarget = (int)filterExprRow.get("FILTER_EXPRESSION_TYPE");
                if (isMainTarget == 1) {
                    rowProperties.put("isMainTarget", true);
                } else {
                    rowProperties.put("isMainTarget", false);
                }

                final Criteria filterExprIDCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), (Object)filterExprID, 0);
                for (final Iterator filterCompExprIter = filterDO.getRows("FilterComponentExpr", filterExprIDCrit, filterCompExprJoin); filterCompExprIter.hasNext();) {
                    final Row filterCompExprRow = (Row)filterCompExprIter.next();
                    final boolean isExclude = (boolean)filterCompExprRow.get("IS_EXCLUDE");
                    final int filterClassID = (int)filterCompExprRow.get("FILTER_CLASS_ID");
                    int targetType = getTargetTypeFromFilterClassID(filterClassID);
                    boolean isADDomain = true;

                    // Type 30 is folded into 3 before any check below, so both are handled alike.
                    if (targetType == 30) {
                        targetType = 3;
                    }
                    // These properties are overwritten for each component expression, so when an
                    // expression has several, the last one's values stay.
                    isMainExclude = isExclude;
                    rowProperties.put("isExclude", isExclude);
                    rowProperties.put("targetType", targetType);
                    final Long filterCompExprID = (Long)filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                    final Criteria filterCompExprIDCrit = new Criteria(new Column("FilterComponentExpr", "FILTER_COMP_EXPR_ID"), (Object)filterCompExprID, 0);
                    final SortColumn sortByFilterCompValue = new SortColumn(Column.getColumn("FilterComponentValue", "FILTER_COMP_VALUE_ID"), true);
                    // Sorting by value ID fixes the order numbers given to the values below.
                    filterDO.sortRows("FilterComponentValue", new SortColumn[] { sortByFilterCompValue });
                    final Iterator filterValueIter = filterDO.getRows("FilterComponentValue", filterCompExprIDCrit, filterValueJoin);
                    final ArrayList resIdListForVal = new ArrayList();
                    final ArrayList resNameListForVal = new ArrayList();
                    int rowValueOrder = 1;
                    while (filterValueIter.hasNext()) {
                        final JSONObject rowValue = new JSONObject();
                        final Row filterValueRow = (Row)filterValueIter.next();
                        final Long filterValueID = (Long)filterValueRow.get("FILTER_COMP_VALUE_ID");
                        final String id = (String)filterValueRow.get("ID");
                        final String value = getFilterCompValue(filterValueRow, filterClassID);
                        final String domain = (String)filterValueRow.get("DOMAIN_NAME");
                        // Value IDs of these classes must be numeric, or parsing throws
                        // NumberFormatException.
                        if (filterClassID == 52 || filterClassID == 16 || filterClassID == 25 || filterClassID == 53 || filterClassID == 30) {
                            resIdListForVal.add(Long.parseLong(id));
                        } else if (filterClassID == 9) {
                            resNameListForVal.add(value);
                        }
                        rowValue.put("order", rowValueOrder);
                        // An "L_"-prefixed ID keeps only the part after the prefix, so "L_42"
                        // becomes "42".
                        if (filterClassID == 14 && id.startsWith("L_")) {
                            rowValue.put("idValue", id.substring(2));
                        } else if (filterClassID == 1) {
                           rowValue.put("idValue", getResourceIDForDomainDetail(id, value));
                        }else {
                            rowValue.put("idValue", id);
                        }
                        rowValue.put("targetDisplayText", value);
                        rowValue.put("isTargetValid", true);
                        // DOMAIN_NAME must be non-null. A value with a domain is entered as
                        // "domain/value", such as "CORP/pc1". Only values without a domain feed
                        // the custom group ID list, and only for type 3.
                        if (!domain.equals("DOMAIN_NOT_APPLICABLE")) {
                            rowValue.put("domain", domain);
                            rowValue.put("enteredValue", domain+"/"+value);
                            domainList.add(domain);
                        } else {
                            rowValue.put("enteredValue", value);
                            if (targetType == 3) {
                                cgIDList.add(Long.parseLong(id));
                            }
                        }
                        ++rowValueOrder;
                        // Only the first params row of a value is read. For type 4 it sets
                        // isADDomain, which stays false once any value says false. For type 7 it
                        // is the canonical path, and for type 6 the exclude-child flag.
                        if (targetType == 6 || targetType == 4 || targetType == 7) {
                            final Criteria filterValueIdCrit = new Criteria(new Column("FilterComponentValue",
                                    "FILTER_COMP_VALUE_ID"),
                                    (Object) filterValueID, 0);
                            Iterator filterValueParamsIter = filterDO.getRows("FilterCompValueParams", filterValueIdCrit, filterValueParamsJoin);
                            if (filterValueParamsIter.hasNext()) {
                                Row filterValueParamsRow = (Row) filterValueParamsIter.next();
                                String paramValue = (String) filterValueParamsRow.get("FILTER_VALUE_PARAM_VALUE");
                                if(targetType==4 && isADDomain){
                                    isADDomain = Boolean.valueOf(paramValue);
                                }else if(targetType==7){
                                    rowValue.put("canonicalPath", paramValue);
                                }else{
                                    rowValue.put("excludeChild", paramValue);
                                }
                            }else if(targetType == 7 && !CustomerInfoUtil.getInstance().isMSPorSAS()){      // No stored canonical path: derive it from the directory location
                                // A null or empty location yields "--" as the canonical path.
                                String location = ADDataProvider.getLocationUsingGuid(id, targetType);
                                if(location != null && !location.equals("")){
                                    rowValue.put("canonicalPath", TargetUtil.convertToCanonicalPath(location));
                                }
                                else {
                                    rowValue.put("canonicalPath","--");
                                }
                            }
                        }
                        rowValues.put(rowValue);
                    }

                    // A login mapped to neither custom groups nor remote offices, opening a filter
                    // saved under a custom group mapping, sees the main custom group target turned
                    // into the domains mapped from those group IDs.
                    if (isAdminLogin && isTechMapWithCGFromDO && targetType == 3 && isMainTarget == 1) {
                        rowProperties.put("targetType", 4);
                        refinedRowValues = getDomainsMappedWithCG(resIdListForVal, loginID);
                        targetType = 4;
                    } else if (filterClassID == 52 || filterClassID == 16 || filterClassID == 25 || filterClassID == 53) {
                        // Each value gets "isTargetRemoved" as the string "true" or "false", by
                        // whether its ID is still valid for this collection type. For these
                        // classes idValue is the raw ID, so the parse matches the IDs collected
                        // above.
                        final ArrayList validResIds = getValidResourceIds(resIdListForVal, filterClassID, collection_type);
                        for (int i = 0; i < rowValues.length(); ++i) {
                            final JSONObject newRowValue = rowValues.getJSONObject(i);
                            final Long resId = Long.parseLong(newRowValue.get("idValue").toString());
                            if (validResIds.contains(resId)) {
                                newRowValue.put("isTargetRemoved", "false");
                            } else {
                                newRowValue.put("isTargetRemoved", "true");
                            }
                             // Each group is checked in its own call, so the cost grows with the
                             // number of values.
                             if(filterClassID == 25) {
                                List<Long> groupIds = Collections.singletonList(resId);
                                Map isTargetComputableMap = SoMDynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(groupIds);
                                newRowValue.put("isTargetComputable", String.valueOf(isTargetComputableMap.get(resId)));
                             }
                            refinedRowValues.put(newRowValue);
                        }
                    } else if (filterClassID == 9) {
                        // Names are matched as lowercase "name:domain", so "PC1" in "CORP" is
                        // looked up as "pc1:corp". Every value here needs a domain, since get
                        // throws on a missing key.
                        final ArrayList validResIds = getValidResourceNames(resNameListForVal, filterClassID);
                        for (int i = 0; i < rowValues.length(); ++i) {
                            final JSONObject newRowValue = rowValues.getJSONObject(i);
                            final String resName = newRowValue.get("targetDisplayText").toString();
                            final String domainName = newRowValue.get("domain").toString();
                            if (validResIds.contains((resName + ":" + domainName).toLowerCase())) {
                                newRowValue.put("isTargetRemoved", "false");
                            } else {
                                newRowValue.put("isTargetRemoved", "true");
                            }
                            refinedRowValues.put(newRowValue);
                        }
                    }
                    mainTargetType = targetType;
                    // A user configuration whose main target is type 2 or a non-AD type 4 is
                    // marked as based on remote office or workgroup. The flag is kept as the
                    // string "true".
                    if (collection_type == 2 && isMainTarget == 1 && (targetType == 2 || (targetType == 4 && !isADDomain))) {
                        isUserConfigBasedOnROorWG = "true";
                    }
                }

                // Refined values replace the raw ones only when there is at least one, so an empty
                // refinement keeps the raw values.
                if (refinedRowValues.length() > 0) {
                    rowValues = refinedRowValues;
                }
                singleTargetRow.put("rowProperties", rowProperties);
                singleTargetRow.put("rowValues", rowValues);

                /*Non-enterprise*/
                if (!isEnterpriseEdition && !isTechMapWithCG) {
                    if (mainTargetType == 4 && isMainTarget == 1) {
                        mainTargetRow = singleTargetRow;
                        mainTargetFilterID = mainTargetType;
                    } else {
                        if (!(mainTargetType == 3 || mainTargetType == 6
                                || mainTargetType == 7
                                || mainTargetType == 5
                                || mainTargetType == 9
                                || mainTargetType == 8
                                || mainTargetType == 20) || isMainTarget == 1 || isMainExclude) {
                            if (isMainExclude) {
                                excludeTargetTypeList.add(mainTargetType);
                            }
                            final JSONObject singleTargetRowObject = new JSONObject();
                            singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                            singleFilterComponent.put(singleTargetRowObject);
                            continue;
                        }
                        refineTargetRow = singleTargetRow;
                        refineTargetFilterID = mainTargetType;
                    }
                }
                /*Enterprise*/
                else if (isEnterpriseEdition && !isTechMapWithCG) {
                    if ((mainTargetType == 3 || mainTargetType == 6
                            || mainTargetType == 7
                            || mainTargetType == 5
                            || mainTargetType == 9
                            || mainTargetType == 8
                            || mainTargetType == 20) && isMainTarget == 1) {
                        mainTargetRow = singleTargetRow;
                        if (mainTargetType == 3) {
                            domainListForRefine = getDomainListForCG(cgIDList);
                        } else {
                            domainListForRefine = domainList;
                        }
                    } else {
                        if (isMainTarget == 1 || isMainExclude) {
                            final JSONObject singleTargetRowObject = new JSONObject();
                            singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                            singleFilterComponent.put(singleTargetRowObject);
                            continue;
                        }
                        refineTargetRow = singleTargetRow;
                        isRefineAvailable = true;
                    }
                } else {
                    final JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
            }

            /*Non-enterprise*/
            if (!isEnterpriseEdition && !isTechMapWithCG) {
                int finalMainTargetType = mainTargetFilterID;
                JSONObject finalMainTargetRow = new JSONObject();
                if (mainTargetRow.length() > 0 && refineTargetRow.length() > 0) {
                    final JSONObject existRowProperties = refineTargetRow.getJSONObject("rowProperties");
                    existRowProperties.put("isMainTarget", true);
                    refineTargetRow.put("rowProperties", existRowProperties);
                    finalMainTargetRow = refineTargetRow;
                    finalMainTargetType = refineTargetFilterID;
                    if (!isValidFilterConversion(finalMainTargetType, excludeTargetTypeList)) {
                        isFilterConversionFailed = true;
                    }
                } else if (mainTargetRow.length() > 0) {
                    finalMainTargetRow = mainTargetRow;
                } else if (refineTargetRow.length() > 0) {
                    // A refine row with no main target is emitted without being made main.
                    final JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", refineTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
                if (finalMainTargetRow.length() > 0) {
                    final JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", finalMainTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
            }
            /*Enterprise*/
            else if (isEnterpriseEdition && !isTechMapWithCG) {

                if (mainTargetRow.length() > 0 && refineTargetRow.length() > 0) {
                    isFilterConversionFailed = true;
                } else if (mainTargetRow.length() > 0) {
                    final JSONObject singleTargetRowObject = getDomainsRow(domainListForRefine, true, false);
                    singleFilterComponent.put(singleTargetRowObject);
                    final JSONObject existRowProperties = mainTargetRow.getJSONObject("rowProperties");
                    existRowProperties.put("isMainTarget", false);
                    mainTargetRow.put("rowProperties", existRowProperties);
                    final JSONObject singleTargetRefineRowObject = new JSONObject();
                    singleTargetRefineRowObject.put("singleTargetRow", mainTargetRow);
                    singleFilterComponent.put(singleTargetRefineRowObject);
                } else if (refineTargetRow.length() > 0) {
                    final JSONObject singleTargetRefineRowObject2 = new JSONObject();
                    singleTargetRefineRowObject2.put("singleTargetRow", refineTargetRow);
                    singleFilterComponent.put(singleTargetRefineRowObject2);
                }
            }

            // This runs after the rows are merged, so it sees the final rows of this filter.
            markMovedTargetsInvalid(singleFilterComponent, collection_type, isTechMapWithCG);

            final JSONObject singleTargetCompObject = new JSONObject();
            singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);
            allTargets.put(singleTargetCompObject);
        }
        // A conversion failure on any one filter drops "allTargets" for the whole collection,
        // while the mapping flags below are still returned.
        if (!isFilterConversionFailed) {
            targetData.put("allTargets", allTargets);
        }
        targetData.put("isTechMapWithCG", isTechMapWithCG);
        targetData.put("isTechMapWithRO", isTechMapWithRO);
        targetData.put("isUserConfigBasedOnROorWG", isUserConfigBasedOnROorWG);
        return targetData;
    }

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

	/**
	 * Builds the target JSON for every filter linked to collectionID through
	 * tableToJoinFilter.columnToJoinFilter. The result always carries the three flags, but
	 * "allTargets" is left out when any filter fails conversion.
	 */
	private static JSONObject generateTargetDataFromNewFilterDO(Long collectionID, String tableToJoinFilter, String columnToJoinFilter, boolean isEnterpriseEdition, Boolean isScheduleConfig) throws DataAccessException, JSONException,SyMException, Exception
	{
    	boolean isTechMapWithCG= false, isTechMapWithRO= false;
    	boolean isTechMapWithCGFromDO = false, isTechMapWithROFromDO = false, isAdminLogin = false;
    	boolean isFilterConversionFailed = false;
        String isUserConfigBasedOnROorWG = "false";
        int collection_type = 1;
        // Only FilterToCollection links read the real collection type. Every other link table
        // keeps 1, so the user-config flag below can never be set for them.
        if(tableToJoinFilter.equalsIgnoreCase("FilterToCollection")){
            collection_type = CollectionUtil.getCollectionType(collectionID);
        }
        // When the tech mapping with CG is set, neither edition branch runs and every expression
        // is emitted as it is.
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID,tableToJoinFilter,columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID,tableToJoinFilter,columnToJoinFilter);
        JSONObject targetData = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        Join filterJoin = new Join("Filter", tableToJoinFilter,new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
        Join filterExprJoin = new Join("Filter","FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
        Join filterCompExprJoin = new Join("FilterExpression","FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},Join.INNER_JOIN);
        Join filterValueJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"},Join.INNER_JOIN);
        // LEFT join so values with no FilterCompValueParams row still come back. The params lookup
        // below simply finds nothing for them.
        Join filterValueParamsJoin = new Join("FilterComponentValue","FilterCompValueParams",new String[]{"FILTER_COMP_VALUE_ID"},new String[]{"FILTER_COMP_VALUE_ID"},Join.LEFT_JOIN);
        selectQuery.addJoin(filterJoin);
        selectQuery.addJoin(filterExprJoin);
        selectQuery.addJoin(filterCompExprJoin);
        selectQuery.addJoin(filterValueJoin);
        selectQuery.addJoin(filterValueParamsJoin);
        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter ,columnToJoinFilter ),collectionID,  QueryConstants.EQUAL);
        // Expressions of type 2 are dropped from the whole query, not just skipped in the loops.
        Criteria filterExprCrit = new Criteria(Column.getColumn("FilterExpression","FILTER_EXPRESSION_TYPE"),2,QueryConstants.NOT_EQUAL);
        Criteria targetDataCrit = collectionIDCrit.and(filterExprCrit);
        selectQuery.setCriteria(targetDataCrit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        // Filters come back in ascending FILTER_ID order, which is the order of entries in
        // allTargets.
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));  
        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        JSONArray allTargets = new JSONArray();
        Iterator filterIter = filterDO.getRows("Filter");
        while(filterIter.hasNext()){
            JSONArray singleFilterComponent = new JSONArray();
            Row filterRow = (Row)filterIter.next();
            Long filterID = (Long)filterRow.get("FILTER_ID");
            Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, QueryConstants.EQUAL);
            Iterator filterExprIter = filterDO.getRows("FilterExpression", filterIDCrit, filterExprJoin);
            JSONObject mainTargetRow = new JSONObject();
            JSONObject refineTargetRow = new JSONObject();
            boolean isRefineAvailable = false;
            List domainListForRefine = new ArrayList();
            List excludeTargetTypeList = new ArrayList();
            // mainTargetFilterID can only be set to 4. refineTargetFilterID holds the type of the
            // last qualifying refine expression.
            int mainTargetFilterID = 0, refineTargetFilterID = 0;
            while(filterExprIter.hasNext()){
            	int mainTargetType = 0;
            	boolean isMainExclude = false;
                List domainList = new ArrayList();
                List cgIDList = new ArrayList();
                JSONObject singleTargetRow = new JSONObject();
                JSONObject rowProperties = new JSONObject();
                JSONArray rowValues = new JSONArray();
                JSONArray refinedRowValues = new JSONArray();
                Row filterExprRow = (Row)filterExprIter.next();
                Long filterExprID = (Long)filterExprRow.get("FILTER_EXPRESSION_ID");
                int isMainTarget = (Integer)filterExprRow.get("FILTER_EXPRESSION_TYPE");
                if(isMainTarget == 1){
                    rowProperties.put("isMainTarget", true);
                }
                else{
                    rowProperties.put("isMainTarget", false);
                }
                Criteria filterExprIDCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, QueryConstants.EQUAL);
                Iterator filterCompExprIter = filterDO.getRows("FilterComponentExpr",filterExprIDCrit,filterCompExprJoin);
                while(filterCompExprIter.hasNext()){
                    Row filterCompExprRow = (Row)filterCompExprIter.next();
                    boolean isExclude = (Boolean)filterCompExprRow.get("IS_EXCLUDE");
                    int filterClassID = (Integer)filterCompExprRow.get("FILTER_CLASS_ID");
                    int targetType = getTargetTypeFromFilterClassID(filterClassID);
                    boolean isADDomain = true;
                    // Type 30 is folded into 3 so every later check treats both as the same target
                    // type.
                    if(targetType == 30){
                        targetType = 3;
                    }
                    // These are overwritten per component, so with several components the last one
                    // decides the expression's properties and type.
                    isMainExclude = isExclude;
                    rowProperties.put("isExclude", isExclude);
                    rowProperties.put("targetType", targetType);
                    Long filterCompExprID = (Long)filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                    Criteria filterCompExprIDCrit = new Criteria(new Column("FilterComponentExpr", "FILTER_COMP_EXPR_ID"), filterCompExprID, QueryConstants.EQUAL);
                    SortColumn sortByFilterCompValue = new SortColumn(Column.getColumn("FilterComponentValue","FILTER_COMP_VALUE_ID"), true);
                    // Values are re-sorted by ascending ID before each read, so "order" numbers 1,
                    // 2, 3 follow value ID order.
                    filterDO.sortRows("FilterComponentValue", new SortColumn[]{sortByFilterCompValue});
                    Iterator filterValueIter = filterDO.getRows("FilterComponentValue", filterCompExprIDCrit, filterValueJoin);
                    ArrayList resIdListForVal = new ArrayList();
                    ArrayList resNameListForVal = new ArrayList();
                    int rowValueOrder= 1;
                    while(filterValueIter.hasNext()){
                        JSONObject rowValue = new JSONObject();
                        Row filterValueRow = (Row)filterValueIter.next();
                        Long filterValueID = (Long)filterValueRow.get("FILTER_COMP_VALUE_ID");
                        String id = (String)filterValueRow.get("ID");
                        String value = getFilterCompValue(filterValueRow, filterClassID);
                        String domain = (String)filterValueRow.get("DOMAIN_NAME");
                        if(filterClassID == 52 || filterClassID == 16 || filterClassID == 25 || filterClassID == 53){
                            // For these classes ID must parse as a long; a non-numeric ID throws
                            // NumberFormatException.
                            resIdListForVal.add(Long.parseLong(id));
                        }
                        else if(filterClassID == 9){
                            resNameListForVal.add(value);
                        }

                        if(targetType == 4){
                            // The list above keeps the stored ID; only the emitted idValue is
                            // replaced for type 4.
                            id = getResourceIDForDomainDetail(id,value);
                        }
                        rowValue.put("order",rowValueOrder);
                        rowValue.put("idValue",id);
                        rowValue.put("targetDisplayText",value);
                        rowValue.put("isTargetValid",true);
                        // DOMAIN_NOT_APPLICABLE marks a value without a domain. Otherwise
                        // enteredValue is prefixed, e.g. domain "corp" and value "pc1" give
                        // "corp/pc1".
                        if(domain.equals("DOMAIN_NOT_APPLICABLE") == false)
                        {
                            rowValue.put("domain",domain);
                            rowValue.put("enteredValue",domain+"/"+value);
                            domainList.add(domain);
                        }
                        else{
                        	rowValue.put("enteredValue",value);
                            if(targetType == 3){
                                // Only domain-less type 3 values feed cgIDList, which later yields
                                // the refine domain list.
                                cgIDList.add(Long.parseLong(id));
                            }
                        }
                        rowValueOrder++;
                        if(targetType == 6 || targetType == 4){
                            Criteria filterValueIdCrit = new Criteria(new Column("FilterComponentValue", "FILTER_COMP_VALUE_ID"), filterValueID, QueryConstants.EQUAL);
                            Iterator filterValueParamsIter = filterDO.getRows("FilterCompValueParams", filterValueIdCrit, filterValueParamsJoin);
                            // Only the first params row per value is used.
                            if(filterValueParamsIter.hasNext()){
                                Row filterValueParamsRow = (Row)filterValueParamsIter.next();
                                String paramValue = (String)filterValueParamsRow.get("FILTER_VALUE_PARAM_VALUE");
                                if(targetType == 4 && isADDomain){
                                    // Boolean.valueOf yields true only for "true" in any case, so
                                    // any other text marks the domain as non-AD.
                                    isADDomain = Boolean.valueOf(paramValue);
                                }
                                else{
                                    rowValue.put("excludeChild", paramValue);
                                }
                            }
                        }
                        rowValues.put(rowValue);
                    }
                    
                    if(filterClassID == 52 || filterClassID == 16 || filterClassID == 25 || filterClassID == 53){
                        ArrayList validResIds = TargetGenerationUtil.getValidResourceIds(resIdListForVal, filterClassID,collection_type);
                        // isTargetRemoved is stored as the string "true" or "false", not a
                        // boolean.
                        for (int i=0;i<rowValues.length();i++) {
                            JSONObject newRowValue = rowValues.getJSONObject(i);
                            Long resId = Long.parseLong(newRowValue.get("idValue").toString());
                            if(validResIds.contains(resId)){
                                newRowValue.put("isTargetRemoved","false");
                            }
                            else{
                                newRowValue.put("isTargetRemoved","true");
                            }
                            refinedRowValues.put(newRowValue);
                        }
                    }
                    else if(filterClassID == 9){
                        ArrayList validResIds = TargetGenerationUtil.getValidResourceNames(resNameListForVal, filterClassID);
                        for (int i=0;i<rowValues.length();i++) {
                            JSONObject newRowValue = rowValues.getJSONObject(i);
                            String resName = newRowValue.get("targetDisplayText").toString();
                            // Class 9 values must carry a domain; JSONObject.get throws
                            // JSONException when the key is absent.
                            String domainName = newRowValue.get("domain").toString();
                            // The match key is lowercased name and domain, e.g. "PC1" in "Corp" is
                            // looked up as "pc1:corp".
                            if(validResIds.contains((resName+":"+domainName).toLowerCase())){
                                newRowValue.put("isTargetRemoved","false");
                            }
                            else{
                                newRowValue.put("isTargetRemoved","true");
                            }
                            refinedRowValues.put(newRowValue);
                        }
                    }
                    mainTargetType = targetType;
                    // The flag is a string. Once set by any filter it stays "true" for the whole
                    // result.
                    if(collection_type == 2 && isMainTarget == 1 && (targetType == 2 || (targetType == 4 && isADDomain == false))){
                        isUserConfigBasedOnROorWG = "true";
                    }
                }
                
                // The checked copy replaces the raw values only when a validity check ran and
                // produced rows.
                if(refinedRowValues.length()>0){
                    rowValues = refinedRowValues;
                }
                singleTargetRow.put("rowProperties", rowProperties);
                singleTargetRow.put("rowValues", rowValues);
                
                // Non-enterprise: a type-4 main expression and one allowed non-main, non-exclude
                // refine expression are held back to be merged after the loop. All others are
                // emitted at once, and excluded types are recorded for the conversion check.
                if(isEnterpriseEdition == false && isTechMapWithCGFromDO == false){
                    if(mainTargetType == 4 && isMainTarget == 1){
                        // Only the last matching expression is kept; earlier ones are discarded,
                        // not emitted.
                        mainTargetRow = singleTargetRow;
                        mainTargetFilterID = mainTargetType;
                    }
                    else if((mainTargetType == 3 || mainTargetType == 6 || mainTargetType == 7 || mainTargetType == 5 || mainTargetType == 9 || mainTargetType == 8 || mainTargetType == 20) && isMainTarget != 1 && isMainExclude == false){
                        refineTargetRow = singleTargetRow;
                        refineTargetFilterID = mainTargetType;
                    }
                    else{
                    	if(isMainExclude){
                    		excludeTargetTypeList.add(mainTargetType);
                    	}
                        JSONObject singleTargetRowObject = new JSONObject();
                        singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                        singleFilterComponent.put(singleTargetRowObject);
                    }
                }
                else if(isEnterpriseEdition == true && isTechMapWithCGFromDO == false){
                    // Enterprise: a main expression of these types is held back, and its domains
                    // are collected so a domains row can be built for it.
                    if((mainTargetType == 3 || mainTargetType == 6 || mainTargetType == 7 || mainTargetType == 5 || mainTargetType == 9 || mainTargetType == 8 || mainTargetType == 20) && isMainTarget == 1){
                        mainTargetRow = singleTargetRow;
                        if(mainTargetType == 3){
                            domainListForRefine = getDomainListForCG(cgIDList);
                        }
                        else{
                            domainListForRefine = domainList;
                        }
                    }
                    else if(isMainTarget != 1 && isMainExclude == false){
                        // Any non-main, non-exclude expression counts as a refine here, whatever
                        // its type.
                        refineTargetRow = singleTargetRow;
                        isRefineAvailable = true;
                    }
                    else{
                        JSONObject singleTargetRowObject = new JSONObject();
                        singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                        singleFilterComponent.put(singleTargetRowObject);
                    }
                }
                else{
                    JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", singleTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
            }
            if(isEnterpriseEdition == false && isTechMapWithCGFromDO == false){
            	int finalMainTargetType = mainTargetFilterID;
                JSONObject finalMainTargetRow = new JSONObject();
                // With both present, the refine row is promoted to main and the type-4 main row is
                // dropped. The promoted type must then pass the exclude check.
                if(mainTargetRow.length() >0 && refineTargetRow.length() >0){
                    JSONObject existRowProperties = refineTargetRow.getJSONObject("rowProperties");
                    existRowProperties.put("isMainTarget", true);
                    refineTargetRow.put("rowProperties", existRowProperties);
                    finalMainTargetRow = refineTargetRow;
                    finalMainTargetType = refineTargetFilterID ;
                if(isValidFilterConversion(finalMainTargetType, excludeTargetTypeList) == false){
                	isFilterConversionFailed = true;
                }
                }
                else if(mainTargetRow.length() >0){
                    finalMainTargetRow = mainTargetRow;
                }
                else if(refineTargetRow.length() >0){
                    // A refine row with no main row is emitted as it stands, still marked
                    // non-main.
                    JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", refineTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
                if(finalMainTargetRow.length() >0){
                    JSONObject singleTargetRowObject = new JSONObject();
                    singleTargetRowObject.put("singleTargetRow", finalMainTargetRow);
                    singleFilterComponent.put(singleTargetRowObject);
                }
            }
            else if(isEnterpriseEdition == true && isTechMapWithCGFromDO == false){
                // Enterprise cannot combine a held main and a refine row, so the whole result
                // loses allTargets.
                if(mainTargetRow.length() >0 && refineTargetRow.length() >0){
                	isFilterConversionFailed = true;
                }
                else if(mainTargetRow.length() >0){
                    // The domains row is added first, then the former main row follows it demoted
                    // to a refine.
                    JSONObject singleTargetRowObject = getDomainsRow(domainListForRefine,true,false);
                    singleFilterComponent.put(singleTargetRowObject);
                    JSONObject existRowProperties = mainTargetRow.getJSONObject("rowProperties");
                    existRowProperties.put("isMainTarget", false);
                    mainTargetRow.put("rowProperties", existRowProperties);
                    JSONObject singleTargetRefineRowObject = new JSONObject();
                    singleTargetRefineRowObject.put("singleTargetRow", mainTargetRow);
                    singleFilterComponent.put(singleTargetRefineRowObject);
                }
                else if(refineTargetRow.length() >0){
                    JSONObject singleTargetRefineRowObject = new JSONObject();
                    singleTargetRefineRowObject.put("singleTargetRow", refineTargetRow);
                    singleFilterComponent.put(singleTargetRefineRowObject);
                }
            }
            JSONObject singleTargetCompObject = new JSONObject();
            singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);
            allTargets.put(singleTargetCompObject);
        }
        
        // One failed filter suppresses allTargets for every filter; the flags are still returned.
        if(isFilterConversionFailed == false){
            targetData.put("allTargets", allTargets);
        }
        targetData.put("isTechMapWithCG",isTechMapWithCGFromDO);
        targetData.put("isTechMapWithRO",isTechMapWithROFromDO);
        targetData.put("isUserConfigBasedOnROorWG",isUserConfigBasedOnROorWG);
        return targetData;
	}

    /*
     * Legacy routine that builds target data for a collection from the old filter tables,
     * grouping exclude values by target type.
     */
    private static JSONObject generateTargetDataFromOldFilterDOOld(Long collectionID, String tableToJoinFilter, String columnToJoinFilter) throws  DataAccessException, JSONException, SyMException {

        JSONObject targetObject = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        // The filter, expression and component joins share one join type, while
        // FilterComponentParams uses another, so a component with no params row still reaches the
        // result.
        selectQuery.addJoin(new Join("Filter",tableToJoinFilter,new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
        selectQuery.addJoin(new Join("Filter","FilterExpression",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},2));
        selectQuery.addJoin(new Join("FilterExpression","FilterComponentExpr",new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"},2));
        selectQuery.addJoin(new Join("FilterComponentExpr","FilterComponentParams",new String[]{"FILTER_COMP_EXPR_ID"},new String[]{"FILTER_COMP_EXPR_ID"},1));
        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collectionIDCrit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        // Rows are requested in ascending FILTER_ID order.
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));
        
        // This is the only database read. Every later getRows call filters this DataObject in
        // memory, so any table or column read below must be brought in by the joins above.
        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        out.log(Level.FINE,"DataObject Obtained : {0}", filterDO);
        JSONArray allTargets = new JSONArray();

        // With no matching filters, the result is still {"allTargets": []}, never a missing key.
        if (!filterDO.isEmpty()) {
            Iterator filterIter = filterDO.getRows("Filter");

            while (filterIter.hasNext()) {
                Row filterRow = (Row) filterIter.next();
                // The cast unboxes, so a null FILTER_TYPE throws here.
                int filterType = (Integer) filterRow.get("FILTER_TYPE");
                Long filterID = (Long) filterRow.get("FILTER_ID");
                JSONObject singleTargetCompObj = new JSONObject();
                JSONArray singleTargetComponent = new JSONArray();
                // The domain row is always the first entry of a component. For types 5 and 6 the
                // remote office row is second, ahead of every include and exclude row.
                JSONObject mainDomainRow = getDomainRow(filterRow);
                singleTargetComponent.put(mainDomainRow);
                // Filter types 5 and 6 also carry a remote office main row
                if(filterType == 5 || filterType == 6) {
                    JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                    singleTargetComponent.put(mainRemoteOfficeRow);
                }
                // The counter is per filter and shared by include and exclude values across all of
                // its expressions. For example, two include values and then one exclude value get
                // orders 1, 2 and 3.
                int order = 1;
                Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);
                Join filterJoin = new Join("FilterExpression","Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
                Iterator filterExprIter = filterDO.getRows("FilterExpression", filterIDCrit,filterJoin);
                HashMap<Integer, JSONArray> excludeValuesByTargetType = new HashMap<>();
                
                while (filterExprIter.hasNext()) {
                    Row filterExpr = (Row) filterExprIter.next();
                    Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                    int filterExprOperator = (Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    // This is reset for each expression and only holds the class ID of the
                    // component last read.
                    int targetType = 0;
                    // Operator 22: include expression, operator 21: exclude expression
                    if (filterExprOperator == 22) {
                        JSONArray rowValues = new JSONArray();
                        while (filterCompIter.hasNext()) {
                        
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();
                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            // Include values of filter class 1, 51 or 52 produce no row and do not
                            // advance order.
                            if(targetType!=1 && targetType!=51 && targetType!=52) {
                                Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                                String idValue;
                                boolean isMainTarget = true;
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("order",order);
                                rowValue.put("isTargetValid",true);
                                order++;
                                Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                                // If this component has a RESOURCE_GUID param, its value becomes
                                // idValue. Otherwise the entered text is used as idValue.
                                Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                                Criteria filterCompParamCrit = (filterCompParamNameCrit).and(filterCompParamIDCrit);
                                Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                                if (filterCompParamIter.hasNext()) {
                                    Row filterCompParam = (Row) filterCompParamIter.next();
                                    idValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                                    rowValue.put("idValue",idValue);
                                }
                                else {
                                    rowValue.put("idValue",value);
                             }
                                rowValues.put(rowValue);
                                JSONObject rowProperties = new JSONObject();
                                // Include rows are written straight into the component in
                                // expression order, flagged as neither main target nor exclude.
                                rowProperties.put("isMainTarget", false);
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(targetType));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValues);
                                targetRowJSON.put("singleTargetRow",targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }

                        }
                    }
                    else if (filterExprOperator == 21) {
                        // Exclude values are not written here. They are grouped by filter class ID
                        // and each value keeps the order it was given. Their rows are added only
                        // after all expressions have been read.
                        while (filterCompIter.hasNext()) {
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();
                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            String idValue;
                            boolean isMainTarget = false;
                            rowValue.put("targetDisplayText", value);
                            rowValue.put("enteredValue", value);
                            rowValue.put("order",order);
                            rowValue.put("isTargetValid",true);
                            order++;
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = (filterCompParamNameCrit).and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            if (filterCompParamIter.hasNext()) {
                                Row filterCompParam = (Row) filterCompParamIter.next();
                                idValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                                rowValue.put("idValue",idValue);
                            }
                            else {
                                rowValue.put("idValue",value);
                            }
                            putExcludeValuesInHash(targetType,rowValue,excludeValuesByTargetType);
                        }
                    }
                }
                // This runs after every expression of the filter, so exclude rows always follow
                // the include rows in singleTargetComponent, whatever order the expressions came
                // in.
                addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponent);
                singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
                // Each Filter row becomes exactly one entry in allTargets.
                allTargets.put(singleTargetCompObj);
            }
        }
        targetObject.put("allTargets", allTargets);
        return targetObject;
    }

    /**
     * Builds the target JSON for the filters linked to collectionID through
     * tableToJoinFilter.columnToJoinFilter. The result always has isTechMapWithCG and
     * isTechMapWithRO. It has "allTargets" only when no filter failed conversion.
     */
    private static JSONObject generateTargetDataFromOldFilterDO(Long collectionID, String tableToJoinFilter, String columnToJoinFilter, Long loginID) throws DataAccessException, JSONException, SyMException {
        boolean isFilterConversionFailed = false;
        boolean isTechMapWithCG = false;
        boolean isTechMapWithRO = false;
        boolean isTechMapWithCGFromDO = false;
        boolean isTechMapWithROFromDO = false;
        boolean isAdminLogin = false;
        boolean isScopeGroupAvail = false;
        JSONObject targetObject = new JSONObject();
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID, tableToJoinFilter, columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID, tableToJoinFilter, columnToJoinFilter);
        // With a login, that user's mappings decide the flags. Without one, the mappings found on
        // the filter data are used instead.
        if (loginID != null) {
            isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            if (isTechMapWithCG || isTechMapWithRO) {
            } else {
                isAdminLogin = true;
            }
        } else {
            isTechMapWithCG = isTechMapWithCGFromDO;
            isTechMapWithRO = isTechMapWithROFromDO;
        }

        //Selecting Collection Type for Filter
        int collection_type = 1;
        // Any other join table keeps collection type 1.
        if (tableToJoinFilter.equalsIgnoreCase("FilterToCollection")) {
            collection_type = CollectionUtil.getCollectionType(collectionID);
        }

        //Construction Of The Select Query With All The Required Joins and Columns in Select & Sort After Which One Query Is Called for the DataObject
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", tableToJoinFilter, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, 1));
        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collectionIDCrit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));
        // A single query loads every row needed. All later getRows calls filter this DataObject
        // instead of querying again.
        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        out.log(Level.FINE, "DataObject Obtained : {0}", filterDO);

        //Finally Representing The Filter as Target Data
        JSONArray allTargets = new JSONArray();
        // With no rows, allTargets stays an empty array and is still returned unless a failure was
        // flagged.
        if (!filterDO.isEmpty()) {
            Iterator filterIter = filterDO.getRows("Filter");
            while (filterIter.hasNext()) {
                Row filterRow = (Row) filterIter.next();
                // FILTER_TYPE and FILTER_CLASS_ID are unboxed, so a null value throws
                // NullPointerException.
                int filterType = (Integer) filterRow.get("FILTER_TYPE");
                Long filterID = (Long) filterRow.get("FILTER_ID");
                String netbiosName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                JSONObject singleTargetCompObj = new JSONObject();
                JSONArray singleTargetComponent = new JSONArray();
                JSONObject singleTargetCompObjDCG = new JSONObject();
                JSONArray singleTargetComponentDCG = new JSONArray();
                JSONObject mainDomainRow = getDomainRow(filterRow);
                boolean isMainTargetAlreadySet = false;
                boolean isDynamicCGAvailable = false;
                boolean isMainFilterAvailable = false;
                boolean isScopeGroupFilterAvailable = false;
                // Category is 1 for filter types 5 and 6. Otherwise it is 2 until the first main
                // row sets it to 3.
                int mainTargetcatagory = 0;
                /*Filter types 5 and 6 have their main target category set here already*/
                if (!(filterType == 5 || filterType == 6)) {
                    mainTargetcatagory = 2;
                } else {
                    isMainTargetAlreadySet = true;
                    mainTargetcatagory = 1;
                }
                int mainTargetType = 0;
                //To Get All The FilterExpressions Corresponding To The Filter Row Obtained
                Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);
                Join filterJoin = new Join("FilterExpression", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
                Iterator filterExprORIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                // Filled in the second pass and appended to both components at the end, so both
                // get the same exclude rows.
                HashMap<Integer, JSONArray> excludeValuesByTargetType = new HashMap<>();
                //First checking if there are any FilterExpressions for OR Expressions and if there are any then this represents them as single JSONObjects
                while (filterExprORIter.hasNext()) {
                    Row filterExpr = (Row) filterExprORIter.next();
                    Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    int filterExprOperator = (Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
                    int targetType = 0;
                    int secondaryTarget = 0;

                    //From The FilterComponents of this Filter Expression Row, the Individual Rows for a JSONObject is Obtained
                    if (filterExprOperator == 22) {
                        JSONArray rowValues = new JSONArray();
                        JSONArray rowValuesDCG = new JSONArray();
                        JSONArray rowValuesScopeGroup = new JSONArray();
                        int order = 1;
                        int orderDCG = 1;
                        int orderScopeGrp = 1;
                        while (filterCompIter.hasNext()) {
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();
                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            //Old filter class 51 is handled as class 1
                            if (targetType == 51) {
                                targetType = 1;
                            }
                            Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            // Class 1 shows the domain name while idValue keeps the stored value,
                            // unless a RESOURCE_GUID parameter replaces it.
                            if (targetType == 1) {
                                rowValue.put("targetDisplayText", netbiosName);
                                rowValue.put("enteredValue", netbiosName);
                                rowValue.put("idValue", value);
                            } else {
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("idValue", value);
                            }
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            // A RESOURCE_GUID parameter replaces idValue. If there are several,
                            // the last one wins.
                            while (filterCompParamIter.hasNext()) {
                                Row filterCompParam = (Row) filterCompParamIter.next();
                                String paramName = (String) filterCompParam.get("FC_PARAM_NAME");
                                String paramValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                                if (paramName.equalsIgnoreCase("RESOURCE_GUID")) {
                                    rowValue.put("idValue", paramValue);
                                } else if (paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")) {
                                    rowValue.put("excludeChild", paramValue);
                                }
                            }
                            // Rows of a custom-group-mapped filter all go to the scope group list,
                            // and the main/dynamic split below is skipped. Class 30, and class 16
                            // on collection type 1, are dropped entirely.
                            if (isTechMapWithCGFromDO) {
                                if (targetType == 30
                                        || (targetType == 16 && collection_type == 1)) {
                                    continue;
                                }

                                if (targetType == 7 || targetType == 9) {
                                    // Classes 7 and 9 are entered as domain/value, e.g. "CORP" and
                                    // "Sales" give "CORP/Sales".
                                    rowValue.put("enteredValue", netbiosName + "/" + value);
                                }
                                rowValue.put("order", orderScopeGrp);
                                orderScopeGrp++;
                                rowValuesScopeGroup.put(rowValue);
                                isScopeGroupFilterAvailable = true;
                                secondaryTarget = targetType;
                                // This marks the whole result failed, not only this filter.
                                if (targetType == 16 && collection_type == 2 && isTechMapWithCG) {
                                    isFilterConversionFailed = true;
                                }
                                continue;
                            }
                            // Classes 25, 8 and 18 go to the separate dynamic CG component, and
                            // every other class becomes a main row. secondaryTarget keeps the last
                            // class seen, so with mixed classes the row type comes from the last
                            // one.
                            if (targetType == 25 || targetType == 8 || targetType == 18) {
                                rowValue.put("order", orderDCG);
                                orderDCG++;
                                rowValuesDCG.put(rowValue);
                                isDynamicCGAvailable = true;
                                secondaryTarget = targetType;
                            } else {
                                rowValue.put("enteredValue", netbiosName + "/" + value);
                                rowValue.put("order", order);
                                order++;
                                mainTargetType = targetType;
                                rowValues.put(rowValue);
                                isMainFilterAvailable = true;
                                // The first main row turns category 2 into 3. Categories preset by
                                // filter type 5 or 6 are left alone.
                                if (!isMainTargetAlreadySet) {
                                    isMainTargetAlreadySet = true;
                                    mainTargetcatagory = 3;
                                }
                            }
                        }
                        if (isTechMapWithCGFromDO) {
                            /*For a non-CG login on a user collection the scope group rows become the main target; otherwise the custom groups mapped to the filter do*/
                            if (!isTechMapWithCG && collection_type == 2) {
                                JSONObject rowProperties = new JSONObject();
                                rowProperties.put("isMainTarget", true);
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValuesScopeGroup);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            } else {
                                List cgList = getCGListFromFilterCGMap(filterID);
                                // The custom groups mapped to this filter become the main row in
                                // place of the scope group rows.
                                JSONObject mainCGRow = createCGTargetRow(true, 3, cgList);
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowJSON.put("singleTargetRow", mainCGRow);
                                singleTargetComponent.put(targetRowJSON);
                            }
                            /*If user is CG login then add the scope group rows as a further target - to be used in Refine Target*/
                            if (isScopeGroupFilterAvailable && isTechMapWithCG && collection_type != 2) {
                                JSONObject rowProperties = new JSONObject();
                                rowProperties.put("isMainTarget", false);
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValuesScopeGroup);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }
                        } else if (isMainFilterAvailable) {
                            JSONObject rowProperties = new JSONObject();
                            // Category 1 puts a remote office row first and category 2 a domain
                            // row, and both leave the filter rows non-main. Category 3 makes the
                            // filter rows the main target.
                            if (mainTargetcatagory == 1) {
                                JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                singleTargetComponent.put(mainRemoteOfficeRow);
                                rowProperties.put("isMainTarget", false);
                            } else if (mainTargetcatagory == 2) {
                                singleTargetComponent.put(mainDomainRow);
                                rowProperties.put("isMainTarget", false);
                            } else {
                                rowProperties.put("isMainTarget", true);
                            }
                            /*For class 52 under category 1, a 'Domain' row is added instead so that the refine target comes properly*/
                            if (mainTargetcatagory == 1 && mainTargetType == 52) {
                                // In this case the collected rowValues are not added.
                                JSONObject domainRefineRow = getDomainRow(filterRow);
                                singleTargetComponent.put(domainRefineRow);
                            } else {
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(mainTargetType));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValues);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }
                        }
                        // The dynamic CG component gets its own leading row: remote office plus an
                        // optional exclude-domain row, or the domain row. It then gets the dynamic
                        // group rows as non-main.
                        if (isDynamicCGAvailable) {
                            if (mainTargetcatagory == 1) {
                                JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                singleTargetComponentDCG.put(mainRemoteOfficeRow);
                                JSONObject excludeRowForRODomain = getExludeDomainRowForRO(filterRow);
                                // An empty object means there is nothing to exclude, so no row is
                                // added.
                                if (excludeRowForRODomain.length() > 0) {
                                    singleTargetComponentDCG.put(excludeRowForRODomain);
                                }
                            } else {
                                singleTargetComponentDCG.put(mainDomainRow);
                            }
                            JSONObject rowProperties = new JSONObject();
                            rowProperties.put("isMainTarget", false);
                            rowProperties.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                            rowProperties.put("isExclude", false);
                            JSONObject targetRowValue = new JSONObject();
                            JSONObject targetRowJSON = new JSONObject();
                            targetRowValue.put("rowProperties", rowProperties);
                            targetRowValue.put("rowValues", rowValuesDCG);
                            targetRowJSON.put("singleTargetRow", targetRowValue);
                            singleTargetComponentDCG.put(targetRowJSON);
                        }
                    }

                }
                // The second pass over the same expressions, for operator 21. Its rows either fail
                // the conversion or become exclude values keyed by class.
                Iterator filterExprANDIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                while (filterExprANDIter.hasNext()) {
                    Row filterExpr = (Row) filterExprANDIter.next();
                    Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    int filterExprOperator = (Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
                    int targetType = 0;
                    if (filterExprOperator == 21) {
                        JSONArray rowValues = new JSONArray();
                        int order = 1;
                        HashMap orderMap = new HashMap(); // To specify the order for the given target type.
                        while (filterCompIter.hasNext()) {
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();
                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer) filterCompExprRow.get("FILTER_CLASS_ID");
                            Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            String idValue = value;
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            // Unlike the first pass, only the first RESOURCE_GUID row is used.
                            if (filterCompParamIter.hasNext()) {
                                Row filterCompParam = (Row) filterCompParamIter.next();
                                idValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                            }
                            //Old filter class 51 is handled as class 1
                            if (targetType == 51) {
                                targetType = 1;
                            }
                            // For class 52 the RESOURCE_GUID value is shown and the stored value
                            // becomes the id. With no parameter row both stay equal.
                            if (targetType == 52) {
                                String tempValue = value;
                                value = idValue;
                                idValue = tempValue;
                            }
                            
                            /*
                             * JSON should contain the order of the same target type. So we need to increment 
                             * the count for the given target type.
                             */
                            Integer orderValue = order;
                            if (orderMap.get(new Integer(targetType)) != null) {
                                orderValue =  new Integer((orderMap.get(new Integer(targetType)).toString()));
                                orderValue++;
                            }
                            orderMap.put(new Integer(targetType), orderValue);
                            rowValue.put("targetDisplayText", value);
                            rowValue.put("enteredValue", value);
                            rowValue.put("order", orderValue);
                            rowValue.put("idValue", idValue);
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);
                            // These classes are entered with the domain prefix, as domain/value.
                            if(targetType == 16 || targetType == 3 || targetType == 4 ||targetType == 2 || targetType == 7 || targetType == 9){
                                rowValue.put("enteredValue", netbiosName+"/"+value);
                            }
                            rowValues.put(rowValue);
                            // A row of the same class as the main target fails the whole
                            // conversion when that class is 9, 3, 8, 1 or 51.
                            if (mainTargetType == targetType && 
                                    (targetType == 9
                                    || targetType == 3
                                    || targetType == 8
                                    || targetType == 1
                                    || targetType == 51)) {
                                isFilterConversionFailed = true;
                            } else if(targetType == 16 && isTechMapWithCGFromDO)
                            {
                                if(collection_type == 2 && isTechMapWithCG){
                                    isFilterConversionFailed = true;
                                }
                            } else {
                                // Only rows kept as exclude values advance the running order.
                                putExcludeValuesInHash(targetType, rowValue, excludeValuesByTargetType);
                                order++;
                            }
                        }
                    }
                }
                // The main component is emitted only when it has rows.
                if (singleTargetComponent.length() > 0) {
                    addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponent);
                    singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
                    allTargets.put(singleTargetCompObj);
                }
                // The dynamic CG component is emitted even when the main component is empty.
                if (isDynamicCGAvailable) {
                    addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponentDCG);
                    singleTargetCompObjDCG.put("singleTargetComponent", singleTargetComponentDCG);
                    allTargets.put(singleTargetCompObjDCG);
                }
            }
        }
        // One failed filter drops allTargets for every filter, so the result then has no
        // "allTargets" key at all.
        if (!isFilterConversionFailed) {
            targetObject.put("allTargets", allTargets);
        }
        // These flags reflect the login when loginID was given, and otherwise the filter data.
        targetObject.put("isTechMapWithCG", isTechMapWithCG);
        targetObject.put("isTechMapWithRO", isTechMapWithRO);
        return targetObject;
    }

    /*
     * Builds target JSON from the stored filter tables linked to one collection id. Each filter yields
     * a main component, a dynamic CG component, or both, inside "allTargets".
     */
    /**
     * This method returns the JSONObject which is having all the information
     * about the filter associated with the current collection/deployment/..
     * @param collectionID
     * @param tableToJoinFilter
     * @param columnToJoinFilter
     * @param isScheduleConfig
     * @return JSONObject
     * @throws DataAccessException
     * @throws JSONException
     * @throws SyMException
     */
    private static JSONObject generateTargetDataFromOldFilterDO(Long collectionID, String tableToJoinFilter, String columnToJoinFilter, Boolean isScheduleConfig) throws DataAccessException, JSONException, SyMException {
        
        // One flag covers every filter the query returns, so a single failing filter drops
        // "allTargets" for all of them.
        boolean isFilterConversionFailed = false;
        boolean isTechMapWithCG = false;
        boolean isTechMapWithRO = false;
        boolean isTechMapWithCGFromDO = false;
        boolean isTechMapWithROFromDO = false;
        boolean isAdminLogin = false;
        boolean isScopeGroupAvail = false;
        
        JSONObject targetObject = new JSONObject();

        // Both mapping checks run before the query. Their results are returned even when the
        // conversion fails, and the CG flag decides the layout of the whole include pass.
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID , tableToJoinFilter, columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID , tableToJoinFilter, columnToJoinFilter);

        // Only FilterToCollection links read a collection type. Every other link table keeps the
        // default of 1, which the class 16 rules below treat differently from type 2.
        int collection_type = 1;
        if (tableToJoinFilter.equalsIgnoreCase("FilterToCollection")){
            collection_type = CollectionUtil.getCollectionType(collectionID);
        }

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", tableToJoinFilter, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, 1));

        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collectionIDCrit);
        selectQuery.addSelectColumn(new Column(null, "*"));
        // Sorting by ascending filter id makes the order of "allTargets" follow filter ids.
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));
        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        out.log(Level.FINE, "DataObject Obtained : {0}", filterDO);

        JSONArray allTargets = new JSONArray();

        if (!filterDO.isEmpty()){
            Iterator filterIter = filterDO.getRows("Filter");
            while(filterIter.hasNext()){
                Row filterRow = (Row)filterIter.next();
                
                int filterType = (Integer)filterRow.get("FILTER_TYPE");
                Long filterID = (Long)filterRow.get("FILTER_ID");
                String netbiosName = (String)filterRow.get("DOMAIN_NETBIOS_NAME");

                JSONObject singleTargetCompObj = new JSONObject();
                JSONArray singleTargetComponent = new JSONArray();
                JSONObject singleTargetCompObjDCG = new JSONObject();
                JSONArray singleTargetComponentDCG = new JSONArray();

                JSONObject mainDomainRow = getDomainRow(filterRow);

                boolean isMainTargetAlreadySet = false;
                boolean isDynamicCGAvailable = false;
                boolean isMainFilterAvailable = false;
                boolean isScopeGroupFilterAvailable = false;
                
                // 1 = remote office target, 2 = domain target, 3 = main target taken from the filter data
                int mainTargetcatagory = 0;
                // Filter types 5 and 6 start as remote office targets and are marked as already
                // set, so the include pass can never move them to category 3. All other types
                // start as domain targets until a main value is found.
                if(filterType != 5 && filterType != 6){
                    mainTargetcatagory = 2;
                }
                else{
                    isMainTargetAlreadySet = true;
                    mainTargetcatagory = 1;
                }
                int mainTargetType = 0;
                Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);
                Join filterJoin = new Join("FilterExpression", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
                // This pass reads only operator 22 (include) expressions and must run before the
                // exclude pass below, because it fixes mainTargetType, which that pass compares
                // against.
                Iterator filterExprORIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                // Filled only by the exclude pass. It is then appended to both the main and the
                // dynamic CG components of this filter.
                HashMap<Integer,JSONArray> excludeValuesByTargetType = new HashMap<Integer,JSONArray>();
                while(filterExprORIter.hasNext()){
                    Row filterExpr = (Row)filterExprORIter.next();
                    Long filterExprID = (Long)filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    int filterExprOperator = (Integer)filterExpr.get("FILTER_EXPR_OPERATOR");

                    int targetType = 0;
                    int secondaryTarget = 0;
                    if(filterExprOperator == 22){
                        JSONArray rowValues = new JSONArray();
                        JSONArray rowValuesDCG = new JSONArray();
                        JSONArray rowValuesScopeGroup = new JSONArray();
                        int order = 1;
                        int orderDCG = 1;
                        int orderScopeGrp = 1;
                        while(filterCompIter.hasNext()){
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row)filterCompIter.next();
                            String value = (String)filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer)filterCompExprRow.get("FILTER_CLASS_ID");
                            // Class 51 is handled as 1 in both passes, so the two share display
                            // rules and the duplicate check.
                            if(targetType == 51){
                                targetType = 1;
                            }
                            Long filterCompExpr = (Long)filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            if(targetType == 1){
                                // For class 1 the shown and entered text is the domain NetBIOS
                                // name, while idValue keeps the stored value.
                                rowValue.put("targetDisplayText", netbiosName);
                                rowValue.put("enteredValue", netbiosName);
                                rowValue.put("idValue", value);
                            }
                            else{
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("idValue", value);
                            }
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            // Only RESOURCE_GUID params are selected, so when one exists its value
                            // replaces the stored value as idValue.
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            
                            while(filterCompParamIter.hasNext()){
                                Row filterCompParam = (Row)filterCompParamIter.next();
                                String paramName = (String)filterCompParam.get("FC_PARAM_NAME");
                                String paramValue = (String)filterCompParam.get("FC_PARAM_VALUE");
                                if(paramName.equalsIgnoreCase("RESOURCE_GUID")){
                                	rowValue.put("idValue", paramValue);
                                }
                                else if(paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")){
                                	rowValue.put("excludeChild", paramValue);
                                }
                            }

                            
                            if(isTechMapWithCGFromDO){

                                // With CG mapping, class 30, and class 16 on collection type 1,
                                // are left out entirely. Every other class goes to the scope group
                                // row, and class 16 on collection type 2 is kept but fails the
                                // conversion.
                                if(targetType != 30 && (targetType != 16 || collection_type != 1)) {    //  Targets which map to the Main Scope Group Filter

                                    if(targetType == 7 || targetType == 9){
                                        rowValue.put("enteredValue", netbiosName+"/"+value);
                                    }
                                    rowValue.put("order", orderScopeGrp);
                                    orderScopeGrp++;
                                    rowValuesScopeGroup.put(rowValue);
                                    isScopeGroupFilterAvailable = true;
                                    // secondaryTarget keeps the class of the last value seen, and
                                    // that single class is used for the whole secondary row.
                                    secondaryTarget = targetType;
                                    if (targetType == 16 && collection_type == 2 ){
                                        isFilterConversionFailed = true;
                                    }
                                }
                            }
                            else{
                                // Without CG mapping, classes 25, 8 and 18 go to a separate
                                // dynamic CG component instead of the main target row.
                                if(targetType == 25
                                        || targetType == 8
                                        || targetType == 18){
                                    rowValue.put("order", orderDCG);
                                    orderDCG++;
                                    rowValuesDCG.put(rowValue);
                                    isDynamicCGAvailable = true;
                                    secondaryTarget = targetType;
                                }
                                else{
                                    rowValue.put("enteredValue", netbiosName+"/"+value);
                                    rowValue.put("order", order);
                                    order++;
                                    // mainTargetType ends as the class of the last main value. The
                                    // first main value moves a domain-category filter to category
                                    // 3, so the value row itself becomes the main target.
                                    mainTargetType = targetType;
                                    rowValues.put(rowValue);
                                    isMainFilterAvailable = true;
                                    if(!isMainTargetAlreadySet){
                                        isMainTargetAlreadySet = true;                           
                                        mainTargetcatagory = 3;
                                    }
                                }
                            }
                        }

                        if(isTechMapWithCGFromDO){
                            List cgList = getCGListFromFilterCGMap(filterID);
                            
                            // With CG mapping the main target is always built from the filter's CG
                            // list. Scope group values, if any, follow as a row that is not main.
                            JSONObject mainCGRow = createCGTargetRow(true, 3, cgList);                    // adding the main target 
                            JSONObject targetRowJSON1 = new JSONObject();
                            targetRowJSON1.put("singleTargetRow", mainCGRow);
                            singleTargetComponent.put(targetRowJSON1);

                            if(isScopeGroupFilterAvailable){
                                JSONObject rowProperties = new JSONObject();
                                rowProperties.put("isMainTarget", false);
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));                
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValuesScopeGroup);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }
                        }           
                        else if (isMainFilterAvailable){
                            JSONObject rowProperties = new JSONObject();
                            if(mainTargetcatagory == 1){
                                // For categories 1 and 2 a remote office or domain row is put
                                // first, so the value row after it is marked as not main.
                                JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                singleTargetComponent.put(mainRemoteOfficeRow);
                                rowProperties.put("isMainTarget", false);
                            }
                            else if(mainTargetcatagory == 2){       // adding the main target as the domain row because there are no main target type created from the filter data
                                singleTargetComponent.put(mainDomainRow);
                                rowProperties.put("isMainTarget", false);
                            }
                            else{
                                rowProperties.put("isMainTarget", true);
                            }

                            if(mainTargetcatagory == 1 && mainTargetType == 52){    // If the RO Target has a domain refine then it is a special kind of entry where we have to create a separate target  row
                                JSONObject domainRefineRow = getDomainRow(filterRow);
                                singleTargetComponent.put(domainRefineRow);
                            }
                            else{
                                // adding the main target row
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(mainTargetType));                
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValues);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }
                        }

                        // The dynamic CG component repeats the main target so it stands as a full
                        // target on its own. For a remote office this is the office row plus its
                        // exclude domain row when that row is non-empty; otherwise it is the
                        // domain row.
                        if(isDynamicCGAvailable){

                            // adding the main target
                            if (mainTargetcatagory == 1){
                                JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                singleTargetComponentDCG.put(mainRemoteOfficeRow);
                                
                                // exclude target for RO
                                JSONObject excludeRowForRODomain = getExludeDomainRowForRO(filterRow);
                                if(excludeRowForRODomain.length() > 0) {
                                    singleTargetComponentDCG.put(excludeRowForRODomain);
                                }
                            }
                            else{
                                singleTargetComponentDCG.put(mainDomainRow);
                            }

                            JSONObject rowProperties = new JSONObject();
                            rowProperties.put("isMainTarget", false);
                            rowProperties.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));                
                            rowProperties.put("isExclude", false);
                            JSONObject targetRowValue = new JSONObject();
                            JSONObject targetRowJSON = new JSONObject();
                            targetRowValue.put("rowProperties", rowProperties);
                            targetRowValue.put("rowValues", rowValuesDCG);
                            targetRowJSON.put("singleTargetRow", targetRowValue);
                            singleTargetComponentDCG.put(targetRowJSON);
                        }
                    }
                }

                // The second walk over the same expressions reads only operator 21 (exclude)
                // expressions.
                Iterator filterExprANDIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                while(filterExprANDIter.hasNext()){
                    Row filterExpr = (Row)filterExprANDIter.next();
                    Long filterExprID = (Long)filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    int filterExprOperator = (Integer)filterExpr.get("FILTER_EXPR_OPERATOR");
                    int targetType = 0;
                                        
                    if(filterExprOperator == 21){
                        JSONArray rowValues = new JSONArray();
                        int order = 1;
                        // Order numbers run per target class. The first value of a class takes the
                        // shared counter, and later values of that class count up from that
                        // class's last number. Example: classes 3, 3, 4 get orders 1, 2, 3, and a
                        // further class 3 value gets 3.
                        HashMap  orderMap = new HashMap();           
                        while(filterCompIter.hasNext()){
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row)filterCompIter.next();
                            String value = (String)filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = (Integer)filterCompExprRow.get("FILTER_CLASS_ID");
                            Long filterCompExpr = (Long)filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            String idValue = value;
                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            if(filterCompParamIter.hasNext()){                    
                                Row filterCompParam = (Row)filterCompParamIter.next();
                                idValue = (String)filterCompParam.get("FC_PARAM_VALUE");        
                            }
                            if(targetType == 51){
                                targetType = 1;
                            }                        
                            // For class 52 the stored value and the RESOURCE_GUID value swap
                            // places. The param value is then shown, and the stored value becomes
                            // the id.
                            if(targetType == 52){
                                String tempValue = value;
                                value = idValue;
                                idValue = tempValue;
                            }
                            Integer orderValue= order;
                            if(orderMap.get(new Integer(targetType)) != null){                
                                orderValue = new Integer(orderMap.get(new Integer(targetType)).toString());
                                orderValue = orderValue + 1 ;
                            }
                            orderMap.put(new Integer(targetType), orderValue);
                            rowValue.put("targetDisplayText", value);
                            rowValue.put("enteredValue", value);
                            rowValue.put("order", orderValue);
                            rowValue.put("idValue", idValue);
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);
                            // These classes are entered as "netbios/value"; all others keep the
                            // bare value.
                            if(targetType == 16
                                    || targetType == 3 || targetType == 4 
                                    || targetType == 2 || targetType == 7 || targetType == 9){
                                rowValue.put("enteredValue", netbiosName+"/"+value);
                            }
                            rowValues.put(rowValue);
                            // An exclude of the same class as the main target fails the conversion
                            // only for classes 9, 3, 8 and 1. Such a value is never stored as an
                            // exclude.
                            if (mainTargetType == targetType && (targetType == 9 || targetType == 3 || targetType == 8 || targetType == 1 || targetType == 51)){
                                 isFilterConversionFailed = true;     // Targets equal to the main target would duplicate the exclude values, so the conversion is failed
                            }
                            else if (targetType == 16 && isTechMapWithCGFromDO ){ 
                                if (collection_type == 2 ){
                                    isFilterConversionFailed = true;
                                }
                            }
                            else{
                                // Only values that reach the hash advance the shared counter.
                                // Skipped values still update the per-class order map.
                                putExcludeValuesInHash(targetType, rowValue, excludeValuesByTargetType);
                                order++;
                            }
                        }
                    }
                }

                // If the include pass built no main component for this filter, nothing is added
                // here. Its dynamic CG component may still be added below.
                if(singleTargetComponent.length()>0){               
                    addExcludeTargetRowsToTargetData(excludeValuesByTargetType , singleTargetComponent);
                    singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
                    allTargets.put(singleTargetCompObj);
                }
                
                if(isDynamicCGAvailable){
                    addExcludeTargetRowsToTargetData(excludeValuesByTargetType , singleTargetComponentDCG);
                    singleTargetCompObjDCG.put("singleTargetComponent", singleTargetComponentDCG);
                    allTargets.put(singleTargetCompObjDCG);                   
                }
            }
        }

        // On failure the "allTargets" key is absent rather than empty, while the CG and RO mapping
        // flags are still set.
        if(!isFilterConversionFailed){
            targetObject.put("allTargets", allTargets);
        }
        targetObject.put("isTechMapWithCG", isTechMapWithCGFromDO);
        targetObject.put("isTechMapWithRO", isTechMapWithROFromDO);
  
        return targetObject;
    }

    /*
     * Converts an old filter into target data. If the technician is mapped with custom groups and the
     * filter cannot be converted without losing its meaning, isFilterConversionFailed is set and
     * "allTargets" is left out of the result.
     */
    private static JSONObject generateTargetDataFromOldFilterDOEE(Long collectionID, String tableToJoinFilter, String columnToJoinFilter, Long loginID) throws DataAccessException, JSONException, SyMException {

        boolean isFilterConversionFailed = false;
        boolean isTechMapWithCG = false;
        boolean isTechMapWithRO = false;
        boolean isTechMapWithCGFromDO = false;
        boolean isTechMapWithROFromDO = false;
        boolean isAdminLogin = false;
        boolean isScopeGroupAvail = false;
        JSONObject targetObject = new JSONObject();
        isTechMapWithCGFromDO = isTechMappedWithCG(collectionID, tableToJoinFilter, columnToJoinFilter);
        isTechMapWithROFromDO = isTechMappedWithRO(collectionID, tableToJoinFilter, columnToJoinFilter);
        // With a login, the mapping comes from the user; without one, it falls back to what the
        // filter data shows.
        if (loginID != null) {
            isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            if(!isTechMapWithCG && !isTechMapWithRO){
                isAdminLogin=true;
            }
        }
        else {
            isTechMapWithCG = isTechMapWithCGFromDO;
            isTechMapWithRO = isTechMapWithROFromDO;
        }

        // collection_type stays 1 unless the filter is joined through FilterToCollection. It
        // decides how type 16 targets are handled below.
        int collection_type = 1;
        if (tableToJoinFilter.equalsIgnoreCase("FilterToCollection")) {
            collection_type = CollectionUtil.getCollectionType(collectionID);
        }
        //Getting all targets added to the Filter        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));
        selectQuery.addJoin(new Join("Filter", tableToJoinFilter, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2));
        selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2));
        selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, 1));

        Criteria collectionIDCrit = new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
        selectQuery.setCriteria(collectionIDCrit);

        // All columns of all joined tables are fetched once. The loops below then only filter
        // filterDO in memory with getRows and issue no further queries.
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter, "FILTER_ID"), true));

        DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
        out.log(Level.FINE, "DataObject Obtained : {0}", filterDO);
        JSONArray allTargets = new JSONArray();
        if (!filterDO.isEmpty()) {
            Iterator filterIter = filterDO.getRows("Filter");
            while (filterIter.hasNext()) {
                Row filterRow = (Row) filterIter.next();
                // A null FILTER_TYPE, and likewise a null FILTER_EXPR_OPERATOR or FILTER_CLASS_ID
                // below, throws on unboxing.
                int filterType = ((Integer) filterRow.get("FILTER_TYPE")).intValue();
                Long filterID = (Long) filterRow.get("FILTER_ID");
                String netbiosName = (String) filterRow.get("DOMAIN_NETBIOS_NAME");
                JSONObject singleTargetCompObj = new JSONObject();
                JSONArray singleTargetComponent = new JSONArray();
                JSONObject singleTargetCompObjDCG = new JSONObject();
                JSONArray singleTargetComponentDCG = new JSONArray();

                // This one row object may be placed in both components, so a change made to it
                // through one shows in the other.
                JSONObject mainDomainRow = getDomainRow(filterRow);
                boolean isMainTargetAlreadySet = false;
                boolean isDynamicCGAvailable=false;

                boolean isMainFilterAvailable=false;

                boolean isScopeGroupFilterAvailable=false;
                boolean isRequiredInRefine=false;
                int mainTargetcatagory=0;
                /*
                 * Filter types 5 and 6 take the remote office row as the main target, the others the domain row
                 */
                if (filterType == 5 || filterType == 6) {
                    isMainTargetAlreadySet = true;
                    mainTargetcatagory= 1;

                } else {
                    mainTargetcatagory= 2;
                }

                int mainTargetType = 0;
                Criteria filterIDCrit = new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);
                Join filterJoin = new Join("FilterExpression", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
                Iterator filterExprORIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                // Exclude rows are grouped by type per filter and applied to both the normal and
                // the dynamic component at the end.
                HashMap<Integer, JSONArray> excludeValuesByTargetType = new HashMap<Integer, JSONArray>();

                while (filterExprORIter.hasNext()) {
                    Row filterExpr = (Row) filterExprORIter.next();
                    Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                    Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                    Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                    Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);
                    
                    int filterExprOperator = ((Integer) filterExpr.get("FILTER_EXPR_OPERATOR")).intValue();
                    int targetType = 0;
                    // secondaryTarget ends up as the type of the last component added to a scope
                    // group or dynamic row. That row's targetType follows the last component even
                    // when the expression mixes types.
                    int secondaryTarget=0;
                    if (filterExprOperator == 22) {
                        // Each include expression restarts all three order sequences at 1, so
                        // three type 3 components are numbered 1, 2 and 3.
                        int order = 1;
                        int orderDCG = 1;
                        int orderScopeGrp = 1;
                        
                        JSONArray rowValues = new JSONArray();
                        JSONArray rowValuesDCG = new JSONArray();
                        JSONArray rowValuesScopeGroup=new JSONArray();
                        
                        while (filterCompIter.hasNext()) {
                            JSONObject rowValue = new JSONObject();
                            Row filterCompExprRow = (Row) filterCompIter.next();

                            String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                            targetType = ((Integer) filterCompExprRow.get("FILTER_CLASS_ID")).intValue();
                            // From here on, class id 51 is handled exactly like 1.
                            if(targetType == 51){
                                targetType = 1;
                            }
                            Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                            
                            if (targetType == 1) {
                                rowValue.put("targetDisplayText", netbiosName);
                                rowValue.put("enteredValue", netbiosName);
                                String domainIdValue=getResourceIDForDomainDetail(value, netbiosName);
                                rowValue.put("idValue", domainIdValue);
                                
                            } else {
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("idValue", value);
                            }
                            rowValue.put("isTargetValid", true);
                            rowValue.put("domain", netbiosName);

                            Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                            Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                            Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                            // The criteria admit only RESOURCE_GUID rows. Each one found
                            // overwrites idValue, including the domain id set above for type 1,
                            // and with several rows the last one wins.
                            Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                            while (filterCompParamIter.hasNext()) {
                                Row filterCompParam = (Row) filterCompParamIter.next();
                                String paramName = (String) filterCompParam.get("FC_PARAM_NAME");
                                String paramValue = (String) filterCompParam.get("FC_PARAM_VALUE");
                                if (paramName.equalsIgnoreCase("RESOURCE_GUID")) {
                                    rowValue.put("idValue", paramValue);
                                } else if (paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")) {
                                    rowValue.put("excludeChild", paramValue);
                                }
                            }

                            // The layout is chosen from the mapping stored with the filter data,
                            // not from the login. The login mapping only shapes the rows built
                            // from that layout further down.
                            if(isTechMapWithCGFromDO){

                                // Type 30 is dropped entirely here: it gets no order, sets no flag
                                // and leaves secondaryTarget unchanged.
                                if(targetType==30){ //type 30 is not taken into the scope group row
                                    continue;
                                }
                                else if(targetType==16 && collection_type==1){

                                     isRequiredInRefine=true;
                                }
                                else{
                                     isScopeGroupFilterAvailable=true;
                                }
                                // Types 7 and 9 keep the domain prefix in the entered value, so
                                // netbiosName "DOM" and value "x" give "DOM/x".
                                if(targetType==7 || targetType==9){
                                    rowValue.put("enteredValue", netbiosName + "/" + value);
                                }
                                rowValue.put("order", orderScopeGrp);
                                orderScopeGrp++;
                                rowValuesScopeGroup.put(rowValue);


                                secondaryTarget=targetType;
                                if(targetType == 16 && collection_type==2 && isTechMapWithCG){
                                    //orgLevel scope group cumstom group conversion is handled
                                    isFilterConversionFailed=true;                                    
                                }                               
                            }
                            else{
                                /*
                                 * normal case
                                 */
                                if(targetType == 25 || targetType == 8 || targetType == 18){
                                    rowValue.put("order", orderDCG);
                                    orderDCG++;
                                    rowValuesDCG.put(rowValue);
                                    isDynamicCGAvailable=true;
                                    secondaryTarget=targetType;
                                }
                                else{                               
                                    /*
                                     * Other include targets are collected as refining rows; the last one sets the main target type
                                     */
                                    rowValue.put("enteredValue", netbiosName + "/" + value);
                                    rowValue.put("order", order); 
                                    order++;
                                    mainTargetType=targetType;
                                    rowValues.put(rowValue);
                                    isMainFilterAvailable=true;
                                }

                                }
                             

                        }
                        if(isTechMapWithCGFromDO){
                            if(!isTechMapWithCG){
                                singleTargetComponent.put(mainDomainRow); //here the admin level froup gives the acess to all domains
                            }
                            else{
                                // The custom groups come from the filter's own group map and form
                                // the main row with type 3.
                                List cgList = getCGListFromFilterCGMap(filterID);
                                JSONObject mainCGRow= createCGTargetRow(true, 3, cgList);
                                JSONObject targetRowJSON1 = new JSONObject();
                                targetRowJSON1.put("singleTargetRow", mainCGRow);
                                singleTargetComponent.put(targetRowJSON1);
                            }
                            // Type 16 alone yields a refine row only when the login is not mapped
                            // with custom groups, while any other scope type always yields one.
                            // The row carries all collected scope group values, type 16 included.
                            if(isScopeGroupFilterAvailable || (isRequiredInRefine && !isTechMapWithCG)){
                                JSONObject rowProperties1 = new JSONObject();
                                rowProperties1.put("isMainTarget", false);
                                rowProperties1.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                                rowProperties1.put("isExclude", false);

                                JSONObject targetRowValue1 = new JSONObject();
                                JSONObject targetRowJSON1 = new JSONObject();
                                targetRowValue1.put("rowProperties", rowProperties1);
                                targetRowValue1.put("rowValues", rowValuesScopeGroup);
                                targetRowJSON1.put("singleTargetRow", targetRowValue1);
                                singleTargetComponent.put(targetRowJSON1);
                            }
                        }
                        else if(isMainFilterAvailable){                                      
                            
                            JSONObject rowProperties = new JSONObject();
                            /*
                             * Remote office filters start from the remote office row, the others from the domain row
                             */
                            if(mainTargetcatagory == 1){ 
                                  JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                                  singleTargetComponent.put(mainRemoteOfficeRow);
                            }
                            else{
                                singleTargetComponent.put(mainDomainRow);
                            }                          
                            //type 52 is refined by the domain row
                            if(mainTargetType == 52){
                                JSONObject domainRefineRow = getDomainRow(filterRow);
                                singleTargetComponent.put(domainRefineRow);
                            }
                            else if(mainTargetType != 1){
                                rowProperties.put("isMainTarget", false);
                                rowProperties.put("targetType", getTargetTypeFromFilterClassID(mainTargetType));
                                rowProperties.put("isExclude", false);
                                JSONObject targetRowValue = new JSONObject();
                                JSONObject targetRowJSON = new JSONObject();
                                targetRowValue.put("rowProperties", rowProperties);
                                targetRowValue.put("rowValues", rowValues);
                                targetRowJSON.put("singleTargetRow", targetRowValue);
                                singleTargetComponent.put(targetRowJSON);
                            }

                        }
                        
                        
                        // isDynamicCGAvailable is not reset per expression. Once it is set, every
                        // later include expression of this filter also appends a main row and a
                        // target row to the shared singleTargetComponentDCG. singleTargetComponent
                        // likewise accumulates rows across expressions.
                        if(isDynamicCGAvailable){
                        if(mainTargetcatagory == 1){ 
                              JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
                              singleTargetComponentDCG.put(mainRemoteOfficeRow);
                              
                              JSONObject excludeRowForRODomain = getExludeDomainRowForRO(filterRow);
                              // The remote office's domain exclude row is added only when it has
                              // content.
                              if(excludeRowForRODomain.length()>0){
                                  singleTargetComponentDCG.put(excludeRowForRODomain);
                              }                                 
                        }
                        else{
                            singleTargetComponentDCG.put(mainDomainRow);
                        }
                        JSONObject rowProperties1 = new JSONObject();
                        rowProperties1.put("isMainTarget", false);
                        rowProperties1.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
                        rowProperties1.put("isExclude", false);
                        
                        JSONObject targetRowValue1 = new JSONObject();
                        JSONObject targetRowJSON1 = new JSONObject();
                        targetRowValue1.put("rowProperties", rowProperties1);
                        targetRowValue1.put("rowValues", rowValuesDCG);
                        targetRowJSON1.put("singleTargetRow", targetRowValue1);
                        singleTargetComponentDCG.put(targetRowJSON1);
                    }
                    }
                }
                    /*
                     * The remaining expressions are collected as exclude targets.
                     */
                    Iterator filterExprANDIter = filterDO.getRows("FilterExpression", filterIDCrit, filterJoin);
                    while (filterExprANDIter.hasNext()) {
                        Row filterExpr = (Row) filterExprANDIter.next();
                        Long filterExprID = (Long) filterExpr.get("FILTER_EXPRESSION_ID");
                        Criteria filterExprCrit = new Criteria(new Column("FilterExpression", "FILTER_EXPRESSION_ID"), filterExprID, 0);
                        Join filterCompExprJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
                        Iterator filterCompIter = filterDO.getRows("FilterComponentExpr", filterExprCrit, filterCompExprJoin);

                        int filterExprOperator = ((Integer) filterExpr.get("FILTER_EXPR_OPERATOR")).intValue();
                        int targetType = 0;
                        if (filterExprOperator == 21) {
                            JSONArray rowValues = new JSONArray();
                            int order = 1;
                            // Orders are kept per target type and start again for each exclude
                            // expression. A type seen before continues from its last order, and a
                            // new type starts at the running counter. So types 3, 3, 4 get orders
                            // 1, 2, 3, while types 3, 4, 3 get 1, 2, 2.
                            HashMap orderMap = new HashMap();
                            
                            while (filterCompIter.hasNext()) {
                                JSONObject rowValue = new JSONObject();
                                Row filterCompExprRow = (Row) filterCompIter.next();
                                String value = (String) filterCompExprRow.get("FILTER_COMP_VALUE");
                                targetType = ((Integer) filterCompExprRow.get("FILTER_CLASS_ID")).intValue();
                                Long filterCompExpr = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                                Criteria filterCompParamIDCrit = new Criteria(new Column("FilterComponentParams", "FILTER_COMP_EXPR_ID"), filterCompExpr, 0);
                                Criteria filterCompParamNameCrit = new Criteria(new Column("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", 0);
                                Criteria filterCompParamCrit = filterCompParamNameCrit.and(filterCompParamIDCrit);
                                Iterator filterCompParamIter = filterDO.getRows("FilterComponentParams", filterCompParamCrit);
                                String idValue = value ;
                                // Unlike the include pass, only the first RESOURCE_GUID row is
                                // used here. Without one, the id stays equal to the component
                                // value.
                                if(filterCompParamIter.hasNext()) {
                                    Row filterCompParam = (Row) filterCompParamIter.next();
                                    idValue = (String)filterCompParam.get("FC_PARAM_VALUE");                                        
                                }
                                if(targetType == 51){
                                    targetType = 1;
                                }
                                // For type 52 the parameter value becomes the displayed and
                                // entered value, and the component value becomes the id.
                                if(targetType == 52){
                                    String temp = value;
                                    value = idValue;
                                    idValue = temp;
                                }
                                                                
                                Integer orderValue = order;
                                if(orderMap.get(new Integer(targetType))!=null)
                                {
                                    orderValue = new Integer((orderMap.get(new Integer(targetType))).toString());
                                    orderValue++;
                                }
                                orderMap.put(new Integer(targetType),orderValue);
                                
                                rowValue.put("targetDisplayText", value);
                                rowValue.put("enteredValue", value);
                                rowValue.put("order", orderValue);
                                rowValue.put("idValue", idValue);
                                rowValue.put("isTargetValid", true);

                                // Only these types get a domain and a domain-prefixed entered
                                // value; other rows carry no "domain" key.
                                if (targetType == 16 || targetType == 3 || targetType == 4 || targetType == 2 || targetType == 9 || targetType == 7) {
                                    rowValue.put("domain", netbiosName);
                                    rowValue.put("enteredValue", netbiosName + "/" + value);

                                }
                                rowValues.put(rowValue);
                                /*
                                 * Excluding the same type as the main target cannot be converted.
                                 */
                                if(mainTargetType==targetType && (targetType==9 || targetType==3 || targetType==8 || targetType==1 || targetType==51)){
                                    isFilterConversionFailed=true;
                                }
                                else if(targetType==16 && isTechMapWithCGFromDO && isTechMapWithCG){
                                    if(collection_type==2){
                                        //orgLevel scope group cumstom group conversion is handled
                                        isFilterConversionFailed=true;
                                    }
                                }
                                else
                                {
                                    putExcludeValuesInHash(targetType, rowValue, excludeValuesByTargetType);
                                    // The running counter only advances for rows that reach the
                                    // exclude map, but orderMap is updated for every row.
                                    order++;
                                }
                            }
                        }
                    }
                    // Both components get the same grouped exclude values.
                    if (singleTargetComponent.length() > 0) {
                        addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponent);
                        singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
                        allTargets.put(singleTargetCompObj);
                    }
                    if (isDynamicCGAvailable) {
                        addExcludeTargetRowsToTargetData(excludeValuesByTargetType, singleTargetComponentDCG);
                        singleTargetCompObjDCG.put("singleTargetComponent", singleTargetComponentDCG);
                        allTargets.put(singleTargetCompObjDCG);
                    }
            }
        }
        // The flag is shared by all filters of the collection, so one filter that cannot be
        // converted drops allTargets for the whole result. The mapping flags are still returned.
        if(!isFilterConversionFailed){
            targetObject.put("allTargets", allTargets);
        }
        // These report the login's mapping when a login is given, otherwise the mapping read from
        // the filter data.
        targetObject.put("isTechMapWithCG", isTechMapWithCG);
        targetObject.put("isTechMapWithRO", isTechMapWithRO);
        return targetObject;

    }

	/**
	 * Converts the filters joined to the given id into the JSON target structure.
	 * The "allTargets" entry is left out when the filters cannot be converted.
	 */
	private static JSONObject generateTargetDataFromOldFilterDOEE (Long collectionID, String tableToJoinFilter, String columnToJoinFilter, Boolean isScheduleCollection) throws DataAccessException, JSONException, SyMException { 
		boolean isFilterConversionFailed = false;
		boolean isTechMapWithCG = false;
		boolean isTechMapWithRO = false;
		boolean isTechMapWithCGFromDO = false;
		boolean isTechMapWithROFromDO = false;
		boolean isAdminLogin = false;
		boolean isScopeGroupAvail = false;

		JSONObject targetObject=new JSONObject();

		isTechMapWithCGFromDO = isTechMappedWithCG(collectionID, tableToJoinFilter, columnToJoinFilter);
		isTechMapWithROFromDO = isTechMappedWithRO(collectionID, tableToJoinFilter, columnToJoinFilter);
		
		//Table to join filter will be FilterToCollection in case of id is collectionid(as input parameter)
		int collection_type = 1;
		// collection_type stays 1 unless the join table is FilterToCollection.
		if(tableToJoinFilter.equalsIgnoreCase("FilterToCollection")) {
			collection_type = CollectionUtil.getCollectionType(collectionID);
		}

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Filter"));


		selectQuery.addJoin(new Join("Filter", tableToJoinFilter, new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},2));

		selectQuery.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},2));

		selectQuery.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"},2));

		selectQuery.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"},1));

		Criteria collectionIDCrit= new Criteria(Column.getColumn(tableToJoinFilter, columnToJoinFilter), collectionID, 0);
		selectQuery.setCriteria(collectionIDCrit);

		selectQuery.addSelectColumn(new Column(null,"*"));

		selectQuery.addSortColumn(new SortColumn(new Column(tableToJoinFilter,"FILTER_ID"),true));


		DataObject filterDO = SyMUtil.getPersistence().get(selectQuery);
		out.log(Level.FINE,"DataObject Obtained : {0}",filterDO);

		JSONArray allTargets=new JSONArray(); 

		// With no rows, "allTargets" is an empty array.
		if(!filterDO.isEmpty()){
			Iterator filterIter = filterDO.getRows("Filter");
			while(filterIter.hasNext()){

				Row filterRow = (Row)filterIter.next();
				// FILTER_TYPE must be non-null, or unboxing throws.
				int filterType=(Integer)filterRow.get("FILTER_TYPE");
				Long filterID = (Long)filterRow.get("FILTER_ID");
				String netbiosName = (String)filterRow.get("DOMAIN_NETBIOS_NAME");

				JSONObject singleTargetCompObj= new JSONObject();
				JSONArray singleTargetComponent= new JSONArray();

				JSONObject singleTargetCompObjDCG= new JSONObject();
				JSONArray singleTargetComponentDCG= new JSONArray();

				// This is built for every filter, including remote office ones, so the domain
				// lookup in getDomainRow always runs.
				JSONObject mainDomainRow = getDomainRow(filterRow);

				boolean isMainTargetAlreadySet = false;
				boolean isDynamicCGAvailable = false;
				boolean isMainFilterAvailable = false;
				boolean isScopeGroupFilterAvailable = false;
				boolean isRequiredInRefine = false;

				int mainTargetcatagory=0;
				// Filter types 5 and 6 are rooted at a remote office row; all other types are
				// rooted at a domain row.
				if(filterType != 5 && filterType != 6 ) {
					mainTargetcatagory=2;
				} else {
					isMainTargetAlreadySet = true;
					mainTargetcatagory=1;
				}

				int mainTargetType=0;

				Criteria filterIDCrit=new Criteria(new Column("Filter", "FILTER_ID"), filterID, 0);

				Join filterJoin = new Join("FilterExpression", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"},2);

				// The include pass (operator 22) must run before the exclude pass below, because
				// the exclude pass compares against the mainTargetType that this pass leaves
				// behind.
				Iterator filterExprORIter=filterDO.getRows("FilterExpression",filterIDCrit,filterJoin);

				// This one map feeds both the main component and the dynamic group component, so
				// the same exclude row objects end up in both.
				HashMap<Integer, JSONArray> excludeValuesByTargetType = new HashMap<Integer, JSONArray>();
				while(filterExprORIter.hasNext()){
					Row filterExpr=(Row) filterExprORIter.next();
					Long filterExprID=(Long) filterExpr.get("FILTER_EXPRESSION_ID");

					Criteria filterExprCrit=new Criteria(new Column("FilterExpression","FILTER_EXPRESSION_ID"),filterExprID, 0);

					Join filterCompExprJoin=new Join("FilterExpression","FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"} ,2);
					Iterator filterCompIter=filterDO.getRows("FilterComponentExpr",filterExprCrit,filterCompExprJoin);

					int filterExprOperator=(Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
					int targetType=0;
					int secondaryTarget=0;
					if(filterExprOperator == 22) {
						JSONArray rowValues=new JSONArray();
						JSONArray rowValuesDCG=new JSONArray();
						JSONArray rowValuesScopeGroup=new JSONArray();
						int order = 1;
						int orderDCG = 1;
						int orderScopeGrp = 1;
						while(filterCompIter.hasNext()){
							JSONObject rowValue=new JSONObject();
							Row filterCompExprRow=(Row) filterCompIter.next();
							String value=(String) filterCompExprRow.get("FILTER_COMP_VALUE");
							targetType=(Integer) filterCompExprRow.get("FILTER_CLASS_ID");
							// Class id 51 is treated as 1 from here on.
							if(targetType==51) {
								targetType = 1;
							}

							Long filterCompExpr=(Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");

							// Type 1 shows the domain name but keeps the component value as id,
							// unless a RESOURCE_GUID parameter overrides it.
							if(targetType == 1) {
								rowValue.put("targetDisplayText", netbiosName);
								rowValue.put("enteredValue", netbiosName);
								rowValue.put("idValue", value);
							} else {
								rowValue.put("targetDisplayText", value);
								rowValue.put("enteredValue", value);
								rowValue.put("idValue", value);
							}
							rowValue.put("isTargetValid", true);
							rowValue.put("domain", netbiosName);
							Criteria filterCompParamIDCrit=new Criteria(new Column("FilterComponentParams","FILTER_COMP_EXPR_ID"),filterCompExpr, 0);
							Criteria filterCompParamNameCrit=new Criteria(new Column("FilterComponentParams","FC_PARAM_NAME"),"RESOURCE_GUID", 0);

							Criteria filterCompParamCrit=filterCompParamNameCrit.and(filterCompParamIDCrit);

							// Only RESOURCE_GUID parameters are fetched. A match replaces the
							// idValue set above.
							Iterator filterCompParamIter=filterDO.getRows("FilterComponentParams",filterCompParamCrit);
							while(filterCompParamIter.hasNext()){
								Row filterCompParam=(Row) filterCompParamIter.next();
								String paramName=(String) filterCompParam.get("FC_PARAM_NAME");
								String paramValue=(String) filterCompParam.get("FC_PARAM_VALUE");

								if(paramName.equalsIgnoreCase("RESOURCE_GUID")) {
									rowValue.put("idValue", paramValue);
								} else if (paramName.equalsIgnoreCase("EXCLUDE_SUB_OU")) {
									rowValue.put("excludeChild", paramValue);
								}
							}

							if(isTechMapWithCGFromDO) {

								//some target types are skipped in case of technician mapped filters
								if(targetType != 30 && (targetType != 16 || collection_type != 1)) {
									isScopeGroupFilterAvailable = true;
									// Types 7 and 9 are shown domain-qualified, e.g. "CORP/Sales".
									if(targetType == 7 || targetType == 9) {
										rowValue.put("enteredValue", netbiosName+"/"+value);
									}
									rowValue.put("order", orderScopeGrp);
									orderScopeGrp++;
									rowValuesScopeGroup.put(rowValue);
									// The whole scope group row is labelled with the type of the
									// last kept component, even when the types are mixed.
									secondaryTarget = targetType;
									if(targetType==16 && collection_type==2) {
										isFilterConversionFailed = true;
									}
								}
							} else {
								// Types 25, 8 and 18 go to a separate dynamic group component
								// instead of the main one.
								if(targetType == 25 || targetType == 8 || targetType == 18) {
									rowValue.put("order", orderDCG);
									orderDCG++;
									rowValuesDCG.put(rowValue);
									isDynamicCGAvailable = true;
									secondaryTarget = targetType;
								} else {
									// This prefixes the domain name, e.g. netbios "CORP" and value
									// "Sales" give "CORP/Sales".
									rowValue.put("enteredValue", netbiosName+"/"+value);
									rowValue.put("order", order);
									order++;
									// The last main component decides the row type and the refine
									// layout below.
									mainTargetType = targetType;
									rowValues.put(rowValue);
									isMainFilterAvailable = true;
								}
							}


						}

						// A technician-mapped component starts with the mapped custom group row,
						// followed by the scope group row only when some component survived the
						// skips above.
						if(isTechMapWithCGFromDO) {
							List cgList = getCGListFromFilterCGMap(filterID);

							JSONObject mainCGRow=createCGTargetRow(true,3 ,cgList);
							JSONObject targetRowJSON1 = new JSONObject();
							targetRowJSON1.put("singleTargetRow", mainCGRow);
							singleTargetComponent.put(targetRowJSON1);
							if(isScopeGroupFilterAvailable) {

							JSONObject rowProperties1=new JSONObject();
							rowProperties1.put("isMainTarget", false);
							rowProperties1.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
							rowProperties1.put("isExclude", false);


							JSONObject targetRowValue1 = new JSONObject();
							JSONObject targetRowJSON2 = new JSONObject();
							targetRowValue1.put("rowProperties",rowProperties1);
							targetRowValue1.put("rowValues", rowValuesScopeGroup);
							targetRowJSON2.put("singleTargetRow", targetRowValue1);
							singleTargetComponent.put(targetRowJSON2);
							}

						} else if(isMainFilterAvailable) {
							JSONObject rowProperties=new JSONObject();


							if(mainTargetcatagory==1) {
								JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
								singleTargetComponent.put(mainRemoteOfficeRow);
							} else {
								singleTargetComponent.put(mainDomainRow);
							}

							// Type 52 emits a second domain row in place of the collected values.
							// Type 1 emits only the main row, so its values are not written out.
							if(mainTargetType==52){
								JSONObject domainRefineRow = getDomainRow(filterRow);
								singleTargetComponent.put(domainRefineRow);
							} else if(mainTargetType!=1) {


							
							rowProperties.put("isMainTarget", false);

							rowProperties.put("targetType", getTargetTypeFromFilterClassID(mainTargetType));
							rowProperties.put("isExclude", false);
							JSONObject targetRowValue = new JSONObject();
							JSONObject targetRowJSON = new JSONObject();
							targetRowValue.put("rowProperties",rowProperties);
							targetRowValue.put("rowValues", rowValues);
							targetRowJSON.put("singleTargetRow", targetRowValue);
							singleTargetComponent.put(targetRowJSON);

							}
						}
						// The dynamic group component gets its own root row. For a remote office
						// root, the domain exclude row is added only when it is non-empty.
						if(isDynamicCGAvailable) {
							if(mainTargetcatagory==1) {
								JSONObject mainRemoteOfficeRow = getRemoteOfficeRow(filterRow);
								singleTargetComponentDCG.put(mainRemoteOfficeRow);

								JSONObject excludeRowForRODomain = getExludeDomainRowForRO(filterRow);
								if(excludeRowForRODomain.length() > 0) {
									singleTargetComponentDCG.put(excludeRowForRODomain);
								}

							} else {
								singleTargetComponentDCG.put(mainDomainRow);
							}

							JSONObject rowProperties1=new JSONObject();
							rowProperties1.put("isMainTarget", false);
							rowProperties1.put("targetType", getTargetTypeFromFilterClassID(secondaryTarget));
							rowProperties1.put("isExclude", false);


							JSONObject targetRowValue1 = new JSONObject();
							JSONObject targetRowJSON1 = new JSONObject();
							targetRowValue1.put("rowProperties",rowProperties1);
							targetRowValue1.put("rowValues", rowValuesDCG);
							targetRowJSON1.put("singleTargetRow", targetRowValue1);
							singleTargetComponentDCG.put(targetRowJSON1);

						}

					} 
				}

				Iterator filterExprANDIter=filterDO.getRows("FilterExpression",filterIDCrit,filterJoin);
				while(filterExprANDIter.hasNext()){
					
					Row filterExpr=(Row) filterExprANDIter.next();
					Long filterExprID=(Long) filterExpr.get("FILTER_EXPRESSION_ID");

					Criteria filterExprCrit=new Criteria(new Column("FilterExpression","FILTER_EXPRESSION_ID"),filterExprID, 0);

					Join filterCompExprJoin=new Join("FilterExpression","FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"},new String[]{"FILTER_EXPRESSION_ID"} ,2);
					Iterator filterCompIter=filterDO.getRows("FilterComponentExpr",filterExprCrit,filterCompExprJoin);

					int filterExprOperator=(Integer) filterExpr.get("FILTER_EXPR_OPERATOR");
					
					int targetType=0;

					if(filterExprOperator == 21) {
						JSONArray rowValues=new JSONArray();
						int order = 1;
						HashMap orderMap = new HashMap();
						while(filterCompIter.hasNext()){
							JSONObject rowValue=new JSONObject();
							Row filterCompExprRow=(Row) filterCompIter.next();
							String value=(String) filterCompExprRow.get("FILTER_COMP_VALUE");
							targetType=(Integer) filterCompExprRow.get("FILTER_CLASS_ID");
							Long filterCompExpr=(Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
							String idValue=value;

							Criteria filterCompParamIDCrit=new Criteria(new Column("FilterComponentParams","FILTER_COMP_EXPR_ID"),filterCompExpr, 0);
							Criteria filterCompParamNameCrit=new Criteria(new Column("FilterComponentParams","FC_PARAM_NAME"),"RESOURCE_GUID", 0);

							Criteria filterCompParamCrit=filterCompParamNameCrit.and(filterCompParamIDCrit);

							Iterator filterCompParamIter=filterDO.getRows("FilterComponentParams",filterCompParamCrit);
							// Only the first RESOURCE_GUID parameter is used here, while the
							// include pass keeps the last one it finds.
							if(filterCompParamIter.hasNext()){
								Row filterCompParam=(Row) filterCompParamIter.next();
								idValue=(String) filterCompParam.get("FC_PARAM_VALUE");
							}

							if(targetType==51) {
								targetType = 1;
							}
							// For type 52, the display text becomes the RESOURCE_GUID parameter
							// and the id becomes the component value.
							if(targetType==52) {
								String tempValue=value;
								value=idValue;
								idValue=tempValue;
							}
							// Numbering is per target type but starts from the running counter,
							// which only advances for rows kept as excludes. Types A, A, B give
							// orders 1, 2 and 3, not 1, 2 and 1.
							Integer orderValue=order;
							if(orderMap.get(new Integer(targetType))!=null){
								orderValue=new Integer(orderMap.get(new Integer(targetType)).toString());
								orderValue++;
							}
							orderMap.put(new Integer(targetType), orderValue);

							rowValue.put("targetDisplayText", value);
							rowValue.put("enteredValue", value);
							rowValue.put("order", orderValue);
							rowValue.put("idValue", idValue);
							rowValue.put("isTargetValid", true);

							// These types carry the domain and a domain-qualified entered value.
							if(targetType==16 || targetType==3 || targetType==4 || targetType==2 || targetType==9 || targetType==7 ) {
								rowValue.put("domain", netbiosName);
								rowValue.put("enteredValue", netbiosName+"/"+value);
							}

							rowValues.put(rowValue);

							// Exclude targets of the same type as the main target cannot be converted
							if( mainTargetType==targetType && (targetType == 9 || targetType == 3 || targetType == 8 || targetType==1 || targetType==51) ) {
								isFilterConversionFailed = true;
							} else if(targetType == 16 && isTechMapWithCGFromDO) {
								if(collection_type==2){
									isFilterConversionFailed = true;
								}
							} else {

								putExcludeValuesInHash(targetType, rowValue, excludeValuesByTargetType);
								order++;
							}
						}
					}	
				}

				// The main component is emitted only when it has rows. Exclude rows always follow
				// the include rows.
				if(singleTargetComponent.length()>0) {
					addExcludeTargetRowsToTargetData(excludeValuesByTargetType,singleTargetComponent);
					singleTargetCompObj.put("singleTargetComponent", singleTargetComponent);
					allTargets.put(singleTargetCompObj);
				}

				if(isDynamicCGAvailable) {
					// The same exclude rows are appended to the dynamic group component as well.
					addExcludeTargetRowsToTargetData(excludeValuesByTargetType,singleTargetComponentDCG);
					singleTargetCompObjDCG.put("singleTargetComponent",singleTargetComponentDCG);
					allTargets.put(singleTargetCompObjDCG);
				}
			}

		}
		// A failure set by any filter drops "allTargets" for the whole result, not just for that
		// filter; the two technician flags are always returned.
		if(!isFilterConversionFailed) {
			targetObject.put("allTargets", allTargets);
		}
		targetObject.put("isTechMapWithCG", isTechMapWithCGFromDO);
		targetObject.put("isTechMapWithRO", isTechMapWithROFromDO);
		return targetObject;
	}

	/**
	 * HashMap iteration order is unspecified, so exclude rows of different types may be appended
	 * in any order.
	 */
	private static void addExcludeTargetRowsToTargetData(HashMap<Integer, JSONArray> excludeTargetsMap, JSONArray singleTargetComponent) throws JSONException {
		Set<Integer> excludeTargetTypes = excludeTargetsMap.keySet();
		Iterator<Integer> keySetIterator = excludeTargetTypes.iterator();
		while (keySetIterator.hasNext()){
			int filterClassID = keySetIterator.next();
			JSONArray rowValues = new JSONArray();
			rowValues = excludeTargetsMap.get(filterClassID);
			JSONObject rowProperties=new JSONObject();
			rowProperties.put("isMainTarget", false);
			rowProperties.put("isExclude", true);
			rowProperties.put("targetType", getTargetTypeFromFilterClassID(filterClassID));

			JSONObject targetRowValue = new JSONObject();
			JSONObject targetRowJSON = new JSONObject();
			targetRowValue.put("rowProperties",rowProperties);
			targetRowValue.put("rowValues", rowValues);
			targetRowJSON.put("singleTargetRow", targetRowValue);
			singleTargetComponent.put(targetRowJSON);
		}
	}

	/**
	 * Creates the list for a type on first use; later calls append to the existing list.
	 */
	private static void putExcludeValuesInHash (int targetType, JSONObject rowValue, HashMap excludeHash) {
		JSONArray values;
		if (excludeHash.containsKey(targetType)) {
			values = (JSONArray) excludeHash.get(targetType);
		} else {
			values = new JSONArray();
		}
		values.put(rowValue);
		excludeHash.put(targetType, values);
	}

	/**
	 * Builds the domain root row: order 0, targetType 4, never an exclude. It is the main target
	 * only for filter types 1 and 2.
	 */
	private static JSONObject getDomainRow(Row mainTargetRow) throws JSONException, SyMException, DataAccessException {
		JSONObject mainTargetRowJSON = new JSONObject();
		JSONObject mainTargetObject = new JSONObject();
		
		int filterType=(Integer)mainTargetRow.get("FILTER_TYPE");
		JSONArray rowValues=new JSONArray();
		JSONObject rowValue=new JSONObject();
		JSONObject mainTargetProperties=new JSONObject();
		

		String value = (String) mainTargetRow.get("DOMAIN_NETBIOS_NAME");
		String idValue=value;
		

		// For filter types 1 and 5, the display name is resolved to the AD domain name through the
		// branch domain lookup before the resource id is fetched.
		if(filterType==1 || filterType==5){
			Criteria domainNameCrit = new Criteria(new Column("Resource", "NAME"), value, 0, false);
			DataObject domainDO = WANUtil.getInstance().getBranchDomainDO(domainNameCrit);
			Row managedDomainRow = domainDO.getFirstRow("ManagedDomain");
			idValue = (String) managedDomainRow.get("AD_DOMAIN_NAME");
		}

		rowValue.put("targetDisplayText", value);
		rowValue.put("enteredValue", value);
		rowValue.put("order", 0);
		rowValue.put("isTargetValid", true);

		String domainIdValue = TargetGenerationUtil.getResourceIDForDomainDetail(idValue, value);

		rowValue.put("idValue", domainIdValue);

		rowValues.put(rowValue);

		if(filterType==1 || filterType==2) {
			mainTargetProperties.put("isMainTarget",true);
		} else {
			mainTargetProperties.put("isMainTarget",false);
		}
		
		mainTargetProperties.put("targetType", 4);
		mainTargetProperties.put("isExclude",false);
		
		mainTargetObject.put("rowProperties",mainTargetProperties);
		mainTargetObject.put("rowValues",rowValues);

		mainTargetRowJSON.put("singleTargetRow", mainTargetObject);
		return mainTargetRowJSON;
	}

  /**
   * Builds one domain target row, keeping only the first occurrence of each name in domainList
   * (List.contains, so case-sensitive). An empty list gives a row with an empty rowValues array.
   * Every value gets order 0.
   */
  private static JSONObject getDomainsRow(List domainList,boolean isMainTarget, boolean isExclude) throws JSONException, SyMException, DataAccessException{
        JSONObject mainTargetRowJSON = new JSONObject();
        JSONObject mainTargetObject = new JSONObject();
        JSONArray rowValues=new JSONArray();
        JSONObject mainTargetProperties = new JSONObject();
        int domainsCount = domainList.size();
        List existDomainList = new ArrayList();
        for(int i=0;i<domainsCount;i++){
            JSONObject rowValue=new JSONObject();
            String value = (String) domainList.get(i);
            rowValue.put("idValue", value);
            if(!existDomainList.contains(value)){
                existDomainList.add(value);

                Criteria domainNameCrit = new Criteria( new Column("Resource","NAME"), value,0,false);
                DataObject domainDO = WANUtil.getInstance().getBranchDomainDO(domainNameCrit);
                
                // With no match, idValue stays the domain name as entered, so a row can mix names
                // and RESOURCE_ID values.
                if(domainDO != null && !domainDO.isEmpty()){
                    Row managedDomainRow = domainDO.getFirstRow("ManagedDomain");
                    rowValue.put("idValue", managedDomainRow.get("RESOURCE_ID"));
                }
                rowValue.put("targetDisplayText", value);
                rowValue.put("enteredValue", value);
                rowValue.put("order", 0);
                rowValue.put("isTargetValid", true);
                rowValues.put(rowValue);

            }
        }
        mainTargetProperties.put("isMainTarget", isMainTarget);
        mainTargetProperties.put("targetType", 4);
        mainTargetProperties.put("isExclude", isExclude);
        mainTargetObject.put("rowProperties", mainTargetProperties);
        mainTargetObject.put("rowValues", rowValues);   
        mainTargetRowJSON.put("singleTargetRow", mainTargetObject);
        return mainTargetRowJSON ;
    }

    /**
     * Builds an exclude row listing every domain of the branch office except the one in
     * DOMAIN_NETBIOS_NAME. FILTER_TYPE_VALUE must hold a decimal number, or Long.parseLong throws
     * NumberFormatException.
     */
    private static JSONObject getExludeDomainRowForRO(Row mainTargetRow) throws JSONException, SyMException, DataAccessException{
        JSONObject mainTargetRowJSON = new JSONObject();
        JSONObject mainTargetObject = new JSONObject();
        JSONArray rowValues=new JSONArray();
        JSONObject mainTargetProperties = new JSONObject();
        String includeValue = (String) mainTargetRow.get("DOMAIN_NETBIOS_NAME");
        String roID = (String) mainTargetRow.get("FILTER_TYPE_VALUE");
        Criteria roIDCrit = new Criteria( new Column("BranchToDomainRel","BRANCH_OFFICE_ID"), Long.parseLong(roID),0);
        DataObject domainDO = WANUtil.getInstance().getBranchDomainDO(roIDCrit);
        if(!domainDO.isEmpty()){
            Iterator mdIter = domainDO.getRows("ManagedDomain");
            Iterator resourceIter = domainDO.getRows("Resource");
            int order=0;
            // ManagedDomain and Resource rows are paired by position, so each pair must come back
            // in matching order. The loop stops at the shorter of the two lists.
            while(mdIter.hasNext() && resourceIter.hasNext()){
                JSONObject rowValue=new JSONObject();
                Row managedDomainRow = (Row) mdIter.next();
                Row resourceRow = (Row) resourceIter.next();
                String value = (String) resourceRow.get("DOMAIN_NETBIOS_NAME");
                String idValue = (String) managedDomainRow.get("AD_DOMAIN_NAME");
                // The match ignores case. order rises only for kept rows, so the values run 0, 1,
                // 2 with no gaps.
                if(!(includeValue.equalsIgnoreCase(value))){
                    rowValue.put("targetDisplayText", value);
                    rowValue.put("enteredValue", value);
                    rowValue.put("order", order++);
                    rowValue.put("isTargetValid", true);
                    rowValue.put("idValue", idValue);
                    rowValues.put(rowValue);
                }

            }
        }

        // When nothing is left to exclude, the returned object has no singleTargetRow key, and
        // callers must allow for that.
        if(rowValues.length() > 0){
            mainTargetProperties.put("isMainTarget", false);
            mainTargetProperties.put("targetType", 4);
            mainTargetProperties.put("isExclude", true);
            mainTargetObject.put("rowProperties", mainTargetProperties);
            mainTargetObject.put("rowValues", rowValues);
            mainTargetRowJSON.put("singleTargetRow", mainTargetObject);
        }
        return mainTargetRowJSON ;
    }

    /**
     * Builds the main include row for one branch office. idValue keeps FILTER_TYPE_VALUE as the
     * stored string, not the parsed long.
     */
    private static JSONObject getRemoteOfficeRow(Row mainTargetRow) throws JSONException, DataAccessException{
        JSONObject mainTargetRowJSON = new JSONObject();
        JSONObject mainTargetObject = new JSONObject();
        int targetType = (Integer) mainTargetRow.get("FILTER_TYPE");
        JSONArray rowValues=new JSONArray();
        JSONObject rowValue=new JSONObject();
        JSONObject mainTargetProperties = new JSONObject();
        String roID = (String) mainTargetRow.get("FILTER_TYPE_VALUE");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        Criteria colCrit = new Criteria(new Column("BranchOfficeDetails","BRANCH_OFFICE_ID"), Long.parseLong(roID), 0);
        selectQuery.setCriteria(colCrit);
        DataObject roDO = SyMUtil.getPersistence().get(selectQuery);                
        Row roRow = roDO.getFirstRow("BranchOfficeDetails");
        String value = (String) roRow.get("BRANCH_OFFICE_NAME");
        rowValue.put("targetDisplayText", value);
        rowValue.put("enteredValue", value);
        rowValue.put("order", 0);
        rowValue.put("isTargetValid", true);
        rowValue.put("idValue", roID);
        rowValues.put(rowValue);
        mainTargetProperties.put("isMainTarget", true);
        mainTargetProperties.put("targetType", 2);
        mainTargetProperties.put("isExclude", false);
        mainTargetObject.put("rowProperties", mainTargetProperties);
        mainTargetObject.put("rowValues", rowValues);
        mainTargetRowJSON.put("singleTargetRow", mainTargetObject);
        return mainTargetRowJSON ;
    }

    /**
     * Same result as generateTargetJsonFromResIDList, passed through targetPayloadWrapperOldToNew
     * with a null second argument.
     */
    public JSONObject generateTargetJsonFromResIDListNewPayload(String targetTypeStr, List<Long> resourceIDList, Long loginID) throws JSONException, DataAccessException, SyMException
    {
        JSONObject targetData = generateTargetJsonFromResIDList(targetTypeStr, resourceIDList, loginID);

        targetData = targetPayloadWrapperOldToNew(targetData, null);
        
        return targetData;
    }

    /**
     * Removes duplicates from resourceIDList in place, keeping first-seen order, so the caller's
     * list changes. For example, [5, 3, 5, 7] becomes [5, 3, 7]. The list must support clear and
     * addAll.
     */
    public JSONObject generateTargetJsonFromResIDList(String targetTypeStr, List<Long> resourceIDList, Long loginID) throws JSONException, DataAccessException, SyMException
    {
        Set resourceSet = new LinkedHashSet();
        resourceSet.addAll(resourceIDList);
        resourceIDList.clear();
        resourceIDList.addAll(resourceSet);
        JSONObject targetData = new JSONObject();
        JSONArray allTargets  = new JSONArray();
        int targetType;
        // Any value other than "Computer" (case ignored) falls to targetType 9. A null
        // targetTypeStr throws NullPointerException.
        if(targetTypeStr.equalsIgnoreCase("Computer"))
        {
            targetType = 8;
        }
        else
        {
            targetType = 9;
        }
        boolean isTechMappedWithCG =  DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
        boolean isTechMappedWithRO =  DCCoreUserHandler.isUserMappedWithRO(loginID);
        // Only the first row added to the component is the main target. After a parent row is
        // added, the flag turns false so the resource row becomes secondary.
        Boolean isMainTarget = Boolean.TRUE;
        boolean isEnterPriseEdition = ConfigurationFeatureFlags.getInstance().isEnterpriseTargetFilters();
        JSONArray singleFilterComponent = new JSONArray();
        // The Computer path always adds a parent row: custom groups when the technician is mapped
        // to one, otherwise remote offices.
        if(targetTypeStr.equalsIgnoreCase("Computer"))
        {
            if(isTechMappedWithCG)
            {
                Long[] resourceArr = resourceIDList.toArray(new Long[resourceIDList.size()]);
                List cgList = FilterHandler.getInstance().getCGListForResource(resourceArr, loginID);
                JSONObject mainTargetRowObject = new JSONObject();
                JSONObject mainTargetRow = new JSONObject();
                mainTargetRow = TargetGenerationUtil.createCGTargetRow(isMainTarget, 3, cgList);
                mainTargetRowObject.put("singleTargetRow",mainTargetRow);
                singleFilterComponent.put(mainTargetRowObject);

            }
            else
            {
                Long[] resourceArr = resourceIDList.toArray(new Long[resourceIDList.size()]);
                List roList = FilterHandler.getInstance().getRoListForResource(resourceArr);
                JSONObject mainTargetRowObject = new JSONObject();
                JSONObject mainTargetRow = new JSONObject();
                mainTargetRow = createROTargetRow(isMainTarget, 2, roList);
                mainTargetRowObject.put("singleTargetRow",mainTargetRow);
                singleFilterComponent.put(mainTargetRowObject);
            }
            isMainTarget = Boolean.FALSE;
        }
        else
        {
            // Resources are first turned into their domains, and custom groups are then looked up
            // from those domains.
            if(isTechMappedWithCG)
            {
                 Long[] resourceArr = resourceIDList.toArray(new Long[resourceIDList.size()]);
                 List domainList = FilterHandler.getInstance().getDomainsListForResource(resourceArr);
                 List cgList = FilterHandler.getInstance().getCGListForDomain(domainList, loginID);
                 JSONObject mainTargetRowObject = new JSONObject();
                 JSONObject mainTargetRow = new JSONObject();
                 mainTargetRow = TargetGenerationUtil.createCGTargetRow(isMainTarget, 3, cgList);
                 mainTargetRowObject.put("singleTargetRow",mainTargetRow);
                 singleFilterComponent.put(mainTargetRowObject);
                 isMainTarget = Boolean.FALSE;
            }
            else if (isEnterPriseEdition)
            {
                Long[] resourceArr = resourceIDList.toArray(new Long[resourceIDList.size()]);
                List domainList = FilterHandler.getInstance().getDomainsListForResource(resourceArr);
                JSONObject mainTargetRowObject = new JSONObject();
                JSONObject mainTargetRow = new JSONObject();
                mainTargetRow = createDomainTargetRow(isMainTarget, 4, domainList);
                mainTargetRowObject.put("singleTargetRow",mainTargetRow);
                singleFilterComponent.put(mainTargetRowObject);
                isMainTarget = Boolean.FALSE;
            }
        }
        JSONObject singleTargetRowObject = new JSONObject();
        JSONObject singleTargetRow  = new JSONObject();
        // The resource row is always appended last, after any parent row, and always with the
        // deduplicated resourceIDList.
        singleTargetRow =  createTargetRow(isMainTarget, targetType,resourceIDList);
        singleTargetRowObject.put("singleTargetRow", singleTargetRow);
        singleFilterComponent.put(singleTargetRowObject);
        
        JSONObject singleTargetCompObject = new JSONObject();
        singleTargetCompObject.put("singleTargetComponent", singleFilterComponent);
        allTargets.put(singleTargetCompObject);
        
        targetData.put("allTargets", allTargets);
        return targetData;
    }

    /**
     * Orders start at 1. idValue becomes AD_DOMAIN_NAME only when IS_AD_DOMAIN is true, otherwise
     * it stays the NetBIOS name. Unlike getDomainsRow, duplicates are not removed here.
     */
    public JSONObject createDomainTargetRow(Boolean isMainTarget, int targetType, List domainList) throws JSONException, DataAccessException, SyMException
    {
        JSONObject singleTargetRow = new JSONObject();
        JSONObject rowProperties = new JSONObject();
        JSONArray rowValues = new JSONArray();
        rowProperties.put("isMainTarget",isMainTarget);
        boolean isExclude = Boolean.FALSE;
        rowProperties.put("isExclude",isExclude);
        rowProperties.put("targetType",targetType);
        int rowValueOrder = 1;
        int resourceCount = domainList.size();
        for (int i = 0; i < resourceCount; i++)
        {
            JSONObject rowValue = new JSONObject();
            String netbiosName = (String) domainList.get(i);            
            String value = netbiosName;
            String idValue = netbiosName;
            
            Criteria domainNameCrit = new Criteria( new Column("Resource","NAME"), netbiosName,0,false);
            DataObject domainDO = WANUtil.getInstance().getBranchDomainDO(domainNameCrit);
            
            if(!domainDO.isEmpty()){
                Row managedDomainRow = domainDO.getFirstRow("ManagedDomain");                    
                if((Boolean)managedDomainRow.get("IS_AD_DOMAIN")){
                    idValue = (String) managedDomainRow.get("AD_DOMAIN_NAME");
                }
            }
            
            rowValue.put("order", rowValueOrder);
            rowValue.put("idValue", idValue); 
            rowValue.put("targetDisplayText", value);
            rowValue.put("enteredValue", value);
            rowValue.put("isTargetValid", true);
            rowValueOrder ++;
            rowValues.put(rowValue);
        }
        singleTargetRow.put("rowProperties", rowProperties);
        singleTargetRow.put("rowValues", rowValues);
        return singleTargetRow;
    }

    /**
     * Only elements whose class is exactly Long produce a row value. Other elements are skipped
     * without using an order number, so orders stay contiguous from 1. idValue is the id as a
     * string, and the display text is the Resource NAME.
     */
    public static JSONObject createCGTargetRow(Boolean isMainTarget, int targetType, List cgIdLIst) throws JSONException, DataAccessException
    {
        JSONObject singleTargetRow = new JSONObject();
        JSONObject rowProperties = new JSONObject();
        JSONArray  rowValues = new JSONArray();
        rowProperties.put("isMainTarget",isMainTarget);
        boolean isExclude = Boolean.FALSE;
        rowProperties.put("isExclude",isExclude);
        rowProperties.put("targetType",targetType);
        int rowValueOrder = 1;
        int cgCount = cgIdLIst.size();
        for (int i = 0; i < cgCount; i++) {
            JSONObject rowValue = new JSONObject();
            
            Object roObject = cgIdLIst.get(i);
            if(roObject.getClass().equals(Long.class))
            {
                String id = String.valueOf(roObject);
                Row resourceDetails = new Row("Resource");
                resourceDetails.set("RESOURCE_ID", roObject);
                DataObject dobj = SyMUtil.getPersistence().get("Resource", resourceDetails);
                Row resourceRow = dobj.getFirstRow("Resource");
                String value = (String)resourceRow.get("NAME");
                rowValue.put("order", rowValueOrder);
                rowValue.put("idValue", id); 
                rowValue.put("targetDisplayText", value);
                rowValue.put("enteredValue", value);
                rowValue.put("isTargetValid", true);
                rowValueOrder ++;
                rowValues.put(rowValue);
            }
            
        }
        singleTargetRow.put("rowProperties", rowProperties);
        singleTargetRow.put("rowValues", rowValues);
        return singleTargetRow;
    }

    /**
     * Groups the branch-to-domain links of offices with HAS_MASTERAGENT true by domain name,
     * counting the offices for each. Query errors are logged, and whatever was read before the
     * error is returned.
     */
    public static List getDomainsMappedWithMultipleRO(){
        ArrayList domainList = new ArrayList();
        SelectQuery query = null;
        query = new SelectQueryImpl(Table.getTable("BranchToDomainRel"));
        query.addJoin(new Join("BranchToDomainRel", "Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        query.addJoin(new Join("BranchToDomainRel", "BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},2));
        Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, 0);
        Column dnNameColumn = new Column("Resource","NAME");
        Column roCountColumn = new Column("BranchToDomainRel","BRANCH_OFFICE_ID").count();
        query.addSelectColumn(dnNameColumn);
        query.addSelectColumn(roCountColumn);
        query.setCriteria(crit);
        List list = new ArrayList();
        list.add(dnNameColumn);
        GroupByClause groupBy = new GroupByClause(list);
        query.setGroupByClause(groupBy);
        
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        // With roCount at 1, every grouped domain with a non-null count of one or more is
        // returned.
        Integer roCount = 1;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);          
            Object value = null;
            while(ds.next()){
                // DataSet columns are 1-based: 1 is the domain name and 2 is the count.
                value = ds.getValue(2);
                // The count is parsed through toString, so any numeric type the driver returns is
                // accepted.
                if(value!=null && Integer.parseInt(value.toString())>=roCount){
                    domainList.add(ds.getValue(1));
                }
            }
        } catch (SQLException e) {
            out.log(Level.SEVERE, "getDomainsMappedWithMultipleRO : SQLException : ",e);
        }catch (QueryConstructionException e) {
            out.log(Level.SEVERE, "getDomainsMappedWithMultipleRO : QueryConstructionException : ",e);
        }
        finally{
            try{
                if(ds != null){
                    ds.close();
                }
                if(!conn.isClosed()){
                    conn.close();;
                }
            }catch(Exception e){out.log(Level.SEVERE, "getDomainsMappedWithMultipleRO : Exception when closing streams : ",e);}
        }
        return domainList;
    }

     /**
      * Returns the ids from resIdsForVal that exist in the table chosen by filterClassId. Unlisted
      * class ids check Resource.RESOURCE_ID. On a query error the result can be partial or empty.
      */
     private static ArrayList getValidResourceIds(ArrayList resIdsForVal, int filterClassId,int collection_type)
     {
         ArrayList validResourceIds = new ArrayList();
         String baseTableName = "Resource";
         String critColumnName = "RESOURCE_ID";
         if(filterClassId == 52)
         {
             baseTableName = "BranchOfficeDetails";
             critColumnName = "BRANCH_OFFICE_ID";
         }
         else if(filterClassId == 16 || filterClassId == 25)
         {
             baseTableName = "CustomGroup";
             critColumnName = "RESOURCE_ID";
         }
         else if(filterClassId == 9 || filterClassId == 53)
         {
             baseTableName = "ManagedComputer";
             critColumnName = "RESOURCE_ID";
         }
         
         SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
         Criteria crit = new Criteria(Column.getColumn(baseTableName, critColumnName), resIdsForVal.toArray(), 8);
         Column resIdColumn = new Column(baseTableName,critColumnName);
         query.addSelectColumn(resIdColumn);
         query.setCriteria(crit);                    

         RelationalAPI relationalAPI = null;
         Connection conn = null;
         DataSet ds = null;
         try 
         {
             relationalAPI = RelationalAPI.getInstance();
             conn = relationalAPI.getConnection();
             ds = relationalAPI.executeQuery(query, conn);          
            
             while(ds.next())
             {
                 validResourceIds.add(ds.getValue(1));
             }
         } 
         catch (SQLException e) 
         {
             out.log(Level.SEVERE, "getValidResourceIds : SQLException : ",e);
         }
         catch (QueryConstructionException e) 
         {
             out.log(Level.SEVERE, "getValidResourceIds : QueryConstructionException : ",e);
         }
         finally
         {
             try
             {
                 if(ds != null)
                 {
                     ds.close();
                 }
                 if(!conn.isClosed())
                 {
                     conn.close();;
                 }
             }
             catch(Exception e)
             {
                 out.log(Level.SEVERE, "getValidResourceIds : Exception when closing streams : ",e);
             }
         }
         // Custom group share settings are applied only after the connection is released, and only
         // for the custom group class ids.
         if(filterClassId == 16 || filterClassId == 25 )
             handleCGShareSettings(validResourceIds, collection_type);
         return validResourceIds;
     }

    /**
     * Strips from validResourceIds, in place, the custom groups created by other users, unless
     * sharing is enabled for this collection type or the user is an admin or has CA_Write. Any
     * exception is logged and swallowed, so the caller may get the list unchanged or only partly
     * filtered.
     */
    private static void handleCGShareSettings(ArrayList validResourceIds, int collection_type) {
        try {
            Long loginId = DMUserHandler.getLoginId();
            Long userScope = DCCoreUserHandler.getLoginScope(loginId);
            boolean isCGShareSettingsEnabled = false;
            // 1 is computers and 2 is users; each has its own sharing switch.
            if (collection_type == 1) {//Computers
                isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
            } else if (collection_type == 2) {//Users
                isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isUserCGShareSettingsEnabled"));
            }
            // A collection_type other than 1 or 2 leaves the sharing flag false, so the filtering
            // still applies to non-admin users.
            if (!isCGShareSettingsEnabled && !DMUserHandler.isUserInAdminRole(loginId)&& !DMUserHandler.isUserInRole(loginId, "CA_Write")) {//Condition to skip for admin users or users with CA_Write role
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
                Join customGrpExtn = new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(customGrpExtn);
                selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CustomGroupExtn", "CREATED_BY"));
                Criteria resourceIdCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), validResourceIds.toArray(), QueryConstants.IN);
                Criteria createdByCriteria = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"), DMUserHandler.getUserID(loginId), QueryConstants.NOT_EQUAL);

                // For CG-mapped users, groups of the excluded categories are left out of the query
                // and so are never removed. Category 1 is spared only when static group scope is
                // supported; category 5 is always spared.
                if (userScope.equals(DCUserConstants.CG_MAPPED_USER)) {
                    Criteria staticUniqueSkipCriteria = null;
                    if (UMFlags.isStaticGroupScopeSupported()) {
                        staticUniqueSkipCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new Integer[]{5, 1}, QueryConstants.NOT_EQUAL);
                    }else{
                        staticUniqueSkipCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), 5, QueryConstants.NOT_EQUAL);
                    }
                    selectQuery.setCriteria(resourceIdCriteria.and(staticUniqueSkipCriteria).and(createdByCriteria));
                } else {
                    selectQuery.setCriteria(resourceIdCriteria.and(createdByCriteria));
                }
                DataObject dataObject = DataAccess.get(selectQuery);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("CustomGroup");
                    while (iterator.hasNext()) {
                        Row cgRow = (Row) iterator.next();
                        Object resourceId = cgRow.get("RESOURCE_ID");
                        // remove(Object) drops only the first equal entry, so a duplicated id
                        // stays in the list once per extra copy. It matches only if the list holds
                        // the same boxed type the row returns.
                        validResourceIds.remove(resourceId);
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception in handleCGShareSettings ", e);
        }
    }

    /**
     * Despite the name, this returns name keys, not resource ids. Each key is FULL_NAME and
     * DOMAIN_NETBIOS_NAME joined by ":" and lowercased, e.g. "PC1.corp.local" with "CORP" gives
     * "pc1.corp.local:corp". Callers must build their lookup keys the same way.
     */
    private static ArrayList getValidResourceNames(ArrayList resNamesForVal, int filterClassId) {
        ArrayList validResourceIds = new ArrayList();
        String baseTableName = "Resource";
        SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The name match ignores case, and only computers with MANAGED_STATUS 61 are returned.
        Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "FULL_NAME"), resNamesForVal.toArray(), QueryConstants.IN, false);
        crit = crit.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("Resource", "NAME"));
        query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("ManagedComputer", "FULL_NAME"));
        query.setCriteria(crit);
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            while (ds.next()) {
                validResourceIds.add((ds.getValue("FULL_NAME") + ":" + ds.getValue("DOMAIN_NETBIOS_NAME")).toLowerCase());
            }
        } catch (SQLException ex) {
            out.log(Level.SEVERE, "getValidResourceNames : SQLException : ", ex);
        } catch (QueryConstructionException ex) {
            out.log(Level.SEVERE, "getValidResourceNames : QueryConstructionException : ", ex);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, "getValidResourceNames : Exception when closing streams : ", ex);
            }
        }
        return validResourceIds;
    }

    /**
     * True when any row of baseTableName whose criteriaCol equals id has at least one
     * FilterToCustomGroupMap entry on the same FILTER_ID. Errors are reported as false.
     */
    private static boolean isTechMappedWithCG(Long id,String baseTableName,String criteriaCol){
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
            Join Join1 = new Join(baseTableName,"FilterToCustomGroupMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(Join1);

            Column taskColumns = Column.getColumn(baseTableName,"FILTER_ID");
            Column collColumns = Column.getColumn("FilterToCustomGroupMap","GROUP_RESOURCE_ID");
            selectQuery.addSelectColumn(taskColumns);
            selectQuery.addSelectColumn(collColumns);

            Column criteriaColumn = Column.getColumn(baseTableName,criteriaCol);
            Criteria criteria = new Criteria(criteriaColumn,id,QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            DataObject filterToCGMapDO  = SyMUtil.getPersistence().get(selectQuery);

             if(filterToCGMapDO != null && !filterToCGMapDO.isEmpty()){
                      return true;
               }
             else{
                    return false;
               }
          }
          catch(Exception ee){
           ee.printStackTrace();
           return false;
          }
    }

    /**
     * Same check as isTechMappedWithCG but against FilterToRemoteOfficeMap. Errors are reported as
     * false.
     */
    private static boolean isTechMappedWithRO(Long id,String baseTableName,String criteriaCol){
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
            Join Join1 = new Join(baseTableName,"FilterToRemoteOfficeMap",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(Join1);

            Column taskColumns = Column.getColumn(baseTableName,"FILTER_ID");
            Column collColumns = Column.getColumn("FilterToRemoteOfficeMap","BRANCH_OFFICE_ID");
            selectQuery.addSelectColumn(taskColumns);
            selectQuery.addSelectColumn(collColumns);

            Column criteriaColumn = Column.getColumn(baseTableName,criteriaCol);
            Criteria criteria = new Criteria(criteriaColumn,id,QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            DataObject filterToROMapDO  = SyMUtil.getPersistence().get(selectQuery);

             if(filterToROMapDO != null && !filterToROMapDO.isEmpty()){
                      return true;
               }
             else{
                    return false;
               }
          }
          catch(Exception ee){
           ee.printStackTrace();
           return false;
          }
    }

    private static JSONArray getDomainsMappedWithCG(List cgIDList,Long loginID) throws Exception{
      JSONArray rowValues = new JSONArray();
      int rowValueOrder = 0;
      // The order values follow the map's key iteration, starting at 0. Every domain is marked
      // valid, and idValue is the id the map holds for that name.
      Map<String, Long> cgDomainNameAndId = SoMCustomGroupCoreUtil.getCGActiveDomainList(cgIDList, true,loginID);
      Iterator<String> iterator = cgDomainNameAndId.keySet().iterator();
      while(iterator.hasNext()){
          String domainName = iterator.next();
          JSONObject rowValue = new JSONObject();
          rowValue.put("targetDisplayText", domainName);
          rowValue.put("enteredValue", domainName);
          rowValue.put("order", rowValueOrder++);
          rowValue.put("isTargetValid", true);
          rowValue.put("idValue", cgDomainNameAndId.get(domainName));
          rowValues.put(rowValue);
      }
      return rowValues;
    }

    /**
     * Returns the GROUP_RESOURCE_ID of every map row for filterID. It is empty when there are none
     * or when the query fails.
     */
    private static List getCGListFromFilterCGMap(Long filterID) {
        List cgList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FilterToCustomGroupMap"));
            Column collColumns = Column.getColumn("FilterToCustomGroupMap", "*");
            selectQuery.addSelectColumn(collColumns);

            Column criteriaColumn = Column.getColumn("FilterToCustomGroupMap", "FILTER_ID");
            Criteria criteria = new Criteria(criteriaColumn, filterID, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);

            DataObject filterToCGMapDO = SyMUtil.getPersistence().get(selectQuery);

            if (filterToCGMapDO != null && !filterToCGMapDO.isEmpty()) {
                Iterator iterator = filterToCGMapDO.getRows("FilterToCustomGroupMap");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    cgList.add(row.get("GROUP_RESOURCE_ID"));

                }
            } 
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return cgList;
    }

    /**
     * Returns false as soon as any exclude target type conflicts with the main target type. An
     * empty exclude list, or a main type outside 3, 5, 6, 7, 8, 9 and 20, always yields true.
     */
    private static boolean isValidFilterConversion(int mainTargetType, List excludeTargetList) {
        
        int targetSize = excludeTargetList.size();
        for(int i=0;i<targetSize;i++){
            // Every element must be a non-null Integer; anything else throws here rather than
            // returning false.
            int excludeTargetType = (Integer)excludeTargetList.get(i);
               if (mainTargetType == 6 && (excludeTargetType == 6 || excludeTargetType == 5)) {
                return false;
            }
            if (mainTargetType == 5 && excludeTargetType == 5) {
                return false;
            }
            if (mainTargetType == 7 && (excludeTargetType == 6 || excludeTargetType == 5)) {
                return false;
            }
            if (mainTargetType == 3 && (excludeTargetType == 5 || excludeTargetType == 6 || excludeTargetType == 7 || excludeTargetType == 3)) {
                return false;
            }
            if (mainTargetType == 8 && (excludeTargetType == 5 || excludeTargetType == 6 || excludeTargetType == 7 || excludeTargetType == 3 || excludeTargetType == 8)) {
                return false;
            }
            if (mainTargetType == 9 && (excludeTargetType == 5 || excludeTargetType == 6 || excludeTargetType == 7 || excludeTargetType == 3 || excludeTargetType == 9)) {
                return false;
            }
            if (mainTargetType == 20 && (excludeTargetType == 5 || excludeTargetType == 6 || excludeTargetType == 7 || excludeTargetType == 3 || excludeTargetType == 20)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The inner joins keep only branch-domain links that have both a Resource and a ManagedDomain
     * row. The left joins keep branches that have no policy, with empty policy columns. Failures
     * are rethrown as SyMException 1002.
     */
    public static DataObject getBranchDomainAndPolicyDO(Criteria criteria) throws SyMException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("BranchToDomainRel"));
        query.addJoin(new Join("BranchToDomainRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BranchToDomainRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BranchToDomainRel", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("BranchOfficeDetails", "PolicyToBranchOfficeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("PolicyToBranchOfficeRel","ReplicationPolicyDetails", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, Join.LEFT_JOIN));
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        DataObject resultDO=null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Caught exception while retrieving getting branchtodomainrel DO..", ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        return resultDO;
    }

 private static Boolean isRepWindowReached(String daysOfWeek, String windowStartTime, String windowEndTime, Integer replicationInterval) throws SyMException {
        try {
            out.log(Level.INFO, "Deployment Policy: Days      : {0} ", daysOfWeek);
            out.log(Level.INFO, "Deployment Policy: Start Time: {0} ", windowStartTime);
            out.log(Level.INFO, "Deployment Policy: End Time  : {0} ", windowEndTime);

            // Both times must be "HH:mm" strings. A missing part or non-numeric text throws, and
            // the catch below turns that into FALSE.
            String[] startTimeSplit = windowStartTime.split(":");
            int startTimeHours = Integer.parseInt(startTimeSplit[0]);
            int startTimeMinutes = Integer.parseInt(startTimeSplit[1]);
            int startTimeSeconds = 0;

            String[] endTimeSplit = windowEndTime.split(":");
            int endTimeHours = Integer.parseInt(endTimeSplit[0]);
            int endTimeMinutes = Integer.parseInt(endTimeSplit[1]);
            // End seconds are 59 so the whole end minute is inside the window. For example, an end
            // time of "18:30" is taken as 18:30:59.
            int endTimeSeconds = 59;

            // Weeks 1 to 5 cover every week of the month, so only daysOfWeek narrows the window.
            String templateWeeks = "1,2,3,4,5";
            Calendar c1 = Calendar.getInstance();
            String dates = SYMClientUtil.identifyDeploymentDay(templateWeeks, daysOfWeek, startTimeHours, startTimeMinutes, startTimeSeconds, endTimeHours, endTimeMinutes, endTimeSeconds);
            // Only the first date in the comma-separated result is used, and it must match the
            // formatter pattern below or parsing fails and FALSE is returned.
            String[] date_split = dates.split(",");
            SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
            Date d = formatter.parse(date_split[0]);
            out.log(Level.INFO, "identifing deployment day" + d);
            c1.setTime(d);
            Calendar current = Calendar.getInstance();

            // Date.compareTo returns 1 exactly when the computed day is later than now. Both
            // branches return false in that case, so the day-of-month check has no effect: the
            // window counts as reached only when the computed time is now or already past.
            if ((c1.getTime()).compareTo(current.getTime()) == 1 && c1.get(Calendar.DAY_OF_MONTH) != current.get(Calendar.DAY_OF_MONTH)) {
                return Boolean.FALSE;
            } else if ((c1.getTime()).compareTo(current.getTime()) == 1 && c1.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH)) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        } catch (Exception ex) {
            Logger.getLogger(TargetGenerationUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
         return Boolean.FALSE;
    }

    public static String getResourceIDForDomainDetail(String domainID, String value) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
        selectQuery.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "NAME"), value, QueryConstants.EQUAL, Boolean.FALSE));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "AD_DOMAIN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"));
        try {
            DataObject domainDO = SyMUtil.getPersistence().get(selectQuery);
            Row resourceRow = domainDO.getRow("Resource");
            // When domainID equals value (ignoring case), the first matching Resource row is used.
            // Otherwise a ManagedDomain row whose AD_DOMAIN_NAME matches domainID is preferred,
            // falling back to the first Resource row.
            if (domainID.equalsIgnoreCase(value)) {
                return resourceRow.get("RESOURCE_ID").toString();
            } else {
                Criteria adDomainCriteria = new Criteria(Column.getColumn("ManagedDomain", "AD_DOMAIN_NAME"), domainID, QueryConstants.EQUAL, Boolean.FALSE);
                Row adDomainRow = domainDO.getRow("ManagedDomain", adDomainCriteria);
                if (adDomainRow != null) {
                    return adDomainRow.get("RESOURCE_ID").toString();
                } else {
                    return resourceRow.get("RESOURCE_ID").toString();
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception in getResourceIDForDomainDetail for: " + domainID + " " + value, ex);
            return domainID;
        }
    }

    public static String getFilterCompValue(Row filterValueRow, Integer filterClassId) throws Exception {
        String value = (String) filterValueRow.get("FILTER_COMP_VALUE");
        // ID is cast to String, so a non-string ID column throws ClassCastException to the caller.
        String id = (String) filterValueRow.get("ID");
        // For filter class 53 the stored value is replaced by the computer's FRIENDLY_NAME, looked
        // up by the row's ID as a RESOURCE_ID. If there is no friendly name, the stored value is
        // kept.
        if (filterClassId == 53) {
            Object friendlyName = DBUtil.getValueFromDB("ManagedComputer", "RESOURCE_ID", id, "FRIENDLY_NAME");
            if (friendlyName != null) {
                value = friendlyName.toString();
            }
        }
        return value;
    }

    /*
     * Builds lookup maps for custom groups: branch office ids per group, active domains per group,
     * and the assembled list of custom groups with their domains and remote offices.
     */
	 /**
     * Maps each custom group to the branch offices of its members.
     *
     * @param cgIDsList -: If list is null(not passed), all branch offices for all custom groups are fetched.
     * If passed, only the branch offices for this list of custom groups are fetched.
     * @return branch office ids keyed by custom group id
     */
    public static Map<Long, JSONArray> getBranchOfficeListForCGInMap(List<Long> cgIDsList) throws Exception {
        Map<Long, JSONArray> branchOfficeArrayForCG = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "BranchMemberResourceRel", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        // Without a list, no criteria is set and every group that has branch members is returned.
        if(cgIDsList != null){
        	Criteria customGroupCriteria = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgIDsList.toArray(), 8);
            selectQuery.setCriteria(customGroupCriteria); 
        }
        selectQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        // Distinct rows mean a branch office is added once per group, even when several members of
        // the group belong to it.
        selectQuery.setDistinct(true);
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
        while (ds.next()) {
            Long branchID = (Long) ds.getValue("BRANCH_OFFICE_ID");
            Long cgID = (Long) ds.getValue("GROUP_RESOURCE_ID");
            if (branchOfficeArrayForCG.containsKey(cgID)) {
                branchOfficeArrayForCG.get(cgID).put(branchID);
            } else {
                JSONArray branchArray = new JSONArray();
                branchArray.put(branchID);
                branchOfficeArrayForCG.put(cgID, branchArray);
            }
        }
        return branchOfficeArrayForCG;
    }

	/**
	 * Maps each custom group to its active domains, keyed by domain name with the domain resource
	 * id as value. A null list fetches all groups.
	 */
	public static Map<Long, Map<String, Long>> getCGActiveDomains(List<Long> cgIdsList) throws Exception{
		Map<Long, Map<String, Long>> allCGDomains = new HashMap<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MultiDomainCGMetaData"));
		Join join = new Join("MultiDomainCGMetaData", "Resource", new String[] {"DOMAIN_NETBIOS_ID"},
					new String[] {"RESOURCE_ID"}, 2);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(new Column("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column("Resource", "NAME"));
		// The descending sort decides which resource id is kept when one group has the same domain
		// name twice, because only the first row seen is stored.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), false));
		Criteria activeStatusCriteria = new Criteria(new Column ("MultiDomainCGMetaData", "CG_STATUS"), com.adventnet.sym.server.deploy.DCMetaDataUtil.CG_ACTIVE, 0);
		if(cgIdsList != null){
			activeStatusCriteria = activeStatusCriteria.and(new Criteria(new Column ("MultiDomainCGMetaData", "GROUP_RESOURCE_ID"), cgIdsList.toArray(), 8));
		}
		selectQuery.setCriteria(activeStatusCriteria);
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
		
		while(ds.next()){
			Long cgID = (Long) ds.getValue("GROUP_RESOURCE_ID");
			Long domainResID = (Long) ds.getValue("RESOURCE_ID");
			String domainName = (String) ds.getValue("NAME");
			
			if(allCGDomains.containsKey(cgID)){
				Map<String, Long> domainNameAndId = allCGDomains.get(cgID);
				// A duplicate domain name keeps the id from the earlier row.
				if(!domainNameAndId.containsKey(domainName)){
					domainNameAndId.put(domainName, domainResID);
				}
			}else{
				Map<String, Long> domainNameAndId = new HashMap<>();
				domainNameAndId.put(domainName, domainResID);
				allCGDomains.put(cgID, domainNameAndId);
			}
		}
		return allCGDomains;
	}

	/**
	 * Maps domain resource ids to the branch office ids returned by the domain and remote office
	 * mapping query. Rows for one domain are collected into a single list.
	 */
	public static Map<Long, List<Long>> getBranchOfficeListForUserCG() throws Exception{
		Map<Long, List<Long>> domainToBranchArray = new HashMap<>();
		SelectQuery selectQuery = getInstance().domainROMappingQuery();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
		
		while(ds.next()){
			Long domainResID = (Long) ds.getValue("RESOURCE_ID");
			Long branchID = (Long)ds.getValue("BRANCH_OFFICE_ID");
			if(domainToBranchArray.containsKey(domainResID)){
				domainToBranchArray.get(domainResID).add(branchID);
			}else{
				List branchArray = new ArrayList<>();
				branchArray.add(branchID);
				domainToBranchArray.put(domainResID, branchArray);
				}
		}
		return domainToBranchArray;
	}

	/**
	 * Lists custom groups matching the criteria, sorted by name, each with its domains and remote
	 * offices attached. Any exception is logged and whatever was built up to that point is
	 * returned, so a caller can get a partial list rather than an error.
	 */
	public static JSONArray getCustomGroupsListNewLatest(Criteria criteria, String configType){
		JSONArray cgList = new JSONArray();
		try {
			List<Long> cgIDsList = new ArrayList<>();
			List<Long> dynamicCustomGroupIDs = new ArrayList<>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
			selectQuery.addJoin(new Join("CustomGroup", "UserCustomGroupMapping", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1));
			selectQuery.addJoin(new Join("CustomGroup", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
			selectQuery.addJoin(new Join("CustomGroupExtn", "AaaUser", new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, 1));
			selectQuery.setCriteria(criteria);
			SortColumn sortCol = new SortColumn(Column.getColumn("Resource", "NAME"), true);
			selectQuery.addSortColumn(sortCol);
			selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
			selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			selectQuery.setDistinct(true);
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			
			while(ds.next()) {
				Long cgID = (Long) ds.getValue("RESOURCE_ID");
				String cgName = (String) ds.getValue("NAME");
				int category = (Integer) ds.getValue("GROUP_CATEGORY");
				int groupType = (Integer) ds.getValue("GROUP_TYPE");
				String cgCreatedBy = (String) ds.getValue("FIRST_NAME");
				JSONObject customGpHash = new JSONObject();
				customGpHash.put("cgID", cgID);
				customGpHash.put("cgName",cgName);
				customGpHash.put("cgCreatedBy", cgCreatedBy);
				customGpHash.put("cgType",category);
				customGpHash.put("groupType", groupType);
				// category 2 marks a dynamic custom group
				if(category != 2){
					cgIDsList.add(cgID);
				}else{
					dynamicCustomGroupIDs.add(cgID);
				}
				cgList.put(customGpHash);
			}
			Map<Long, JSONArray> cgToBranchOffice = new HashMap<>();
			Map<Long, List<Long>> domainToBranchList = new HashMap<>();
			// Only non-dynamic groups are passed here, so dynamic groups (category 2) never get
			// cgDomains.
			Map<Long, Map<String, Long>> allCGDomains = getCGActiveDomains(cgIDsList);
			// Only one of the two branch maps is filled and the other stays empty. With "user",
			// the branch lookup for non multi-domain groups finds nothing. Otherwise, multi-domain
			// groups resolve to an empty remote office set.
			if("user".equalsIgnoreCase(configType)){
				domainToBranchList = getBranchOfficeListForUserCG();
			}else{
				cgToBranchOffice = getBranchOfficeListForCGInMap(cgIDsList);
			}
			
			// Dynamic groups only get isTargetComputable, stored as a string, and only when this
			// map has an entry for them.
			Map isTargetComputableMap = DynamicCustomGroupUtil.checkDynamicCGContainsNonVisibleCriteria(dynamicCustomGroupIDs);
			Iterator itr = cgList.iterator();
			while(itr.hasNext()){
				JSONObject customGpHash = (JSONObject)itr.next();
				// Values are read back from the JSONObject, so they are converted through their
				// string form rather than cast.
				Integer category= Integer.parseInt(customGpHash.get("cgType").toString());
				Long groupId = Long.parseLong(customGpHash.get("cgID").toString());
				Long groupType = Long.parseLong(customGpHash.get("groupType").toString());
				
				if(category.equals(2)){
					if(isTargetComputableMap.containsKey(groupId)){
						customGpHash.put("isTargetComputable", String.valueOf(isTargetComputableMap.get(groupId)));
					}
				}else{
					Map<String, Long> cgDomainNameAndId = allCGDomains.get(groupId);
					if(cgDomainNameAndId != null){
						Set<String> cgDomainNameSet = cgDomainNameAndId.keySet();
						// Domain names come from a HashMap key set, so their order in cgDomains is
						// not fixed.
						JSONArray domainsList = new JSONArray(cgDomainNameSet);
						customGpHash.put("cgDomains", domainsList);
					}
					
					if(groupType != 2){ //MS MULTI DOMAIN_CG - GroupType-2
						// A group with no branch offices gets null here, and putting null into a
						// JSONObject leaves no cgROs key.
						customGpHash.put("cgROs", cgToBranchOffice.get(groupId));
					}else{
						if(cgDomainNameAndId != null){
							Iterator<Long> domainItr = cgDomainNameAndId.values().iterator();
							// The set merges branch offices shared by several domains of the same
							// group, so each appears once.
							Set<Long> remoteOfficeList = new HashSet<>();
							while(domainItr.hasNext()){
								Long domainResID = domainItr.next();
								List<Long> domainBranches = domainToBranchList.get(domainResID);
								if(domainBranches != null){
									remoteOfficeList.addAll(domainBranches);
								}
							}
							customGpHash.put("cgROs", remoteOfficeList);
						}
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.WARNING, "Exception occoured in getCustomGroupsList....", e);
		} 
		out.log(Level.FINE, "Custom group list for group type {0} is : {1}", cgList);
		return cgList;
	}

}

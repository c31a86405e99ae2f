/*
 * Maps target-type names to numeric codes and checks a configuration's JSON target description
 * against the scope of the login submitting it. For a login mapped to custom groups or remote
 * offices, validateTargetforTechnicianScope and validateTargetSuggestionScopeForTechnician compare
 * the submitted resource IDs with the list from DCCoreUserHandler.getMappingDetails and throw
 * DCAPIException on a mismatch, while checkIfDomainsUnderUserScopeRO checks domain names with a
 * database query. A second path, started by AddDomainScopeForROTargetedConfigs, finds collections
 * whose scope filter names a remote office and adds a FilterComponentValue row for a new domain to
 * each matching component expression. It then asks ConfigHandler to refresh those collections'
 * metadata. The class keeps no state except its logger and the string constants.
 */
package com.me.dc.configuration.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.SoMCoreHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.filter.FilterConstants;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class TargetUtil {

    /**
     * Several methods below catch exceptions and do not rethrow them, so their failures show up
     * only in this logger.
     */
    private static Logger out = Logger.getLogger("ConfigLogger");

    /**
     * Lower-case keys that getTargetType accepts; input of any letter case matches because it is
     * lower-cased before the switch.
     */
    public static final String REMOTE_OFFICE_STR = "remoteoffice";
    public static final String DOMAIN_STR = "domain";
    public static final String COMPUTER_STR = "computer";
    public static final String USER_STR = "user";
    public static final String ORGANIZATIONAL_UNIT_STR = "organizationalunit";
    public static final String AD_GROUP_STR = "group";
    public static final String SITE_STR = "site";
    public static final String CUSTOM_GROUP_STR = "customgroup";

    /**
     * Unknown names match no case and return 0, so callers must treat 0 as "not recognised"; a
     * null argument throws NullPointerException from toLowerCase. Example: "Domain" becomes
     * "domain" and yields 4.
     */
    public static int getTargetType(String targetTypeStr){
        int targetType = 0;
        switch(targetTypeStr.toLowerCase())
        {
            case REMOTE_OFFICE_STR:
                targetType = 2;
                break;
            case DOMAIN_STR:
                targetType = 4;
                break;
            case COMPUTER_STR:
                targetType = 8;
                break;
            case USER_STR:
                targetType = 9;
                break;
            case ORGANIZATIONAL_UNIT_STR:
                targetType = 6;
                break;
            case AD_GROUP_STR:
                targetType = 7;
                break;
            case SITE_STR:
                targetType = 5;
                break;
            case CUSTOM_GROUP_STR:
                targetType = 3;
                break;
        }
        return targetType;
    }

    public static Boolean validateTarget(Map configFieldsMap) {

        try{
            // The cast requires targetData to be a LinkedHashMap; a value of another type throws
            // ClassCastException, which the catch turns into a false result.
            LinkedHashMap targetMap = (LinkedHashMap)configFieldsMap.get("targetData");
            String targetString = new JSONObject(targetMap).toString();
            if(!targetString.equalsIgnoreCase("{}")) // We are not checking for null because when JSON form is created it will be '{}'
            {
                // The serialised map is percent-decoded before it is parsed again, so a stray '%'
                // in any value makes decode throw and the method returns false.
                targetString = URLDecoder.decode(targetString, "UTF-8");
                JSONObject targets = new JSONObject(targetString);
                JSONArray allTargets = targets.getJSONArray("allTargets");
                int noOfTargetComponents = allTargets.length();
                // Only the number of allTargets entries is checked, not what they contain; an
                // empty array returns false, and so does a missing allTargets key, because
                // getJSONArray throws.
                if(noOfTargetComponents > 0){//Atleast one target component is present
                    return true;
                }
            }
        }
        catch(Exception ex){
            out.log(Level.WARNING,"exception while validating target" ,ex);
        }
        return false;
    }

    /**
     * Returns true at once for a login mapped to neither custom groups nor remote offices;
     * otherwise each submitted target must fall within the IDs from getMappingDetails. Main-target
     * violations are raised as DCAPIException with PRECONDITION_FAILED, while the cgList path
     * reports an out-of-scope ID by returning false.
     */
    public static boolean validateTargetforTechnicianScope(ConfigCollection collectionObj,
            Long loginID) throws DCAPIException {

        try {
            boolean isTechMapWithCG = false;
            boolean isTechMapWithRO = false;
            // Both flags can be true together; a main-target row then fails one of the two type
            // checks below, because its type cannot be both 2 and 3.
            isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
            isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
            if(!(isTechMapWithCG || isTechMapWithRO))
            {
                return true;
            }

            // Matching below depends on equals between the Long values parsed from the JSON and
            // the elements of this list.
            ArrayList scopeResIdList = DCCoreUserHandler.getMappingDetails(loginID);

            String targetString = collectionObj.targetData;
            int deployType = collectionObj.targetType;
            String configType = collectionObj.configType;
            // Type 2, which getTargetType gives to remote offices, takes a shorter path:
            // targetData is parsed without URL decoding and must hold a cgList array, and every ID
            // in it must be in scope. Example: cgList [101, 205] with scope [101] returns false
            // when it reaches 205.
            if(deployType==2 && !targetString.equalsIgnoreCase("{}")){
                JSONObject targets = new JSONObject(targetString);
                // A missing cgList key makes get throw, and the generic catch turns that into an
                // internal-error DCAPIException.
                JSONArray jsonArray = (JSONArray) targets.get("cgList");
                for (int index = 0; index < jsonArray.length(); index++) {
                    Long resId = Long.parseLong(jsonArray.get(index)
                            .toString());
                    if (!scopeResIdList.contains(resId)) {
                        return false;
                    }
                }
                return true;
            }

            // An empty target object skips every check below, and the method returns true.
            if(!targetString.equalsIgnoreCase("{}"))
            {
                targetString = URLDecoder.decode(targetString, "UTF-8");
                JSONObject targets = new JSONObject(targetString);
                JSONArray allTargets = targets.getJSONArray("allTargets");
                int noOfTargetComponents = allTargets.length();
                ArrayList<Integer> multipleTagetRows = new ArrayList<Integer>();
                // Each component of allTargets is validated on its own and must contain at least
                // one row flagged isMainTarget; rowValues is read for every row, but only
                // main-target rows are scope-checked.
                for(int targetCompCount = 0; targetCompCount<noOfTargetComponents; targetCompCount++)
                {
                    JSONObject singleTargetComponentObj = allTargets.getJSONObject(targetCompCount);
                    JSONArray singleTargetComponent = singleTargetComponentObj.getJSONArray("singleTargetComponent");
                    int rowsCount = singleTargetComponent.length();
                    int filterExprIndex = 0;
                    Boolean isMainTagetAvail = false;
                    for(int targetRowCount = 0; targetRowCount<rowsCount; targetRowCount ++) {
                        JSONObject singleTargetRow = singleTargetComponent.getJSONObject(targetRowCount).getJSONObject("singleTargetRow");
                        JSONObject rowProperties = singleTargetRow.getJSONObject("rowProperties");
                        JSONArray rowValues =  singleTargetRow.getJSONArray("rowValues");
                        // getBoolean and getInt throw JSONException when the property is missing,
                        // and the outer catch reports this as an internal error, not as a
                        // precondition failure.
                        Boolean isMainTarget = rowProperties.getBoolean("isMainTarget");
                        int targetType = rowProperties.getInt("targetType");

                        if (isMainTarget) {
                            isMainTagetAvail = true;
                            // For a remote-office login, the main row must have type 2 and each of
                            // its values must be one of the login's remote offices.
                            if(isTechMapWithRO)
                            {
                                if(targetType !=2)
                                {
                                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
                                            DCAPIErrorCodes.CONFIG_INVALID_MAIN_TARGET_TYPE,
                                            "main target must be remote Office");
                                }
                                checkIfTargetsAreWithinScope(rowValues, 2, scopeResIdList,loginID);

                            }
                            // For a custom-group login, the main row must have type 3 and each
                            // value must be one of the login's custom groups.
                            if(isTechMapWithCG)
                            {
                                if(targetType !=3)
                                {
                                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
                                            DCAPIErrorCodes.CONFIG_INVALID_MAIN_TARGET_TYPE,
                                            "main target must be Custom Group");
                                }
                                checkIfTargetsAreWithinScope(rowValues, 3, scopeResIdList,loginID);

                            }
                        }
                        filterExprIndex++;
                    }
                    // Checked once per component, so a target with two components needs a main row
                    // in each.
                    if(!isMainTagetAvail)
                    {
                        throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
                                DCAPIErrorCodes.CONFIG_INVALID_MAIN_TARGET_TYPE,
                                "no main target available");
                    }
                }
            }
        } 
        catch(DCAPIException ex){
            // Rethrowing keeps the specific status and error code; without this clause the generic
            // catch below would replace them with an internal error.
            throw ex;
        }
        catch (Exception ex) {
            out.log(Level.SEVERE,"exception while validating target scope", ex);
            // Any other failure, such as malformed JSON or a non-numeric ID, reaches the caller as
            // a generic internal error after it is logged.
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,
                    "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return true;
    }
    /**
     * Validates a target-suggestion request, not a saved configuration: it returns normally when
     * the request is in scope and throws DCAPIException with UNAUTHORIZED when it is not.
     * scopeType, targetType and scopeList must be present, because calling toString on a missing
     * entry throws NullPointerException, which this method does not catch.
     */
    public static void validateTargetSuggestionScopeForTechnician(Map targetParamsMap, Long loginID) throws Exception{
        boolean isTechMapWithCG = false;
        boolean isTechMapWithRO = false;
        isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
        isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
        if (!(isTechMapWithCG || isTechMapWithRO)) {
            return;
        }

        // Values pass through toString before parsing, so both numeric strings and boxed numbers
        // are accepted.
        Integer scopeType = Integer.parseInt(targetParamsMap.get("scopeType").toString());
        Integer targetType = Integer.parseInt(targetParamsMap.get("targetType").toString());
        ArrayList scopeResIdList = DCCoreUserHandler.getMappingDetails(loginID);

        // A remote-office login asking for sites, AD groups, organizational units or users (codes
        // 5, 7, 6 and 9 in getTargetType) under scope type 4 is checked by domain name instead of
        // by resource ID.
        if (isTechMapWithRO && (scopeType == 4) && (targetType == 5 || targetType == 7 || targetType == 6 || targetType == 9)) {
            // scopeList must be an ArrayList; in this branch its entries are domain names, which
            // checkIfDomainsUnderUserScopeRO casts to String.
            JSONArray scopeInputList = new JSONArray((ArrayList) targetParamsMap.get("scopeList"));
            scopeInputList.toList();
            if (!(checkIfDomainsUnderUserScopeRO(scopeResIdList, scopeInputList.toList()))) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED,
                        DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE,
                        "The Domain is not within the user scope "); 
            }
        } 
        else {
            // Every other request must use the login's own kind of scope: 3 for a custom-group
            // login and 2 for a remote-office login, so a login mapped to both fails one of these
            // two checks.
            if (isTechMapWithCG && (scopeType != 3)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED,
                        DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE,
                        "Main target must be Custom group ");
            }
            if (isTechMapWithRO && (scopeType != 2)) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED,
                        DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE,
                        "Main target must be Remote office ");
            }
            JSONArray scopeInputList = new JSONArray((ArrayList) targetParamsMap.get("scopeList"));
            for (int i = 0; i < scopeInputList.length(); i++) {
                // Each entry is read as a string and parsed to a Long that must appear in the
                // login's mapping list. Example: scopeList ["12", "40"] against mapping [12]
                // throws on "40".
                Long inputResIdList = Long.parseLong(scopeInputList.getString(i));
                if (!scopeResIdList.contains(inputResIdList)) {
                    // The message names remote offices whenever the login has a remote-office
                    // mapping, even if it also has a custom-group mapping.
                    if (isTechMapWithRO) {
                        throw new DCAPIException(Response.Status.UNAUTHORIZED,
                                DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE,
                                "The remote Office is not within the user scope ");
                    }
                    throw new DCAPIException(Response.Status.UNAUTHORIZED,
                            DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE,
                            "The Custom group is not within the user scope ");
                }
            }
        }
    }

    /**
     * Returns true only when every name in domainList matches a Resource NAME among the domains
     * that the query links to the given remote offices. Any exception, an empty result or a single
     * unmatched name gives false. An empty domainList with a non-empty result gives true.
     */
    public static Boolean checkIfDomainsUnderUserScopeRO(ArrayList roList, List domainList) {
        try {
            SelectQuery query = TargetGenerationUtil.getInstance().domainROMappingQuery();
            // Limits BranchToDomainRel rows to the supplied remote-office IDs, so only domains
            // linked to those offices come back.
            query.setCriteria(new Criteria(
                    Column.getColumn("BranchToDomainRel", "BRANCH_OFFICE_ID"), roList.toArray(), QueryConstants.IN));
            query.addSelectColumn(new Column("Resource", "NAME"));
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            if (resultDO.containsTable("Resource")) {
                Iterator domainListItr = domainList.iterator();
                while (domainListItr.hasNext()) {
                    String domainNetBios = (String) domainListItr.next();
                    // Each name is looked up in the DataObject already fetched, so only one
                    // database query runs however long domainList is.
                    Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainNetBios, QueryConstants.EQUAL, false);
                    Row domainRow = resultDO.getRow("Resource", criteria);
                    if(domainRow == null){
                        return false;
                    }
                }
            } else {
                // No domain is mapped to the user's remote offices
                return false;
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "exception while validating domain target scope", ex);
            return false;
        }

            return true;
    }

    /**
     * Checks each value of a main-target row against the login's scope and throws
     * PRECONDITION_FAILED, naming the entered value, at the first out-of-scope ID. For an in-scope
     * custom group it also reads OWNED_BY and, when another user owns the group, adds one to the
     * CgUsageInConfigCount counter for that value.
     */
    private static void checkIfTargetsAreWithinScope(JSONArray rowValues, int targetType,
            ArrayList scopeResIdList,Long loginId) throws JSONException,DCAPIException, Exception {

        int valuesCount = rowValues.length();
        for (int valuesIter = 0; valuesIter < valuesCount; valuesIter++) {
            JSONObject fitlerValueObj = rowValues.getJSONObject(valuesIter);
            // Both idValue and enteredValue must be present, or get throws JSONException, which
            // callers treat as an internal error.
            Long idvalue = Long.parseLong(fitlerValueObj.get("idValue")
                    .toString());
            String enteredValue = fitlerValueObj.get("enteredValue")
                    .toString();
            if (!scopeResIdList.contains(idvalue)) {
                if (targetType == 2) {
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
                            DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE,
                            "The remote Office is not within the user scope : "+enteredValue);
                }
                else if (targetType == 3) {
                    throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
                            DCAPIErrorCodes.CONFIG_TARGET_OUT_OF_SCOPE,
                            "The Custom Group is not within the user scope : "+enteredValue);
                }
            }
            else if(targetType == 3) {
                Row row = DBUtil.getRowFromDB("CustomGroupExtn", "RESOURCE_ID", idvalue);
                Long ownedBy = (Long) row.get("OWNED_BY");
                Long userId = DCCoreUserHandler.getUserID(loginId);
                // A group with a null OWNED_BY, or one owned by this login's user, leaves the
                // counter unchanged.
                if(ownedBy != null && !ownedBy.equals(userId))
                    CustomGroupingHandler.incrementCGUsageInCount("CgUsageInConfigCount", 1L);
            }
        }
    }

    /**
     * Fetches FilterComponentValue rows whose ID equals the remote office ID and joins them
     * through component expression, expression and filter-to-collection down to Collection. Rows
     * are limited to filter class 52 and COLLECTION_STATE 0. ismainFilterAlone keeps only
     * scope-filter expressions, and isAPDAlone keeps only collections that have a TaskToCollection
     * row. Any failure is logged and rethrown as SyMException with code 1002.
     */
    private static DataObject getFilterToCollectionsDOForRemoteOfficeId(Long resId,Boolean ismainFilterAlone, Boolean isAPDAlone) throws SyMException
    {
        DataObject dataObject = null;
        try {
            out.log(Level.INFO,"Entered getCollectionsInRemoteOffice....");
            // ID holds text (updateDomainScopeForCollnWithROScopeFilters stores domain names in
            // it), so the office's Long ID is compared as its decimal string.
            String resourceId = resId.toString();
            Criteria c1 = new Criteria(Column.getColumn("FilterComponentValue", "ID"), resourceId, QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), 52, QueryConstants.EQUAL);
            Criteria c3 = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL);
            Criteria cr = c1.and(c2).and(c3);
            if(ismainFilterAlone)
            {
               Criteria c4 = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE"), FilterConstants.FILTER_EXPRESSION_SCOPE_FILTER, QueryConstants.EQUAL);
               cr = cr.and(c4);
            }
            Table resourceTable = Table.getTable("FilterComponentValue");
            SelectQuery sq = new SelectQueryImpl(resourceTable);
            ArrayList colList = new ArrayList();
            colList.add(Column.getColumn("FilterComponentValue", "FILTER_COMP_EXPR_ID"));
            colList.add(Column.getColumn("FilterComponentValue", "ID"));
            colList.add(Column.getColumn("FilterComponentValue", "FILTER_COMP_VALUE"));
            colList.add(Column.getColumn("FilterComponentExpr", "FILTER_COMP_EXPR_ID"));
            colList.add(Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID"));
            colList.add(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_ID"));
            colList.add(Column.getColumn("FilterExpression", "FILTER_ID"));
            colList.add(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE"));
            colList.add(Column.getColumn("FilterToCollection", "FILTER_ID"));
            colList.add(Column.getColumn("FilterToCollection", "COLLECTION_ID"));
            colList.add(Column.getColumn("Collection", "COLLECTION_ID"));
            colList.add(Column.getColumn("Collection", "APPLY_TYPE"));
            colList.add(Column.getColumn("Collection", "PLATFORM_ID"));
            sq.addSelectColumns(colList);
            sq.setCriteria(cr);
            // These are left joins, but the criteria on FilterComponentExpr and Collection columns
            // still drop rows in which those tables have no match.
            Join join1 = new Join("FilterComponentValue", "FilterComponentExpr", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.LEFT_JOIN);
            Join join2 = new Join("FilterComponentExpr", "FilterExpression", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.LEFT_JOIN);
            Join join3 = new Join("FilterExpression", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN);
            Join join4 = new Join("FilterToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.LEFT_JOIN);
            sq.addJoin(join1);
            sq.addJoin(join2);
            sq.addJoin(join3);
            sq.addJoin(join4);
            if(isAPDAlone)
            {
                // The inner join removes every collection that has no TaskToCollection row.
                Join join5 = new Join("Collection", "TaskToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
                sq.addJoin(join5);
            }
            dataObject = SyMUtil.getPersistence().get(sq);
        } catch (Exception e) {
            out.log(Level.WARNING,"Exception occurred in getFilterToCollectionsDOForRemoteOfficeId....",e);
            throw new SyMException(1002, e.getMessage(), e);
        }
        return dataObject;
    }
    /**
     * Builds one map per collection, with keys CollectionId and FilterIds; FilterIds holds the
     * FILTER_ID of each FilterToCollection row for that collection in the fetched DataObject.
     * Errors are logged, and whatever was gathered so far is returned, which may be an empty list.
     */
    private static List getCollectionsWithROAsMainFilter(Long resId,Boolean ismainFilterAlone, Boolean isAPDAlone)  {
        List collectionIdList = new ArrayList();
        try {
            DataObject dataObject = getFilterToCollectionsDOForRemoteOfficeId(resId,ismainFilterAlone,isAPDAlone);
            Iterator doIterator = dataObject.getRows("Collection");
            while (doIterator.hasNext())
            {
                Row r = (Row) doIterator.next();
                Long CollectionID = (Long) r.get("COLLECTION_ID");
                if(!collectionIdList.contains(CollectionID))
                {
                    HashMap collectionMap = new HashMap();
                    Iterator filterDOIterator = dataObject.getRows("FilterToCollection",new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), CollectionID, QueryConstants.EQUAL));
                    ArrayList filterIds = new ArrayList();
                    while(filterDOIterator.hasNext())
                    {
                        Row filterRow = (Row) filterDOIterator.next();
                        filterIds.add((Long) filterRow.get("FILTER_ID"));
                    }
                    collectionMap.put("FilterIds",filterIds);
                    collectionMap.put("CollectionId",CollectionID);
                    collectionIdList.add(collectionMap);                
                }
            }
            // The {0} placeholder is filled from resId, while the list text is joined into the
            // message pattern itself.
            out.log(Level.INFO,"Collections having this remote office({0}) as main targets - "+collectionIdList,resId);

        }
        catch (Exception e)
        {
            out.log(Level.WARNING,"Exception occurred in getCollectionsWithROAsMainFilter....",e);
        }
        return collectionIdList;
    }

    /**
     * Adds domainToAdd as a new FilterComponentValue under each component expression of the given
     * filters whose type is FILTER_EXPRESSION_NOT_IN_UI_FILTER. The name goes into DOMAIN_NAME and
     * FILTER_COMP_VALUE, and domainToAddIDValue goes into ID. When at least one row is queued, the
     * domain is also added to the collection's metadata under its folder path. Errors are logged,
     * not thrown.
     */
    public static void updateDomainScopeForCollnWithROScopeFilters(Long collnId, ArrayList filterIds,
            Long customerId, String domainToAdd, String domainToAddIDValue)
    {
        ConfigHandler cghandler = new ConfigHandler();
        Boolean isROScope = false;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FilterExpression"));
            Criteria criteria = new Criteria(Column.getColumn("FilterExpression", "FILTER_EXPRESSION_TYPE"), FilterConstants.FILTER_EXPRESSION_NOT_IN_UI_FILTER, QueryConstants.EQUAL);
            // An expression must meet both conditions: it belongs to one of the collection's
            // filters, and it has the not-in-UI type.
            criteria = criteria.and(new Criteria(Column.getColumn("FilterExpression", "FILTER_ID"), filterIds.toArray(), QueryConstants.IN));
            Join join = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
            query.setCriteria(criteria);
            query.addJoin(join);
            query.addSelectColumn(new Column("FilterExpression", "FILTER_EXPRESSION_ID"));
            query.addSelectColumn(new Column("FilterComponentExpr", "FILTER_COMP_EXPR_ID"));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Iterator filterCompExprIterator = dataObject.getRows("FilterComponentExpr");
            // New rows are gathered in a separate WritableDataObject so that they are written in
            // one persistence call after the loop.
            DataObject filterCompValueObj = new WritableDataObject();
            while(filterCompExprIterator.hasNext())
            {
                Row filterCompExprRow = (Row) filterCompExprIterator.next();
                Long filterCompExprId = (Long) filterCompExprRow.get("FILTER_COMP_EXPR_ID");
                Row filterCompValueRow = new Row("FilterComponentValue");
                filterCompValueRow.set("FILTER_COMP_EXPR_ID", filterCompExprId);
                filterCompValueRow.set("DOMAIN_NAME", domainToAdd);
                filterCompValueRow.set("FILTER_COMP_VALUE", domainToAdd);
                filterCompValueRow.set("ID", domainToAddIDValue);
                filterCompValueObj.addRow(filterCompValueRow);
                isROScope = true;
            }
            if(!filterCompValueObj.isEmpty())
            {
                SyMUtil.getPersistence().add(filterCompValueObj);
            }
            // isROScope is true exactly when rows were queued, so metadata is updated only after
            // the insert succeeds; if add throws, the catch skips this step.
            if(isROScope)
            {
                String collnPath = DCMetaDataUtil.getInstance().getCollnFolderPath(customerId, collnId);
                ArrayList domainList = new ArrayList();
                domainList.add(domainToAdd);
                cghandler.addCollectionMetaDataIfNotPresent(collnId, collnPath, domainList);
            }
        }
        catch (Exception ex)
        {
            out.log(Level.WARNING, "Caught exception in updateDomainScopeForCollnWithROScopeFilters while updating filterDO for collection :" + collnId, ex);
        }
    }

    /**
     * Called when a domain is added to a remote office: for each collection that has the office in
     * a scope filter and a TaskToCollection link, the domain is added to its filters and metadata.
     * The metadata of all those collections is then updated for that domain in one batch call.
     * Exceptions are logged and not passed to the caller.
     */
    public static void AddDomainScopeForROTargetedConfigs(Long customerID,Long remoteOfficeID, String domainName)
    {
        try
        {
            List collnIdmappedWithROinScopeFilter = TargetUtil.getCollectionsWithROAsMainFilter(remoteOfficeID,Boolean.TRUE,Boolean.TRUE);
            Iterator collnIter = collnIdmappedWithROinScopeFilter.iterator();
            List collectionIDList = new ArrayList();
            String addedDomainIdValue = "";
            // An AD domain gets the name SoMUtil returns as its ID value, while any other domain
            // uses its name unchanged; the filter value itself always keeps domainName.
            if(SoMCoreHandler.getInstance().isADDomain(domainName, customerID))
            {
                addedDomainIdValue = SoMUtil.getInstance().getADDomainName(domainName);
            }
            else
            {
                addedDomainIdValue = domainName;
            }
            while (collnIter.hasNext())
            {
                HashMap collectionHashMap = (HashMap) collnIter.next();
                Long collectionId = (Long) collectionHashMap.get("CollectionId");
                ArrayList filterIds = (ArrayList) collectionHashMap.get("FilterIds");
                TargetUtil.updateDomainScopeForCollnWithROScopeFilters(collectionId, filterIds,customerID,domainName,addedDomainIdValue);
                collectionIDList.add(collectionId);
            }
            // The batch metadata update is skipped when no collection matched the remote office.
            if(collectionIDList.size()!=0)
            {
                ConfigHandler.getInstance().updateMetaDataForMultipleCollnForSpecificDomain(collectionIDList, customerID,Boolean.FALSE,domainName);
                out.log(Level.INFO,"Updating Collection metadata and generating XMLs for the collections - "+collectionIDList);
            }

        }
        catch (Exception e)
        {
            out.log(Level.WARNING,"Exception occurred in AddDomainScopeForROTargetedConfigs....",e);
        }


    }
    /**
     * Returns the text between the first and last slash, keeping the last slash: "a/b/c/d" gives
     * first 1, last 5, and substring(2, 6) = "b/c/". A single slash yields an empty string, and a
     * path with no slash comes back unchanged. A null argument throws NullPointerException, which
     * is caught and logged, and null is returned.
     */
    public static String convertToCanonicalPath(String canonicalPath) {
        int firstIndex;
        int lastIndex;
        try {
            firstIndex = canonicalPath.indexOf("/");
            lastIndex  = canonicalPath.lastIndexOf("/");
            if (firstIndex != -1 && lastIndex  != -1) {
                if (firstIndex == lastIndex)
                    canonicalPath = "";
                else 
                    canonicalPath = canonicalPath.substring(firstIndex + 1, lastIndex + 1);
            }    
        } catch (Exception ex) {
          out.log(Level.WARNING,"Exception in parsing");
        }
        return canonicalPath;
    }
}

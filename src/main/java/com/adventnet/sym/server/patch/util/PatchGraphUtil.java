/*
 * Serves the security patch dashboard. It reads dashboard, card, graph and filter definitions from
 * the SecurityPatch tables, and it stores each user's card layout, filter choices and favourite
 * dashboard. It also counts computers and remote offices for the compliance and enrollment graphs.
 * A dashboard read runs getDashBoardContent, then getDashBoardDO, then getDashBoardCardData, which
 * builds graph, .cc or HTML data for each card by its type. Per-user rows are keyed by customer ID
 * and login ID, taken from the current session or passed in by the caller. Compliance counts build
 * a query with getCompliancSystemQuery and count its rows with getCount.
 */
package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.me.dc.server.factory.PatchGraphAPI;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state besides the logger, so each instance behaves the same and callers may create as
 * many as they like.
 */
public class PatchGraphUtil implements PatchGraphAPI
{
    /**
     * Shared by getCount and the enrollment graph method for SEVERE and error logging; the other
     * methods print stack traces instead.
     */
    private Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Returns a new object on every call rather than a cached singleton; this works because the
     * class holds no per-call state.
     */
    public static PatchGraphUtil getInstance(){
        return new PatchGraphUtil();
    }

    /**
     * Looks up one card by CARD_ID and returns its CARD_NAME, or an empty string when no card row
     * matches, so callers never get null for an unknown ID.
     */
    @Override
    public String getCardName(Long cardId) throws Exception{
        String cardName = "";
        Criteria criteria = new Criteria(Column.getColumn("SecurityPatchDashboardCards","CARD_ID"),cardId,QueryConstants.EQUAL);
        DataObject dataObject = SyMUtil.getPersistence().get("SecurityPatchDashboardCards",criteria);
        if(!dataObject.isEmpty())
        {
            Row cardRow = dataObject.getFirstRow("SecurityPatchDashboardCards");
            cardName = (String) cardRow.get("CARD_NAME");
        }
        return cardName;
    }

    @Override
    public DataObject getCardDO(Long dashboardId, Long cardId) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchDashboardCards"));
        Criteria criteria = new Criteria(Column.getColumn("SecurityPatchDashboardCards","CARD_ID"),cardId,QueryConstants.EQUAL);
        // The dashboard relation is joined only for a real dashboard, so the -1 value never
        // reaches a DASHBOARD_ID criterion.
        if(dashboardId != null && !dashboardId.equals(-1L)){
            Join dashJoin  = new Join("SecurityPatchDashboardCards","SecurityPatchDashboardRel", new String[]{"CARD_ID"}, new String[]{"CARD_ID"}, Join.INNER_JOIN);
            Criteria dashCrit = new Criteria(Column.getColumn("SecurityPatchDashboardRel","DASHBOARD_ID"),dashboardId,QueryConstants.EQUAL);

            query.addJoin(dashJoin);
            criteria  = criteria.and(dashCrit);

            // Customer and login come from the current session, so the same card and dashboard
            // give different rows for different users.
            Long custId=CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The custom-order query runs on its own first because the join below is INNER;
            // joining it for a user with no saved order would drop every card from the result.
            SelectQuery custOrderQuery = getDashBoardCustomOrder(dashboardId,custId,loginId);
            DataObject custQueryDataObject=SyMUtil.getPersistence().get(custOrderQuery);
            if(!custQueryDataObject.isEmpty()) {
                query.addJoin(new Join("SecurityPatchDashboardRel","SecurityPatchCardDispOrder", new String[]{"DASHBOARD_ID","CARD_ID"}, new String[]{"DASHBOARD_ID","CARD_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("SecurityPatchCardDispOrder","*"));
                query.addSortColumn(new SortColumn(new Column("SecurityPatchCardDispOrder","DISPLAY_ORDER"),true));
                // The custom-order criteria are ANDed in so that only this customer's and login's
                // order rows match, not those of other users on the same dashboard.
                criteria = criteria.and(custOrderQuery.getCriteria());
            }
            // The relation columns are selected only inside this branch, since the relation table
            // is joined only here.
            query.addSelectColumn(Column.getColumn("SecurityPatchDashboardRel","*"));
        }
        query.setCriteria(criteria);

        query.addSelectColumn(Column.getColumn("SecurityPatchDashboardCards","*"));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        return dataObject;
    }
    /**
     * Builds, but does not run, the query for one user's saved card order on one dashboard.
     * getCardDO and getDashBoardDO use it twice: once run alone to see whether any rows exist, and
     * once for its criteria, which they AND into their own query.
     */
    private SelectQuery getDashBoardCustomOrder(Long dashBoardID,Long custID,Long loginID)
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityPatchCardDispOrder"));
        Criteria customOrderCrit = new Criteria(Column.getColumn("SecurityPatchCardDispOrder","DASHBOARD_ID"),dashBoardID,QueryConstants.EQUAL);
        customOrderCrit=customOrderCrit.and(new Criteria(Column.getColumn("SecurityPatchCardDispOrder","CUSTOMER_ID"),custID,QueryConstants.EQUAL));
        customOrderCrit=customOrderCrit.and(new Criteria(Column.getColumn("SecurityPatchCardDispOrder","LOGIN_ID"),loginID,QueryConstants.EQUAL));
        selectQuery.setCriteria(customOrderCrit);
        selectQuery.addSelectColumn(Column.getColumn("SecurityPatchCardDispOrder","*"));
        return selectQuery;
    }
    /**
     * Loads one dashboard with its related cards, sorted by the user's saved order when one exists
     * and by the relation's default DISPLAY_ORDER otherwise. It keeps only cards whose ROLE_ID
     * matches one of the user's roles and whose LICENSE_TYPE matches the product category.
     */
    @Override
    public DataObject getDashBoardDO(Long dashboardID) throws Exception{
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityPatchDashboards"));
        Criteria dashCrit = new Criteria(Column.getColumn("SecurityPatchDashboards","DASHBOARD_ID"),dashboardID,QueryConstants.EQUAL);
        // Both joins are INNER, so a dashboard with no related cards yields an empty DataObject
        // rather than a dashboard row alone.
        selectQuery.addJoin(new Join("SecurityPatchDashboards","SecurityPatchDashboardRel", new String[]{"DASHBOARD_ID"}, new String[]{"DASHBOARD_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("SecurityPatchDashboardRel","SecurityPatchDashboardCards", new String[]{"CARD_ID"}, new String[]{"CARD_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("SecurityPatchDashboards","*"));
        selectQuery.addSelectColumn(Column.getColumn("SecurityPatchDashboardRel","*"));
        selectQuery.addSelectColumn(Column.getColumn("SecurityPatchDashboardCards","*"));
        Long custId=CustomerInfoUtil.getInstance().getCustomerId();
        Long loginId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery custOrderQuery = getDashBoardCustomOrder(dashboardID,custId,loginId);
        DataObject custQueryDataObject=SyMUtil.getPersistence().get(custOrderQuery);
        // When the user has saved rows, the INNER join to SecurityPatchCardDispOrder also hides
        // cards that have no saved row for this user.
        if(!custQueryDataObject.isEmpty()) {
                    selectQuery.addJoin(new Join("SecurityPatchDashboardRel","SecurityPatchCardDispOrder", new String[]{"DASHBOARD_ID","CARD_ID"}, new String[]{"DASHBOARD_ID","CARD_ID"}, Join.INNER_JOIN));
                    selectQuery.addSelectColumn(Column.getColumn("SecurityPatchCardDispOrder","*"));
                    selectQuery.addSortColumn(new SortColumn(new Column("SecurityPatchCardDispOrder","DISPLAY_ORDER"),true));
                    dashCrit=dashCrit.and(custOrderQuery.getCriteria());
        }
        else
        {
        	selectQuery.addSortColumn(new SortColumn(new Column("SecurityPatchDashboardRel","DISPLAY_ORDER"),true));//default order for users without a custom display order
        }
        // When a user has both report-read and patch-read roles, the report-read role is taken out
        // before mapping to role IDs, so cards tied only to that role are not shown for this user.
        List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
        if(roles != null && roles.contains("Report_Read") && roles.contains("PatchMgmt_Read")) {
        roles.remove("Report_Read");
        }
        List<Long> roleIdsList = DMUserHandler.getRoleIdsFromRoleName(roles);
        // The role filter is added only when at least one role ID was found; with an empty list,
        // cards of every role pass this step.
        if(roleIdsList.size() > 0){
            dashCrit  = dashCrit.and(new Criteria(Column.getColumn("SecurityPatchDashboardCards","ROLE_ID"), roleIdsList.toArray(), QueryConstants.IN));
        }
        // The product category maps to the one-letter license code: "Enterprise" becomes "E" and
        // any other category becomes "P".
        String productType = LicenseProvider.getInstance().getProductCategoryString();
        String productTypeStr = productType.equals("Enterprise") ? "E" : "P";
        dashCrit = dashCrit.and(new Criteria(Column.getColumn("SecurityPatchDashboardCards","LICENSE_TYPE"), productTypeStr, 12));
        selectQuery.setCriteria(dashCrit);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Returns an ordered map from CARD_NAME to that card's data map, following the order in which
     * getDashBoardDO's rows come back. Two cards with the same name leave only the later card's
     * data, kept at the first card's position, because LinkedHashMap keeps the first insertion's
     * slot on a repeated put. An empty dashboard gives an empty map.
     */
    @Override
    public LinkedHashMap getDashBoardContent(Long dashboardID) throws Exception{
        LinkedHashMap dashBoardContents = new LinkedHashMap();
        DataObject dataObject = getDashBoardDO(dashboardID);
        if(!dataObject.isEmpty()) {
            Iterator itr = dataObject.getRows("SecurityPatchDashboardCards");
            while (itr.hasNext()) {
                Row cardRow = (Row) itr.next();
                LinkedHashMap cardData = getDashBoardCardData(cardRow);
                dashBoardContents.put(cardRow.get("CARD_NAME"), cardData);
            }
        }
        return dashBoardContents;
    }
    /**
     * Turns one card row into the map the dashboard view reads. The value in "data" depends on
     * CARD_TYPE: graph details for GRAPH, the view name plus ".cc" for CC, and module HTML data
     * for HTML. Type, data, display_key and Id are added only when data is non-null, so an unknown
     * type yields an empty map.
     */
    private LinkedHashMap getDashBoardCardData(Row cardRow) throws Exception{
        LinkedHashMap cardData = new LinkedHashMap();
        Long cardId = (Long)cardRow.get("CARD_ID");
        // These toString calls need CARD_TYPE, VIEW_NAME, CARD_NAME and DISPLAY_KEY to be set on
        // every card row.
        String cardType = cardRow.get("CARD_TYPE").toString();
        String viewName = cardRow.get("VIEW_NAME").toString();
        String cardName = cardRow.get("CARD_NAME").toString();
        String displayKey = cardRow.get("DISPLAY_KEY").toString();

        Object data = null;
        switch (cardType){
            case "GRAPH":
                data = getGraphDetails(cardId, viewName);
                break;
            case "CC":
                // For example, a view name "patchSummary" becomes "patchSummary.cc".
                data = viewName.concat(".cc");
                break;
            case "HTML":
            	// For an HTML card other than "Software Summary", the properties are empty, so
            	// actionlinkName is stored as null and data stays null. The card map then holds
            	// only that null actionlinkName entry.
            	Properties htmlDataProps = getModuleHTMLData(cardName);
            	cardData.put("actionlinkName", htmlDataProps.get("actionlinkName"));
            	data = htmlDataProps.get("data");
                break;
            default:
                break;
        }
        if(data != null) {
            cardData.put("Type", cardType);
            cardData.put("data", data);
            cardData.put("display_key",displayKey);
            cardData.put("Id",cardId);
        }
        return cardData;
    }

    /**
     * Reads the first graph-details row for the card and copies its generator class, XML file,
     * chart implementation, toggle flag and default chart type into a map. GRAPH_NAME is taken
     * from the viewName argument, not from the table. With no row, the map is empty, but it is
     * still non-null, so getDashBoardCardData still treats the card as having data.
     */
    @Override
    public HashMap getGraphDetails(Long cardId, String viewName) throws Exception{
        HashMap graphData = new HashMap();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SecurityPatchGraphDetails"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("SecurityPatchGraphDetails","CARD_ID"),cardId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("SecurityPatchGraphDetails","*"));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        if(!dataObject.isEmpty()) {
            Row graphRow = dataObject.getFirstRow("SecurityPatchGraphDetails");
            graphData.put("GRAPH_NAME", viewName);
            graphData.put("GEN_CLASS", graphRow.get("GENERATOR_CLASS"));
            graphData.put("XML_FILE", graphRow.get("XML_FILE"));
            graphData.put("CHART_IMPL", graphRow.get("CHART_IMPL"));
            graphData.put("HIDE_TOGGLE", graphRow.get("HIDE_TOGGLE"));
            graphData.put("GRAPH_TYPE", graphRow.get("DEFAULT_CHART_TYPE"));
        }
        return graphData;
    }

    /**
     * Only the "Software Summary" card gets content: a label and the homepage software summary
     * count for the current login and customer. Every other name returns empty properties.
     */
    private Properties getModuleHTMLData(String summaryName) throws Exception{
        Properties htmlDataProps = new Properties();
        Long loginID=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        // This is the admin-package CustomerInfoUtil, not the framework one imported above; both
        // are used in this class to get the current customer ID.
        Long customerID=com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId();
        if(summaryName.equals("Software Summary")){
        	htmlDataProps.put("actionlinkName", "Software Summary");
            htmlDataProps.put("data", InvDBUtil.getHomepageSWSummaryCount(loginID, customerID));
        }
        return htmlDataProps;
    }

    /**
     * Swaps the saved positions of two cards for one user on one dashboard. If the user has no
     * saved order yet, rows are first seeded from the comma-separated summaryList in memory, and
     * then the swap is applied and everything is persisted in one update. Both dragID and dropID
     * must be among the user's rows; otherwise next() on the empty iterator throws before anything
     * is written.
     */
    @Override
    public void updateCardDisplayOrder(Long dragID, Long dropID, String summaryList,Long loginID,Long customerID, Long dashboardID) throws Exception{
        Criteria userEntryExist = new Criteria(new Column("SecurityPatchCardDispOrder","LOGIN_ID"), loginID,QueryConstants.EQUAL);
        userEntryExist=userEntryExist.and(new Criteria(new Column("SecurityPatchCardDispOrder","CUSTOMER_ID"), customerID,QueryConstants.EQUAL));
        userEntryExist=userEntryExist.and(new Criteria(new Column("SecurityPatchCardDispOrder","DASHBOARD_ID"), dashboardID,QueryConstants.EQUAL));
        DataObject userEntryExistDO=SyMUtil.getPersistence().get("SecurityPatchCardDispOrder",userEntryExist);
        int orderValue=1;
        if(userEntryExistDO.isEmpty())
        {
            // Seeding starts at index 1, so the entry at index 0 is never stored, and each later
            // card's DISPLAY_ORDER equals its index. For "x,5,7", card 5 gets order 1 and card 7
            // gets order 2. Every stored entry must parse as a long.
            String defaultOrder[]=summaryList.split(",");
            for(orderValue=1;orderValue<defaultOrder.length;orderValue++)
            {
                Row securityPatchCardDispOrderRow=new Row("SecurityPatchCardDispOrder");
                securityPatchCardDispOrderRow.set("DASHBOARD_ID", dashboardID);
                securityPatchCardDispOrderRow.set("LOGIN_ID", loginID);
                securityPatchCardDispOrderRow.set("CUSTOMER_ID", customerID);
                securityPatchCardDispOrderRow.set("CARD_ID", Long.parseLong(defaultOrder[orderValue]));
                securityPatchCardDispOrderRow.set("DISPLAY_ORDER", Long.valueOf(orderValue));
                userEntryExistDO.addRow(securityPatchCardDispOrderRow);
            }

        }
        // The DataObject is filtered in memory by CARD_ID, so newly seeded rows are found as well
        // as rows loaded from the table.
        Iterator dragIter = userEntryExistDO.getRows("SecurityPatchCardDispOrder", new Criteria( new Column("SecurityPatchCardDispOrder","CARD_ID"), dragID ,QueryConstants.EQUAL) );
        Row dragRow=(Row) dragIter.next();
        Long dragOrder=(Long) dragRow.get("DISPLAY_ORDER");

        dragIter = userEntryExistDO.getRows("SecurityPatchCardDispOrder", new Criteria( new Column("SecurityPatchCardDispOrder","CARD_ID"), dropID ,QueryConstants.EQUAL) );
        Row dropRow=(Row) dragIter.next();
        Long dropOrder=(Long) dropRow.get("DISPLAY_ORDER");

        // The two orders are exchanged. For example, drag order 3 and drop order 1 leave the
        // dragged card at 1 and the dropped card at 3, and every other card keeps its value.
        dragRow.set("DISPLAY_ORDER",dropOrder);
        dropRow.set("DISPLAY_ORDER",dragOrder);
        userEntryExistDO.updateRow(dragRow);
        userEntryExistDO.updateRow(dropRow);
        SyMUtil.getPersistence().update(userEntryExistDO);
    }

    /**
     * Saves the full layout the client sent for the current user on one dashboard. Each card's
     * DISPLAY_ORDER is its index in the array, and its position and size come from the client.
     * Filter choices are rewritten from the entries whose showFilter is true. Each array entry
     * must hold cardId as a Long, the position and size values as Integers and showFilter as a
     * Boolean, because of the direct casts below.
     */
    @Override
	public void updateDashboardDO(Long dashboardId, JSONArray dashCardJSONArr) throws Exception {
    	
    	Long custId=CustomerInfoUtil.getInstance().getCustomerId();
        Long techId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();		
        // The order rows are loaded for this customer and login without a dashboard condition, so
        // the existing-row check below sees the user's rows on every dashboard.
        Criteria criteria = new Criteria(Column.getColumn("SecurityPatchCardDispOrder","CUSTOMER_ID"),custId,QueryConstants.EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn("SecurityPatchCardDispOrder","LOGIN_ID"),techId,QueryConstants.EQUAL));
        Criteria filterCriteria =new Criteria(Column.getColumn("SecurityPatchCardFilterUser","CUSTOMER_ID"),custId,QueryConstants.EQUAL);
        filterCriteria=filterCriteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser","LOGIN_ID"),techId,QueryConstants.EQUAL));
        filterCriteria=filterCriteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser","DASHBOARD_ID"),dashboardId,QueryConstants.EQUAL));
        DataObject cardDispDO = DataAccess.get("SecurityPatchCardDispOrder",criteria);
        // The new filter rows go into an empty DataObject; together with the delete above, the
        // stored filters end up equal to the array's showFilter entries.
        DataObject filterUserDO = SyMUtil.getPersistence().constructDataObject();
        // Filter choices are removed for this customer and login on dashboardId only. Only
        // cards sent with showFilter true get a filter row back.
        DataAccess.delete("SecurityPatchCardFilterUser",filterCriteria);
        
        for(int i=0;i<dashCardJSONArr.length();i++){
        	JSONObject resultObj = dashCardJSONArr.getJSONObject(i);
        	Long cardId = (Long)resultObj.get("cardId");
        	Integer xPos = (Integer)resultObj.get("xPos");
        	Integer yPos = (Integer)resultObj.get("yPos");
        	Integer height = (Integer)resultObj.get("height");
        	Integer width = (Integer)resultObj.get("width");
        	Boolean showFilter = (Boolean)resultObj.get("showFilter");
        	if(showFilter){
        		// filterId and valueId are read only when showFilter is true, so entries without a
        		// filter need not carry them.
        		Long filterId = (Long)resultObj.get("filterId");
        		Long valueId = (Long)resultObj.get("valueId");
        		Row filterRow = new Row("SecurityPatchCardFilterUser");
        		filterRow.set("CUSTOMER_ID", custId);
        		filterRow.set("LOGIN_ID", techId);
        		filterRow.set("DASHBOARD_ID", dashboardId);
        		filterRow.set("CARD_ID", cardId);
        		filterRow.set("FILTER_ID", filterId);
        		filterRow.set("VALUE_ID", valueId);
        		filterUserDO.addRow(filterRow);
        	}
        	Row row = new Row("SecurityPatchCardDispOrder");
        	row.set("CUSTOMER_ID", custId);
        	row.set("LOGIN_ID", techId);
        	row.set("DASHBOARD_ID", dashboardId);
            row.set("CARD_ID", cardId);
            // The key columns are set before findRow so that the lookup can match an existing row
            // for this card. The layout columns are set afterwards, so a row already saved with a
            // different layout still decides between update and add.
            Boolean isUpdateRow = false;
            if(cardDispDO.findRow(row)!=null)
            {
            	isUpdateRow=true;
            }
            // The array index becomes the order, so the first card gets 0. The seeding in
            // updateCardDisplayOrder instead starts its orders at 1.
            row.set("DISPLAY_ORDER", i);
            row.set("XPOS", xPos);
            row.set("YPOS", yPos);
            row.set("HEIGHT", height);
            row.set("WIDTH", width);
            if(isUpdateRow)
            {
                cardDispDO.updateRow(row);
            }
            else
            {
                cardDispDO.addRow(row);
            }
        }
        // The order rows are written before the new filter rows; both updates run after the whole
        // array has been processed.
        SyMUtil.getPersistence().update(cardDispDO);
        SyMUtil.getPersistence().update(filterUserDO);
	
		
	}
    
    

	/**
	 * Returns, for one card, every filter attached to it with all of that filter's values, through
	 * INNER joins card-filter to filter to values. The result is sorted on FILTER_ID with the
	 * ascending flag set to false. A card with no filter, or a filter with no values, gives no
	 * rows.
	 */
	@Override
	public DataObject getCardFilterDO(Long cardID) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchCardFilterRel"));
        Criteria criteria = new Criteria(Column.getColumn("SecurityPatchCardFilterRel","CARD_ID"),cardID,QueryConstants.EQUAL);
        Join cardFilterJoin = new Join("SecurityPatchCardFilterRel","SecurityPatchCardFilters",
                new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
        Join filterValuesJoin = new Join("SecurityPatchCardFilters","SecurityPatchCardFilterValues",
                new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
        SortColumn filterCol=new SortColumn(Column.getColumn("SecurityPatchCardFilterValues", "FILTER_ID"), false);
        query.addSortColumn(filterCol);
        query.addSelectColumn(Column.getColumn("SecurityPatchCardFilterRel","*"));
        query.addSelectColumn(Column.getColumn("SecurityPatchCardFilters","*"));
        query.addSelectColumn(Column.getColumn("SecurityPatchCardFilterValues","*"));
        query.addJoin(cardFilterJoin);
        query.addJoin(filterValuesJoin);
        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
	}



	/**
	 * Returns the saved filter and value IDs for the current user's card on one dashboard under
	 * the keys filterId and valueId. If no choice is saved, it returns an empty map, which callers
	 * can check with isEmpty.
	 */
	@Override
	public HashMap<String, Long> getUserFilterValues(Long dashboardId,Long cardId) throws Exception {
        Long loginId=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long custId=CustomerInfoUtil.getInstance().getCustomerId();
        Criteria criteria=new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        criteria=criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CUSTOMER_ID"), custId, QueryConstants.EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "DASHBOARD_ID"), dashboardId, QueryConstants.EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CARD_ID"), cardId, QueryConstants.EQUAL));
        DataObject dataObject=DataAccess.get("SecurityPatchCardFilterUser",criteria);
        HashMap<String, Long> filterMap=new HashMap<String, Long>();
        if (!dataObject.isEmpty()) {
        	// Only the first matching row is used; the method stores at most one choice per card.
        	Row row=dataObject.getFirstRow("SecurityPatchCardFilterUser");
        	Long filterId=(Long) row.get("FILTER_ID");
        	Long valueId=(Long) row.get("VALUE_ID");
        	filterMap.put("filterId", filterId);
        	filterMap.put("valueId", valueId);
        }
		return filterMap;
	}
	
	

	/**
	 * Expects a filter row with the given ID to exist, since getFirstRow is called on the fetched
	 * object without an emptiness check.
	 */
	@Override
	public String getFilterName(Long filterID) throws Exception {
		Criteria filterCrit =new Criteria(Column.getColumn("SecurityPatchCardFilters", "FILTER_ID"),filterID,QueryConstants.EQUAL);
		String filterName=(String) DataAccess.get("SecurityPatchCardFilters",filterCrit).getFirstRow("SecurityPatchCardFilters").get("FILTER_NAME");
		return filterName;
	}



	/**
	 * Matches on both FILTER_ID and VALUE_ID, so the same value ID under another filter is not
	 * returned; a matching row is expected to exist.
	 */
	@Override
	public String getValueName(Long filterID, Long valueID) throws Exception {
		Criteria filterCrit =new Criteria(Column.getColumn("SecurityPatchCardFilterValues", "FILTER_ID"),filterID,QueryConstants.EQUAL);
		Criteria valueCrit =new Criteria(Column.getColumn("SecurityPatchCardFilterValues", "VALUE_ID"),valueID,QueryConstants.EQUAL);
		String valueName=(String) DataAccess.get("SecurityPatchCardFilterValues",filterCrit.and(valueCrit)).getFirstRow("SecurityPatchCardFilterValues").get("VALUE_NAME");
		return valueName;
	}



	/**
	 * Returns the name of the dashboard that this login and customer marked as favourite. The
	 * fallback "smp-vuln" is returned when there is no favourite row, or when the INNER join finds
	 * no dashboard row for the stored ID.
	 */
	@Override
	public String getFavouriteDashboard(Long loginID, Long customerID) throws Exception{
		String dashBoardName = "smp-vuln";
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchFavDashboard"));
		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchFavDashboard","LOGIN_ID"), loginID,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchFavDashboard","CUSTOMER_ID"), customerID,QueryConstants.EQUAL));

		Join dashJoin  = new Join("SecurityPatchFavDashboard","SecurityPatchDashboards", new String[]{"DASHBOARD_ID"}, new String[]{"DASHBOARD_ID"}, Join.INNER_JOIN);
		query.setCriteria(criteria);
		query.addJoin(dashJoin);
		query.addSelectColumn(Column.getColumn("SecurityPatchFavDashboard","*"));
		query.addSelectColumn(Column.getColumn("SecurityPatchDashboards","*"));
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		if(!dataObject.isEmpty()){
			Row row = dataObject.getFirstRow("SecurityPatchDashboards");
			dashBoardName = (String)row.get("DASHBOARD_NAME");
		}
		return dashBoardName;
	}



	/**
	 * Upserts the favourite: an existing row for this login and customer gets the new
	 * DASHBOARD_ID, and otherwise a new row is added. Both paths persist through the same single
	 * update call.
	 */
	@Override
	public void updateFavouriteDashboard(Long loginId, Long customerId, Long dashboardId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchFavDashboard"));
		Criteria criteria = new Criteria(Column.getColumn("SecurityPatchFavDashboard","LOGIN_ID"), loginId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SecurityPatchFavDashboard","CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("SecurityPatchFavDashboard","*"));
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		if(!dataObject.isEmpty()){
			// getRow takes the first row, so if more than one favourite row matches, only the
			// first is changed.
			Row row = dataObject.getRow("SecurityPatchFavDashboard");
			row.set("DASHBOARD_ID", dashboardId);
			dataObject.updateRow(row);
		}
		else{
			Row row = new Row("SecurityPatchFavDashboard");
			row.set("CUSTOMER_ID", customerId);
			row.set("LOGIN_ID", loginId);
			row.set("DASHBOARD_ID", dashboardId);
			dataObject.addRow(row);
		}
		SyMUtil.getPersistence().update(dataObject);
		
	}


	/**
	 * Collects favourite dashboard names across all logins and customers, with no user or customer
	 * criteria. It returns a single "smp-vuln" entry when no favourite row has a matching
	 * dashboard.
	 */
	public JSONArray getFavouriteDashboardMETrack() throws Exception{
		JSONArray dashBoardNames = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("SecurityPatchFavDashboard"));

		Join dashJoin  = new Join("SecurityPatchFavDashboard","SecurityPatchDashboards", new String[]{"DASHBOARD_ID"}, new String[]{"DASHBOARD_ID"}, Join.INNER_JOIN);
		query.addJoin(dashJoin);
		query.addSelectColumn(Column.getColumn("SecurityPatchFavDashboard","*"));
		query.addSelectColumn(Column.getColumn("SecurityPatchDashboards","*"));
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		if(!dataObject.isEmpty()){
			Iterator itr = dataObject.getRows("SecurityPatchDashboards");		
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				String dashBoardName = (String)row.get("DASHBOARD_NAME");
				dashBoardNames.put(dashBoardName);
			}
		}
		else{
			dashBoardNames.put("smp-vuln");
		}

		return dashBoardNames; 
	}

    /**
     * Returns counts of compliant and non-compliant managed computers for the current user, scoped
     * by the given view filters, branch and optional status ID. It runs the compliance query
     * twice, once with compliant true and once with false. Because getSystemCountByCompliance
     * turns any failure into 0, a failed query shows up as a zero count, not an exception.
     */
    public HashMap<String, Long> getSystemComplianceDetails(List dcViewFilterCriteriaList, Long branchId, Integer compliantStatus) {
        Long custId = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId();
        Long techId = DCCoreUserHandler.getLoginId();
        HashMap<String,Long> data = new HashMap<String,Long>();
        try {
            Integer complianceSysCount = getSystemCountByCompliance(techId,custId,dcViewFilterCriteriaList,true,branchId, compliantStatus);
            Integer NonComplianceSysCount = getSystemCountByCompliance(techId,custId,dcViewFilterCriteriaList,false,branchId, compliantStatus);
            data.put("non_compliant_machines", Long.valueOf(NonComplianceSysCount));
            data.put("compliant_machines", Long.valueOf(complianceSysCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  data;
    }

    /**
     * Builds the query that lists managed computers in the user's scope, each joined to q1, a
     * per-resource count of missing patches. The compliant flag chooses between MISSING_PATCHES
     * equal to 0 or null, meaning no row in q1, and the other comparison against 0. For example, a
     * computer with 3 qualifying missing patches has MISSING_PATCHES 3, and one with none has no
     * q1 row, so it reads null and counts as compliant. Any failure is rethrown as a
     * RuntimeException.
     */
    private SelectQuery getCompliancSystemQuery(Long techId, Long custId, List dcViewFilterCriteriaList, Boolean compliantStatus, Long branchId, Integer compliantStatusId) {
        SelectQuery query = null;
        try{
            // One helper instance turns each view filter into a Criteria for both the main query
            // and the subquery.
            PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
            query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            query.addJoin(new Join("ManagedComputer","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("ManagedComputer","Computer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("Computer","OSFamily",new String[]{"OSFAMILY_ID"},new String[]{"OSFAMILY_ID"},Join.INNER_JOIN));
            // These joins are INNER, so only computers that belong to a branch office are counted.
            query.addJoin(new Join("Resource","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("ManagedComputer","ManagedComputerCustomFields",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));

            Criteria crit = new Criteria(Column.getColumn("ManagedComputer","MANAGED_STATUS"), 61, QueryConstants.EQUAL);
            // A null customer ID widens the scope to every customer the login can see, through an
            // IN over those IDs.
            if(custId != null){
                crit  = crit.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), custId, QueryConstants.EQUAL));
            } else{
                crit  = crit.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(techId).toArray(), QueryConstants.IN));
            }
            crit = PatchUtil.getInstance().setLinuxCriteria(crit);

            query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
            // Users without the all-computers role are limited to computers mapped to their login
            // through UserResourceMapping.
            if(!DCCoreUserHandler.isUserInRole(techId,"All_Managed_Computer")){
                Join userMapJoin = new Join("ManagedComputer","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"),techId,QueryConstants.EQUAL);
                query.addJoin(userMapJoin);
                crit = crit.and(loginCrit);
            }

            // The subquery counts, per RESOURCE_ID, the affected-patch rows whose status,
            // supersedence and patch type pass the criteria below. Its result is later joined as
            // the derived table q1.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AffectedPatchStatus"));
            subQuery.addJoin(new Join("AffectedPatchStatus", "Patch",new String[]{ "PATCH_ID" }, new String[]{ "PATCHID" }, Join.INNER_JOIN));
            subQuery.addJoin(new Join("Patch", "PMPatchType",new String[]{ "PATCHID" }, new String[]{ "PATCHID" }, Join.INNER_JOIN));

            Criteria subQueryCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), 202, QueryConstants.EQUAL);
            subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL));
            // Only patch types that PatchUtil reports as supported are counted as missing.
            subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN));
            subQuery.addSelectColumn(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"));

            Column patchIdCount = Column.getColumn("AffectedPatchStatus", "PATCH_ID").count();
            patchIdCount.setColumnAlias("MISSING_PATCHES");
            subQuery.addSelectColumn(patchIdCount);

            List<Column> groupByColumnList = new ArrayList();
            groupByColumnList.add(Column.getColumn("AffectedPatchStatus","RESOURCE_ID"));
            subQuery.setGroupByClause(new GroupByClause(groupByColumnList));

            // The scoping so far is kept so that OR-combined filters below can AND it back on.
            final Criteria scopeCrit = crit;
            for(int i = 0; i<dcViewFilterCriteriaList.size(); i++){
                DCViewFilterCriteria dcViewFilterCriteria = (DCViewFilterCriteria) dcViewFilterCriteriaList.get(i);

                JSONObject columnDetails = new JSONObject();
                String columnID = dcViewFilterCriteria.getColumnID().toString();
                if(columnID != null && columnID!= ""){
                    // The filter's column ID is resolved to the table and column it refers to; the
                    // branches below route the filter on those two names.
                    columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
                }
                columnDetails.get("dataType").toString();
                String tableName = columnDetails.get("tableName").toString();
                String columnName = columnDetails.get("columnName").toString();
                String logicalOperator = dcViewFilterCriteria.getLogicalOperator();
                boolean addJoin = true;
                // A filter whose table is already joined to the main query, as the right side of a
                // join, gets its criterion there directly. The base tables ManagedComputer and
                // AffectedPatchStatus are never found this way, because they are not referenced
                // tables of a join.
                Iterator it = query.getJoins().iterator();
                Criteria c = null;
                while(it.hasNext()) {
                    Join join = (Join) it.next();
                    String table = join.getReferencedTableAlias();
                    if(table.equalsIgnoreCase(tableName)) {
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                        addJoin = false;
                        break;
                    }
                }
                boolean addSubQueryJoin = true;
                // The same check runs on the subquery's joins, so a filter on a patch-side table
                // such as Patch or PMPatchType lands in the subquery criteria.
                Iterator subQueryitr = subQuery.getJoins().iterator();
                Criteria subCrit = null;
                while(subQueryitr.hasNext()) {
                    Join join = (Join) subQueryitr.next();
                    String table = join.getReferencedTableAlias();
                    if(table.equalsIgnoreCase(tableName)) {
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                        addSubQueryJoin = false;
                        break;
                    }
                }

                // RESOURCE_ID on ManagedComputer is handled separately, since the base table is
                // never found by the join scan above.
                if(columnName.equalsIgnoreCase("RESOURCE_ID") && tableName.equalsIgnoreCase("ManagedComputer")) {
                    c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                }
                // When the table is not yet joined, each known table or column pair adds the LEFT
                // join it needs and then builds the criterion. A pair not listed here leaves c
                // null, so the filter is not applied to the main query.
                if(addJoin) {
                    if(columnName.equalsIgnoreCase("OS_PLATFORM_ID") && tableName.equalsIgnoreCase("OSPlatformType")) {
                        Join join1 = new Join("Computer", "OSPlatformType",new String[]{"OS_PLATFORM"},new String[]{"OS_PLATFORM_ID"},Join.LEFT_JOIN);
                        query.addJoin(join1);
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if(columnName.equalsIgnoreCase("STATUS") && tableName.equalsIgnoreCase("ResourceLiveStatus")) {
                        Join join1 = new Join("Resource", "ResourceLiveStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
                        query.addJoin(join1);
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if((columnName.equalsIgnoreCase("SCAN_STATUS_ID") || columnName.equalsIgnoreCase("LAST_SUCCESSFUL_SCAN") || columnName.equalsIgnoreCase("LAST_SCAN_TIME")) &&
                            tableName.equalsIgnoreCase("PatchClientScanStatus")) {
                        Join join1 = new Join("Resource", "PatchClientScanStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
                        query.addJoin(join1);
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if(columnName.equalsIgnoreCase("OS_NAME") && tableName.equalsIgnoreCase("PatchMgmtOSInfo")) {
                        Join join1 = new Join("Resource", "PatchMgmtOSInfo",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
                        query.addJoin(join1);
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if(columnName.equalsIgnoreCase("NAME") && tableName.equalsIgnoreCase("CustomResource")) {
                        // A custom-group name filter needs two joins: the member relation from the
                        // resource, then a self-join on CustomGroupMemberRel aliased as
                        // CustomResource, matched from GROUP_RESOURCE_ID to that resource's ID.
                        Join join1 = new Join("Resource", "CustomGroupMemberRel",new String[]{"RESOURCE_ID"},new String[]{"MEMBER_RESOURCE_ID"},Join.LEFT_JOIN);
                        Criteria criteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), Column.getColumn("CustomResource", "RESOURCE_ID"), QueryConstants.EQUAL);
                        Join join2 = new Join("CustomGroupMemberRel", "CustomGroupMemberRel", "Resource", "CustomResource", criteria,Join.LEFT_JOIN);
                        query.addJoin(join1);
                        query.addJoin(join2);
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if((columnName.equalsIgnoreCase("LAST_BOOTUP_TIME") || columnName.equalsIgnoreCase("LAST_CONTACT_TIME"))
                            && tableName.equalsIgnoreCase("AgentContact")) {
                        Join join1 = new Join("Resource", "AgentContact",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
                        query.addJoin(join1);
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if(columnName.equalsIgnoreCase("REBOOT_REQ_STATUS") && tableName.equalsIgnoreCase("ResourceToRebootDetails")) {
                        Join join1 = new Join("Resource", "ResourceToRebootDetails",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
                        query.addJoin(join1);
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if(columnName.equalsIgnoreCase("LANGUAGEID") && tableName.equalsIgnoreCase("OSLanguage")) {
                        // The OS language join hangs off PatchMgmtOSInfo, so that table is joined
                        // first unless an earlier filter in this list has already joined it.
                        Boolean patchmgmtosJoin = true;
                        Iterator itr = query.getJoins().iterator();
                        while(itr.hasNext()) {
                            Join join = (Join) itr.next();
                            String table = join.getReferencedTableAlias();
                            if(table.equalsIgnoreCase("PatchMgmtOSInfo")) {
                                patchmgmtosJoin = false;
                                break;
                            }
                        }
                        if(patchmgmtosJoin) {
                            Join join1 = new Join("Resource", "PatchMgmtOSInfo",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN);
                            query.addJoin(join1);
                        }
                        Join join2 = new Join("PatchMgmtOSInfo", "OSLanguage",new String[]{"LANGUAGEID"},new String[]{"LANGUAGEID"},Join.LEFT_JOIN);
                        query.addJoin(join2);
                        c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                }

                // Filters on patch-side tables not yet joined to the subquery add their joins
                // there. Filters on Patch or PMPatchType columns need no join, because those
                // tables are already part of the subquery.
                if(addSubQueryJoin){
                    if(columnName.equalsIgnoreCase("NAME") && tableName.equalsIgnoreCase("Product")) {
                        Join join1 = new Join("Patch", "PatchApplicableDetails", new String[]{ "PATCHID" }, new String[]{ "PATCHID" }, Join.LEFT_JOIN);
                        // The product join counts only applicable-detail rows flagged
                        // AFFECTEDSTATUS 1 for the patch, matched by PRODUCTID to the Product
                        // table.
                        Criteria productCriteria = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), Column.getColumn("Product", "PRODUCTID"), QueryConstants.EQUAL);
                        productCriteria = productCriteria.and(new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), 1, QueryConstants.EQUAL));
                        Join join2 = new Join("PatchApplicableDetails", "Product",productCriteria,Join.LEFT_JOIN);
                        subQuery.addJoin(join1);
                        subQuery.addJoin(join2);
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if((columnName.equalsIgnoreCase("ISSUPERCEDED") || columnName.equalsIgnoreCase("SEVERITYID") || columnName.equalsIgnoreCase("BULLETINID")) &&
                            tableName.equalsIgnoreCase("Patch")) {
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                    else if(columnName.equalsIgnoreCase("SQNUMBER") && tableName.equalsIgnoreCase("MSPatch")) {
                        Join join1 = new Join("Patch", "MSPatch",new String[]{ "PATCHID" }, new String[]{ "PATCHID" }, Join.LEFT_JOIN);
                        subQuery.addJoin(join1);
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    } else if(columnName.equalsIgnoreCase("NAME") && tableName.equalsIgnoreCase("Vendor")) {
                        Join join1 = new Join("Patch", "Vendor",new String[]{ "VENDORID" }, new String[]{ "VENDORID" }, Join.LEFT_JOIN);
                        subQuery.addJoin(join1);
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    } else if(columnName.equalsIgnoreCase("TYPE") && tableName.equalsIgnoreCase("PMPatchType")) {
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    } else if((columnName.equalsIgnoreCase("RELEASEDTIME") || columnName.equalsIgnoreCase("SUPPORTEDTIME")) && tableName.equalsIgnoreCase("PatchDetails")) {
                        Join join1 = new Join("Patch", "PatchDetails",new String[]{ "PATCHID" }, new String[]{ "PATCHID" }, Join.LEFT_JOIN);
                        subQuery.addJoin(join1);
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                }

                if(addSubQueryJoin){
                    if(columnName.equalsIgnoreCase("DEPLOY_STATUS_ID") && tableName.equalsIgnoreCase("InstallPatchStatus")) {
                        // The install-status join matches on both PATCH_ID and RESOURCE_ID, so
                        // each affected row sees only the deploy status of the same patch on the
                        // same computer.
                        Criteria deployStatusCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                        deployStatusCriteria = deployStatusCriteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));

                        Join join2 = new Join("AffectedPatchStatus", "InstallPatchStatus",deployStatusCriteria,Join.LEFT_JOIN);
                        subQuery.addJoin(join2);
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);

                    } else if((columnName.equalsIgnoreCase("STATUS_ID") || columnName.equalsIgnoreCase("UPDATED_TIME")) && tableName.equalsIgnoreCase("CustomerPatchStatus")) {
                        // The approval-status join is limited to the current customer's rows, so
                        // another customer's approval never affects the count.
                        Criteria approvCrit=new Criteria(new Column("CustomerPatchStatus","CUSTOMER_ID"), custId, QueryConstants.EQUAL);
                        approvCrit  = approvCrit.and(new Criteria(new Column("Patch","PATCHID"), new Column("CustomerPatchStatus","PATCH_ID"), QueryConstants.EQUAL));
                        Join join1 = new Join("Patch", "CustomerPatchStatus",approvCrit, Join.LEFT_JOIN);

                        subQuery.addJoin(join1);
                        subCrit = patchConfigUtil.addCriteria(dcViewFilterCriteria);
                    }
                }

                // Each filter is folded into the running criteria in list order. "and" ANDs it;
                // any other operator ORs it with everything built so far and ANDs the customer,
                // role and status scoping above back on, so that scoping always applies.
                if(c != null) {
                    if(logicalOperator.trim().equalsIgnoreCase("and")){
                        crit =  crit.and(c);
                    } else{
                        crit =  crit.or(c).and(scopeCrit);
                    }
                }
                // Subquery filters are combined in list order too: "and" ANDs them and any other
                // operator ORs them onto the subquery criteria built so far.
                if(subCrit != null) {
                    if(logicalOperator.trim().equalsIgnoreCase("and")){
                        subQueryCriteria =  subQueryCriteria.and(subCrit);
                    } else{
                        subQueryCriteria =  subQueryCriteria.or(subCrit);
                    }
                }
            }

            subQuery.setCriteria(subQueryCriteria);

            // q1 is joined with a LEFT join, so computers with no counted patches stay in the
            // result with a null MISSING_PATCHES. The compliant branch relies on this null.
            DerivedTable patchDerivedTable = new DerivedTable("q1", subQuery);
            query.addJoin(new Join(Table.getTable("Resource"), patchDerivedTable, new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
            // The branch restriction is added after the filter loop, so it applies even when a
            // filter was OR-combined.
            if(branchId != null){
                crit = crit.and(new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"), branchId, QueryConstants.EQUAL));
            }
            // compliantStatusId 1 adds the same comparison as the non-compliant branch below, and
            // 0 adds the compliant condition. Any other value adds nothing. This condition is
            // ANDed together with the one chosen by compliantStatus.
            if(compliantStatusId != null){
                if(compliantStatusId == 1){
                    crit = crit.and(new Criteria(Column.getColumn("q1","MISSING_PATCHES"), 0, 5));
                } else if(compliantStatusId == 0){
                    crit = crit.and(new Criteria(Column.getColumn("q1","MISSING_PATCHES"), 0, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("q1","MISSING_PATCHES"),null,QueryConstants.EQUAL)));
                }
            }
            if(compliantStatus) {
                crit = crit.and(new Criteria(Column.getColumn("q1","MISSING_PATCHES"), 0, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("q1","MISSING_PATCHES"),null,QueryConstants.EQUAL)));
            } else if(!compliantStatus){
                crit = crit.and(new Criteria(Column.getColumn("q1","MISSING_PATCHES"), 0, 5));
            }

            // Linux criteria are applied again on the final criteria. The earlier call's result
            // sits inside scopeCrit, so both the scoped and the filtered parts carry it.
            query.setCriteria(PatchUtil.getInstance().setLinuxCriteria(crit));
        } catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return query;
    }

    /**
     * Runs the compliance query and returns its row count. If the query fails to build or run, it
     * prints the stack trace and returns 0.
     */
    private int getSystemCountByCompliance(Long techId, Long custId, List dcViewFilterCriteriaList, Boolean compliantStatus, Long branchId, Integer compliantStatusId) {
        Integer count = 0;
        try {
            SelectQuery query = getCompliancSystemQuery(techId,custId,dcViewFilterCriteriaList,compliantStatus,branchId, compliantStatusId);
            count = getCount(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns counts of compliant and non-compliant remote offices for the current user under the
     * given view filters. A failure inside either count shows up as 0, because getCompliancROCount
     * catches its own exceptions.
     */
    public HashMap<String, Long> getROComplianceDetails(List dcViewFilterCriteriaList) {
        Long custId = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId();
        Long techId = DCCoreUserHandler.getLoginId();
        HashMap<String,Long> data = new HashMap<String,Long>();
        try {
            Integer complianceROCount = getCompliancROCount(techId,custId,dcViewFilterCriteriaList,true);
            Integer NonComplianceROCount = getCompliancROCount(techId,custId,dcViewFilterCriteriaList,false);
            data.put("non_compliant_ro", Long.valueOf(NonComplianceROCount));
            data.put("compliant_ro", Long.valueOf(complianceROCount));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  data;
    }

    /**
     * Counts branch offices in scope and classifies each by how many of its computers are
     * non-compliant. It first runs the system compliance query with compliant false to get the
     * non-compliant resource IDs, then groups those IDs by BRANCH_OFFICE_ID into the derived table
     * q1. An office is compliant when its NonCompliantSystems is 0 or null. For example, an office
     * with 2 non-compliant computers has NonCompliantSystems 2, while an office with none has no
     * q1 row.
     */
    private Integer getCompliancROCount(Long techId, Long custId, List dcViewFilterCriteriaList, Boolean compliantStatus) {
        Integer count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            selectQuery.addJoin(new Join("BranchOfficeDetails","ROScopeRel",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ROScopeRel","SummaryScopeDefn",new String[]{"SUMMARY_SCOPE_ID"},new String[]{"SUMMARY_SCOPE_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ROScopeRel","ScopePatchReports",new String[]{"SUMMARY_SCOPE_ID"},new String[]{"SUMMARY_SCOPE_ID"},Join.INNER_JOIN));

            Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails","CUSTOMER_ID"), custId, QueryConstants.EQUAL);
            // With no customer ID, the customer criterion is replaced by an IN over every customer
            // the login can see.
            if(custId == null) {
                crit  = new Criteria(Column.getColumn("BranchOfficeDetails","CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(techId).toArray(), QueryConstants.IN);
            }
            // Only offices whose scope report has systems counted, with SCOPE_TYPE 1, are
            // included; the comparison on TOTAL_SYSTEMS uses operator code 5 against 0.
            crit = crit.and(new Criteria(Column.getColumn("ScopePatchReports","TOTAL_SYSTEMS"), 0, 5));
            crit = crit.and(new Criteria(Column.getColumn("SummaryScopeDefn","SCOPE_TYPE"), 1, QueryConstants.EQUAL));

            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"));
            // A login mapped to specific remote offices sees only those offices, through
            // UserRemoteOfficeMapping.
            if(DCCoreUserHandler.isUserMappedWithRO(techId)){
                Join userMapJoin = new Join("BranchOfficeDetails","UserRemoteOfficeMapping",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN);
                Criteria loginCrit = new Criteria(Column.getColumn("UserRemoteOfficeMapping","LOGIN_ID"),techId,QueryConstants.EQUAL);
                selectQuery.addJoin(userMapJoin);
                crit = crit.and(loginCrit);
            }

            // Branch and status ID are passed as null, so the resource list covers every
            // non-compliant computer in scope, whatever its branch.
            SelectQuery query = getCompliancSystemQuery(techId,custId,dcViewFilterCriteriaList,false,null, null);
            ArrayList resIdList = getResIDList(query);

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("BranchMemberResourceRel"));
            subQuery.addSelectColumn(Column.getColumn("BranchMemberResourceRel","BRANCH_OFFICE_ID"));
            Criteria subCrit = new Criteria(Column.getColumn("BranchMemberResourceRel","RESOURCE_ID"),resIdList.toArray(), QueryConstants.IN);
            subQuery.setCriteria(subCrit);

            Column resIdCount = Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID").count();
            resIdCount.setColumnAlias("NonCompliantSystems");
            subQuery.addSelectColumn(resIdCount);

            List<Column> groupByColumnList = new ArrayList();
            groupByColumnList.add(Column.getColumn("BranchMemberResourceRel","BRANCH_OFFICE_ID"));
            subQuery.setGroupByClause(new GroupByClause(groupByColumnList));

            DerivedTable patchDerivedTable = new DerivedTable("q1", subQuery);

            // q1 is joined with a LEFT join, so offices with no non-compliant computers keep a
            // null NonCompliantSystems and fall into the compliant case.
            selectQuery.addJoin(new Join(Table.getTable("BranchOfficeDetails"),patchDerivedTable,new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("q1","NonCompliantSystems"));

            if(compliantStatus) {
                crit = crit.and(new Criteria(Column.getColumn("q1","NonCompliantSystems"), 0, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("q1","NonCompliantSystems"),null,QueryConstants.EQUAL)));
            } else{
                crit = crit.and(new Criteria(Column.getColumn("q1","NonCompliantSystems"), 0, 5));
            }


            final Criteria scopeCrit = crit;
            for(int i = 0; i<dcViewFilterCriteriaList.size(); i++){
                DCViewFilterCriteria dcViewFilterCriteria = (DCViewFilterCriteria) dcViewFilterCriteriaList.get(i);

                JSONObject columnDetails = new JSONObject();
                String columnID = dcViewFilterCriteria.getColumnID().toString();
                if(columnID != null && columnID!= ""){
                    columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
                }
                columnDetails.get("dataType").toString();
                String tableName = columnDetails.get("tableName").toString();
                String columnName = columnDetails.get("columnName").toString();
                String logicalOperator = dcViewFilterCriteria.getLogicalOperator();
                Criteria c = null;

                // In this loop only two filter columns take effect: a branch office name filter
                // through the shared helper, and the BRANCH_OFFICE_ID column, which is treated as
                // a compliance choice.
                if(columnName.equalsIgnoreCase("BRANCH_OFFICE_NAME") && tableName.equalsIgnoreCase("BranchOfficeDetails")) {
                    c = new PatchConfigUtil().addCriteria(dcViewFilterCriteria);
                }
                else if(columnName.equalsIgnoreCase("BRANCH_OFFICE_ID") && tableName.equalsIgnoreCase("BranchOfficeDetails")) {
                    List value = dcViewFilterCriteria.getSearchValue();
                    if(value!=null&&!value.isEmpty()){
                        String searchValue1 = (String)value.get(0);
                        String searchValue2 = null;
                        // For a "between" comparison only the first value is compared; otherwise
                        // all values are joined with "$@$". For example, a single value "1" stays
                        // "1" and selects the compliant condition, while "1","0" becomes "1$@$0"
                        // and selects the other one.
                        if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
                            searchValue2 = (String)value.get(1);
                        }
                        else {
                            searchValue1 =String.join("$@$", (List<String>) value);
                        }
                        if(searchValue1.equals("1")){
                            c = new Criteria(Column.getColumn("q1","NonCompliantSystems"), 0, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("q1","NonCompliantSystems"),null,QueryConstants.EQUAL));
                        } else{
                            c = new Criteria(Column.getColumn("q1","NonCompliantSystems"), 0, 5);
                        }
                    }
                }
                // The operator rule matches the system query: "and" ANDs the filter, and anything
                // else ORs it and ANDs back the scoping fixed before the loop.
                if(logicalOperator.trim().equalsIgnoreCase("and")){
                    crit =  crit.and(c);
                } else{
                    crit =  crit.or(c).and(scopeCrit);
                }
            }
            selectQuery.setCriteria(crit);
            // DISTINCT makes each office count once, since getCount counts result rows, not a SQL
            // COUNT.
            selectQuery.setDistinct(true);
            count = getCount(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Runs the query and collects its Resource.RESOURCE_ID values. It returns an empty list when
     * the result is empty or when the query throws; the exception is printed.
     */
    private ArrayList getResIDList(SelectQuery query) {
        ArrayList resList = new ArrayList();
        try {
            DataObject dataObject = DataAccess.get(query);
            if(!dataObject.isEmpty()) {
                resList = EPMPatchUtil.getInstance().getColumnValuesAsList(dataObject, "Resource", "RESOURCE_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resList;
    }

    /**
     * Counts result rows by stepping through the DataSet one row at a time, rather than reading a
     * COUNT column. SQL and query-construction errors are logged and give whatever count was
     * reached, which is 0 if execution failed. The DataSet and connection are closed in finally.
     */
    private int getCount(SelectQuery query) {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        int countVal = 0;
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            while (ds.next()) {
                countVal++;
            }
        } catch (SQLException e) {
            SyMLogger.error(logger, "PatchGraphUtil", "getCount", "SQLException : ", (Throwable)e);
        } catch (QueryConstructionException e) {
            SyMLogger.error(logger, "PatchGraphUtil", "getCount", "QueryConstructionException : ", (Throwable)e);
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (!conn.isClosed()) {
                    conn.close();
                }
            }
            catch (Exception evt) {
                SyMLogger.error(logger, "PatchGraphUtil", "getCount", "Exception when closing streams : ", (Throwable)evt);
            }
        }
        return countVal;
    }

	/**
	 * Returns the cached security feeds, adding to each feed map a display time and an isNew flag.
	 * The flag is "true" when the feed's updatedTime is less than 24 hours before now; for
	 * example, a feed updated 5 hours ago is new and one updated 30 hours ago is not. Every feed
	 * must carry updatedTime as a string that parses as a long.
	 */
	public List<HashMap> getSecurityFeeds() {
		List<HashMap> feeds=PatchUtil.getInstance().getSecurityFeedsFromCache();		
		for (HashMap<String, String> feed : feeds) {
			feed.put("showtime", Utils.getTime(Long.parseLong(feed.get("updatedTime"))));
			long updatedTime=Long.parseLong(feed.get("updatedTime"));
			feed.put("isNew",String.valueOf(PatchUtil.getInstance().timeDiffInHours(updatedTime, System.currentTimeMillis()) < 24));			   
		   }	
		return feeds;
	}

	/**
	 * Counts managed computers whose ENROLLMENT_TYPE is one of three PatchConstants values,
	 * grouped by that type. The counts are returned under three keys plus TOTAL, their sum. A type
	 * with no computers keeps 0; for example, group counts of 4 and 2 with the third type absent
	 * give TOTAL 6.
	 */
	public HashMap<String, Long> updateSecPolicyPendingMacSystemsGraphByFilters(List dcViewFilterCriteriaList) throws Exception {
		HashMap<String, Long> graphData = new HashMap<String,Long>();
		long abm_not_configured = 0; 
		long enrolled_not_sec_policy_configured = 0; 
		long enrolled_with_diff_domain_vendor = 0; 
		long totalCount = 0;
		PatchConfigUtil patchConfigUtil = new PatchConfigUtil();
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer")); 
		Join join1 = new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{ "RESOURCE_ID" }, Join.INNER_JOIN);
		Join join2 = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{ "RESOURCE_ID" }, Join.INNER_JOIN);
		Join join3 = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{ "RESOURCE_ID" }, Join.INNER_JOIN);
		query.addJoin(join1);
		query.addJoin(join2);
		query.addJoin(join3);
		// The base scope is managed status 61, OS_PLATFORM 2 and the three enrollment types; these
		// values are ANDed together before any filters.
		Criteria crit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),61, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Computer", "OS_PLATFORM"),2, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("PatchMgmtOSInfo", "ENROLLMENT_TYPE"), new Integer[] {PatchConstants.NOT_ENROLLED_BY_ABM, PatchConstants.ENROLLED_NO_SEC_POLICY_CONFIGURED, PatchConstants.ENROLLED_WITH_DIFF_DOMAIN_VENDOR}, QueryConstants.IN));
		
		Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		boolean isAdmin= DCCoreUserHandler.isUserInRole(loginID,"All_Managed_Computer");
		
		// Users without the all-computers role see only computers mapped to their login.
		if(!isAdmin){
			Join urmJoin = new Join("ManagedComputer","UserResourceMapping",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
			query.addJoin(urmJoin);
			Criteria urmCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			crit = crit.and(urmCriteria);
		}
		
		// The session customer ID is unboxed into a long, so this method needs a current customer
		// to be set.
		long customerId = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId();
		Criteria custCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
		crit = crit.and(custCriteria);
		
		// The scoping is kept so that OR-combined filters can AND it back on, the same as in the
		// compliance queries.
		final Criteria scopeCrit = crit;
		for(int i = 0; i<dcViewFilterCriteriaList.size(); i++){
			DCViewFilterCriteria dcViewFilterCriteria = (DCViewFilterCriteria) dcViewFilterCriteriaList.get(i);

			JSONObject columnDetails = new JSONObject();
			String columnID = dcViewFilterCriteria.getColumnID().toString();
			if(columnID != null && columnID!= ""){
				columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
			}
			String tableName = columnDetails.get("tableName").toString();
			String columnName = columnDetails.get("columnName").toString();
			String logicalOperator = dcViewFilterCriteria.getLogicalOperator();
			boolean addJoin = true;
			// A filter on a table already joined, such as Computer, PatchMgmtOSInfo or Resource,
			// gets its criterion directly. Otherwise only the four tables below add joins, and any
			// other table leaves c null.
			Iterator it = query.getJoins().iterator();
			Criteria c = null;
			while(it.hasNext()) {
				Join join = (Join) it.next();
				String table = join.getReferencedTableAlias();
				if(table.equalsIgnoreCase(tableName)) {
					c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
					addJoin = false;
					break;
				}
			}
			if(addJoin) {
				// These joins are INNER, unlike the LEFT joins in the compliance query, so a
				// computer without a row in the filtered table is dropped even before the
				// criterion is applied.
				if(columnName.equalsIgnoreCase("BRANCH_OFFICE_NAME") && tableName.equalsIgnoreCase("BranchOfficeDetails")) {
					Join join = new Join("ManagedComputer","BranchMemberResourceRel",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
					query.addJoin(join);
					Join boJoin = new Join("BranchMemberResourceRel","BranchOfficeDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN);
					query.addJoin(boJoin);
					c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
				}
				else if(columnName.equalsIgnoreCase("STATUS") && tableName.equalsIgnoreCase("ResourceLiveStatus")) {
					Join join = new Join("ManagedComputer","ResourceLiveStatus",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
					query.addJoin(join);
					c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
				}
				else if(columnName.equalsIgnoreCase("LAST_CONTACT_TIME") && tableName.equalsIgnoreCase("AgentContact")) {
					Join join = new Join("ManagedComputer","AgentContact",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
					query.addJoin(join);
					c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
				}
				else if(columnName.equalsIgnoreCase("LANGUAGEID") && tableName.equalsIgnoreCase("OSLanguage")) {
					Join join = new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.INNER_JOIN);
					query.addJoin(join);
					c = patchConfigUtil.addCriteria(dcViewFilterCriteria);
				}
			}
			if(logicalOperator.trim().equalsIgnoreCase("and")){
				crit =  crit.and(c);
			} else{
				crit =  crit.or(c).and(scopeCrit);
			}
		}
		
		query.setCriteria(crit);
		
		// Selects the count first and the enrollment type second; the result loop below reads them
		// by position 1 and 2 in that order.
		query.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID").count());
		query.addSelectColumn(Column.getColumn("PatchMgmtOSInfo", "ENROLLMENT_TYPE"));
		query.addGroupByColumn(Column.getColumn("PatchMgmtOSInfo", "ENROLLMENT_TYPE"));

		Connection conn = null;
		DataSet ds = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			while(ds != null && ds.next()){
				// Both values are cast to int, and each group's count lands in the field whose
				// constant matches its enrollment type. A type outside the three is ignored.
				int count = (int) ds.getValue(1);
				int enrollType = (int) ds.getValue(2);
				if (enrollType == PatchConstants.NOT_ENROLLED_BY_ABM){
					abm_not_configured = count ;
				}
				else if (enrollType == PatchConstants.ENROLLED_NO_SEC_POLICY_CONFIGURED){
					enrolled_not_sec_policy_configured = count ;
				}
				else if (enrollType == PatchConstants.ENROLLED_WITH_DIFF_DOMAIN_VENDOR){
					enrolled_with_diff_domain_vendor = count;
				}
			}
		} catch (Exception ex) {
			// A failed query is logged, and the counts reached so far are still returned instead
			// of an exception.
			logger.log(Level.SEVERE, "Exception occurred while getting graph data" + ex);
		} finally {
			if (ds != null) ds.close(); 
			if(conn != null) conn.close();
		}
		// TOTAL is computed from the three counts rather than queried, so it always equals their
		// sum.
		totalCount = abm_not_configured + enrolled_not_sec_policy_configured + enrolled_with_diff_domain_vendor;
	    graphData.put("not_enrolled_by_ABM", abm_not_configured); 
	    graphData.put("enrolled_no_sec_policy_configured", enrolled_not_sec_policy_configured); 
	    graphData.put("enrolled_diff_domain_vendor", enrolled_with_diff_domain_vendor); 
	    graphData.put("TOTAL", totalCount);
		return graphData;
	}
	
}

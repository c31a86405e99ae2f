/*
 * Builds dashboard card beans from stored card rows. The Properties-based formCardBean resolves
 * the dashboard and card IDs, fetches the card DataObject, collects its card row, relation row and
 * optional custom-order row, and then hands them to the row-based formCardBean. That overload
 * reads the layout and flag columns and takes the position from the custom-order row, else the
 * relation row, else defaults. It asks getFilterDataForCard for the card's filter state and
 * fetches card content from UEMSDashboardHandler according to CARD_TYPE. Inputs and flags pass
 * between the methods as Properties keys, so key names such as fullDashboard, customRow and
 * parentCardId must match between the writer and the reader.
 */
package com.me.uems.dashboard.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.smp.common.api.utils.SMPDashboardUtil;
import com.me.uems.dashboard.api.v1.model.DashCardAPIBean;
import com.me.uems.dashboard.api.v1.model.helpermodel.DashCardBean;
import com.me.uems.dashboard.api.v1.model.helpermodel.FilterCardBean;
import com.me.uems.dashboard.api.v1.model.helpermodel.FilterValueBean;
import com.me.uems.dashboard.core.constants.UEMSDashboardConstants;
import com.me.uems.dashboard.core.handler.UEMSDashboardHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DashCardService {

	private static Logger logger = Logger.getLogger(DashCardService.class.getName());

	/**
	 * Returns a new instance on every call; nothing is lost by this because the only field is the
	 * static logger.
	 */
	public static DashCardService getInstance(){
		return new DashCardService();
	}
	
	/**
	 * Entry point for one card request. A missing viewName or dashboardName becomes an empty
	 * string before lookup. The passed Properties is changed in place: fullDashboard is forced to
	 * false, which makes the row-based overload build a DashCardAPIBean, and that is why the cast
	 * on return holds.
	 */
	public DashCardAPIBean formCardBean(Properties cardProps) throws Exception{
		String dashBoardName = "";
		String viewName = "";
		if(cardProps.containsKey("viewName"))
		{
			viewName = (String)cardProps.get("viewName");
		}
		if(cardProps.containsKey("dashboardName"))
		{
			dashBoardName = (String)cardProps.get("dashboardName");
		}
		Long dashboardId = DCApiFactoryProvider.getUemsDashboardAPI().getDashBoardId(dashBoardName);
		Long cardId;
		// An explicit cardId wins over resolving one from viewName; it must be stored as a Long,
		// or the cast throws ClassCastException.
		if(cardProps.containsKey("cardId"))
		{
			cardId = (Long)cardProps.get("cardId");
		}
		else
		{
			cardId = SMPDashboardUtil.getCardId(viewName);
		}
		DataObject cardDO = DCApiFactoryProvider.getUemsDashboardAPI().getCardDO(dashboardId,cardId);
		// Both rows come from the single DataObject fetched for the (dashboardId, cardId) pair;
		// the row-based overload accepts a null relation row and then keeps its default position
		// values.
		Row cardRow = cardDO.getRow("SecurityPatchDashboardCards");
		Row dashRow = cardDO.getRow("SecurityPatchDashboardRel");
		cardProps.put("fullDashboard", false);
		// The parent view name is turned into an ID here because getFilterDataForCard looks up
		// filters by the parent card, not the card itself, whenever parentCardId is present.
		if(cardProps.containsKey("parentViewName"))
		{
			String parentViewName = (String)cardProps.get("parentViewName");
			Long parentCardId = DCApiFactoryProvider.getUemsDashboardAPI().getCardId(parentViewName);
			cardProps.put("parentCardId", parentCardId);
		}
		// A per-card display-order row overrides the relation row's position and size; both the
		// flag and the row are passed on because the overload reads customRow only when
		// isCustomOrder is true.
		if(cardDO.containsTable("SecurityPatchCardDispOrder")){
			Row customRow = cardDO.getRow("SecurityPatchCardDispOrder");
			cardProps.put("isCustomOrder", true);
			cardProps.put("customRow", customRow);
		}
		DashCardAPIBean resultBean =(DashCardAPIBean)this.formCardBean(cardRow, dashRow, cardProps);
		return resultBean;
	}

	/**
	 * Works directly on rows. additionalProps must contain fullDashboard, since unboxing a missing
	 * value in the if that picks the bean class throws NullPointerException. A separate cardProps
	 * is built for the handler calls, so only the selected keys from additionalProps reach them.
	 */
	public Object formCardBean(Row cardRow,Row dashCardRelRow, Properties additionalProps) throws Exception{
		Properties cardProps = new Properties();
		Boolean fullDashboard = (Boolean) additionalProps.get("fullDashboard");
		Boolean isCustomOrder = false,showFilter = false,isCardFilterApplied = false,isResourceDashboard = false;
		Long resourceId = -1L, probeId = null;
		String dashboardName = "";
		String selectedViewName = null;
		Boolean renderCardData = true;
		Long parentCardId = -1L;
		if(additionalProps.get("isCustomOrder")!=null){
			isCustomOrder = (Boolean) additionalProps.get("isCustomOrder");
		}
		if(additionalProps.get("showFilter")!=null){
			// showFilter arrives as an Integer code and becomes true only when it equals
			// SHOW_FILTER; any other value leaves it false.
			Integer filter = (Integer) additionalProps.get("showFilter");
			if(filter.equals(UEMSDashboardConstants.SHOW_FILTER)){
				showFilter = true;
			}
		}
		if(additionalProps.get("isCardFilterApplied")!=null){
			isCardFilterApplied = (Boolean) additionalProps.get("isCardFilterApplied");
		}
		// resourceId is read only when the resource flag key exists, and later forwarded only when
		// that flag is true.
		if(additionalProps.get("isResourceDashboard")!=null){
			isResourceDashboard = (Boolean) additionalProps.get("isResourceDashboard");
			resourceId = (Long)additionalProps.get("resourceId");
		}
		if(additionalProps.get("probeID")!=null)
		{
			probeId = (Long)additionalProps.get("probeID");
		}
		if(additionalProps.get("isComponentDashboard")!=null && (Boolean)additionalProps.get("isComponentDashboard"))
		{
			cardProps.put("isComponentDashboard", additionalProps.get("isComponentDashboard"));
			if(additionalProps.get("dashType")!=null)
			{
				cardProps.put("dashType", additionalProps.get("dashType"));
			}
			if(additionalProps.get("componentId")!=null)
			{
				cardProps.put("componentId", additionalProps.get("componentId"));
			}
		}
		if(additionalProps.get("dashboardName")!=null)
		{
			dashboardName = (String)additionalProps.get("dashboardName");
		}
		if(additionalProps.get("selected") != null)
		{
			selectedViewName = (String)additionalProps.get("selected");
		}
		if(additionalProps.get("renderCardData")!=null){
			renderCardData = (Boolean) additionalProps.get("renderCardData");
		}

		DashCardBean dashCardBean;
		if (fullDashboard){
			dashCardBean = new DashCardBean();
		}
		else{
			dashCardBean = new DashCardAPIBean();
		}
		// componentId may be any object; it is parsed through toString, so Integer 12 gives 12L
		// and a missing value gives 0L.
		if(additionalProps.get("isComponentDashboard")!=null && (Boolean)additionalProps.get("isComponentDashboard")){
			dashCardBean.setDashboardType((String)additionalProps.get("dashType"));
			dashCardBean.setComponentId(Long.parseLong(((additionalProps.get("componentId")!=null)?(additionalProps.get("componentId").toString()):"0")));
		}
		if(additionalProps.get("parentCardId")!=null){
			parentCardId = (Long) additionalProps.get("parentCardId");
		}
		Long cardId = (Long) cardRow.get("CARD_ID");
		Long dashboardId = -1L;
			// DISPLAY_KEY holds an i18n key, which is replaced by its localized text to form the
			// card title.
			String displayKey = (String) cardRow.get("DISPLAY_KEY") ;
			displayKey =  I18N.getMsg(displayKey, new Object[]{});
			String cardType = (String) cardRow.get("CARD_TYPE");
			String viewName = (String) cardRow.get("VIEW_NAME");
			Integer minHeight = (Integer) cardRow.get("MINHEIGHT");
			Integer minWidth = (Integer) cardRow.get("MINWIDTH");
			Integer maxHeight = (Integer) cardRow.get("MAXHEIGHT");	
			Integer maxWidth= (Integer) cardRow.get("MAXWIDTH");
			Integer lock =(Integer) cardRow.get("LOCK");
			Integer noMove =  (Integer) cardRow.get("NOMOVE");
			Integer noResize = (Integer) cardRow.get("NORESIZE");
			// Defaults apply when neither a custom-order row nor a relation row is given: order 0
			// at position (0,0) with a size of 6 by 6.
			Long displayOrder=(long) 0;
			Integer xPos=0,yPos=0,height=6,width=6;
			Boolean lockBool = false,moveBool=false,resizeBool=false;
			// The three integer columns are flags: a card counts as locked, non-movable or
			// non-resizable only when the column equals the matching TRUE constant; a null column
			// throws NullPointerException on equals.
			if(lock.equals(UEMSDashboardConstants.CARD_LOCK_TRUE))
			{
				lockBool = true;
			}
			if(noMove.equals(UEMSDashboardConstants.CARD_NOMOVE_TRUE))
			{
				moveBool = true;
			}
			if(noResize.equals(UEMSDashboardConstants.CARD_NORESIZE_TRUE))
			{
				resizeBool = true;
			}
			// In custom order, dashboardId comes from the custom row; otherwise it comes from the
			// relation row and stays -1 when that row is null.
			if(isCustomOrder){
				Row customRow = (Row)additionalProps.get("customRow");
				displayOrder = (Long) customRow.get("DISPLAY_ORDER");
				xPos = (Integer) customRow.get("XPOS");
				yPos = (Integer) customRow.get("YPOS");
				height = (Integer) customRow.get("HEIGHT");	
				width = (Integer) customRow.get("WIDTH");
				dashboardId= (Long) customRow.get("DASHBOARD_ID");
			}else{
				if(dashCardRelRow != null){
					dashboardId= (Long) dashCardRelRow.get("DASHBOARD_ID");
					displayOrder = (Long) dashCardRelRow.get("DISPLAY_ORDER");
					xPos = (Integer) dashCardRelRow.get("XPOS");
					yPos = (Integer) dashCardRelRow.get("YPOS");
					height = (Integer) dashCardRelRow.get("HEIGHT");	
					width = (Integer) dashCardRelRow.get("WIDTH");
				}
			}
			// filterProps carries only what getFilterDataForCard reads; filterId and filterValueId
			// are added only when the caller marked a filter as applied.
			Properties filterProps = new Properties();
			filterProps.put("showFilter", showFilter);
			filterProps.put("isCardFilterApplied", isCardFilterApplied);
			if(isCardFilterApplied){
				filterProps.put("filterId", additionalProps.get("filterId"));
				filterProps.put("filterValueId", additionalProps.get("filterValueId"));
			}
			filterProps.put("fullDashboard", fullDashboard);
			filterProps.put("cardId", cardId);
			filterProps.put("dashboardId", dashboardId);
			// -1 is the no-parent value, so the key is left out and filter lookup uses the card's
			// own ID.
			if(parentCardId != -1){
				filterProps.put("parentCardId", parentCardId);
			}
			// Filter data is computed even when showFilter is false; it is then an empty
			// FilterCardBean and is not copied into cardProps.
			FilterCardBean filterData = getFilterDataForCard(filterProps);
			if(showFilter){
				cardProps.put("filterData", filterData);
				cardProps.put("filterId", filterData.getFilterID());
				cardProps.put("valueId", filterData.getSelectedValueId());
				cardProps.put("filterValue", filterData.getFilterValue());
			}
			cardProps.put("viewName", viewName);
			cardProps.put("cardId", cardId);
			cardProps.put("isResourceDashboard", isResourceDashboard);
			if(isResourceDashboard){
				cardProps.put("resourceId", resourceId);
			}
			if(probeId!=null)
			{
				cardProps.put("probeID", probeId);
			}
			cardProps.put("isCardFilterApplied", isCardFilterApplied);
			cardProps.put("dashboardId", dashboardId);
			cardProps.put("showFilter", showFilter);
			// Metadata is fetched before selectedViewName and decodeChartData are added, so the
			// metadata call sees neither key.
			JSONObject metaData = UEMSDashboardHandler.getInstance().getChartMetaData(cardProps); 
			if(selectedViewName != null){
				cardProps.put("selectedViewName", selectedViewName);
			}
			// CARD_TYPE chooses the handler call: MULTI_CARD matches case-insensitively, the other
			// types must match exactly, and an unmatched type leaves card data unset. With
			// renderCardData false, the view name is stored as card data in place of fetched
			// content.
			if(renderCardData){
				JSONObject graphJSON;
				if(cardType.equals("GRAPH")){
					if(additionalProps.get("decodeChartData") != null){
						cardProps.put("decodeChartData", additionalProps.get("decodeChartData"));
					}
					graphJSON = UEMSDashboardHandler.getInstance().getModuleGraphJSON(cardProps);
					dashCardBean.setCardData(graphJSON);
				}else if(cardType.equals("HTML_COUNTS") || cardType.equals("TOP_COUNTS") || cardType.equals("TOP_DUAL_COUNTS") || cardType.equals("TOP_SUMMARY_CARD")){
					graphJSON = UEMSDashboardHandler.getInstance().getModuleHTMLCountJSON(cardProps);
					dashCardBean.setCardData(graphJSON);
				}else if(cardType.equals("HTML_FEED")){
					graphJSON = UEMSDashboardHandler.getInstance().getModuleHTMLFeedJSON(cardProps);
					dashCardBean.setCardData(graphJSON);
				}else if(cardType.equals("HTML_TABLE") || cardType.equals("CC")){
					String cardDataStr = UEMSDashboardHandler.getInstance().getModuleHTMLTableJSON(cardProps);
					dashCardBean.setCardData(cardDataStr);
				}else if(cardType.equalsIgnoreCase("MULTI_CARD")||cardType.equals("MULTI_SINGLE_CARD")){
					JSONArray cardData = UEMSDashboardHandler.getInstance().getModuleMultiGraphJSON(cardProps, additionalProps);
					dashCardBean.setCardData(cardData);
				}
			}else{
				dashCardBean.setCardData(viewName);
			}
		dashCardBean.setCardId(cardId);
		dashCardBean.setCardType(cardType);
		dashCardBean.setCardTitle(displayKey);
		// displayOrder is a Long but the bean takes an int, so it goes through its decimal string;
		// a value outside the int range throws NumberFormatException.
		dashCardBean.setDisplayOrder(Integer.parseInt(displayOrder.toString()));
		dashCardBean.setDashboardId(dashboardName );
		dashCardBean.setMinHeight(minHeight);
		dashCardBean.setMinWidth(minWidth);
		dashCardBean.setMaxHeight(maxHeight);
		dashCardBean.setMaxWidth(maxWidth);
		dashCardBean.setMeta(metaData);
		dashCardBean.setLock(lockBool);
		dashCardBean.setNoMove(moveBool);
		dashCardBean.setNoResize(resizeBool);
		dashCardBean.setxPos(xPos);
		dashCardBean.setyPos(yPos);
		dashCardBean.setHeight(height);
		dashCardBean.setWidth(width);
		dashCardBean.setViewName(viewName);
		return dashCardBean;		
	}
	
	/**
	 * Returns an empty FilterCardBean when showFilter is false or the filter card has no
	 * SecurityPatchCardFilters row. Otherwise it lists the filter's values and picks the selected
	 * one: the caller's filterId and filterValueId when the dashboard is not full and a filter is
	 * applied, otherwise the user's saved filter for (dashboardId, cardId), and failing that the
	 * first listed value.
	 */
	public FilterCardBean getFilterDataForCard(Properties filterProps) throws Exception{
		FilterCardBean filterData = new FilterCardBean();
		Boolean fullDashboard = (Boolean) filterProps.get("fullDashboard");
		Boolean showFilter = (Boolean)filterProps.get("showFilter"), isCardFilterApplied = (Boolean)filterProps.get("isCardFilterApplied");
		Long cardId = (Long)filterProps.get("cardId"),filterCardId=cardId, dashboardId = (Long)filterProps.get("dashboardId");
		Long filterID = -1L,filterValueID = -1L, parentCardId = -1L;
		String filterValue = "";
		// Child cards take their filter definition from the parent card
		if(filterProps.containsKey("parentCardId")){
			parentCardId = (Long) filterProps.get("parentCardId");
			filterCardId = parentCardId;
		}
		if(showFilter){
			DataObject cardFilterDO = DCApiFactoryProvider.getUemsDashboardAPI().getCardFilterDO(filterCardId);
			if(!(cardFilterDO.containsTable("SecurityPatchCardFilters"))){
				return filterData;
			}
			// Only the first filter row is used, even if the card defines several.
			Row filterRow = cardFilterDO.getFirstRow("SecurityPatchCardFilters");
			filterID = (Long) filterRow.get("FILTER_ID");
			String filterDispKey = (String) filterRow.get("FILTER_DISPLAY_KEY");
			filterDispKey = I18N.getMsg(filterDispKey, new Object[] {});
			// Value rows are filtered by FILTER_ID inside the DataObject already fetched, so
			// values of other filters are left out.
			Criteria filterCrit = new Criteria(Column.getColumn("SecurityPatchCardFilterValues", "FILTER_ID"), filterID, QueryConstants.EQUAL);
			Iterator valueRows = cardFilterDO.getRows("SecurityPatchCardFilterValues", filterCrit);
			ArrayList<FilterValueBean> valueArray = new ArrayList<FilterValueBean>();
			while(valueRows.hasNext()){
				Row valueRow = (Row)valueRows.next();
				FilterValueBean valueObj = new FilterValueBean();
				Long valueID = (Long) valueRow.get("VALUE_ID");
				String i18NKey = (String) valueRow.get("VALUE_DISPLAY_KEY");
				i18NKey = I18N.getMsg(i18NKey, new Object[] {});
				valueObj.setFilterValueID(valueID);
				valueObj.setValueDisplayKey(i18NKey);
				valueArray.add(valueObj);
			}
			// The first listed value is the default selection; the branches below may replace it.
			filterData.setSelectedValueId(valueArray.get(0).getFilterValueID());
			filterData.setFilterID(filterID);
			filterData.setFilterDisplayKey(filterDispKey);
			filterData.setFilterValues(valueArray);
			// The condition reduces to "not fullDashboard and isCardFilterApplied". For example,
			// fullDashboard false with an applied filter takes the caller's IDs, while
			// fullDashboard true always goes to the saved user filter.
			if(!(fullDashboard) && (fullDashboard || isCardFilterApplied)){
				isCardFilterApplied = true;
				filterID = (Long)filterProps.get("filterId");
				filterValueID = (Long)filterProps.get("filterValueId");
				filterValue = DCApiFactoryProvider.getUemsDashboardAPI().getValueName(filterID,filterValueID);
				filterData.setSelectedValueId(filterValueID);
			}else{
				// A non-empty map is read by the keys filterId and valueId; an empty map keeps the
				// first value selected and leaves filterValue empty.
				HashMap<String, Long> userFilterMap = DCApiFactoryProvider.getUemsDashboardAPI().getUserFilterValues(dashboardId, cardId);
				if(!userFilterMap.isEmpty()){
					isCardFilterApplied = true;
					filterID= userFilterMap.get("filterId");
					Long selectedValueId= userFilterMap.get("valueId");
					filterData.setSelectedValueId(selectedValueId);
					filterValueID = selectedValueId;
					filterValue = DCApiFactoryProvider.getUemsDashboardAPI().getValueName(filterID,filterValueID);
				}else{
					isCardFilterApplied = false;
				}
			}
			// filterValue stays an empty string unless one of the branches above resolved a value
			// name.
			filterData.setFilterValue(filterValue);
		}
		return filterData;
	}
	
}

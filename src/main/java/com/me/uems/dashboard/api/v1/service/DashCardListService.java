/*
 * Builds the card list for a whole dashboard and turns saved card layouts back into JSON.
 * formDashCardBeanFromDO walks the dashboard's relation rows from one DataObject and keeps only
 * cards whose ids passed the role filter. For each card it gathers settings (saved user filter,
 * custom layout row, resource or component context) into a Properties bag and hands the card to
 * DashCardService.formCardBean with fullDashboard set. The dashboard's handler, when one exists,
 * then prunes the list. formDashCardJSONFromBean reads position, size and filter selection back
 * out of card beans.
 */
package com.me.uems.dashboard.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.dashboard.api.v1.model.DashCardListBean;
import com.me.uems.dashboard.api.v1.model.helpermodel.DashCardBean;
import com.me.uems.dashboard.core.constants.UEMSDashboardConstants;
import com.me.uems.dashboard.core.handler.DashboardHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashCardListService {
	
	private static Logger logger = Logger.getLogger(DashCardListService.class.getName());

	/**
	 * Returns a new instance on every call; the class holds only a static logger, so instances are
	 * interchangeable.
	 */
	public static DashCardListService getInstance(){
		return new DashCardListService();
	}
	
	/**
	 * The DataObject is read for the SecurityPatchDashboardRel, SecurityPatchDashboardCards and
	 * SecurityPatchCardDispOrder tables, and cards come out in the order of its relation rows.
	 * When it is empty no cards are built, but a handler that exists still gets filterCardBeans on
	 * the empty list.
	 */
	public List<DashCardBean> formDashCardBeanFromDO(String dashboardName, DataObject dataObject, Properties properties, Boolean renderCardData, Long custId, Long loginID) throws Exception{
		List<DashCardBean> resultBean = new ArrayList<DashCardBean>();
		DashboardHandler dashboardImplClass = DashboardHandler.getImplClass(dashboardName);
		if (!dataObject.isEmpty()){
			Iterator rows = dataObject.getRows("SecurityPatchDashboardRel");
			// A single display-order row anywhere in the DataObject switches every card to custom
			// layout mode; each card's own row is looked up later by CARD_ID.
			Boolean isCustomOrder = false;
			if (dataObject.getRows("SecurityPatchCardDispOrder").hasNext()){
				isCustomOrder = true;
			}
			String cardName ="";
			List cardNameList = new ArrayList<String>();
			List cardIdList = new ArrayList<Long>();
			List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
			List<Long> roleIdsList = DMUserHandler.getRoleIdsFromRoleName(roles);
			// Only cards visible to the current user's roles, one per card name
			Iterator itr=dataObject.getRows("SecurityPatchDashboardCards",new Criteria(Column.getColumn("SecurityPatchDashboardCards", "ROLE_ID"), roleIdsList.toArray(), QueryConstants.IN));
	 		// Only the first row seen for each card name is kept: with rows for name X under card
	 		// ids 5 then 9, cardIdList gets 5 alone, so relation rows for card 9 are skipped
	 		// below.
	 		while(itr.hasNext()){
				Row cardRow =(Row) itr.next();
				cardName =(String) cardRow.get("CARD_NAME");
				Long cardId =(Long) cardRow.get("CARD_ID");
	 			if(!cardNameList.contains(cardName)){
					cardNameList.add(cardName);
					cardIdList.add(cardId);
				}
	 		}
			// Fetched once for the customer and login, then searched in memory per card by
			// dashboard id and card id.
			DataObject cardUserFilterDO = DCApiFactoryProvider.getUemsDashboardAPI().getCardFilterUserDO(custId, loginID);
			while(rows.hasNext()){
				DashCardBean dashCardBean = new DashCardBean();
				Row dashCardRelRow = (Row) rows.next();
				Long cardId = (Long) dashCardRelRow.get("CARD_ID");
				// Groups as (handler present and handler hides the card) or card not allowed by
				// role, so the role check applies even when the dashboard has no handler.
				if(dashboardImplClass!=null && dashboardImplClass.skipHiddenCardFormation(cardId) || !cardIdList.contains(cardId))
				{
					continue;
				}
				Long dashboardId = (Long) dashCardRelRow.get("DASHBOARD_ID");
				Integer showFilter = (Integer) dashCardRelRow.get("SHOW_FILTER");
				Properties additionalProps = new Properties();
				// Saved filter values are attached only when SHOW_FILTER matches the constant and
				// this user has a matching row; otherwise DashCardService finds no
				// isCardFilterApplied key and treats it as false.
				if(showFilter.equals(UEMSDashboardConstants.SHOW_FILTER)){
					if(!cardUserFilterDO.isEmpty()){
						Criteria dashboardCrit = new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "DASHBOARD_ID"),dashboardId,QueryConstants.EQUAL);
						Criteria cardIdCrit = new Criteria(Column.getColumn("SecurityPatchCardFilterUser", "CARD_ID"),cardId,QueryConstants.EQUAL);
						Row cardUserFilterRow = cardUserFilterDO.getRow("SecurityPatchCardFilterUser",dashboardCrit.and(cardIdCrit));
						if(cardUserFilterRow!=null){
							additionalProps.put("isCardFilterApplied", true);
							Long filterId = (Long) cardUserFilterRow.get("FILTER_ID");
							Long selectedId = (Long) cardUserFilterRow.get("VALUE_ID");
							additionalProps.put("filterId", filterId);
							additionalProps.put("filterValueId", selectedId);
						}
					}
				}
				Criteria cardCrit = new Criteria(Column.getColumn("SecurityPatchDashboardCards", "CARD_ID"),cardId,QueryConstants.EQUAL);
				Row cardRow = dataObject.getRow("SecurityPatchDashboardCards", cardCrit);
				additionalProps.put("fullDashboard", true);
				additionalProps.put("isCustomOrder", isCustomOrder);
				additionalProps.put("showFilter", showFilter);
				additionalProps.put("dashboardName", dashboardName);
				// Properties is a Hashtable and rejects null values, so optional context keys are
				// copied only after a null check.
				if(properties.get("resourceId")!= null)
				{
					additionalProps.put("isResourceDashboard", true);
					additionalProps.put("resourceId", properties.get("resourceId"));
				}
				else
				{
					additionalProps.put("isResourceDashboard", false);
				}
				if(properties.get("dashType")!= null && properties.get("componentId")!= null)
				{
					additionalProps.put("isComponentDashboard", true);
					additionalProps.put("dashType", properties.get("dashType"));
					additionalProps.put("componentId", properties.get("componentId"));
				}
				else
				{
					additionalProps.put("isComponentDashboard", false);
				}
				if(isCustomOrder){
					Criteria custOrderCrit = new Criteria(Column.getColumn("SecurityPatchCardDispOrder", "CARD_ID"),cardId,QueryConstants.EQUAL);
					Row customRow = dataObject.getRow("SecurityPatchCardDispOrder", custOrderCrit);
					additionalProps.put("customRow", customRow);
				}
				additionalProps.put("renderCardData",renderCardData);
				// The cast holds because fullDashboard is true, which makes formCardBean build a
				// plain DashCardBean.
				dashCardBean =(DashCardBean) DashCardService.getInstance().formCardBean(cardRow,dashCardRelRow,additionalProps);
				resultBean.add(dashCardBean);
			}
		}
		if(dashboardImplClass!=null){dashboardImplClass.filterCardBeans(resultBean, dashboardName);}
		return resultBean;
	}
	
	/**
	 * Each card yields cardId, height, width, xPos, yPos and showFilter; filterId and valueId are
	 * added only when the meta map's showFilter reads as true.
	 */
	public JSONArray formDashCardJSONFromBean(DashCardListBean dashCardListBean) throws Exception{
		JSONArray resultArr = new JSONArray();
		List<DashCardBean> cardBeans = dashCardListBean.getCardBeans();
		for (DashCardBean cardBean : cardBeans) {
			Long cardId = cardBean.getCardId();
			Integer xPos = cardBean.getxPos();
			Integer yPos = cardBean.getyPos();
			Integer height = cardBean.getHeight();
			Integer width = cardBean.getWidth();
			Object metaData = cardBean.getMeta();
			ObjectMapper oMapper = new ObjectMapper();
			// Jackson turns the card's meta object into a plain map so its keys can be read
			// without knowing its type.
			Map<String, Object> map = oMapper.convertValue(metaData, Map.class);
			// Boolean.valueOf on the string form is true only for "true" in any letter case; a
			// missing key or any other value yields false.
			Boolean showFilter = (map.get("showFilter")!=null)?Boolean.valueOf(map.get("showFilter").toString()):Boolean.FALSE;
			JSONObject jsonObject = new JSONObject();
			if((showFilter!=null) && (showFilter.equals(Boolean.TRUE)))
			{
				// When showFilter is true, the meta map must hold a filterData map whose filterID
				// and selectedValueId parse as longs, else this throws.
				Map<String,Object> filterCardBean = (Map<String, Object>) map.get("filterData");
				Long filterId = Long.parseLong(filterCardBean.get("filterID").toString());
				Long valueId = Long.parseLong(filterCardBean.get("selectedValueId").toString());
				jsonObject.put("filterId", filterId);
				jsonObject.put("valueId", valueId);
				jsonObject.put("showFilter", Boolean.TRUE);
			}
			else
			{
				jsonObject.put("showFilter", Boolean.FALSE);
			}
			
			jsonObject.put("cardId", cardId);
			jsonObject.put("height", height);
			jsonObject.put("width", width);
			jsonObject.put("xPos", xPos);
			jsonObject.put("yPos", yPos);
			resultArr.put(jsonObject);
		}
		return resultArr;
	}
	
}

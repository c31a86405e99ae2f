/*
 * Builds query criteria for a view filter on the inventory IP address column. The filter's column
 * ID is resolved through InventoryFilterUtil to a table, a column and a data type. An
 * INV_IP_ADDRESS alias is mapped to ResourceIPRel.IP_ADDRESS, and only that column gets a
 * criteria, built by DCViewFilterUtil. For the "equal" comparator, that criteria is replaced by
 * matches for each IP inside the comma-separated ResourceMACIP.IP_ADDRESS_ALL list.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class InventoryIPViewFilterHandler implements DCViewFilterHandler {

	@Override
	public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		// Only the Criteria form is provided here, so this returns null.
		return null;
	}

	@Override
	public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		Criteria criteria=null;
		JSONObject columnDetails=new JSONObject();
		String value =null;
		String searchValue2 =null;
		try {
			String columnID = dcViewFilterCriteria.getColumnID().toString();
			if(columnID!=null && columnID!="") {
				columnDetails = InventoryFilterUtil.getInstance().getFilterColumnDetails(columnID);
			}
			String columnAlias = InventoryFilterUtil.getInstance().getFilterColumnName(columnDetails);
			// The inventory alias is rewritten so that both spellings reach the IP address branch
			// below.
			columnAlias = columnAlias.equalsIgnoreCase("ResourceIPRel.INV_IP_ADDRESS") ? "ResourceIPRel.IP_ADDRESS" : columnAlias;
			if(columnAlias!=null && columnAlias!=""){
				String dataType = columnDetails.get("dataType").toString();
				String tableName = columnDetails.get("tableName").toString();
				String columnName = columnDetails.get("columnName").toString();
				String comparator=dcViewFilterCriteria.getComparator();
				String customComparator = dcViewFilterCriteria.getCustomComparator();
				List searchValue= dcViewFilterCriteria.getSearchValue();
				if(searchValue != null && !searchValue.isEmpty()) {
					value = (String) searchValue.get(0);
					searchValue2 = null;
					if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between"))
					{
						searchValue2 = (String) searchValue.get(1);
					}
					else
					{
						value = (String)searchValue.stream().collect(Collectors.joining("$@$"));
					}
				}
				if("ResourceIPRel.IP_ADDRESS".equals(columnAlias)){
					columnName = columnName.equalsIgnoreCase("INV_IP_ADDRESS") ? "IP_ADDRESS" : columnName;
					criteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType, tableName, columnName, comparator, customComparator, value, searchValue2);
					// For "equal", the DCViewFilterUtil result is only checked for null before it
					// is replaced by an OR of per-IP list matches. Pattern.quote makes split treat
					// "$@$" as literal text rather than a regex.
					if(comparator.equalsIgnoreCase("equal") && criteria != null){
						String[] Values = value.split(Pattern.quote("$@$"));
						criteria = constructIPContainsCriteria(Values[0]);
						if(Values.length > 1){
							for(int i=1;i<Values.length;i++){
								criteria = criteria.or(constructIPContainsCriteria(Values[i]));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return criteria;
	}
	
	// Matches the IP address inside the comma separated IP_ADDRESS_ALL list, or as its only entry.
	private Criteria constructIPContainsCriteria(String ipaddress){
		Criteria criteria = new Criteria(Column.getColumn("ResourceMACIP","IP_ADDRESS_ALL"),ipaddress+",",QueryConstants.STARTS_WITH);
		criteria = criteria.or(new Criteria(Column.getColumn("ResourceMACIP","IP_ADDRESS_ALL"),","+ipaddress,QueryConstants.ENDS_WITH));
		criteria = criteria.or(new Criteria(Column.getColumn("ResourceMACIP","IP_ADDRESS_ALL"),","+ipaddress+",",QueryConstants.CONTAINS));
		Criteria firstCriteria = new Criteria(Column.getColumn("ResourceMACIP","IP_ADDRESS_ALL"),ipaddress,QueryConstants.EQUAL);
		firstCriteria = firstCriteria.and(new Criteria(Column.getColumn("ResourceMACIP","IP_ADDRESS_ALL"),",",QueryConstants.NOT_CONTAINS));
		criteria = criteria.or(firstCriteria);
		return criteria;
	}

}

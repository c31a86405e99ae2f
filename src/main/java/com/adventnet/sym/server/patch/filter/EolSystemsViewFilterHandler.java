/*
 * Builds criteria that match, or exclude, machines whose operating system release appears in an
 * end-of-life configuration JSON read through CommonUpdatesAPI under "end_of_life_os". The filter
 * method handles only the OS_NAME column. It maps each search code to a top-level key of that JSON
 * and combines one criteria per key: OR for "equal", AND for any other comparator.
 * getWindowsEoLSystemsCriteria turns one key's entries into OS name and service pack comparisons.
 * Both methods return null on any exception.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.api.CommonUpdatesAPI;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter handler for systems running Windows versions that have reached end of life.
 */

public class EolSystemsViewFilterHandler implements DCViewFilterHandler{

	@Override
	public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		return "";
	}

	@Override
	public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {

		// Criteria remains null when the column is not OS_NAME or no search values are given.
		Criteria criteria = null;
		JSONObject columnDetails = new JSONObject();
		try{
		String columnID = dcViewFilterCriteria.getColumnID().toString();
		if (columnID != null && columnID != "") {
			columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
			}
		String columnAlias = PatchFilterUtil.getInstance().getColumnAliasName(columnDetails);
		if(columnAlias != null && columnAlias != "") {
			String comparator = dcViewFilterCriteria.getComparator();
			List searchValue = dcViewFilterCriteria.getSearchValue();
			String tableAlias = columnDetails.get("tableName").toString();
			// The anonymous map translates the codes "0", "1" and "2" into keys of the end-of-life
			// JSON. An unknown code maps to null, which makes key.equalsIgnoreCase throw inside
			// the helper, so that call returns null.
			HashMap<String, String> criteriaHashMap = new HashMap<String, String>() {{
			put("0", "windows_10"); put("1", "legacy"); put("2", "windows_11");}};
			if(("OS_NAME").equalsIgnoreCase((String) columnDetails.get("columnName")) ) {
			// For "equal", each selected group widens the match. For other comparators each
			// group's exclusion must hold, so "not equal" with codes 0 and 1 keeps only machines
			// outside both groups.
			if(comparator.equalsIgnoreCase("equal")){
				for(Object search: searchValue){
					if(criteria == null){
						criteria = getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),tableAlias,true);
					}
					else{
					    criteria =  criteria.or(getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),tableAlias,true));
					}
				}
			}
			else{
				for(Object search : searchValue){
					if(criteria == null){
						criteria = getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),tableAlias,false);
					}
					else{
						criteria =  criteria.and(getWindowsEoLSystemsCriteria(criteriaHashMap.get(search),tableAlias,false));
					}
				}
			}
		}
		}
		}catch (Exception e){
			// Any failure discards the partial criteria instead of returning it.
			return null;
		}
		return criteria;
	}


	/**
	 * A true comparator builds an inclusion match and false builds its negation. For "legacy", the
	 * JSON object's arrays are flattened into one OS name list tested with IN or NOT IN. For other
	 * keys, each array entry pairs a service pack with a list of editions.
	 */
	public static Criteria getWindowsEoLSystemsCriteria(String key,String tableAlias,boolean comparator) {
		try{
			CommonUpdatesAPI commonUpdatesAPI = ApiFactoryProvider.getCommonUpdatesAPI();
			Criteria criteria = null;
			int spComparator;
			int editionComparator;

			if(comparator){
				spComparator = QueryConstants.EQUAL;
				editionComparator = QueryConstants.IN;
			}
			else{
				spComparator = QueryConstants.NOT_EQUAL;
				editionComparator = QueryConstants.NOT_IN;
			}
			if(key.equalsIgnoreCase("legacy")){
				// The legacy object maps arbitrary names to arrays of OS names; only the array
				// values are used, and an empty result leaves criteria null.
				JSONObject legacy = (JSONObject) new JSONObject(commonUpdatesAPI.getValue("end_of_life_os")).get("legacy");
				ArrayList<String> osList = new ArrayList<>();
				 legacy.keySet().forEach(keyStr ->{
					 JSONArray keyvalue = (JSONArray) legacy.get(keyStr);
					 for (int i=0; i< keyvalue.length(); i++){
						 osList.add(keyvalue.get(i).toString());
					 }
				 });

				 if(!osList.isEmpty()){
					 criteria = new Criteria(Column.getColumn(tableAlias,"OS_NAME"), osList.toArray(),editionComparator);
				 }
			}
			else{
				JSONArray jsonArray = (JSONArray) new JSONObject(commonUpdatesAPI.getValue("end_of_life_os")).get(key);
				for (int i=0; i< jsonArray.length(); i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String servicePack = jsonObject.getString("service_pack");
					JSONArray editions = jsonObject.getJSONArray("editions");
					Criteria servicePackCriteria = new Criteria(Column.getColumn(tableAlias, "SERVICE_PACK"),servicePack,spComparator);
					ArrayList<String> editionList = new ArrayList<>();
					for(int j=0; j< editions.length(); j++) {
						editionList.add(editions.getString(j));
					}
					Criteria editionCriteria = new Criteria(Column.getColumn(tableAlias, "OS_NAME"),editionList.toArray(new String[0]),editionComparator);
					// The negation follows De Morgan: an entry "SERVICE_PACK = sp AND OS_NAME IN
					// editions" becomes "SERVICE_PACK != sp OR OS_NAME NOT IN editions", and
					// entries are then ANDed instead of ORed. With two entries A and B, inclusion
					// gives A OR B and exclusion gives NOT A AND NOT B.
					if(!comparator){
						if(criteria==null){
							criteria = servicePackCriteria.or(editionCriteria);
						}
						else{
							criteria = criteria.and(servicePackCriteria.or(editionCriteria));
						}
					}
					if(comparator){
						if(criteria==null){
							criteria = servicePackCriteria.and(editionCriteria);
						}
						else{
							criteria = criteria.or(servicePackCriteria.and(editionCriteria));
						}
					}
				}
			}
			return criteria;
		} catch (Exception ex) {
			// A missing configuration key, a malformed entry or a null key all end here with null.
			return null;
		}
	}
}

/*
 * Maps an extensible single sign-on policy between a submitted JSON form and database rows, and
 * copies such a policy when its configuration is cloned. Saving goes through dynaFormToDO: after
 * the parent class fills the base rows, the stored relation rows of an already saved item are
 * deleted. Then each denied app group id and each host-or-URL string gets a fresh
 * ExtensibleSSOPolicyRelation row paired with a child row. Host and URL strings live in a shared
 * details table, where getHostsAndUrlsDetails reuses matching rows and creates rows only for
 * unseen values. Cloning copies the policy row and pairs relation rows with child rows by
 * position.
 */
package com.me.mdm.webclient.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the parent's insertClonedConfigDataItem, cloneRow and dynaFormToDO for the base rows
 * and adds the policy's child tables on top.
 */
public class MDMExtensibleSSOPolicyFormBean extends MDMDefaultFormBean 
{

	/**
	 * Form key whose JSON array holds numeric app group ids to deny; entries are read with
	 * optLong, so a non-numeric entry becomes 0.
	 */
	private final String DENIED_APP_GROUP_IDS = "DENIED_APP_GROUP_IDS";
	/**
	 * Form key whose JSON array holds host and URL strings; every entry must be a string or the
	 * cast in getHostsAndUrlsDetails throws.
	 */
	private final String HOSTS_AND_URLS = "HOSTS_AND_URLS";

    /**
     * Builds the copy in cloneConfigDO in three steps. First the config data item is cloned via
     * the parent. Then the policy row is cloned, with the policy id column name passed to
     * cloneRow, and linked to the new item. Last, one relation row plus one child row is added per
     * denied app group and per host entry.
     */
    @Override
    public void cloneConfigDO(Integer configID, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        Row clonedConfigDataItemRow = super.insertClonedConfigDataItem(configID, configDOFromDB, cloneConfigDO);

        Row referencedExtensibleSSOPolicyRow = configDOFromDB.getFirstRow("ExtensibleSSOPolicy");
        Row clonedExtensibleSSOPolicyRow = new Row("ExtensibleSSOPolicy");
        super.cloneRow(referencedExtensibleSSOPolicyRow, clonedExtensibleSSOPolicyRow, "EXTENSIBLE_SSO_POLICY_ID");
        clonedExtensibleSSOPolicyRow.set("CONFIG_DATA_ITEM_ID", clonedConfigDataItemRow.get("CONFIG_DATA_ITEM_ID"));
        cloneConfigDO.addRow(clonedExtensibleSSOPolicyRow);

        // One iterator over all source relation rows is shared by both loops below, so pairing is
        // by position. The denied-bundle rows consume the first relation rows and the host rows
        // take the rest, which needs the source relation rows to come back in that order.
        Iterator extensibleSSOPolicyRelationRows = configDOFromDB.getRows("ExtensibleSSOPolicyRelation");
        Object clonedExtensibleSSOPolicyId = clonedExtensibleSSOPolicyRow.get("EXTENSIBLE_SSO_POLICY_ID");

    	Iterator extensibleSSODeniedBundleIdentifiersRows = configDOFromDB.getRows("ExtensibleSSODeniedBundleIdentifiers");
        while(extensibleSSODeniedBundleIdentifiersRows.hasNext())
        {
        	// The relation row is cloned first so the child can copy the new relation id from it;
        	// the source child's own relation id is not read.
        	Row clonedExtensibleSSOPolicyRelationRow = getClonedExtenibleSSOPolicyRelation((Row)extensibleSSOPolicyRelationRows.next(), clonedExtensibleSSOPolicyId);
        	
        	Row referencedExtensibleSSODeniedBundleIdentifierRow = (Row)extensibleSSODeniedBundleIdentifiersRows.next();
        	Row clonedExtensibleSSODeniedBundleIdentifierRow = new Row("ExtensibleSSODeniedBundleIdentifiers");
        	clonedExtensibleSSODeniedBundleIdentifierRow.set("EXTENSIBLE_SSO_POLICY_ID", clonedExtensibleSSOPolicyId);
        	clonedExtensibleSSODeniedBundleIdentifierRow.set("EXTENSIBLE_SSO_POLICY_RELATION_ID", clonedExtensibleSSOPolicyRelationRow.get("EXTENSIBLE_SSO_POLICY_RELATION_ID"));
        	clonedExtensibleSSODeniedBundleIdentifierRow.set("APP_GROUP_ID",referencedExtensibleSSODeniedBundleIdentifierRow.get("APP_GROUP_ID"));
        	
        	cloneConfigDO.addRow(clonedExtensibleSSOPolicyRelationRow);
        	cloneConfigDO.addRow(clonedExtensibleSSODeniedBundleIdentifierRow);
        }
        
    	Iterator extensibleSSOHostsAndUrlsRows = configDOFromDB.getRows("ExtensibleSSOHostsAndUrls");
        while(extensibleSSOHostsAndUrlsRows.hasNext())
        {
        	Row clonedExtensibleSSOPolicyRelationRow = getClonedExtenibleSSOPolicyRelation((Row)extensibleSSOPolicyRelationRows.next(), clonedExtensibleSSOPolicyId);
        	
        	Row referencedExtensibleSSOHostsAndUrlsRow = (Row)extensibleSSOHostsAndUrlsRows.next();
        	Row clonedExtensibleSSOHostsAndUrlsRow = new Row("ExtensibleSSOHostsAndUrls");
        	clonedExtensibleSSOHostsAndUrlsRow.set("EXTENSIBLE_SSO_POLICY_ID", clonedExtensibleSSOPolicyId);
        	clonedExtensibleSSOHostsAndUrlsRow.set("EXTENSIBLE_SSO_POLICY_RELATION_ID", clonedExtensibleSSOPolicyRelationRow.get("EXTENSIBLE_SSO_POLICY_RELATION_ID"));
        	// The details row is shared, so the copy points at the same HOSTS_AND_URLS_ID instead
        	// of duplicating the string.
        	clonedExtensibleSSOHostsAndUrlsRow.set("HOSTS_AND_URLS_ID",referencedExtensibleSSOHostsAndUrlsRow.get("HOSTS_AND_URLS_ID"));
        	
        	cloneConfigDO.addRow(clonedExtensibleSSOPolicyRelationRow);
        	cloneConfigDO.addRow(clonedExtensibleSSOHostsAndUrlsRow);
        }
    }

	/**
	 * Copies one relation row via cloneRow, naming the relation id column, and repoints it at the
	 * cloned policy; the caller adds it to the data object.
	 */
	private Row getClonedExtenibleSSOPolicyRelation(Row referencedExtensibleSSOPolicyRelationRow, Object clonedExtensibleSSOPolicyId)
	{
		Row clonedExtensibleSSOPolicyRelationRow = new Row("ExtensibleSSOPolicyRelation");
		super.cloneRow(referencedExtensibleSSOPolicyRelationRow, clonedExtensibleSSOPolicyRelationRow, "EXTENSIBLE_SSO_POLICY_RELATION_ID");
        clonedExtensibleSSOPolicyRelationRow.set("EXTENSIBLE_SSO_POLICY_ID", clonedExtensibleSSOPolicyId);
		return clonedExtensibleSSOPolicyRelationRow;
	}

    /**
     * Only the first form in dynaActionForm is read. Any exception, including ones from the parent
     * call, is rethrown as SyMException with code 1.
     */
    @Override
    public void dynaFormToDO(JSONObject multipleConfigForm, JSONObject[] dynaActionForm, DataObject dataObject) throws SyMException {
        try {
            super.dynaFormToDO(multipleConfigForm, dynaActionForm, dataObject);
            
            JSONObject form = dynaActionForm[0];
            // optLong yields 0 when the key is absent, so only an already saved item (id above 0)
            // has its stored relations deleted before the form's arrays are added again.
            Long configDataItemId = multipleConfigForm.optLong("CONFIG_DATA_ITEM_ID");
            if(configDataItemId > 0L)
            {
            	// String.valueOf then Long.valueOf accepts whatever numeric type the column holds;
            	// an Integer 42, for example, becomes Long 42.
            	Long extensibleSSOPolicyId = Long.valueOf(String.valueOf(dataObject.getFirstRow("ExtensibleSSOPolicy").get("EXTENSIBLE_SSO_POLICY_ID")));
            	deleteExtensibleSSOPolicyRelationByExtensibleSSOPolicyId(extensibleSSOPolicyId);
            }
            
            addExtensibleSSODeniedBundleIdentifiersToDO(form.optJSONArray(DENIED_APP_GROUP_IDS), dataObject);
            addExtensibleSSOHostsAndUrlsToDO(form.optJSONArray(HOSTS_AND_URLS), dataObject);

        } catch (Exception e) {
            throw new SyMException(1, e);
        }
    }

	/**
	 * Works on the stored table via MDMDBUtil, not on dataObject, matching every relation row
	 * whose EXTENSIBLE_SSO_POLICY_ID equals the given id.
	 */
	private void deleteExtensibleSSOPolicyRelationByExtensibleSSOPolicyId(long extensibleSSOPolicyId) throws Exception
	{
		MDMDBUtil.deleteRows("ExtensibleSSOPolicyRelation", new Object[][] { { "EXTENSIBLE_SSO_POLICY_ID", extensibleSSOPolicyId } });
	}
	
	/**
	 * Adds one relation row and one denied-bundle row per array entry, in array order; an empty
	 * array adds nothing. Both rows carry the policy id read from the data object's first
	 * ExtensibleSSOPolicy row.
	 */
	private void addExtensibleSSODeniedBundleIdentifiersToDO(JSONArray deniedBundleIdentifiers, DataObject dataObject) throws Exception 
	{
		Object extensibleSSOPolicyId = dataObject.getFirstRow("ExtensibleSSOPolicy").get("EXTENSIBLE_SSO_POLICY_ID");
		for (int i = 0; i <deniedBundleIdentifiers.length(); i++) 
		{
			Row extensibleSSOPolicyRelationRow = new Row("ExtensibleSSOPolicyRelation");
			extensibleSSOPolicyRelationRow.set("EXTENSIBLE_SSO_POLICY_ID", extensibleSSOPolicyId);
			
			Row extensibleSSODeniedBundleIdentifiersRow = new Row("ExtensibleSSODeniedBundleIdentifiers");
			extensibleSSODeniedBundleIdentifiersRow.set("EXTENSIBLE_SSO_POLICY_ID", extensibleSSOPolicyId);
			// The id is copied from the just-built relation row, so each child is tied to its own
			// relation row within the same data object.
			extensibleSSODeniedBundleIdentifiersRow.set("EXTENSIBLE_SSO_POLICY_RELATION_ID", extensibleSSOPolicyRelationRow.get("EXTENSIBLE_SSO_POLICY_RELATION_ID"));
			extensibleSSODeniedBundleIdentifiersRow.set("APP_GROUP_ID", Long.valueOf(deniedBundleIdentifiers.optLong(i)));
			
			dataObject.addRow(extensibleSSOPolicyRelationRow);
			dataObject.addRow(extensibleSSODeniedBundleIdentifiersRow);
		}
	}
	
	/**
	 * Walks the input positions but uses the resolved details rows, which come back matched first
	 * and new second rather than in input order. The relation at position i therefore need not
	 * hold the i-th input string.
	 */
	private void addExtensibleSSOHostsAndUrlsToDO(JSONArray hostsAndUrls, DataObject dataObject) throws Exception 
	{
		Object extensibleSSOPolicyId = dataObject.getFirstRow("ExtensibleSSOPolicy").get("EXTENSIBLE_SSO_POLICY_ID");
		Row[] hostsAndUrlsDetailsIDs = getHostsAndUrlsDetails(hostsAndUrls, dataObject);
		
		for (int i = 0; i <hostsAndUrls.length(); i++) 
		{
			// Duplicate entries leave unused trailing slots
			if (hostsAndUrlsDetailsIDs[i] == null)
			{
				continue;
			}
			Row extensibleSSOPolicyRelationRow = new Row("ExtensibleSSOPolicyRelation");
			extensibleSSOPolicyRelationRow.set("EXTENSIBLE_SSO_POLICY_ID", extensibleSSOPolicyId);
			
			Row extensibleSSOHostsAndUrlsRow = new Row("ExtensibleSSOHostsAndUrls");
			extensibleSSOHostsAndUrlsRow.set("EXTENSIBLE_SSO_POLICY_ID", extensibleSSOPolicyId);
			extensibleSSOHostsAndUrlsRow.set("EXTENSIBLE_SSO_POLICY_RELATION_ID", extensibleSSOPolicyRelationRow.get("EXTENSIBLE_SSO_POLICY_RELATION_ID"));
			extensibleSSOHostsAndUrlsRow.set("HOSTS_AND_URLS_ID", hostsAndUrlsDetailsIDs[i].get("HOSTS_AND_URLS_ID"));
			
			dataObject.addRow(extensibleSSOPolicyRelationRow);
			dataObject.addRow(extensibleSSOHostsAndUrlsRow);
		}
	}

	/**
	 * Resolves each distinct string to one details row. For example, input [a.com, b.com, a.com]
	 * with a.com already stored gives a set of two values and an array of three slots. Slot 0
	 * holds the stored a.com row, slot 1 a new b.com row, and slot 2 stays null.
	 */
	private Row[] getHostsAndUrlsDetails(JSONArray hostsAndUrlsArray, DataObject dataObject) throws Exception 
	{
		Set<String> hostsAndUrlsSet = JSONUtil.convertJSONArrayToList(hostsAndUrlsArray).stream()
		.map(String.class::cast) // stream<String>
		.collect(Collectors.toSet()); // set<String>
		Row[] hostsAndUrlsDetailsRows = new Row[hostsAndUrlsArray.length()];
		int hostsAndUrlsDetailsRowsIndex = 0;
		
		// Get existing HOSTS_AND_URLS id based on values
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ExtensibleSSOHostsAndUrlsDetails")); // select from ExtensibleSSOHostsAndUrlsDetails
		selectQuery.addSelectColumn(new Column("ExtensibleSSOHostsAndUrlsDetails", "*")); // select *
		Criteria hostUrlMatchCriteria = new Criteria(new Column("ExtensibleSSOHostsAndUrlsDetails", "HOSTS_AND_URLS"), hostsAndUrlsSet.toArray(), QueryConstants.IN); // where ExtensibleSSOHostsAndUrlsDetails.HOSTS_AND_URLS IN hostsAndUrlsSet
		selectQuery.setCriteria(hostUrlMatchCriteria); // add where condition
		Iterator hostsAndUrlsDetailsIterator = MDMUtil.getPersistence().get(selectQuery).getRows("ExtensibleSSOHostsAndUrlsDetails"); // execute the query
		while (hostsAndUrlsDetailsIterator.hasNext()) 
		{
			Row hostAndUrlsDetailsRow = (Row)hostsAndUrlsDetailsIterator.next();
			hostsAndUrlsDetailsRows[hostsAndUrlsDetailsRowsIndex] = hostAndUrlsDetailsRow;
			hostsAndUrlsDetailsRowsIndex++;
			// Removing matched values leaves in the set only the strings that still need a new
			// row.
			hostsAndUrlsSet.remove((String)hostAndUrlsDetailsRow.get("HOSTS_AND_URLS"));
		}

		// Create new HOSTS_AND_URLS from hostsAndUrlsArray then add to ExtensibleSSOHostsAndUrlsDetails
		for(String hostsAndUrls : hostsAndUrlsSet) 
		{
			Row hostAndUrlsDetailsRow = new Row("ExtensibleSSOHostsAndUrlsDetails");
			hostAndUrlsDetailsRow.set("HOSTS_AND_URLS", hostsAndUrls);
			// New details rows go into dataObject so they are saved together with the rest of the
			// form's rows.
			dataObject.addRow(hostAndUrlsDetailsRow);
			hostsAndUrlsDetailsRows[hostsAndUrlsDetailsRowsIndex] = hostAndUrlsDetailsRow;
			hostsAndUrlsDetailsRowsIndex++;
		}
		
		return hostsAndUrlsDetailsRows;
	}
}

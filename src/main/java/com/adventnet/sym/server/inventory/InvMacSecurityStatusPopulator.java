/*
 * Keeps the InvMacFileVaultStatus and InvMacFirewallStatus tables in step with what a Mac agent
 * reports for one computer. The two static methods read property values from a WMI-style data
 * object through InvWMIDataHandler. They look up the computer's stored row and write straight to
 * the database through DataAccess, adding a row when none exists and updating it when a compared
 * value differs. The instance methods take JSON inventory instead, either a full array or a diff
 * keyed "0", "1" and "2", and stage rows in the add and update data objects of the shared
 * populator. They need setInventoryBasePopulator to have been called first.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvMacSecurityStatusPopulator {
	static String className = InvMacSecurityStatusPopulator.class.getName();
	/**
	 * Shared by the static and instance methods; every message in this class is logged at FINE, so
	 * it appears only when that level is enabled.
	 */
	static Logger logger = Logger.getLogger(className);
	/**
	 * Source of the resource ID, computer name, customer ID and the add and update data objects
	 * used by every instance method. It stays null until setInventoryBasePopulator runs, and any
	 * instance method called before then throws NullPointerException on its first use.
	 */
	private InventoryBasePopulator inventoryBasePopulator = null;
	
	public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator){
		// The field is assigned only while it is still null, so once a non-null populator is
		// stored, later calls with another populator are ignored and the instance keeps staging
		// rows through the first one.
		if (this.inventoryBasePopulator == null) {
			this.inventoryBasePopulator = inventoryBasePopulator;
		}
	}
	

	/**
	 * Syncs FileVault status for resID from the WMI data. Each instance index that
	 * InvWMIDataHandler reports for the FileVault class gets one pass, reading six string
	 * properties at sub-index 0. The add or update is decided and written inside the loop, so each
	 * pass can reach the database.
	 */
	public static void populateMacFileVaultStatus(Long resID, DataObject wmidataDO) throws DataAccessException {		
		
		// An empty index list means the loop never runs, so nothing is read or written for this
		// computer.
		List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO, InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID);
		boolean modified = false;
		// A row with only COMPUTER_ID set is the template that DataAccess.get uses to fetch what
		// is already stored for this computer.
		Row invMacFileVaultStatusRow = new Row("InvMacFileVaultStatus");
		invMacFileVaultStatusRow.set("COMPUTER_ID", resID);
		DataObject dObj = DataAccess.get("InvMacFileVaultStatus", invMacFileVaultStatusRow);
		// A null result is swapped for an empty data object, so the isEmpty checks below can
		// choose the add path without a null test.
		if(dObj == null){
			dObj = DataAccess.constructDataObject();
		} 
		for(int i=0; i<indexList.size(); i++){
			String fileVaultName = InvWMIDataHandler.getPropertyValueFromWMIData(
                    InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID, wmidataDO,
                    InvSecurityConstants.MAC_FILEVAULT_NAME_PROPERTY, indexList.get(i), 0);
			String status = InvWMIDataHandler.getPropertyValueFromWMIData(
                    InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID, wmidataDO,
                    InvSecurityConstants.MAC_FILEVAULT_STATUS_PROPERTY, indexList.get(i), 0);
			String hasPrivateKey = InvWMIDataHandler.getPropertyValueFromWMIData( InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID, wmidataDO, InvSecurityConstants.MAC_FILEVAULT_HAS_PRIVATE_KEY_PROPERTY, indexList.get(i), 0);
     
			String hasInstitutionalKey=InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID,wmidataDO,InvSecurityConstants.MAC_FILEVAULT_HAS_INSTITUTE_KEY_PROPERTY,indexList.get(i),0);
			String authUsers=InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID,wmidataDO,InvSecurityConstants.MAC_FILEVAULT_AUTH_USERS_PROPERTY,indexList.get(i),0);
			String supportAuthRestart=InvWMIDataHandler.getPropertyValueFromWMIData(InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID,wmidataDO,InvSecurityConstants.MAC_FILEVAULT_AUTH_RESTART_PROPERTY,indexList.get(i),0);
			// Empty means no row is stored for the computer, so a fresh row is built with every
			// property, including any that came back null.
			if(dObj.isEmpty()){
				invMacFileVaultStatusRow = new Row("InvMacFileVaultStatus");
				invMacFileVaultStatusRow.set("COMPUTER_ID", resID);
				invMacFileVaultStatusRow.set("FILEVAULT_NAME", fileVaultName);
				invMacFileVaultStatusRow.set("FILEVAULT_STATUS", status);
				invMacFileVaultStatusRow.set("HAS_PRIVATE_KEY", hasPrivateKey);
				invMacFileVaultStatusRow.set("HAS_INSTITUTIONAL_KEY",hasInstitutionalKey);
				invMacFileVaultStatusRow.set("AUTHENTICATED_USERS", authUsers);    //Authenticated_User is added 
				invMacFileVaultStatusRow.set("SUPPORT_AUTH_RESTART",supportAuthRestart);
			}
			else{
				// One InvMacFileVaultStatus row is taken from the fetched data object, and each of
				// its columns is compared with the incoming value below.
				invMacFileVaultStatusRow = dObj.getRow("InvMacFileVaultStatus");        //If InvMacFileVaultStatus contains some data
				// This rule holds for all six checks. Comparison ignores case, so an incoming "On"
				// against a stored "on" counts as unchanged. A null incoming value is skipped, so
				// the stored column keeps its value.
				if (fileVaultName != null && !fileVaultName.equalsIgnoreCase((String) invMacFileVaultStatusRow.get("FILEVAULT_NAME"))) { //Filevault name is changed 
					invMacFileVaultStatusRow.set("FILEVAULT_NAME", fileVaultName);
					// modified is declared outside the loop, so once one pass finds a change, the
					// flag stays true on every pass after it.
					modified = true;
				}
				if (status != null && !status.equalsIgnoreCase((String) invMacFileVaultStatusRow.get("FILEVAULT_STATUS"))) {     //Filevault status is changed
					invMacFileVaultStatusRow.set("FILEVAULT_STATUS", status);
					modified = true;
				}
				if (hasPrivateKey != null && !hasPrivateKey.equalsIgnoreCase((String) invMacFileVaultStatusRow.get("HAS_PRIVATE_KEY"))) {    //Private key is different
					invMacFileVaultStatusRow.set("HAS_PRIVATE_KEY", hasPrivateKey);
					modified = true;
				}
				if(hasInstitutionalKey!=null && !hasInstitutionalKey.equalsIgnoreCase((String)invMacFileVaultStatusRow.get("HAS_INSTITUTIONAL_KEY"))){     //Institution Key changed
					invMacFileVaultStatusRow.set("HAS_INSTITUTIONAL_KEY",hasInstitutionalKey);
					modified = true;
				}
				if(supportAuthRestart!=null && !supportAuthRestart.equalsIgnoreCase((String)invMacFileVaultStatusRow.get("SUPPORT_AUTH_RESTART"))){    //Support Auth Restart is changed
					invMacFileVaultStatusRow.set("SUPPORT_AUTH_RESTART",supportAuthRestart);
					modified = true;
				}	
				if(authUsers!=null && !authUsers.equalsIgnoreCase((String)invMacFileVaultStatusRow.get("AUTHENTICATED_USERS"))){    //Authenticated_User is changed
					invMacFileVaultStatusRow.set("AUTHENTICATED_USERS",authUsers);
					modified = true;
				}
			}
		
			// On the add path the new row is put into dObj before DataAccess.add. dObj then
			// carries that row, and later passes compare against it.
			if(dObj.isEmpty()){
				dObj.addRow(invMacFileVaultStatusRow);
				logger.log(Level.FINE, "Populating Mac Filevault Status: " + dObj);
				DataAccess.add(dObj);
			}
			else if(modified){
				dObj.updateRow(invMacFileVaultStatusRow);
				logger.log(Level.FINE, "Updating Mac Filevault Status: " + dObj);
				DataAccess.update(dObj);
			}
		}
	}

	/**
	 * Uses the same lookup-then-add-or-update scheme as the static FileVault method, but for a
	 * name and three integer columns. The write happens once, after the loop, using the row left
	 * by the last pass.
	 */
	public static void populateMacFirewallStatus(Long resID, DataObject wmidataDO) throws DataAccessException {
		
		List<Integer> indexList = InvWMIDataHandler.getClassIDIndexes(wmidataDO, InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID);

		boolean modified = false;
		Row invMacFirewallStatusRow = new Row("InvMacFirewallStatus");
		invMacFirewallStatusRow.set("COMPUTER_ID", resID);
		DataObject dObj = DataAccess.get("InvMacFirewallStatus", invMacFirewallStatusRow);
		if(dObj == null){
			dObj = DataAccess.constructDataObject();
		} 
		
		for(int i=0; i<indexList.size(); i++){
			String firewallName = InvWMIDataHandler.getPropertyValueFromWMIData(
                    InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID, wmidataDO,
                    InvSecurityConstants.MAC_FIREWALL_NAME_PROPERTY, indexList.get(i), 0);
			String globalState = InvWMIDataHandler.getPropertyValueFromWMIData(
                    InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID, wmidataDO,
                    InvSecurityConstants.MAC_FIREWALL_GLOBAL_STATE_PROPERTY, indexList.get(i), 0);
			String stealthEnabled = InvWMIDataHandler.getPropertyValueFromWMIData(
                    InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID, wmidataDO,
                    InvSecurityConstants.MAC_FIREWALL_STEALTH_PROPERTY, indexList.get(i), 0);
			String allowDownload = InvWMIDataHandler.getPropertyValueFromWMIData(
                    InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID, wmidataDO,
                    InvSecurityConstants.MAC_FIREWALL_DOWNLOAD_SIGNED_PROPERTY, indexList.get(i), 0);

			// With nothing stored, each pass builds a new row and replaces the one from the
			// previous pass, so only the last instance's values are written.
			if(dObj.isEmpty()){
				invMacFirewallStatusRow = new Row("InvMacFirewallStatus");
				invMacFirewallStatusRow.set("COMPUTER_ID", resID);
				invMacFirewallStatusRow.set("FIREWALL_NAME", firewallName);
				// The numeric properties arrive as strings. A null becomes -1 and text such as "1"
				// becomes 1. Non-numeric text makes Integer.parseInt throw NumberFormatException
				// before anything is written, because the write comes after the loop.
				invMacFirewallStatusRow.set("GLOBAL_STATE", globalState == null ? -1 : Integer.parseInt(globalState));
				invMacFirewallStatusRow.set("STEALTH_ENABLED", stealthEnabled == null ? -1 : Integer.parseInt(stealthEnabled));
				invMacFirewallStatusRow.set("ALLOW_DOWNLOAD_SIGNED", allowDownload == null ? -1 : Integer.parseInt(allowDownload));
			}
			else{
				invMacFirewallStatusRow = dObj.getRow("InvMacFirewallStatus");
				// The name follows the FileVault rule: case is ignored, and a null incoming name
				// leaves the stored one as it is.
				if (firewallName != null && !firewallName.equalsIgnoreCase((String) invMacFirewallStatusRow.get("FIREWALL_NAME"))) {
					invMacFirewallStatusRow.set("FIREWALL_NAME", firewallName);
					modified = true;
				}
				// Unlike the name check, a missing value is not skipped: it becomes -1 and
				// overwrites the stored number. Integer.equals is true only if the stored value is
				// also an Integer with the same number.
				Integer gState = globalState == null ? -1 : Integer.parseInt(globalState);
				if (!gState.equals(invMacFirewallStatusRow.get("GLOBAL_STATE"))) {
					invMacFirewallStatusRow.set("GLOBAL_STATE", gState);
					modified = true;
				}
				Integer sEnabled = stealthEnabled == null ? -1 : Integer.parseInt(stealthEnabled);
				if (!sEnabled.equals(invMacFirewallStatusRow.get("STEALTH_ENABLED"))) {
					invMacFirewallStatusRow.set("STEALTH_ENABLED", sEnabled);
					modified = true;
				}
				Integer aDownload = allowDownload == null ? -1 : Integer.parseInt(allowDownload);
				if (!aDownload.equals(invMacFirewallStatusRow.get("ALLOW_DOWNLOAD_SIGNED"))) {
					invMacFirewallStatusRow.set("ALLOW_DOWNLOAD_SIGNED", aDownload);
					modified = true;
				}
			}
		
		}
		
		// Runs once after the loop. An empty dObj gets the last built row added; otherwise dObj is
		// updated only if some pass set modified.
		if(dObj.isEmpty()){
			dObj.addRow(invMacFirewallStatusRow);
			logger.log(Level.FINE, "Populating Mac Firewall Status: " + dObj);
			DataAccess.add(dObj);
		}
		else if(modified){
			dObj.updateRow(invMacFirewallStatusRow);
			logger.log(Level.FINE, "Updating Mac Firewall Status: " + dObj);
			DataAccess.update(dObj);
		}
	}
	
	
	/**
     * Populate MAC firewall status data
     *
     * @param inventoryData
     * @param isDiffData
     * @throws DataAccessException
     * @throws JSONException
     */
    public void populateMacFirewallStatus(final JSONObject inventoryData, final boolean isDiffData) throws DataAccessException, JSONException, Exception {
        // The flag chooses the diff handler. Otherwise the JSON is read as a full snapshot, and if
        // it has no key for the firewall class, nothing is done.
        if (isDiffData) {
            populateDiffMacFirewallStatus(inventoryData);
        } else if (inventoryData.has(InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID.toString())) {
        	// getJSONArray throws JSONException when the value under the class key is not a JSON
        	// array.
        	JSONArray macFirewallStatusArray = inventoryData.getJSONArray(InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID.toString());
        	if (macFirewallStatusArray != null) {//Checking if the array is null
        		int size = macFirewallStatusArray.length();
        		// This computer's stored firewall rows are fetched and merged into the shared
        		// update data object before the loop, so the name lookup below can find them.
        		DataObject macFirewallStatusDO = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
				if (macFirewallStatusDO != null) {
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(macFirewallStatusDO);
				}
        		// Each entry becomes one row: a name match in the update data object is updated
        		// when it differs, and an entry with no match is added. This method deletes no
        		// rows, even for stored firewalls that are missing from the array.
        		for (int i = 0; i < size; i++) {
        			JSONObject macFirewallStatusData = macFirewallStatusArray.getJSONObject(i);
        			if (macFirewallStatusData != null) { //checking if JSONObject is null
        				// optString returns "" rather than null for an absent name. The numeric
        				// keys are read with a null default, so an absent numeric key is stored
        				// as -1 by the fallbacks below.
        				String firewallName = macFirewallStatusData.optString(InvSecurityConstants.MAC_FIREWALL_NAME_PROPERTY
        						.toString());
        				String globalState = macFirewallStatusData.optString(InvSecurityConstants.MAC_FIREWALL_GLOBAL_STATE_PROPERTY
        						.toString(), null);
        				String stealthEnabled = macFirewallStatusData.optString(InvSecurityConstants.MAC_FIREWALL_STEALTH_PROPERTY
        						.toString(), null);
        				String allowDownload = macFirewallStatusData.optString(InvSecurityConstants.MAC_FIREWALL_DOWNLOAD_SIGNED_PROPERTY
        						.toString(), null);

        				// The row is built in full, with the resource ID as COMPUTER_ID, before it
        				// is known whether it will be an add or an update.
        				Row invMacFirewallStatusRow = new Row("InvMacFirewallStatus");
        				invMacFirewallStatusRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
        				invMacFirewallStatusRow.set("FIREWALL_NAME", firewallName);
        				invMacFirewallStatusRow.set("GLOBAL_STATE", globalState == null ? -1 : Integer.parseInt(globalState));
        				invMacFirewallStatusRow.set("STEALTH_ENABLED", stealthEnabled == null ? -1 : Integer.parseInt(stealthEnabled));
        				invMacFirewallStatusRow.set("ALLOW_DOWNLOAD_SIGNED", allowDownload == null ? -1 : Integer.parseInt(allowDownload));
        			
        				// The lookup matches on FIREWALL_NAME alone, with no COMPUTER_ID term. A
        				// missing name is "" here, so it matches only a row whose name is also "".
        				Criteria criteria = new Criteria(Column.getColumn("InvMacFirewallStatus", "FIREWALL_NAME"), firewallName, QueryConstants.EQUAL);
        				Row rowInDB = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().
        				getRow("InvMacFirewallStatus", criteria);
        				if (rowInDB != null) {
        					// If the merged row equals the new one, nothing is staged, so an
        					// unchanged firewall adds no update.
        					if (!rowInDB.equals(invMacFirewallStatusRow)) {
        						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(invMacFirewallStatusRow);

        					}
        				} else 
        					inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(invMacFirewallStatusRow);
        			}
        		}
        	}
        }
    }

    /**
     * Handling MAC firewall Status Diff data
     *
     * @param inventoryData
     * @throws Exception
     */
    public void populateDiffMacFirewallStatus(final JSONObject inventoryData) throws Exception {
        // In diff data the class key holds an object of change lists rather than the array used by
        // full data. A missing key does nothing.
        if (inventoryData.has(InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID.toString())) {
            JSONObject firewallJSONObject = inventoryData.getJSONObject(InvSecurityConstants.MAC_FIREWALL_STATUS_CLASS_ID.toString());

            // Additions are handled first, then removals, then updates. Each of the three keys is
            // optional and handled on its own.
            if (firewallJSONObject.has("0")) { // added_object
            	JSONArray addedObjArray = firewallJSONObject.getJSONArray("0");
				int n = addedObjArray.length();
				// Each entry goes to addMacFirewallStatus. A non-object entry makes getJSONObject
				// throw JSONException, and the entries after it are not processed.
				for (int i = 0; i < n; i++) {
					JSONObject addedObject = addedObjArray.getJSONObject(i);
					addMacFirewallStatus(addedObject);
				}
            }
            if (firewallJSONObject.has("1")) { // removed_object
            	JSONArray removedObjArray = firewallJSONObject.getJSONArray("1");
            	int n = removedObjArray.length();
				for (int i = 0; i < n; i++) {
					JSONObject removedObject = removedObjArray.getJSONObject(i);
					deleteMacFirewallStatus(removedObject);
				}
            }

            if (firewallJSONObject.has("2")) { // updated_object
            	JSONArray updatedObjArray = firewallJSONObject.getJSONArray("2");				
            	int n = updatedObjArray.length();
				for (int i = 0; i < n; i++) {
					JSONObject updatedObj = updatedObjArray.getJSONObject(i);
					updateMacFirewallStatus(updatedObj);
				}
            }
        }
    }

    /**
     * Add MAC firewall Added_Objects
     *
     * @param firewallJSONObject
     * @throws DataAccessException
     * @throws JSONException
     */
    private void addMacFirewallStatus(final JSONObject firewallJSONObject) throws DataAccessException, JSONException {
    	// Reads the same four properties as the full path. A missing name becomes "", and missing
    	// numbers stay null until the -1 fallback below.
    	String firewallName = firewallJSONObject.optString(InvSecurityConstants.MAC_FIREWALL_NAME_PROPERTY
                .toString());
        String globalState = firewallJSONObject.optString(InvSecurityConstants.MAC_FIREWALL_GLOBAL_STATE_PROPERTY
                .toString(), null);
        String stealthEnabled = firewallJSONObject.optString(InvSecurityConstants.MAC_FIREWALL_STEALTH_PROPERTY
                .toString(), null);
        String allowDownload = firewallJSONObject.optString(InvSecurityConstants.MAC_FIREWALL_DOWNLOAD_SIGNED_PROPERTY
                .toString(), null);

        // The row goes straight to the add data object. No existing row of the same name is looked
        // up first, unlike in the full path.
        Row invMacFirewallStatusRow = new Row("InvMacFirewallStatus");
        invMacFirewallStatusRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
        invMacFirewallStatusRow.set("FIREWALL_NAME", firewallName);
        // As in the full path, an absent numeric property is stored as -1, and an empty one
        // throws NumberFormatException.
        invMacFirewallStatusRow.set("GLOBAL_STATE", globalState == null ? -1 : Integer.parseInt(globalState));
        invMacFirewallStatusRow.set("STEALTH_ENABLED", stealthEnabled == null ? -1 : Integer.parseInt(stealthEnabled));
        invMacFirewallStatusRow.set("ALLOW_DOWNLOAD_SIGNED", allowDownload == null ? -1 : Integer.parseInt(allowDownload));

        logger.log(Level.FINE, "Adding Mac firewall data: " + invMacFirewallStatusRow);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(invMacFirewallStatusRow);
    }

    /**
     * Deleting MAC firewall Removed_Objects
     *
     * @param firewallJSONObject
     * @throws DataAccessException
     * @throws JSONException
     */
    private void deleteMacFirewallStatus(final JSONObject firewallJSONObject) throws DataAccessException, JSONException {
        // Unlike optString, get throws JSONException when the name key is missing, so each removed
        // entry must carry a name. toString turns a non-string name into text.
        String firewallName = firewallJSONObject.get(InvSecurityConstants.MAC_FIREWALL_NAME_PROPERTY.toString()).toString();
        // The delete is limited to this computer's resource ID and the named firewall. It is
        // applied to the update data object rather than run against the table here.
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvMacFirewallStatus", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("InvMacFirewallStatus", "FIREWALL_NAME"),
                firewallName, QueryConstants.EQUAL));

        logger.log(Level.FINE, "Deleting Mac firewall data: " + firewallName);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvMacFirewallStatus", deleteCriteria);
    }

    /**
     * Updating MAC firewall Status Updated objects
     *
     * @param firewallJSONObject
     * @throws DataAccessException
     * @throws JSONException
     */
    private void updateMacFirewallStatus(final JSONObject firewallJSONObject) throws DataAccessException, JSONException {
        // A missing name becomes "" and missing numbers become -1 below. No value is carried over
        // from the stored row, so a partial entry overwrites the columns it leaves out.
        String firewallName = firewallJSONObject.optString(InvSecurityConstants.MAC_FIREWALL_NAME_PROPERTY.toString());
        String globalState = firewallJSONObject.optString(InvSecurityConstants.MAC_FIREWALL_GLOBAL_STATE_PROPERTY.toString(), null);
        String stealthEnabled = firewallJSONObject.optString(InvSecurityConstants.MAC_FIREWALL_STEALTH_PROPERTY.toString(), null);
        String allowDownload = firewallJSONObject.optString(InvSecurityConstants.MAC_FIREWALL_DOWNLOAD_SIGNED_PROPERTY.toString(), null);

        Criteria updateCriteria = new Criteria(Column.getColumn("InvMacFirewallStatus", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
        updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("InvMacFirewallStatus", "FIREWALL_NAME"), firewallName, QueryConstants.EQUAL));

        // The stored row for this computer and name is fetched and merged into the update data
        // object, so that data object holds it before updateRow is called.
        DataObject dObj = DataAccess.get("InvMacFirewallStatus", updateCriteria);
		inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dObj);
		
        // A complete row is rebuilt from the diff entry instead of editing the fetched one, so
        // every column takes the entry's value or its fallback.
        Row invMacFirewallStatusRow = new Row("InvMacFirewallStatus");
        invMacFirewallStatusRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
        invMacFirewallStatusRow.set("FIREWALL_NAME", firewallName);
        invMacFirewallStatusRow.set("GLOBAL_STATE", globalState == null ? -1 : Integer.parseInt(globalState));
        invMacFirewallStatusRow.set("STEALTH_ENABLED", stealthEnabled == null ? -1 : Integer.parseInt(stealthEnabled));
        invMacFirewallStatusRow.set("ALLOW_DOWNLOAD_SIGNED", allowDownload == null ? -1 : Integer.parseInt(allowDownload));

        logger.log(Level.FINE, "Updating Mac firewall data: " + invMacFirewallStatusRow);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(invMacFirewallStatusRow);
    }

    /**
     * Populate MAC filevault status data
     *
     * @param inventoryData
     * @param isDiffData
     * @throws DataAccessException
     * @throws JSONException
     */
    public void populateMacFileVaultStatus(final JSONObject inventoryData, final  boolean isDiffData) throws DataAccessException, JSONException, Exception {
        // Same routing as the firewall method: diff data goes to the diff handler, and a full
        // snapshot without the FileVault class key does nothing.
        if(isDiffData) {
            populateDiffMacFileVaultStatus(inventoryData);
        } else if (inventoryData.has(InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID.toString())) {
        	// getJSONArray throws JSONException when the value under the class key is not a JSON
        	// array.
        	JSONArray macFileVaultStatusArray = inventoryData.getJSONArray(InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID.toString());
        	if (macFileVaultStatusArray != null) { //checking the filevault array is null
        		int size = macFileVaultStatusArray.length();
				// This computer's stored FileVault rows are merged into the update data object
				// first, so the name lookup in the loop can find them.
				DataObject macFileVaultStatusDO = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
				if (macFileVaultStatusDO != null) {
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(macFileVaultStatusDO);
				}
				for (int i = 0; i < size; i++) {
					JSONObject macFileVaultStatusData = macFileVaultStatusArray.getJSONObject(i);
					if (macFileVaultStatusData != null) { // checking filevault data is null or not
					
						// Every property is read with optString and no default, so a missing key
						// becomes "" rather than null. The static path instead skips null values.
						String fileVaultName = macFileVaultStatusData.optString(InvSecurityConstants.MAC_FILEVAULT_NAME_PROPERTY.toString());
						String status = macFileVaultStatusData.optString(InvSecurityConstants.MAC_FILEVAULT_STATUS_PROPERTY.toString());
						String hasPrivateKey = macFileVaultStatusData.optString(InvSecurityConstants.MAC_FILEVAULT_HAS_PRIVATE_KEY_PROPERTY.toString());
						String hasInstitutionalKey = macFileVaultStatusData.optString(InvSecurityConstants.MAC_FILEVAULT_HAS_INSTITUTE_KEY_PROPERTY.toString());
						String authUsers = macFileVaultStatusData.optString(InvSecurityConstants.MAC_FILEVAULT_AUTH_USERS_PROPERTY.toString());
						String supportAuthRestart = macFileVaultStatusData.optString(InvSecurityConstants.MAC_FILEVAULT_AUTH_RESTART_PROPERTY.toString());

						Row invMacFileVaultStatusRow = new Row("InvMacFileVaultStatus");
						invMacFileVaultStatusRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
						invMacFileVaultStatusRow.set("FILEVAULT_NAME", fileVaultName);
						invMacFileVaultStatusRow.set("FILEVAULT_STATUS", status);
						invMacFileVaultStatusRow.set("HAS_PRIVATE_KEY", hasPrivateKey);
						invMacFileVaultStatusRow.set("HAS_INSTITUTIONAL_KEY", hasInstitutionalKey);
						invMacFileVaultStatusRow.set("AUTHENTICATED_USERS", authUsers);
						invMacFileVaultStatusRow.set("SUPPORT_AUTH_RESTART", supportAuthRestart);

						// The match is on FILEVAULT_NAME alone, as in the firewall full path.
						// Entries with no matching name are added, and stored rows missing from
						// the array are not deleted here.
						Criteria criteria = new Criteria(Column.getColumn("InvMacFileVaultStatus", "FILEVAULT_NAME"), fileVaultName, QueryConstants.EQUAL);
						Row rowInDB = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().
						getRow("InvMacFileVaultStatus", criteria);
						if (rowInDB != null) {
							// When the merged row equals the rebuilt one, nothing is staged for
							// this entry.
							if (!rowInDB.equals(invMacFileVaultStatusRow)) {
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(invMacFileVaultStatusRow);

							}
						} else
							inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(invMacFileVaultStatusRow);
					}

				}
			}
        }
    }

    /**
     * Handling MAC FileVault Status Diff data
     *
     * @param inventoryData
     * @throws Exception
     */
    public void populateDiffMacFileVaultStatus(final JSONObject inventoryData) throws Exception {
        // Diff data for FileVault is an object of change lists under the class key. A missing key
        // does nothing.
        if (inventoryData.has(InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID.toString())) {
            JSONObject fileVaultJSONObject = inventoryData.getJSONObject(InvSecurityConstants.MAC_FILEVAULT_STATUS_CLASS_ID.toString());

            if (fileVaultJSONObject.has("0")) { // added_object
            	JSONArray addedObjArray = fileVaultJSONObject.getJSONArray("0");
				int n = addedObjArray.length();
				
				// Additions are applied before removals and updates. A non-object entry makes
				// getJSONObject throw JSONException and stops the rest.
				for (int i = 0; i < n; i++) {
					JSONObject addedObject = addedObjArray.getJSONObject(i);
					addMacFileVaultStatus(addedObject);
				}
            }
            if (fileVaultJSONObject.has("1")) { // removed_object
            	JSONArray removedObjArray = fileVaultJSONObject.getJSONArray("1");
            	int n = removedObjArray.length();
				for (int i = 0; i < n; i++) {
					JSONObject removedObject = removedObjArray.getJSONObject(i);
					deleteMacFileVaultStatus(removedObject);
				}
            }

            if (fileVaultJSONObject.has("2")) { // updated_object
            	JSONArray updatedObjArray = fileVaultJSONObject.getJSONArray("2");				
            	int n = updatedObjArray.length();
				for (int i = 0; i < n; i++) {
					JSONObject updatedObj = updatedObjArray.getJSONObject(i);
					updateMacFileVaultStatus(updatedObj);
				}
            }
        }
    }

    /**
     * Add MAC filevault Added_Objects
     *
     * @param fileVaultJSONObject
     * @throws DataAccessException
     * @throws JSONException
     */
    private void addMacFileVaultStatus(final JSONObject fileVaultJSONObject) throws DataAccessException, JSONException {
        // Any property missing from an added entry is stored as "", because optString is called
        // without a default.
        String fileVaultName = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_NAME_PROPERTY.toString());
        String status = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_STATUS_PROPERTY.toString());
        String hasPrivateKey = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_HAS_PRIVATE_KEY_PROPERTY.toString());
        String hasInstitutionalKey = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_HAS_INSTITUTE_KEY_PROPERTY.toString());
        String authUsers = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_AUTH_USERS_PROPERTY.toString());
        String supportAuthRestart = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_AUTH_RESTART_PROPERTY.toString());

        // The row is staged in the add data object with no check for an existing row of the same
        // name.
        Row invMacFileVaultStatusRow = new Row("InvMacFileVaultStatus");
        invMacFileVaultStatusRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
        invMacFileVaultStatusRow.set("FILEVAULT_NAME", fileVaultName);
        invMacFileVaultStatusRow.set("FILEVAULT_STATUS", status);
        invMacFileVaultStatusRow.set("HAS_PRIVATE_KEY", hasPrivateKey);
        invMacFileVaultStatusRow.set("HAS_INSTITUTIONAL_KEY", hasInstitutionalKey);
        invMacFileVaultStatusRow.set("AUTHENTICATED_USERS", authUsers);
        invMacFileVaultStatusRow.set("SUPPORT_AUTH_RESTART", supportAuthRestart);

        logger.log(Level.FINE, "Adding Mac Filevault data: " + invMacFileVaultStatusRow);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(invMacFileVaultStatusRow);
    }

    /**
     * deleting MAC filevault Removed_Objects
     *
     * @param fileVaultJSONObject
     * @throws DataAccessException
     * @throws JSONException
     */
    private void deleteMacFileVaultStatus(final JSONObject fileVaultJSONObject) throws DataAccessException, JSONException {
        // get throws JSONException when the name key is missing, so a removed entry without a name
        // stops the diff processing.
        String fileVaultName = fileVaultJSONObject.get(InvSecurityConstants.MAC_FILEVAULT_NAME_PROPERTY.toString()).toString();
        // The delete is limited to this computer and the named FileVault, and it acts on the
        // update data object.
        Criteria deleteCriteria = new Criteria(Column.getColumn("InvMacFileVaultStatus", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("InvMacFileVaultStatus", "FILEVAULT_NAME"), fileVaultName, QueryConstants.EQUAL));

        logger.log(Level.FINE, "Deleting Mac Filevault data: " + fileVaultName);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvMacFileVaultStatus", deleteCriteria);
    }

    /**
     * Updating MAC filevault Status Updated objects
     *
     * @param fileVaultJSONObject
     * @throws DataAccessException
     * @throws JSONException
     */
    private void updateMacFileVaultStatus(final JSONObject fileVaultJSONObject) throws DataAccessException, JSONException {
        // Each property missing from the updated entry becomes "" and replaces the stored value,
        // because the row below is rebuilt rather than patched.
        String fileVaultName = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_NAME_PROPERTY.toString());
        String status = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_STATUS_PROPERTY.toString());
        String hasPrivateKey = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_HAS_PRIVATE_KEY_PROPERTY.toString());
        String hasInstitutionalKey = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_HAS_INSTITUTE_KEY_PROPERTY.toString());
        String authUsers = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_AUTH_USERS_PROPERTY.toString());
        String supportAuthRestart = fileVaultJSONObject.optString(InvSecurityConstants.MAC_FILEVAULT_AUTH_RESTART_PROPERTY.toString());

        Criteria updateCriteria = new Criteria(Column.getColumn("InvMacFileVaultStatus", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
        updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("InvMacFileVaultStatus", "FILEVAULT_NAME"), fileVaultName, QueryConstants.EQUAL));
        // The stored row for this computer and name is fetched and merged into the update data
        // object, so that data object holds it before updateRow is called.
        DataObject dObj = DataAccess.get("InvMacFileVaultStatus", updateCriteria);
		inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dObj);
		
        Row invMacFileVaultStatusRow = new Row("InvMacFileVaultStatus");
        invMacFileVaultStatusRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
        invMacFileVaultStatusRow.set("FILEVAULT_NAME", fileVaultName);
        invMacFileVaultStatusRow.set("FILEVAULT_STATUS", status);
        invMacFileVaultStatusRow.set("HAS_PRIVATE_KEY", hasPrivateKey);
        invMacFileVaultStatusRow.set("HAS_INSTITUTIONAL_KEY", hasInstitutionalKey);
        invMacFileVaultStatusRow.set("AUTHENTICATED_USERS", authUsers);
        invMacFileVaultStatusRow.set("SUPPORT_AUTH_RESTART", supportAuthRestart);

        logger.log(Level.FINE, "Updating Mac Filevault data: " + invMacFileVaultStatusRow);
        // The rebuilt row carries all six properties plus COMPUTER_ID, matching the columns set on
        // the add path.
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(invMacFileVaultStatusRow);
    }
}

/*
 * Builds, for one customer, a JSON map from custom group resource IDs to BIOS credential UUIDs,
 * writes it as a file under that customer's client data directory and then starts customer
 * metadata generation. It also filters group IDs down to those a BIOS credential may be mapped to,
 * and assembles the details of one BIOS credential for a user. generateBIOSMetaJSON drives the
 * first flow: fetchCGResourceToCredIDMapping reads the database and builds the JSON, and
 * generateBiosCredentialMetaJSON persists it. The class keeps no state besides a static logger.
 * Errors are logged and not rethrown; query methods return null or an empty list instead.
 */
package com.me.uems.patch_mgmt.bios.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.bios.api.v1.model.PatchBIOSCredential;
import com.me.uems.patch_mgmt.bios.constant.PatchBIOSCredentialsConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchBIOSHandler {
	static final String CLASS_NAME = "PatchBIOSHandler";
	private static Logger logger = Logger.getLogger("PatchManagementLogger");

	/**
	 * Entry point for regenerating the BIOS credential file. The caller gets no result or
	 * exception, so failures show only in the log.
	 */
	public void generateBIOSMetaJSON(Long customerID) {
		String methodName = "generateBIOSMetaJSON";
		try {
			org.json.JSONObject biosCredJson = fetchCGResourceToCredIDMapping(customerID);
			// A null mapping comes only from a failed fetch, so a database error leaves any
			// earlier file untouched. A customer with no mappings still gets a file, holding only
			// the empty CG_CATEGORY arrays.
			if (biosCredJson != null) {
				generateBiosCredentialMetaJSON(biosCredJson, customerID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} :: Error occurred while generating customerID : {1} META data : {2}", new Object[]{methodName, customerID, e});
		}
	}
	/**
	 * Builds the mapping of custom group resource IDs to credential UUIDs for the given customer.
	 *
	 * "CG_CATEGORY" holds the group IDs per category (STATIC, STATIC_UNIQUE, DYNAMIC),
	 * "0" holds the All Computers group credential UUIDs per vendor (DELL, HP, LENOVO, ALL_COMPUTERS_GROUP),
	 * and every other key is a group resource ID mapped to its credential UUIDs.
	 *
	 * Returns null on failure.
	 */
	private org.json.JSONObject fetchCGResourceToCredIDMapping(Long customerID) {
		String methodName = "fetchCGResourceToCredIDMapping";
		try {
			org.json.JSONObject mappingJSON = new org.json.JSONObject();

			// Inner joins keep only relation rows whose resource is a custom group and whose
			// credential exists. The left join on both resource and credential keeps rows that
			// have no vendor entry, so those rows fall back to the ALL_COMPUTERS_GROUP vendor
			// bucket below.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));

			selectQuery.addJoin(new Join("ResourceCredentialRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ResourceCredentialRel", "Credential", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ResourceCredentialRel", "PatchCredentialToResourceRel", new String[]{"RESOURCE_ID", "CREDENTIAL_ID"}, new String[]{"RESOURCE_ID", "CREDENTIAL_ID"}, Join.LEFT_JOIN));

			selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "CREDENTIAL_ID"));
			selectQuery.addSelectColumn(new Column("PatchCredentialToResourceRel", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("PatchCredentialToResourceRel", "CREDENTIAL_ID"));
			selectQuery.addSelectColumn(new Column("PatchCredentialToResourceRel", "VENDOR"));
			selectQuery.addSelectColumn(new Column("Credential", "CREDENTIAL_ID"));
			selectQuery.addSelectColumn(new Column("Credential", "CREDENTIAL_UUID"));
			selectQuery.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("CustomGroup", "GROUP_CATEGORY"));
			selectQuery.addSelectColumn(new Column("CustomGroup", "GROUP_TYPE"));

			// Restricts every row to the customer through the Resource table, which the
			// CustomGroup join depends on.
			selectQuery.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			// The three category arrays are created before any rows are read, so the output always
			// carries all three keys, even when the query returns nothing.
			org.json.JSONObject cgCategoryJSON = new org.json.JSONObject() ;
			cgCategoryJSON.put("STATIC", new org.json.JSONArray());
			cgCategoryJSON.put("STATIC_UNIQUE", new org.json.JSONArray());
			cgCategoryJSON.put("DYNAMIC", new org.json.JSONArray());

			mappingJSON.put("CG_CATEGORY", cgCategoryJSON);
			if (dataObject != null && !dataObject.isEmpty()) {

				Iterator resourceCredentialRelIterator = dataObject.getRows("ResourceCredentialRel");
				while (resourceCredentialRelIterator.hasNext()) {

					Row resourceCredentialRelRow = (Row) resourceCredentialRelIterator.next();
					// For each relation row, the group, credential and vendor rows are found
					// inside the fetched DataObject rather than by new queries. The vendor row
					// must match both the resource and the credential.
					Row customGroupRow = dataObject.getRow("CustomGroup", new Criteria(new Column("CustomGroup", "RESOURCE_ID"), resourceCredentialRelRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
					Row credentialRow = dataObject.getRow("Credential", new Criteria(new Column("Credential", "CREDENTIAL_ID"), resourceCredentialRelRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
					Row patchResourceCredentialRow = dataObject.getRow("PatchCredentialToResourceRel", new Criteria(Column.getColumn("PatchCredentialToResourceRel", "RESOURCE_ID"), resourceCredentialRelRow.get("RESOURCE_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PatchCredentialToResourceRel", "CREDENTIAL_ID"), resourceCredentialRelRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL)));

					// Relation rows without a matching group or credential row are skipped and add
					// nothing to the output.
					if (customGroupRow != null && credentialRow != null) {

						Integer cgCategory = (Integer) customGroupRow.get("GROUP_CATEGORY");
						Integer cgType = (Integer) customGroupRow.get("GROUP_TYPE");
						Long cgResourceID = (Long) resourceCredentialRelRow.get("RESOURCE_ID");
						// Stays ALL_COMPUTERS_GROUP when there is no vendor row, or when the
						// vendor ID matches none of DELL, HP or LENOVO.
						String vendorName = "ALL_COMPUTERS_GROUP";

						if (patchResourceCredentialRow != null) {
							Long vendorID = (Long) patchResourceCredentialRow.get("VENDOR");
							if (Objects.equals(vendorID, PatchBIOSCredentialsConstant.DELL)) {
								vendorName = "DELL";
							} else if (Objects.equals(vendorID, PatchBIOSCredentialsConstant.HP)) {
								vendorName = "HP";
							} else if (Objects.equals(vendorID, PatchBIOSCredentialsConstant.LENOVO)) {
								vendorName = "LENOVO";
							}
						}

						// All Computers group credentials are stored under key "0", whatever the
						// group's real resource ID, and split by vendor. Example: uuidA mapped
						// with vendor DELL and uuidB with no vendor give "0": {DELL:[uuidA],
						// HP:[], LENOVO:[], ALL_COMPUTERS_GROUP:[uuidB]}.
						if (Objects.equals(cgCategory, PatchBIOSCredentialsConstant.ALL_COMPUTERS_GROUP)) {

							cgResourceID = Long.valueOf("0");
							org.json.JSONArray uuidList ;
							if (mappingJSON.has(String.valueOf(cgResourceID))) {

								org.json.JSONObject jsonObject = (org.json.JSONObject) mappingJSON.get(String.valueOf(cgResourceID));
								// Reuses the vendor's existing array, so a second credential for
								// the same vendor is appended rather than replacing the first.
								uuidList = (org.json.JSONArray) jsonObject.get(vendorName);

							} else {

								// On the first All Computers row, all four vendor keys are created
								// empty. Only the current vendor's array is then replaced with the
								// new list holding this UUID.
								org.json.JSONObject vendorJson = new org.json.JSONObject();
								vendorJson.put("DELL", new org.json.JSONArray());
								vendorJson.put("HP", new org.json.JSONArray());
								vendorJson.put("LENOVO", new org.json.JSONArray());
								vendorJson.put("ALL_COMPUTERS_GROUP", new org.json.JSONArray());

								mappingJSON.put(String.valueOf(cgResourceID), vendorJson);
								uuidList = new org.json.JSONArray();
							}

							uuidList.put((String) credentialRow.get("CREDENTIAL_UUID"));
							org.json.JSONObject vendorJson = (org.json.JSONObject) mappingJSON.get(String.valueOf(cgResourceID));
							vendorJson.put(vendorName, uuidList);

							mappingJSON.put(String.valueOf(cgResourceID), vendorJson);

						} else if (cgType == 1) {
							org.json.JSONArray uuidList;
							if (mappingJSON.has(String.valueOf(cgResourceID))) {
								// Non-All-Computers groups map straight to a flat UUID array, with
								// no split by vendor.
								uuidList = (org.json.JSONArray) mappingJSON.get(String.valueOf(cgResourceID));
							} else {
								uuidList = new org.json.JSONArray();
							}

							uuidList.put((String) credentialRow.get("CREDENTIAL_UUID"));

							mappingJSON.put(String.valueOf(cgResourceID), uuidList);

							// Each group ID is listed at most once in its category array, because
							// of the contains checks. Category 1 goes to STATIC, 2 to DYNAMIC and
							// 5 to STATIC_UNIQUE. Any other category gets its UUID list but
							// appears in no category array. Example: static group 301 with
							// credentials u1 and u2 gives "301": [u1, u2] and STATIC: [301].
							org.json.JSONObject jsonObject = mappingJSON.getJSONObject("CG_CATEGORY");
							org.json.JSONArray jsonArray = new org.json.JSONArray();
							if (cgCategory == 1) {
								jsonArray = jsonObject.getJSONArray("STATIC");
								if (!jsonArray.toList().contains(cgResourceID)) {
									jsonArray.put(cgResourceID);
									jsonObject.put("STATIC", jsonArray);
								}
							} else if (cgCategory == 2) {
								jsonArray = jsonObject.getJSONArray("DYNAMIC");
								if (!jsonArray.toList().contains(cgResourceID)) {
									jsonArray.put(cgResourceID);
									jsonObject.put("DYNAMIC", jsonArray);
								}
							} else if (cgCategory == 5) {
								jsonArray = jsonObject.getJSONArray("STATIC_UNIQUE");
								if (!jsonArray.toList().contains(cgResourceID)) {
									jsonArray.put(cgResourceID);
									jsonObject.put("STATIC_UNIQUE", jsonArray);
								}
							}
							mappingJSON.put("CG_CATEGORY", jsonObject);
						}

					}
				}
			}

			return mappingJSON;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} :: Error occurred while fetching the cred to cg resID mapping: {1}", new Object[]{methodName, e});
			return null;
		}
	}

	/**
	 * Persists the mapping as patch-bios-cg-creds.json in <client data dir>/patch/bios-settings.
	 * The file is written and registered under the name Patch-Bios-CG-Creds before customer
	 * metadata generation starts.
	 */
	private void generateBiosCredentialMetaJSON(org.json.JSONObject biosCredMapping, Long customerId) {
		String methodName = "generateBiosCredentialMetaXML";
		try {

			String patchCustomerDir = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "patch" + File.separator + "bios-settings";
			boolean exists = ApiFactory.getFileAccessAPI().isFileExists(patchCustomerDir);

			// A failed directory creation is only logged. The write is still attempted, and if it
			// fails, the outer catch logs the error.
			if (!exists) {
				boolean success = ApiFactory.getFileAccessAPI().createDirectory(patchCustomerDir);
				if (success) {
					logger.log(Level.INFO, "{0} :: directory created successfully at {1}", new Object[]{methodName, patchCustomerDir.replace("\\", "\\\\")});
				} else {
					logger.log(Level.SEVERE, "{0} :: Error while creating patch directory {1}", new Object[]{methodName, patchCustomerDir.replace("\\", "\\\\")});
				}
			}

			String biosCredMetaFilePath = patchCustomerDir + File.separator + "patch-bios-cg-creds.json";
			// The JSON is written in compact form, and getBytes uses the platform default charset.
			// Any earlier file at this path is overwritten by the call.
			ApiFactoryProvider.getFileAccessAPI().writeFile(biosCredMetaFilePath, biosCredMapping.toString().getBytes());
			DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("Patch-Bios-CG-Creds", customerId.longValue());
			logger.log(Level.INFO, "{0} :: Initiating CustomerMetaData Generation For Cx: {1}", new Object[]{methodName, customerId});
			DCMetaDataUtil.getInstance().generateCustomerMetaData(customerId);
			logger.log(Level.INFO, "{0} :: Completed CustomerMetaData Generation For Cx: {1}", new Object[]{methodName, customerId});

		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} :: Error occurred while generating META data for BIOS Credential :: {1}", new Object[]{methodName, e});
		}
	}

	/**
	 * Returns the subset of the given group IDs that belong to the customer, have GROUP_TYPE 1 and
	 * fall in an allowed category. The result follows the order of the database rows, not the
	 * input order. An exception yields an empty list, which callers cannot tell apart from "no
	 * valid groups".
	 */
	public List<Long> validBIOSAllowedCgCheck(List<Long> cgResourceID, Long customerID) {

		String methodName = "validBIOSAllowedCgCheck";
		try {
			// static (1), dynamic (2), static unique (5) and the All Computers group
			List<Integer> customGroupCategories = new ArrayList<>(Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(5), PatchBIOSCredentialsConstant.ALL_COMPUTERS_GROUP}));

            // CustomGroup is joined only so its type and category can be filtered on. Only
            // Resource.RESOURCE_ID is read back.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            selectQuery.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.setCriteria(
                    new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), cgResourceID.toArray(), QueryConstants.IN))
                    .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), customGroupCategories.toArray(), QueryConstants.IN))
            );

			List<Long> filteredCGList = new ArrayList<>();
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("Resource");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					filteredCGList.add((Long) row.get("RESOURCE_ID"));
				}
			}

			return filteredCGList;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "{0} :: Exception while checking for valid CG : {1}", new Object[]{methodName, e});
			return new ArrayList<>();
		}

	}

    /**
     * Builds a PatchBIOSCredential from three queries: the credential row, its mapped groups and
     * any vendor mapping. The credential must match the ID, the customer and credential type 303.
     * Returns null when no such credential exists or when any step throws.
     */
    public PatchBIOSCredential getBIOSCredMappingDetails(DCUser dcUser, Long credentialID, Long customerID) {

        String methodName = "getBIOSCredMappingDetails";
        try {
            PatchBIOSCredential patchBIOSCredential = new PatchBIOSCredential();
            Criteria credCriteria = new Criteria(new Column("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("Credential", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))
                    .and(new Criteria(new Column("Credential", "CREDENTIAL_TYPE"), Integer.valueOf(303), QueryConstants.EQUAL));

            DataObject dataObject = new CredentialManager().getCredentialDO(credCriteria);
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }

            // If several rows come back, the last row's ID, name and remarks are the ones kept.
            Iterator iterator = dataObject.getRows("Credential");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                patchBIOSCredential.setCredentialID((Long) row.get("CREDENTIAL_ID"));
                patchBIOSCredential.setCredentialName((String) row.get("CREDENTIAL_NAME"));
                patchBIOSCredential.setRemarks((String) row.get("REMARKS"));
            }


            List<Long> cgList = new ArrayList<>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceCredentialRel"));
            selectQuery.setCriteria(new Criteria(new Column("ResourceCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "CREDENTIAL_ID"));
            selectQuery.addSelectColumn(new Column("ResourceCredentialRel", "RESOURCE_ID"));
            // Non-admin users see only the mapped groups whose CustomGroupExtn.CREATED_BY is their
            // own user ID. The mapped group list, and the group type derived from it, can
            // therefore differ between users for the same credential.
            if (!dcUser.isAdminUser()) {
                selectQuery.addJoin(new Join("ResourceCredentialRel", "CustomGroupExtn", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(new Column("CustomGroupExtn", "CREATED_BY"), dcUser.getUserID(), QueryConstants.EQUAL)));
            }
            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator1 = dataObject.getRows("ResourceCredentialRel");
                while (iterator1.hasNext()) {
                    Row row = (Row) iterator1.next();
                    cgList.add((Long) row.get("RESOURCE_ID"));

                }
            }

            patchBIOSCredential.setMappedCG(cgList);

            // The All Computers check looks only at the first mapped group, so it depends on the
            // order in which the query returned rows.
            Long allComputerCGID = new PatchBIOSUtils().getAllComputerGroupID(customerID);
            // if the first mapped cg is the All Computers group then the groupType is set to AllCGType
            if (!cgList.isEmpty() && cgList.get(0).equals(allComputerCGID)) {
                patchBIOSCredential.setGroupType(PatchBIOSCredentialsConstant.ALL_CG_GROUP_TYPE);
            }

            // The vendor lookup covers only the groups in cgList, so the user-based filter above
            // also limits it. The first vendor row found sets the vendor and VENDOR_GROUP_TYPE,
            // overriding an All Computers group type set above.
            selectQuery = new SelectQueryImpl(Table.getTable("PatchCredentialToResourceRel"));
            selectQuery.setCriteria(new Criteria(new Column("PatchCredentialToResourceRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL).and(new Criteria(new Column("PatchCredentialToResourceRel", "RESOURCE_ID"), cgList.toArray(), QueryConstants.IN)));
            selectQuery.addSelectColumn(new Column("PatchCredentialToResourceRel", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("PatchCredentialToResourceRel", "CREDENTIAL_ID"));
            selectQuery.addSelectColumn(new Column("PatchCredentialToResourceRel", "VENDOR"));
            dataObject = SyMUtil.getPersistence().get(selectQuery);

            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator iterator1 = dataObject.getRows("PatchCredentialToResourceRel");
                Row row;
                while (iterator1.hasNext()) {
                    row = (Row) iterator1.next();
                    if (row != null) {
                        patchBIOSCredential.setVendorType((Long) row.get("VENDOR"));
                        patchBIOSCredential.setGroupType(PatchBIOSCredentialsConstant.VENDOR_GROUP_TYPE);
                        break;
                    }
                }
            }

            // Falls back to CG_GROUP_TYPE when neither the All Computers check nor the vendor
            // lookup set a non-negative group type. The resulting precedence is vendor, then All
            // Computers, then plain custom group.
            if (patchBIOSCredential.getGroupType() < 0L) {
                patchBIOSCredential.setGroupType(PatchBIOSCredentialsConstant.CG_GROUP_TYPE);
            }

            return patchBIOSCredential;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0} :: Exception while fetching BIOSCred Mapping Details : {1}", new Object[]{methodName, e});
            return null;
        }

    }

}

package com.me.dc.softwaredeployment.api.v1.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PackageUtil {
    private static Logger logger = Logger.getLogger("SWDeploymentLogger");
    private static Logger configlog = Logger.getLogger("ConfigLogger");

    /**
	 * @Description Split the packages by whether the user has modify permission on them
	 * 
	 * @param packageIds
	 * @return
	 * @throws DCAPIException
	 */
	public static HashMap checkPackageIdsForLicenseType(ArrayList packageIds,DCUser dcUser) throws DCAPIException {
		
		HashMap resultHash=new HashMap();
		SWPackageHandler pkgHandler=new SWPackageHandler();
		
		try {
			
			/** Set when the user lacks modify permission on at least one package **/
			Boolean isUserhasNoModifyPermission = false;
			
			ArrayList pkgIdsToRetain = new ArrayList();
			ArrayList pkgIdsToModify = new ArrayList();
			

			for (Iterator pkdIterator = packageIds.iterator(); pkdIterator.hasNext();) {
				// Each element is converted through toString, so String and numeric ids both work.
				// A null or non-numeric element fails the whole call, and no partial result is
				// returned.
				Long packageIdToValidate = Long.parseLong((pkdIterator.next()).toString());
				boolean isUserCanModify=pkgHandler.isUserHavingPermission(dcUser.getUserID(),packageIdToValidate);

				if (isUserCanModify) {
					pkgIdsToModify.add(packageIdToValidate);
				} else {
					pkgIdsToRetain.add(packageIdToValidate);
					isUserhasNoModifyPermission = true;
				}

			}
			
			resultHash.put("pkgIdToModify", pkgIdsToModify);
			resultHash.put("pkgIdToRetain", pkgIdsToRetain);
			
			resultHash.put("isUserhasNoModifyPermission", isUserhasNoModifyPermission);

		}catch(Exception ex){
			// Any failure, including a permission lookup error, is reported as one internal error.
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
		}
		
		return resultHash;
		
	}
	
    /*
     * Returns the collection ids of a non-trashed package
     */
    public static HashMap getAssociatedCollectionIds(DataObject associatedConfigDO) throws DCAPIException {
        Map<String, ArrayList<Long>> returnHash = new HashMap();

        List<Long> arrayList = new ArrayList();
        try {
            Iterator it = associatedConfigDO.getRows("Collection");

            while(it.hasNext()) {
                Row row = (Row)it.next();
                // A row with a null COLLECTION_ID fails on unboxing and is reported as an internal
                // error. A DataObject without Collection rows yields an empty list.
                long collectionId = (Long)row.get("COLLECTION_ID");
                arrayList.add(collectionId);
            }

            returnHash.put("collectionIds", (ArrayList) arrayList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssociatedCollectionIds \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return (HashMap) returnHash;
    }

    /**
     * Returns the collection ids of a trashed software package
     */
    public static HashMap getAssociatedCollectionIdsInTrash(DataObject associatedConfigInTrashDO) throws DCAPIException {
        Map<String, ArrayList<Long>> returnHash = new HashMap();
        List<Long> arrayList = new ArrayList();

        try {
            Iterator it = associatedConfigInTrashDO.getRows("Collection");

            while(it.hasNext()) {
                Row row = (Row)it.next();
                // Same conversion as the untrashed lookup: a null COLLECTION_ID fails the call,
                // and no rows give an empty list.
                long collectionId = (Long)row.get("COLLECTION_ID");
                arrayList.add(collectionId);
            }

            returnHash.put("collectionIds", (ArrayList) arrayList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssociatedCollectionIds \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return (HashMap) returnHash;
    }

    /**
     * @Description Method to get the list of collection module ids,which are included in software group package
     * @param swPackageid
     * @return
     * @throws DCAPIException
     */
    
    public static HashMap getAssociatedGrpCollectionIds(Long swPackageid, DataObject associatedGroupDO) throws DCAPIException {
        // A LinkedHashMap keeps collectionIds ahead of packageId when the map is iterated. It is
        // still a HashMap, so the cast on return holds.
        Map returnHash = new LinkedHashMap();
        
        List<String> arrayList = new ArrayList<String>();
        try {
            Iterator it = associatedGroupDO.getRows("Collection");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Ids are returned as strings here, unlike the other collection lookups, which
                // return Long values.
                String collectionId = String.valueOf(row.get("COLLECTION_ID"));
                arrayList.add(collectionId);
            }
            returnHash.put("collectionIds", (List) arrayList);
            // A null swPackageid fails on unboxing and is reported as an internal error.
            returnHash.put("packageId", Long.toString(swPackageid));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssociatedGrpCollectionIds \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return (HashMap) returnHash;
    }
    
    /*
     * Returns the ids of the templates the package is added to, limited to the user's own mappings for non-admin users when userFilter is set
     */
    
    public static HashMap getAssociatedTemplateIds(DataObject associatedTemplateDO, boolean userFilter, DCUser dcUser) throws DCAPIException {
        Map<String, ArrayList<Long>> returnHash = new HashMap();

        List<Long> arrayList = new ArrayList();
        try {
            Iterator it = associatedTemplateDO.getRows("CollectionTemplate");
            // The short-circuit means dcUser is only read when userFilter is set. When it is not
            // set, or the user is an admin, all template rows are returned.
            if (userFilter && !dcUser.isAdminUser()) {
                Long userId = dcUser.getUserID();
                Criteria userCrit = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userId, 0);
                // This replaces the unfiltered iterator from above, so only the filtered rows are
                // collected.
                it = associatedTemplateDO.getRows("CollectionTemplate", userCrit);
            }
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // A null TEMPLATE_ID fails the whole call instead of being skipped.
                long templateId = (Long) row.get("TEMPLATE_ID");
                arrayList.add(templateId);
            }
            returnHash.put("templateIds", (ArrayList) arrayList);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while getAssociatedTemplateIds \n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return (HashMap) returnHash;
    }


    /*
     * Checks if the package is associated with a user other than the given user.
     */
    public static String isAssociatedWithOtherUsers(DataObject associatedConfigDO, DataObject associatedConfigInTrashDO,
                                                    DataObject associatedGroupDO, DataObject associatedTemplateDO, DCUser dcUser) throws DCAPIException {
        String returnBool = "false";
        long userId = 0;
        long dcUserId = 0;
        // This runs before the try block, so a failure while reading the user id is not converted
        // into DCAPIException.
        dcUserId = dcUser.getUserID();
        try {
            Iterator it = associatedConfigDO.getRows("DCUsersCollectionMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                userId = (Long) row.get("DC_USER_ID");

                // dcUserId and addedUserId will be same when the loggedInUser = the user who added the configuration
                if (dcUserId != userId) {
                    returnBool = "true";
                    return returnBool;
                }
            }
            it = associatedConfigInTrashDO.getRows("DCUsersCollectionMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                userId = (Long) row.get("DC_USER_ID");

                // dcUserId and deletedUserId will be same when the loggedInUser = the user who deleted the configuration
                if (dcUserId != userId) {
                    returnBool = "true";
                    return returnBool;
                }
            }
            it = associatedTemplateDO.getRows("DCUsersCollectionMapping");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                userId = (Long) row.get("DC_USER_ID");
                if (dcUserId != userId) {
                    returnBool = "true";
                    return returnBool;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occurred while checking if the package is associated with other users\n", ex);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});
        }
        return returnBool;
    }

    /**
     * The method gets the SWPackageName and status for deleting software Deployment settings,files and packages and returns it.
     * @param swPackageId - key to get status value.
     * @return Map containing packageName (package name) and status (deletion status).
     * @throws DCAPIException - Any exception in the method which should be propagated to the caller of this method should be
     * caught and nested in DCAPIException.
     */
    public static Map getDeletionStatus(long swPackageId) throws DCAPIException {
        Map returnMap = new HashMap();
        DataObject deletionStatusDO = null;
        try {
            // The parameter name is built from the package id, for example package 1205 gives
            // "1205_IS_ALL_TASKS_DELETED".
            String paramName = swPackageId + "_IS_ALL_TASKS_DELETED";
            String baseTableName = "SdParams";
            Table baseTable = Table.getTable(baseTableName);

            SelectQuery query = (SelectQuery) new SelectQueryImpl(baseTable);
            Criteria cri = new Criteria(new Column(baseTableName, "PARAM_NAME"), (Object) paramName, 0);
            query.setCriteria(cri);
            query.addSelectColumn(Column.getColumn("SdParams", "SD_PARAM_ID"));
            query.addSelectColumn(Column.getColumn("SdParams", "PARAM_VALUE"));
            deletionStatusDO = SyMUtil.getPersistence().get(query);

            DataObject packageDO = null;
            String packageTableName = "SWPackage";
            Table packageTable = Table.getTable(packageTableName);

            SelectQuery packageQuery = (SelectQuery) new SelectQueryImpl(packageTable);
            Criteria pacCri = new Criteria(new Column(packageTableName, "PACKAGE_ID"), (Object) swPackageId, 0);
            packageQuery.setCriteria(pacCri);
            packageQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            packageQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
            packageDO = SyMUtil.getPersistence().get(packageQuery);
            // The package name is read before the status. If the package has no SWPackage row, the
            // whole call fails instead of returning only a status.
            Row packageRow = packageDO.getFirstRow(packageTableName);
            String packageName = (String) packageRow.get("PACKAGE_NAME");
            returnMap.put("packageName", packageName);

            if (!deletionStatusDO.isEmpty()) {
                // If several rows match the parameter name, only the first one is used.
                Row row = deletionStatusDO.getFirstRow(baseTableName);
                String deletionStatus = (String) row.get("PARAM_VALUE");
                returnMap.put("status", deletionStatus);
            } else {
                returnMap.put("status", "3"); // No deletion status recorded
            }
            return returnMap;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting the all tasks deletion status values", e);
            throw new DCAPIException(DCAPIErrorCodes.SW_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[] {});

        }

    }
    
    
    /**
     * Fills result with one Boolean per package id that has matching rows. A package becomes true
     * as soon as any of its rows has a filter class other than 43, and stays true. It is false
     * only if every row seen has 43. Ids with no rows are left out of result.
     */
    public static void updateValidPackages(Hashtable result, List packageIds,int actionType) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new  SelectQueryImpl(new Table("SWPkgPrePostConfigRel"));
            Join swpkgToActionConfigJoin = new Join("SWPkgPrePostConfigRel", "ActionConfigToFilterRel", new String []{"CONFIG_DATA_ID"}, new String []{"CONFIG_DATA_ID"}, 2);
            Join actionConfigToFilterExprJoin = new Join("ActionConfigToFilterRel", "FilterExpression", new String []{"FILTER_ID"}, new String []{"FILTER_ID"}, 2);
            Join filterExprTOComponentJoin =new Join("FilterExpression", "FilterComponentExpr", new String []{"FILTER_EXPRESSION_ID"}, new String []{"FILTER_EXPRESSION_ID"}, 2);
            Criteria packageCriteria = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "PACKAGE_ID"), packageIds.toArray(), 8);
            Criteria actionCriteria = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "DEPLOYMENT_TYPE"),actionType, 0);
            Criteria finalCriteria = packageCriteria.and(actionCriteria);
            selectQuery.setCriteria(finalCriteria);
            selectQuery.addJoin(swpkgToActionConfigJoin);
            selectQuery.addJoin(actionConfigToFilterExprJoin);
            selectQuery.addJoin(filterExprTOComponentJoin);
            selectQuery.addSelectColumn(Column.getColumn("SWPkgPrePostConfigRel", "PACKAGE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // The value positions follow the order of addSelectColumn above: 1 is PACKAGE_ID
                // and 2 is FILTER_CLASS_ID. Adding or reordering select columns shifts these
                // indexes.
                Long packageId = (Long)dataSet.getValue(1);
                Integer filterClassId = (Integer)dataSet.getValue(2);
                // A package already marked true is skipped, so a later 43 row cannot turn it back
                // to false. A false entry can still be turned to true by a later row.
                if(result.containsKey(packageId) && ((Boolean)result.get(packageId))){
                    continue;    
                }
                if(filterClassId.intValue() == 43) {
                    result.put(packageId, false);
                    continue;    
                }
                result.put(packageId, true);
            }
      
        }
        catch (Exception e) {
            // Failures are only logged, without the stack trace, and the method returns normally.
            // Entries added before the failure stay in result.
            configlog.log(java.util.logging.Level.SEVERE,"Exception while validating software deploy :: "+e.getMessage());
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            catch (Exception e) {
                configlog.log(java.util.logging.Level.WARNING,"Exception in finally Close Connection / dataSet : ", e);
            }
        }

    }
    
    
}

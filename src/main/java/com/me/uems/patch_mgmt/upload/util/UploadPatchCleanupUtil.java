/*
 * Finds and removes uploaded patch binaries. getOldUploadedDependencyPatches turns a list of patch
 * IDs into their dependency patches. It returns those that have upload rows matching the caller's
 * criteria and no software package link, each as a map of PATCHID and LANGUAGEID strings.
 * deleteUploadedPatchForDirectDownload takes maps of that same shape. For each patch and language
 * it removes the stored file where applicable, deletes the upload and store-location rows, records
 * the deletion and logs an event, then regenerates upload XMLs for the affected platforms and
 * flavors. Both methods catch exceptions, log them and return whatever result they had built so
 * far.
 */
package com.me.uems.patch_mgmt.upload.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMPatchUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UploadPatchCleanupUtil
{
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Returns an empty list when the patches have no dependencies, when no upload row matches, or
     * when the lookup throws before any row is added. cleanupCrit is ANDed into the final query,
     * so it may only reference tables that query joins, and a null cleanupCrit throws and yields
     * an empty list.
     */
    public static ArrayList<HashMap<String,String>> getOldUploadedDependencyPatches(ArrayList cleanupPatches, Criteria cleanupCrit) 
    {
        ArrayList<HashMap<String,String>> cleanupDepPatches = new ArrayList(); 
        HashMap<String, String> patchData; 
        try {
            logger.log(Level.INFO, "Entering into getOldUploadedDependencyPatches for {0}",new Object[]{cleanupPatches});

            ArrayList dependencyPatches = new ArrayList();                

            Object[] cleanupPatchesArray = cleanupPatches.toArray();

            DataObject dependencyPatchDO = EPMPatchUtil.getInstance().getPatchDependenciesDOForPatchIDs(cleanupPatchesArray);

            // An empty DataObject leaves dependencyPatches empty, which skips both blocks below.
            if(!dependencyPatchDO.isEmpty())
            {
                dependencyPatches = EPMPatchUtil.getInstance().getColumnValuesAsList(dependencyPatchDO, "PatchDependencies", "DEPENDENCYPATCHID");
            }
            
            logger.log(Level.INFO,"Dependency Patches List: {0}",new Object[]{dependencyPatches});
            
            if(dependencyPatches.size() > 0)
            {
                // When this returns IDs, their own dependencies are looked up and replace the
                // current list. When it returns none, the first dependency list is kept as it is.
                ArrayList missingMainPatches = PatchUtil.getInstance().installedMainPatchesForDependency(dependencyPatches, "PatchDependencies", "DEPENDENCYPATCHID");

                if(missingMainPatches.size() > 0)                
                {
                    dependencyPatchDO = EPMPatchUtil.getInstance().getPatchDependenciesDOForPatchIDs(missingMainPatches.toArray());
                    // If those IDs have no dependencies, dependencyPatches keeps the first
                    // lookup's values rather than becoming empty.
                    if(!dependencyPatchDO.isEmpty())
                    {
                        dependencyPatches = EPMPatchUtil.getInstance().getColumnValuesAsList(dependencyPatchDO, "PatchDependencies", "DEPENDENCYPATCHID");
                    }
                }

            }

            if(dependencyPatches.size() > 0)              
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
                query.addSelectColumn(Column.getColumn("UploadedPatchDetails", "PATCH_ID"));
                query.addSelectColumn(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"));
                // A left join keeps uploads that have no package row, so the null check below can
                // pick them out.
                Join join = new Join("UploadedPatchDetails", "SWPackageToPatchRel", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN);
                query.addJoin(join);
                // Only uploads that are not linked to a software package
                Criteria crit = new Criteria(Column.getColumn("SWPackageToPatchRel", "PATCHID"), null, QueryConstants.EQUAL);
                Criteria patchCrit = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), dependencyPatches.toArray(), QueryConstants.IN);
                // A row must match the caller's criteria, be one of the dependency IDs and have no
                // package link.
                query.setCriteria(cleanupCrit.and(patchCrit).and(crit));
                DataObject dobj = SyMUtil.getPersistence().get(query);

                if(!dobj.isEmpty())
                {
                    Iterator rows = dobj.getRows("UploadedPatchDetails");
                    Row row=  null;
                    while(rows.hasNext())
                    {
                        row = (Row) rows.next();
                        Object patchId = row.get("PATCH_ID");
                        Object languageId = row.get("LANGUAGEID");
                        patchData = new HashMap<>();
                        // Values are stored as strings, the form that
                        // deleteUploadedPatchForDirectDownload parses back with Long.parseLong and
                        // Integer.parseInt.
                        patchData.put("PATCHID",patchId.toString());
                        patchData.put("LANGUAGEID",languageId.toString());
                        cleanupDepPatches.add(patchData);
                    }
                }
            }   
        } 
        catch (Exception e) 
        {
            logger.log(Level.WARNING, "Exception occurred while getting dependency patches list", e);
        }
        return cleanupDepPatches;
    }
    /**
     * Each map needs PATCHID and LANGUAGEID values whose toString parses as a long and an int. The
     * status entry starts as the failure message and switches to the success message as soon as
     * any single entry is fully deleted, so a batch where only some entries are deleted still
     * reports success.
     */
    public static HashMap<String, Object> deleteUploadedPatchForDirectDownload(Long customerId,ArrayList<HashMap<String,String>> data)
    {

        HashMap<String, Object> result = new HashMap<>();
        result.put("status", "Failed to delete the patches");
        
        try {
            // Empty input returns the failure status without touching the database. A null list
            // throws here and is caught by the outer handler.
            if(!data.isEmpty()){       
                try {
                    // Platform and flavor IDs are gathered across all entries, so the XMLs are
                    // regenerated once after the loop rather than once per patch.
                    Boolean atleastOneDelete = Boolean.FALSE;
   	            ArrayList platformList= new ArrayList();
                    ArrayList flavourList= new ArrayList();  
                    
                    for(int i =0; i< data.size(); i++)
                    {
                        HashMap val = (HashMap) data.get(i);
                        // A value that does not parse throws out of the loop into the inner catch.
                        // Entries already deleted stay deleted, but the XML regeneration after the
                        // loop is skipped.
                        Long patchID = Long.parseLong(val.get("PATCHID").toString());
                        Integer languageID = Integer.parseInt(val.get("LANGUAGEID").toString());
                        	
                        String log = "Deleting uploaded patch:" + patchID + "for language: " + languageID;
                        logger.log(Level.INFO, log);
                        
                        // This patch-and-language criteria drives both the lookup query and the
                        // row delete further down.
                        Criteria deleteCrit = new Criteria(Column.getColumn("UploadedPatchDetails", "PATCH_ID"), patchID, QueryConstants.EQUAL);
                        
                        deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("UploadedPatchDetails", "LANGUAGEID"), languageID, QueryConstants.EQUAL));
                        
                        SelectQuery uploadQuery = new SelectQueryImpl(Table.getTable("UploadedPatchDetails"));
                        uploadQuery.addJoin(new Join("UploadedPatchDetails", "PMPatchLocation",new String[] { "PATCH_ID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
                        uploadQuery.addJoin(new Join("PMPatchLocation", "PMPatchType",new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
                        uploadQuery.addJoin(new Join("PMPatchLocation", "PatchToFlavor", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
                        // This criteria is not part of the query. It only picks the
                        // PMPatchLocation row for this language when PATCHNAME is read below.
                        Criteria langIdCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), languageID, QueryConstants.EQUAL);
                        uploadQuery.setCriteria(deleteCrit);
                        uploadQuery.addSelectColumn(Column.getColumn(null, "*"));
                        DataObject uploadDO=SyMUtil.getPersistence().get(uploadQuery);
                        Boolean deleteStatus = Boolean.FALSE;
                        // With no upload row, or no matching location, type or flavor row (all
                        // three joins are inner), deleteStatus stays false and nothing is deleted
                        // or logged for this entry.
                        if(!uploadDO.isEmpty()){
                            // getFirstValue reads the first joined row, so when a patch has
                            // several type or flavor rows, only the first row's platform and
                            // flavor are collected.
                            int uploadType = ((Integer) uploadDO.getFirstValue("UploadedPatchDetails", "TYPE"));
                            String uploadPath = ((String) uploadDO.getFirstValue("UploadedPatchDetails", "EXTERNAL_DOWNLOAD_URL"));
                            // TYPE 0 entries also have a stored file and a DCFiles record to
                            // remove. Any other type only has its upload row deleted.
                            if(uploadType == 0){
                                Long fileID = ((Long) uploadDO.getFirstValue("UploadedPatchDetails", "FILE_ID"));
                                // Outside SAS the path is rebuilt from the store directory:
                                // storedir /data/store, patch 1001 and PATCHNAME kb.msu give
                                // /data/store/1001-kb.msu on Unix. Under SAS the
                                // EXTERNAL_DOWNLOAD_URL value is used as it is.
                                if(!CustomerInfoUtil.getInstance().isSAS()){
                                    String storeDir = SyMUtil.getSyMParameter("storedir");
                                    String patchName = (String)uploadDO.getValue("PMPatchLocation", "PATCHNAME", langIdCrit);
                                    uploadPath = storeDir + File.separator + patchID + "-" + patchName;
                                }                        
                                // A missing file counts as deleted. A failed delete leaves
                                // deleteStatus false, which keeps the database rows and skips the
                                // follow-up steps below.
                                deleteStatus =  ApiFactoryProvider.getFileAccessAPI().isFileExists(uploadPath) ? ApiFactoryProvider.getFileAccessAPI().deleteFile(uploadPath) : Boolean.TRUE.booleanValue();
                                if(deleteStatus){
                                    int platformID = ((Integer) uploadDO.getFirstValue("PMPatchType", "PLATFORM_ID"));
                                    if(!platformList.contains(platformID))
                                    {
                                        platformList.add(platformID);
                                    }

                                    int flavourID = ((Integer) uploadDO.getFirstValue("PatchToFlavor", "FLAVORID"));
                                    if(!flavourList.contains(flavourID))
                                    {
                                        flavourList.add(flavourID);
                                    }  

                                    // Rows are removed only once the file is gone, so a failed
                                    // file delete never leaves a file without its upload and
                                    // DCFiles records.
                                    SyMUtil.getPersistence().delete(deleteCrit); 
                                    SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DCFiles", "FILE_ID"), fileID, QueryConstants.EQUAL));  
                                    atleastOneDelete = Boolean.TRUE;
                                }
                            }else{                               
                                int platformID = ((Integer) uploadDO.getFirstValue("PMPatchType", "PLATFORM_ID"));
                                if(!platformList.contains(platformID))
                                {
                                    platformList.add(platformID);
                                }

                                int flavourID = ((Integer) uploadDO.getFirstValue("PatchToFlavor", "FLAVORID"));
                                if(!flavourList.contains(flavourID))
                                {
                                    flavourList.add(flavourID);
                                }     
                                SyMUtil.getPersistence().delete(deleteCrit);
                                atleastOneDelete = Boolean.TRUE;
                                deleteStatus = Boolean.TRUE;

                            }
                        }                      
                        // Runs for each entry deleted in either branch. It records
                        // patchID-patchName as deleted, drops the PatchStoreLocation row for the
                        // same patch and language, and logs event 123 with remark args such as
                        // 1001@@@admin for patch 1001 deleted by login admin.
                        if(deleteStatus){
                            HashMap patchInfo = PatchUtil.getInstance().getPatchDetailsFromPatchAndLanguageId(patchID, (long) languageID);
                            String patchName = (String) patchInfo.get("patchName");

                            EPMPatchUtil.getInstance().addOrUpdateDeletedPatches(patchID + "-" + patchName);

                            Criteria patchStoreCri = new Criteria(new Column("PatchStoreLocation", "PATCHID"), patchID, QueryConstants.EQUAL);
                            patchStoreCri = patchStoreCri.and(new Criteria(new Column("PatchStoreLocation", "LANGUAGEID"), languageID, QueryConstants.EQUAL));
                            DataAccess.delete("PatchStoreLocation", patchStoreCri);
                          
                            String deletedBy = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                            String remarkArgs = patchID + "@@@" + deletedBy;

                            String actionPerformed = "dc.patch.common.PATCH_DELETED";   
                            DCEventLogUtil.getInstance().addEvent(123, deletedBy,null,actionPerformed,remarkArgs,Boolean.TRUE);
                            result.put("status", "patches have been deleted successfully");
                        }
                    }                
                    // Skipped when nothing was deleted, and also when an exception ended the loop
                    // early.
                    if(atleastOneDelete){
                        PatchUploadUtil.generateXMLsForUploadPatch(platformList, flavourList);
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING,"Exception in deleteUploadedPatch",e);
                    
                }
            }
        } catch (Exception e) {
            // Only reached for failures outside the inner try, such as a null data list. The
            // exception is concatenated as text, so no stack trace is logged.
            logger.log(Level.SEVERE,"Exception occurred while deleting uploaded patch: "+e);
        }
         return result;
    }

}

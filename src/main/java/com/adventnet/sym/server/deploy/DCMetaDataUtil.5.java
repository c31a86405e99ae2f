package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCustomGroupUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.devicemanagement.framework.server.exception.SyMException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class DCMetaDataUtil extends DCMetaDataUtilCore implements DCMetaDataApi {

	/**
	 * This method is used to add or update the meta data information for all managed domains.
	 * @param paramName
	 * @throws SyMException
	 */
	public void addOrUpdateClientMetaData(String paramName) throws SyMException {
		// Each managed domain's properties must carry CUSTOMER_ID as a Long. A missing value fails
		// when it is unboxed and stops the loop for the remaining domains.
		List managedDomains = SoMUtil.getInstance().getAllManagedDomainProp();
		int mdSize = managedDomains.size();
		for (int s = 0; s < mdSize; s++) {
			Properties prop = (Properties) managedDomains.get(s);
			String domainName = (String) prop.get("DOMAIN_NETBIOS_NAME");
			long customerID = ((Long) prop.get("CUSTOMER_ID")).longValue();
			addOrUpdateMetaData(paramName, customerID, domainName);
		}
	}

	/**
	 * Builds the per-device rows for one network device custom group. Each member is joined to its
	 * branch office, its managed device name and any credential mapping.
	 */
	private Hashtable<Long, List<Map<String, Object>>> createNWCustomGroupDO(Long resourceID) throws Exception
    {
        DMDataSetWrapper nwCGDS=null;
        Hashtable<Long, List<Map<String, Object>>> dsProperties = new Hashtable<>();
        String baseTblName="CustomGroupMemberRel";
        SelectQuery query=new SelectQueryImpl(Table.getTable(baseTblName));
        query.addJoin(new Join("CustomGroupMemberRel","BranchMemberNWResourceRel",new String[]{"MEMBER_RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
        Criteria criteria= new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),resourceID, 0);
		Join sshCredentialJoin = new Join("CustomGroupMemberRel", "NWDeviceCredentialMapping", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
		query.addJoin(new Join("CustomGroupMemberRel","ManagedNWDevice",new String[]{"MEMBER_RESOURCE_ID"},new String[]{"RESOURCE_ID"},2));
		query.addJoin(sshCredentialJoin);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("BranchMemberNWResourceRel", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("BranchMemberNWResourceRel", "BRANCH_OFFICE_ID"));
        // The rows are sorted by branch member resource ID in descending order.
        query.addSortColumn(new SortColumn(Column.getColumn("BranchMemberNWResourceRel", "RESOURCE_ID"), false));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "RESOURCE_ID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SSH_CREDENTIAL_ID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SSH_CREDENTIAL_UUID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SNMPV1V2_CREDENTIAL_ID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SNMPV1V2_CREDENTIAL_UUID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SNMPV3_CREDENTIAL_ID"));
        query.addSelectColumn(Column.getColumn("NWDeviceCredentialMapping", "SNMPV3_CREDENTIAL_UUID"));
		query.addSelectColumn(Column.getColumn("ManagedNWDevice", "DEVICE_NAME"));
		try
        {
            nwCGDS=DMDataSetWrapper.executeQuery(query);
            dsProperties=getHashForNWCG(nwCGDS);
        }
        catch(Exception e)
        {
            // A failed query or grouping is only logged here. The caller then gets an empty table
            // and still writes the JSON file from it.
            logger.log(Level.WARNING,"Exception while finding domain list",e);
        }
        return dsProperties;
    }
    /**
     * Groups the network device custom group rows by branch office,
     * with the credential details of each device.
     */
    private Hashtable<Long, List<Map<String, Object>>> getHashForNWCG(DMDataSetWrapper ds) throws Exception
    {
        Hashtable<Long, List<Map<String, Object>>> dsProperties = new Hashtable<>();

            List<Map<String, Object>> branchList = new ArrayList<>();
            Map<String, Object> nwCGMap = new HashMap<>();
        try
        {
            while (ds.next())
            {
                Long branchOfcId = (Long)ds.getValue("BRANCH_OFFICE_ID");
                Long resourceId = (Long)ds.getValue("RESOURCE_ID");
                // Credential columns come from an optional mapping and may be null. A device with
                // no mapping gets -1 as the ID and "-1" as the UUID, and the UUID is read only
                // when its ID is present.
                Long sshCredentialId = -1L;
                String sshCredentialUUId = "-1";
                if (ds.getValue("SSH_CREDENTIAL_ID") != null) {
                    sshCredentialId = (Long) ds.getValue("SSH_CREDENTIAL_ID");
                    sshCredentialUUId = (String) ds.getValue("SSH_CREDENTIAL_UUID");
                }
                Long snmpv1v2CredentialId = -1L;
                String snmpv1v2CredentialUUId = "-1";
                if (ds.getValue("SNMPV1V2_CREDENTIAL_ID") != null) {
                    snmpv1v2CredentialId = (Long) ds.getValue("SNMPV1V2_CREDENTIAL_ID");
                    snmpv1v2CredentialUUId = (String) ds.getValue("SNMPV1V2_CREDENTIAL_UUID");
                }
                Long snmpv3CredentialId = -1L;
                String snmpv3CredentialUUId = "-1";
                if (ds.getValue("SNMPV3_CREDENTIAL_ID") != null) {
                    snmpv3CredentialId = (Long) ds.getValue("SNMPV3_CREDENTIAL_ID");
                    snmpv3CredentialUUId = (String) ds.getValue("SNMPV3_CREDENTIAL_UUID");
                }
				String devicename = (String) ds.getValue("DEVICE_NAME");
                if (!dsProperties.containsKey(branchOfcId)){
                    nwCGMap = new HashMap<>();
                    // Values are stored as strings through String.valueOf, so a null ID becomes
                    // the text "null". The device name is stored as read and may be null.
                    nwCGMap.put("resource_id", String.valueOf(resourceId));
                    nwCGMap.put("ssh_credential_id", String.valueOf(sshCredentialId));
                    nwCGMap.put("ssh_credential_uuid", String.valueOf(sshCredentialUUId));
                    nwCGMap.put("snmpv1v2_credential_id", String.valueOf(snmpv1v2CredentialId));
                    nwCGMap.put("snmpv1v2_credential_uuid", String.valueOf(snmpv1v2CredentialUUId));
                    nwCGMap.put("snmpv3_credential_id", String.valueOf(snmpv3CredentialId));
                    nwCGMap.put("snmpv3_credential_uuid", String.valueOf(snmpv3CredentialUUId));
                    nwCGMap.put("remote_office_id", String.valueOf(branchOfcId));
					nwCGMap.put("device_name", devicename);
                    branchList.add(nwCGMap);
                    dsProperties.put(branchOfcId, branchList);
                }
                else{
                    boolean resourceExist = false;
                    List<Map<String, Object>> existBranchList = dsProperties.get(branchOfcId);
                    Iterator branchListItr = existBranchList.iterator();
                    while(branchListItr.hasNext()){
                        Map<String, Object> branchMap = (HashMap) branchListItr.next();
                        Long existResourceId = (Long)branchMap.get("resourceId");
                        if(existResourceId == resourceId){
                            resourceExist = true;
                            break;
                        }
                    }
                    if(!resourceExist){
                        Map<String, Object> tmpNWCGMap = new HashMap<>();
                        tmpNWCGMap.put("resource_id", String.valueOf(resourceId));
                        tmpNWCGMap.put("ssh_credential_id", String.valueOf(sshCredentialId));
                        tmpNWCGMap.put("ssh_credential_uuid", String.valueOf(sshCredentialUUId));
                        tmpNWCGMap.put("snmpv1v2_credential_id", String.valueOf(snmpv1v2CredentialId));
                        tmpNWCGMap.put("snmpv1v2_credential_uuid", String.valueOf(snmpv1v2CredentialUUId));
                        tmpNWCGMap.put("snmpv3_credential_id", String.valueOf(snmpv3CredentialId));
                        tmpNWCGMap.put("snmpv3_credential_uuid", String.valueOf(snmpv3CredentialUUId));
                        tmpNWCGMap.put("remote_office_id", String.valueOf(branchOfcId));
						 tmpNWCGMap.put("device_name", devicename);
                        branchList.add(tmpNWCGMap);
                        dsProperties.put(branchOfcId, branchList);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception while Getting hash data for nwtwork device custom group", e);
            // The error is rethrown after logging. The only caller shown catches it and returns
            // empty data.
            throw e;
        }
        return dsProperties;
    }

    /**
     * Writes the group's JSON file, records its relative path and version in NetworkDevicesCGMeta,
     * and rewrites cg-meta.xml. Returns false only when the JSON could not be generated.
     */
    public boolean generateNWCustomGroupsFile(Long cgResourceId, Long customerID) throws SyMException
    {
        try
        {
			logger.log(Level.INFO, "Going to generate CG json file for CGID: {0}", cgResourceId);
            Hashtable<Long, List<Map<String, Object>>> data = createNWCustomGroupDO(cgResourceId);
            String filePath = checkAndCreateNWCustomGroupDir(customerID)+File.separator+cgResourceId+".json";
            // The extension state is set to 2 before the JSON is written and set to 1 only after
            // the meta XML succeeds. A false result or an exception leaves it at 2.
            SoMCustomGroupUtil.updateCustomGroupExtn(cgResourceId, 2);
            boolean isJsonGenerated = generateNWCGJSON(data,filePath, cgResourceId);
            // The stored path is made relative by keeping the text after the first "client-data",
            // so ".../server/client-data/5/network-devices/custom-groups/42.json" becomes
            // "client-data/5/network-devices/custom-groups/42.json". A path without "client-data"
            // throws here and is wrapped in a SyMException below.
            filePath = "client-data".concat(filePath.split("client-data")[1]);
            if(isJsonGenerated)
            {
                String cgMetaPath = checkAndCreateNWCGMetaDir(customerID)+File.separator+"cg-meta.xml";
                // The current time in milliseconds is used as the version, so every regeneration
                // gets a new, larger version.
                Long version = System.currentTimeMillis();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NetworkDevicesCGMeta"));
			    // Only this group's rows are selected, so the equality check in the loop holds for
			    // every returned row.
			    Criteria groupResourceCriteria = new Criteria(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"), cgResourceId, 0,false);
			    selectQuery.setCriteria(groupResourceCriteria);
                selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_VERSION"));
                selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CUSTOMER_ID"));
                selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"));
                selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "NETWORK_DEVICES_CG_META_DATA_ID"));
				DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (Objects.nonNull(dataObject) && !dataObject.isEmpty())
                {
                    Iterator it = dataObject.getRows("NetworkDevicesCGMeta");
                    while (it.hasNext()){
                        Row cgMetaRow = (Row) it.next();
                         Long existCGResourceId = (Long)cgMetaRow.get("GROUP_RESOURCE_ID");
                        if(Objects.equals(existCGResourceId, cgResourceId)){
                            cgMetaRow.set("CG_FILE_PATH", filePath);
                            cgMetaRow.set("CG_VERSION", version);
                            cgMetaRow.set("CUSTOMER_ID", customerID);
                        } 
                        dataObject.updateRow(cgMetaRow);
                    }
                    SyMUtil.getPersistence().update(dataObject);
					// The table is read again with no criteria, so the XML written below lists
					// every row of NetworkDevicesCGMeta for all groups and customers, not only the
					// row just updated.
					SelectQuery selectNWCGQuery = new SelectQueryImpl(Table.getTable("NetworkDevicesCGMeta"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_FILE_PATH"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_VERSION"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CUSTOMER_ID"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "NETWORK_DEVICES_CG_META_DATA_ID"));
					dataObject = SyMUtil.getPersistence().get(selectNWCGQuery);
                }
                else if(dataObject.isEmpty())
                {
					// The whole table is read before the new row is added, so the XML written
					// below holds the existing rows as well as this group's new one.
					SelectQuery selectNWCGQuery = new SelectQueryImpl(Table.getTable("NetworkDevicesCGMeta"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_FILE_PATH"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_VERSION"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CUSTOMER_ID"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"));
					selectNWCGQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "NETWORK_DEVICES_CG_META_DATA_ID"));
					DataObject nwCGDataObject= SyMUtil.getPersistence().get(selectNWCGQuery);
                    Row r = new Row("NetworkDevicesCGMeta");
                    r.set("GROUP_RESOURCE_ID", cgResourceId);
                    r.set("CG_FILE_PATH", filePath);
                    r.set("CG_VERSION", version);
                    r.set("CUSTOMER_ID", customerID);
                    nwCGDataObject.addRow(r);
                    SyMUtil.getPersistence().update(nwCGDataObject);
					dataObject=nwCGDataObject;
                }
                generateCGMetaDataXML(dataObject,cgMetaPath);
				logger.log(Level.INFO, "Created/Modified CG json file for CGID: {0}", cgResourceId);
                SoMCustomGroupUtil.updateCustomGroupExtn(cgResourceId, 1);
                return true;
            }
            else{
				logger.log(Level.INFO, "Error in creating json file for CGID: {0}", cgResourceId);
                return false;
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occurred while generating custom group data for groups for customerID: " + customerID, ex);
            // Every failure is rethrown as a SyMException with code 1002, keeping the original as
            // the cause.
            throw new SyMException(1002, ex.getMessage(), ex.fillInStackTrace());
        }
    }

	public void generateCGMasterMetaData(Long customerID, Set<String> cgDomainNameSet, String key) throws Exception
	{
		try
		{
			// The meta entry for the key is updated before the meta data is generated from it. Any
			// failure in either step is logged on cglogger and not rethrown.
			addOrUpdateMetaData(key, customerID.longValue(), cgDomainNameSet);
			generateMetaData(customerID,cgDomainNameSet);
		}
		catch ( Exception ex)
		{
			cglogger.log(Level.SEVERE, "Exception occurred while generating meta data for groups...", ex);
		}
	}
	
	/**
	 * Returns the network device custom group directory for the customer and creates it if it is
	 * missing. A failure to create it is only logged, and the path is still returned, so a later
	 * write into it fails instead.
	 */
	public String checkAndCreateNWCustomGroupDir(Long customerID){
		String nwCGDirStr = getClientDataDir(customerID) + File.separator + "network-devices" + File.separator + "custom-groups";
		try{
			if(!ApiFactory.getFileAccessAPI().isFileExists(nwCGDirStr))
            {               
			 	ApiFactory.getFileAccessAPI().createDirectory(nwCGDirStr);               
			}
		}
		catch (Exception e){
			logger.log(Level.WARNING, "Exception while creating network device CG file directory ",e);
		}
		return nwCGDirStr;
	}

	/**
	 * Deletes the json file of the given network device custom group and regenerates the CG meta data.
	 */
	public void checkAndRemoveNWCustomGroupDir(Long customerID, Long nwcgId) {
		logger.log(Level.INFO, "Entered into checkAndRemoveNWCustomGroupDir method");
		try {
			String nwCGDirStr = getClientDataDir(customerID) + File.separator + "network-devices" + File.separator + "custom-groups"+File.separator+nwcgId+".json";
			// Nothing is changed unless the group's JSON file exists. Every exception is logged
			// and swallowed, so callers never learn of a failure.
			if (ApiFactory.getFileAccessAPI().isFileExists(nwCGDirStr)) {
				logger.log(Level.INFO, "NWCG File exist ",nwCGDirStr);
				ApiFactory.getFileAccessAPI().deleteFile(nwCGDirStr);
				String cgMetaPath = getClientDataDir(customerID) + File.separator + "network-devices" + File.separator + "cg-meta.xml";
				if(ApiFactory.getFileAccessAPI().isFileExists(cgMetaPath)){
					// The database row is removed only when cg-meta.xml exists. The remaining rows
					// are then read back so the rewritten XML no longer lists this group.
					DeleteQuery deleteQuery = new DeleteQueryImpl("NetworkDevicesCGMeta");
					Criteria groupResourceCriteria = new Criteria(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"), nwcgId, 0,false);
					deleteQuery.setCriteria(groupResourceCriteria);
					SyMUtil.getPersistence().delete(deleteQuery);
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("NetworkDevicesCGMeta"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_FILE_PATH"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CG_VERSION"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "CUSTOMER_ID"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "GROUP_RESOURCE_ID"));
					selectQuery.addSelectColumn(new Column("NetworkDevicesCGMeta", "NETWORK_DEVICES_CG_META_DATA_ID"));
					DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
					generateCGMetaDataXML(dataObject,cgMetaPath);
					DCMetaDataUtil metaUtil = DCMetaDataUtil.getInstance();
					metaUtil.generateMasterMetaData(customerID);
					SoMCustomGroupUtil.updateCustomGroupExtn(nwcgId, 1);
				}
				logger.log(Level.INFO, "Deleted NWCG json file for CGID: {0}", nwcgId);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception while creating network device CG file directory ",e);
		}
		logger.log(Level.INFO, "Exit from checkAndRemoveNWCustomGroupDir method");
	}
	
	/**
	 * Returns the customer's network-devices directory, which holds cg-meta.xml, and creates it if
	 * it is missing. Creation errors are only logged.
	 */
	public String checkAndCreateNWCGMetaDir(Long customerID){
		String nwCGDirStr = getClientDataDir(customerID) + File.separator + "network-devices";
		try{
			if(!ApiFactory.getFileAccessAPI().isFileExists(nwCGDirStr))
            {              
			 	ApiFactory.getFileAccessAPI().createDirectory(nwCGDirStr);               
			}
		}
		catch (Exception e){
			logger.log(Level.WARNING, "Exception while creating network device meta directory ",e);
		}
		return nwCGDirStr;
	}

	/**
	 * Returns the directory for the collection's mobile config files, always left empty after a
	 * successful call.
	 */
	public String checkAndCreatemobileconfigDir(Long customerID,Long collnID) {
		String metaDataDirStr = getClientDataDir(customerID) + File.separator + "mobileconfigs".toLowerCase() + File.separator + collnID;
		try{
			if(!ApiFactory.getFileAccessAPI().isFileExists(metaDataDirStr))
			{
			 	ApiFactory.getFileAccessAPI().createDirectory(metaDataDirStr);
			}
			else {
				// An existing directory is deleted and recreated, so files left from an earlier
				// call for the same collection are removed.
				ApiFactory.getFileAccessAPI() .deleteDirectory(metaDataDirStr);
				ApiFactory.getFileAccessAPI() .createDirectory(metaDataDirStr);
			}
			logger.log(Level.INFO, "Created folder "+metaDataDirStr);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception while creating mdm profile directory ",e);
		}
		return metaDataDirStr;
	}
	
	/**
	 * The path starts with a separator and is built without touching the file system, for example
	 * "/<relative client data dir>/5/mobileconfigs/9/a.mobileconfig".
	 */
	public String getmobileconfigRelativeFilePath(Long customerID,Long collnID, String fileName) {
		String metaDataDirStr = File.separator + getInstance().getClientDataDirRelative() + File.separator + customerID + File.separator + "mobileconfigs" + File.separator + collnID + File.separator + fileName;
		return metaDataDirStr;
	}

    protected String getDomainsPath(Long customerID,String domainName){
   		// Lower-casing with Locale.ROOT keeps the path independent of the server's default locale.
   		// Customer 5 and domain "CORP" give "client-data/5/domains/corp".
   		String domainPath = "client-data"+File.separator+customerID+File.separator+"domains"+File.separator+domainName.toLowerCase(Locale.ROOT);
   		return domainPath;
   	}
   	/**
   	 * Keys keep the original case of each domain name. A repeated name overwrites its earlier
   	 * entry, and an empty list gives an empty map.
   	 */
   	protected Map<String,String> getDomainsPath(Long customerID,List<String> domainNameList){
   		Map<String,String> domainsPathMap= new HashMap<String,String>();
		
   		for(int i=0 ; i<domainNameList.size(); i++){
   			domainsPathMap.put(domainNameList.get(i), "client-data"+File.separator+customerID+File.separator+"domains"+File.separator+domainNameList.get(i).toLowerCase(Locale.ROOT));
   		}
   		return domainsPathMap;
   	}
}

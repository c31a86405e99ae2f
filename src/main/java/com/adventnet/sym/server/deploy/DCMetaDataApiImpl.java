/*
 * Exposes the DCMetaDataApi operations by forwarding every call, with its arguments unchanged, to
 * the object returned by DCMetaDataUtil.getInstance(). It hands back that object's result, or lets
 * its exception propagate. The class has no fields, so any state that links one call to another
 * lives behind that util object. Overloads scope the work to one customer, a list of customers, a
 * namespace, a metadata key or a prebuilt metadata object, and the util decides what each scope
 * covers.
 */
package com.adventnet.sym.server.deploy;

import com.adventnet.persistence.DataObject;
import com.me.dc.server.factory.DCMetaDataApi;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps no state and fetches the util instance again on every call, so creating several instances
 * of this class changes nothing.
 */
public class DCMetaDataApiImpl implements DCMetaDataApi {
    @Override
    public String getMetaDataFileNameForKey(String metaDataKey) {
        return DCMetaDataUtil.getInstance().getMetaDataFileNameForKey(metaDataKey);
    }

    @Override
    public void addOrUpdateMasterRepository(String repositoryName, String repositoryDirectory, String metaDataFileName, Integer order, Long customerId) throws SyMException {
        DCMetaDataUtil.getInstance().addOrUpdateMasterRepository(repositoryName, repositoryDirectory, metaDataFileName, order, customerId);
    }

    @Override
    public void addOrUpdateMetaData(String metaDataKey, long customerID, String domainNetBIOSName) throws SyMException {
        DCMetaDataUtil.getInstance().addOrUpdateMetaData(metaDataKey, customerID, domainNetBIOSName);
    }

    @Override
    public void generateAgentSettingsXML(Long customerId) throws SyMException {
        DCMetaDataUtil.getInstance().generateAgentSettingsXML(customerId);
    }

    @Override
    public void addOrUpdateMetaDataParam(String paramName, String paramValue) throws SyMException {
        DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam(paramName, paramValue);
    }

    /**
     * Takes no scope argument. The other generateMetaData overloads narrow the run to a customer,
     * a namespace, a key or a metadata object.
     */
    public void generateMetaData() throws SyMException{
        DCMetaDataUtil.getInstance().generateMetaData();
    }

    public void generateMetaData(Long customerID)throws SyMException{
        DCMetaDataUtil.getInstance().generateMetaData(customerID);
    }

    @Override
    public void generateMasterMetaDataForAllCustomers() throws SyMException {
        DCMetaDataUtil.getInstance().generateMasterMetaDataForAllCustomers();
    }

    @Override
    public void addOrUpdateMetaData(Long collectionId,int collectionType,int oldApplyType,int newApplyType,String domainNetBIOSName,long customerID,int platFormID,Integer configId) throws SyMException{
        DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId,collectionType,oldApplyType,newApplyType,domainNetBIOSName,customerID,platFormID,configId);
    }

    public void addOrUpdateMetaData(Long collectionId,int collectionType,int oldApplyType,int newApplyType,String domainNetBIOSName,long customerID,int platFormID,Boolean oldRWType,Boolean newRWType) throws SyMException{
        DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId,collectionType,oldApplyType,newApplyType,domainNetBIOSName,customerID,platFormID,oldRWType,newRWType);
    }

    public void addOrUpdateMetaData(Long collectionId,int collectionType,int oldApplyType,int newApplyType,String domainNetBIOSName,long customerID,int platFormID,Integer configId,Boolean oldRWType,Boolean newRWType) throws SyMException{
        DCMetaDataUtil.getInstance().addOrUpdateMetaData(collectionId,collectionType,oldApplyType,newApplyType,domainNetBIOSName,customerID,platFormID,configId,oldRWType,newRWType);
    }

    /**
     * Declares plain Exception rather than SyMException, so callers must catch the broader type.
     * generateCGMasterMetaData does the same.
     */
    public String getConfigFileName(Integer configId) throws Exception{
        return DCMetaDataUtil.getInstance().getConfigFileName(configId);
    }

    /**
     * The argument order differs from addOrUpdateMetaData: here the RW-type flags come before the
     * apply types, so copying arguments between the two calls needs care.
     */
    public void generateCollectionMetaData(Long customerID,String nameSpace,int targetType,int platFormID,Boolean oldRWTYpe,Boolean newRWType,int oldApplyType,int newApplyType)throws SyMException{
        DCMetaDataUtil.getInstance().generateCollectionMetaData(customerID,nameSpace,targetType,platFormID,oldRWTYpe,newRWType,oldApplyType,newApplyType);
    }

    /**
     * Returns a raw List from the util, so this signature does not fix the element type.
     */
    public List getDeployedCollectionFolders(Long collectionId, Long customerId) throws SyMException {
        return DCMetaDataUtil.getInstance().getDeployedCollectionFolders(collectionId, customerId);
    }

    public void generateTrashMetaData(Long customerID, String nameSpace)throws SyMException{
        DCMetaDataUtil.getInstance().generateTrashMetaData(customerID, nameSpace);
    }

    /**
     * Declares no checked exception, so any failure here reaches the caller only as an unchecked
     * exception.
     */
    public void removeServerUsageInFilterCompParamsRow(DataObject filterDO){
        DCMetaDataUtil.getInstance().removeServerUsageInFilterCompParamsRow(filterDO);
    }

    public void updateMasterAgentVersionInfo() {
        DCMetaDataUtil.getInstance().updateMasterAgentVersionInfo();
    }

    public void addParamsToDSInfoXML(Properties xmlProps){
        DCMetaDataUtil.getInstance().addParamsToDSInfoXML(xmlProps);
    }

    /**
     * Unlike the other generateMetaData overloads, this one declares no checked exception.
     */
    public void generateMetaData(String metaDataKey, Long customerID, boolean givenCustomer, boolean managedDomainsOnly){
        DCMetaDataUtil.getInstance().generateMetaData(metaDataKey,customerID,givenCustomer,managedDomainsOnly);
    }

    public void generateCGMasterMetaData(Long customerID, Set<String> cgDomainNameSet, String key)throws Exception{
        DCMetaDataUtil.getInstance().generateCGMasterMetaData(customerID,cgDomainNameSet,key);
    }

    /**
     * The only generate method here that returns a value, and that long comes straight from the
     * util.
     */
    @Override
    public long generateMasterMetaData(Long customerId) throws SyMException {
        return DCMetaDataUtil.getInstance().generateMasterMetaData(customerId);
    }

    /**
     * genMasterMD is forwarded as is. The list-based generateCustomerMetaData overload below takes
     * the same flag.
     */
    public void generateMetaData(Long customerID, String nameSpace, boolean genMasterMD) throws SyMException {
        DCMetaDataUtil.getInstance().generateMetaData(customerID, nameSpace, genMasterMD);
    }

    @Override
    public void addOrUpdateMasterRepositoryForAllCustomers(String repositoryName, String repositoryDirectory, String metaDataFileName, Integer order) throws SyMException {
        DCMetaDataUtil.getInstance().addOrUpdateMasterRepositoryForAllCustomers(repositoryName, repositoryDirectory, metaDataFileName, order);
    }

    public void addOrUpdateCustomerMeta(String metaDataKey, long customerID) throws SyMException {
        DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta(metaDataKey, customerID);
    }

    public void generateCustomerMetaData(Long customerID)throws SyMException{
        DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
    }

    public String getClientDataDirRelative()
    {
        return DCMetaDataUtil.getInstance().getClientDataDirRelative();
    }

    public String getClientDataDirRelative(Long customerId)
    {
        return DCMetaDataUtil.getInstance().getClientDataDirRelative(customerId);
    }

    public void addOrUpdateMasterMetaDataParam(String paramName,String paramValue,Long customerId) throws SyMException
    {
        DCMetaDataUtil.getInstance().addOrUpdateMasterMetaDataParam(paramName, paramValue, customerId);
    }

    /**
     * List overload of addOrUpdateCustomerMeta. The list is passed as given, so an empty or null
     * list is left to the util to handle.
     */
    public void addOrUpdateCustomerMeta(String metaDataKey, java.util.List<Long> customerIdList) throws SyMException {
        DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta(metaDataKey, customerIdList);
    }

    /**
     * Declares no checked exception, unlike deleteMasterRepositoryData below, which takes the same
     * list of customer ids.
     */
    public void deleteMasterMetaDataParam(String paramName,java.util.List<Long> customerIds) {
        DCMetaDataUtil.getInstance().deleteMasterMetaDataParam(paramName, customerIds);
    }

    public void deleteMasterRepositoryData(String metaDataFileName, java.util.List<Long> customerIds) throws SyMException {
        DCMetaDataUtil.getInstance().deleteMasterRepositoryData(metaDataFileName, customerIds);
    }
    public void generateCustomerMetaData(java.util.List<Long> customerIdList)throws SyMException{
        DCMetaDataUtil.getInstance().generateCustomerMetaData(customerIdList);
    }
    public void generateCustomerMetaData(java.util.List<Long> customerIdList, boolean genMasterMD)throws SyMException{
        DCMetaDataUtil.getInstance().generateCustomerMetaData(customerIdList, genMasterMD);
    }
    /**
     * Declares no checked exception, and what counts as needed is decided inside the util.
     */
    public void generateCompressedFileIfNeeded(String fileName) {
        DCMetaDataUtil.getInstance().generateCompressedFileIfNeeded(fileName);
    }

    /**
     * Takes a prebuilt DcMetaDataObject in place of separate key, customer or namespace arguments.
     */
    public void generateMetaData(DcMetaDataObject metaDataObject) throws SyMException{
        DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
    }
}

/*
 * Mutable holder for one snapshot of server sizing data, filled through setters and read out in
 * two forms. getJSONObject builds a JSON object and getSystemInfoString a compact pipe-separated
 * string. Both always include the main server counts, the VM and remote-database flags, the
 * database type and the status. They add the SQL Server fields only when isMssql is true. Fields
 * that start at -1 keep that value until their setter is called.
 */
package com.me.galderel.server.serverrequirements.entity;

import com.me.galderel.server.serverrequirements.constants.SystemRequirementsConstants;
import org.json.JSONObject;

public class SystemReqMeTrackData {

    /** A MeTrackData holds all the necessary attributes to track the System Requirement Data **/


    int  computerCount;
    long serverCoreCount;
     long serverThreadCount;
     long serverRam;
     long serverDiskSpace;
     boolean isServerVM;
     boolean isMssql;
     boolean isRemoteDB;
     boolean isSqlServerVm;
     /**
      * The four SQL Server sizes start at -1 and reach either output only for MSSQL, so a -1 there
      * means the setter was never called.
      */
     long sqlServerRam =-1;
     long sqlServerDiskSpace=-1;
     long sqlServerCore=-1;
     long sqlServerThread=-1;
     /**
      * Null until set. org.json's put drops a key whose value is null, so an unset edition is
      * missing from the JSON but prints as "SSE-null" in the info string.
      */
     String sqlServerEdition;
     /**
      * Written to both outputs unconditionally; -1 marks a status that was never set.
      */
     int status=-1;
     boolean isFeatureEnabled=false;


    public long getServerCoreCount() {
        return serverCoreCount;
    }

    public void setServerCoreCount(long serverCoreCount) {
        this.serverCoreCount = serverCoreCount;
    }

    public long getServerThreadCount() {
        return serverThreadCount;
    }

    public void setServerThreadCount(long serverThreadCount) {
        this.serverThreadCount = serverThreadCount;
    }

    public long getServerRam() {
        return serverRam;
    }

    public void setServerRam(long serverRam) {
        this.serverRam = serverRam;
    }

    public long getServerDiskSpace() {
        return serverDiskSpace;
    }

    public void setServerDiskSpace(long serverDiskSpace) {
        this.serverDiskSpace = serverDiskSpace;
    }



    public boolean isServerVM() {
        return isServerVM;
    }

    public void setServerVM(boolean serverVM) {
        isServerVM = serverVM;
    }

    public boolean isMssql() {
        return isMssql;
    }

    public void setMssql(boolean mssql) {
        isMssql = mssql;
    }

    public boolean isSqlServerVm() {
        return isSqlServerVm;
    }

    public void setSqlServerVm(boolean sqlServerVm) {
        isSqlServerVm = sqlServerVm;
    }

    public long getSqlServerRam() {
        return sqlServerRam;
    }

    public void setSqlServerRam(long sqlServerRam) {
        this.sqlServerRam = sqlServerRam;
    }

    public long getSqlServerDiskSpace() {
        return sqlServerDiskSpace;
    }

    public void setSqlServerDiskSpace(long sqlServerDiskSpace) {
        this.sqlServerDiskSpace = sqlServerDiskSpace;
    }

    public long getSqlServerCore() {
        return sqlServerCore;
    }

    public void setSqlServerCore(long sqlServerCore) {
        this.sqlServerCore = sqlServerCore;
    }

    public long getSqlServerThread() {
        return sqlServerThread;
    }

    public void setSqlServerThread(long sqlServerThread) {
        this.sqlServerThread = sqlServerThread;
    }

    public boolean isRemoteDB() {
        return isRemoteDB;
    }

    public void setRemoteDB(boolean remoteDB) {
        isRemoteDB = remoteDB;
    }

    public int getComputerCount() {
        return computerCount;
    }

    public void setComputerCount(int computerCount) {
        this.computerCount = computerCount;
    }

    public String getSqlServerEdition() {
        return sqlServerEdition;
    }

    public void setSqlServerEdition(String sqlServerEdition) {
        this.sqlServerEdition = sqlServerEdition;
    }

    /**
     * Returns the int status, -1 when setStatus was never called.
     */
    public int isStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isFeatureEnabled() {
        return isFeatureEnabled;
    }

    public void setFeatureEnabled(boolean featureEnabled) {
        isFeatureEnabled = featureEnabled;
    }

    /**
     * computerCount takes its key from SystemRequirementsConstants; the other keys are literals
     * here. For a non-MSSQL setup the result has "database":"POSTGRES" and no sqlServer keys,
     * while MSSQL adds six more entries.
     */
    public JSONObject getJSONObject(){
        JSONObject jsonObject=new JSONObject();
        jsonObject.put(SystemRequirementsConstants.COMPUTER_COUNT.getValue(),computerCount);
        jsonObject.put("isFeatureEnabled",isFeatureEnabled);
        jsonObject.put("serverCore",serverCoreCount);
        jsonObject.put("serverThread",serverThreadCount);
        jsonObject.put("serverRam",serverRam);
        jsonObject.put("serverDiskSpace",serverDiskSpace);
        jsonObject.put("isServerVM",isServerVM);
        // The flag is reported as a name: "MSSQL" when true, otherwise "POSTGRES".
        jsonObject.put("database",isMssql?"MSSQL":"POSTGRES");
        jsonObject.put("isRemoteDB",isRemoteDB);
        jsonObject.put("isFeatureEnabled",isFeatureEnabled);
        jsonObject.put("status",status);
        if(isMssql) {
            jsonObject.put("isSqlServerVm", isSqlServerVm);
            jsonObject.put("sqlServerRam",sqlServerRam);
            jsonObject.put("sqlServerDiskSpace",sqlServerDiskSpace);
            jsonObject.put("sqlServerCore",sqlServerCore);
            jsonObject.put("sqlServerThread",sqlServerThread);
            jsonObject.put("sqlServerEdition",sqlServerEdition);
        }

        return jsonObject;
    }

    /**
     * Leaves out computerCount. For example, feature on, 8 cores, 16 threads, RAM 16, disk 500,
     * not a VM, Postgres, local database and status 1 give
     * "FE-true|SC-8|ST-16|SR-16|SDS-500|VM-false|DB-POSTGRES|RDB-false|Status-1".
     */
    public String getSystemInfoString(){
        String infoStr="FE-"+isFeatureEnabled;
        infoStr+="|SC-"+serverCoreCount;
        infoStr+="|ST-"+serverThreadCount;
        infoStr+="|SR-"+serverRam;
        infoStr+="|SDS-"+serverDiskSpace;
        infoStr+="|VM-"+isServerVM;
        infoStr+="|DB-"+(isMssql?"MSSQL":"POSTGRES");
        infoStr+="|RDB-"+isRemoteDB;
        infoStr+="|Status-"+status;
        // MSSQL appends six more segments after Status, in the same order as the JSON fields.
        if(isMssql){
            infoStr+="|SSVM-"+isSqlServerVm;
            infoStr+="|SSR-"+sqlServerRam;
            infoStr+="|SSDS-"+sqlServerDiskSpace;
            infoStr+="|SSC-"+sqlServerCore;
            infoStr+="|SST-"+sqlServerThread;
            infoStr+="|SSE-"+sqlServerEdition;
        }
        return infoStr;
    }

}

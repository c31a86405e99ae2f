/*
 * String constants for the system requirements data. They hold display labels for server kinds and
 * hardware items, then the keys for sizing inputs: computer, core, thread, RAM and disk counts, VM
 * and remote-database flags, and migration timestamps. The last three name the raw, detailed and
 * status sections. SystemReqMeTrackData uses COMPUTER_COUNT's value as its JSON key.
 */
package com.me.galderel.server.serverrequirements.constants;

public enum SystemRequirementsConstants {
    DESKTOP_CENTRAL_SERVER("Endpoint Central Server"),
    DISTRIBUTION_SERVER("Endpoint Central Distribution Server"),
    SQL_SERVER("SQL Server"),
    NETWORK_REQUIREMENT("Network Bandwidth Requirements"),
    PROCESSOR_INFO("Processor"),
    PROCESSOR_CORE("Core"),
    PROCESSOR_THREAD("Thread"),
    RAM("RAM size"),
    HARD_DISK("Hard Drive Space"),
    SQL_SERVER_EDITION("Edition"),
    LICENSE_UPGRADE("License upgrade"),
    SERVER_MIGRATION("Server Migration"),
    DB_SERVER_CHANGE("Db Server Change"),
    COMPUTER_COUNT("computerCount"),
    SERVER_CORE_COUNT("cores"),
    SERVER_THREAD_COUNT("threads"),
    SERVER_RAM("RAM"),
    SERVER_DISK_SPACE("diskSpace"),
    SERVER_IS_VM("isVM"),
    SQL_SERVER_CORE_COUNT("sqlServerCores"),
    SQL_SERVER_THREAD_COUNT("sqlServerThreads"),
    SQL_SERVER_RAM("sqlServerRAM"),
    SQL_SERVER_DISK("sqlServerDiskSpace"),
    SQL_SERVER_IS_VM("issqlServerVM"),
    IS_REMOTE_DB("isRemoteDB"),
    IS_REMOTE_PG("isRemotePg"),
    IS_MSSQL("isMSSQL"),
    LAST_DB_MIGRATION_UPDATED_TIME("last_db_migration_updated_time"),
    LAST_SERVER_MIGRATION_UPDATED_TIME("last_server_migration_updated_time"),
    RAW_INFO("RawInfo"),
    DETAILED_INFO("DetailedInfo"),
    STATUS("Status");

    String value;
    SystemRequirementsConstants(String value){
        this.value = value;
    }
    /**
     * Returns the text exactly as declared. No reverse lookup is defined, so matching a string
     * means scanning values().
     */
    public String getValue(){
        return  value;
    }
}

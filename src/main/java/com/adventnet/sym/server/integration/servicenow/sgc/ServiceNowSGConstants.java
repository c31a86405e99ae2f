/*
 * Constants for the service-graph push: data-source keys, the ServiceNow import-set endpoint each
 * key posts to, and template names for property-column mappings. DATA_SOURCE_MAP pairs every
 * data-source key with its insertMultiple endpoint.
 */
package com.adventnet.sym.server.integration.servicenow.sgc;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceNowSGConstants {

    /**
     * A LinkedHashMap filled once by the static block at class load, so iteration follows put
     * order: computer, serial number, network, IP address, disk, file system, memory module,
     * software, removed software.
     */
    public static final Map<String, String> DATA_SOURCE_MAP = new LinkedHashMap<>();

    static {
        DATA_SOURCE_MAP.put(DataSources.COMPUTER, Endpoints.COMPUTER_INSERT_MULTIPLE_URI);
        DATA_SOURCE_MAP.put(DataSources.SERIAL_NUMBER, Endpoints.SERIAL_NUMBER_INSERT_MULTIPLE_URI);
        DATA_SOURCE_MAP.put(DataSources.NETWORK, Endpoints.NETWORK_ADAPTER_INSERT_MULTIPLE_URI);
        DATA_SOURCE_MAP.put(DataSources.IP_ADDRESS, Endpoints.IP_ADDRESS_INSERT_MULTIPLE_URI);
        DATA_SOURCE_MAP.put(DataSources.DISK, Endpoints.DISK_INSERT_MULTIPLE_URI);
        DATA_SOURCE_MAP.put(DataSources.FILE_SYSTEM, Endpoints.FILE_SYSTEM_INSERT_MULTIPLE_URI);
        DATA_SOURCE_MAP.put(DataSources.MEMORY_MODULE, Endpoints.MEMORY_MODULE_INSERT_MULTIPLE_URI);
        DATA_SOURCE_MAP.put(DataSources.SOFTWARE, Endpoints.SOFTWARE_INSERT_MULTIPLE_URI);
        DATA_SOURCE_MAP.put(DataSources.REMOVED_SOFTWARE, Endpoints.REMOVED_SOFTWARE_INSERT_MULTIPLE_URI);
    }

    /**
     * Keys that name each kind of record. The sync handler passes one together with its matching
     * endpoint when posting, for example DISK with DISK_INSERT_MULTIPLE_URI.
     */
    public static class DataSources {
        public static final String COMPUTER = "computer";
        public static final String NETWORK = "network";
        public static final String SOFTWARE = "software";
        public static final String REMOVED_SOFTWARE = "removedSoftware";
        public static final String DISK = "disk";
        public static final String FILE_SYSTEM = "fileSystem";
        public static final String MEMORY_MODULE = "memoryModule";
        public static final String IP_ADDRESS = "ipAddress";
        public static final String SERIAL_NUMBER = "serialNumber";
    }

    /**
     * Relative paths of ServiceNow import-set insertMultiple APIs, which take many rows per
     * request. Each path pairs with one DataSources key in DATA_SOURCE_MAP.
     */
    public static class Endpoints {
        public static final String COMPUTER_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_computer/insertMultiple";
        public static final String NETWORK_ADAPTER_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_network_adapter/insertMultiple";
        public static final String SOFTWARE_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_software/insertMultiple";
        public static final String REMOVED_SOFTWARE_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_removed_software/insertMultiple";
        public static final String DISK_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_disk/insertMultiple";
        public static final String FILE_SYSTEM_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_file_system/insertMultiple";
        public static final String MEMORY_MODULE_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_memory_module/insertMultiple";
        public static final String IP_ADDRESS_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_ip_address/insertMultiple";
        public static final String SERIAL_NUMBER_INSERT_MULTIPLE_URI = "/api/now/import/x_manen_sgec_meec_serial_number/insertMultiple";
    }

    /**
     * Names looked up through ServiceNowInvPropertyHandler.getPropertyColumnMapping. The disks,
     * file systems and memory modules DB variants give the database-column to ServiceNow-property
     * mapping that the sync handler applies to query rows.
     */
    public static class Templates {
        public static final String COMPUTER_TEMPLATE = "computerProps";
        public static final String DISKS_TEMPLATE = "disks";
        public static final String FILE_SYSTEMS_TEMPLATE = "fileSystems";
        public static final String MEMORY_MODULES_TEMPLATE = "memoryModules";
        public static final String IP_ADDRESSES_TEMPLATE = "ipAddresses";
        public static final String SERIAL_NUMBERS_TEMPLATE = "serialNumbers";
        public static final String DISKS_DB_TEMPLATE = "disksDB";
        public static final String FILE_SYSTEMS_DB_TEMPLATE = "fileSystemsDB";
        public static final String MEMORY_MODULES_DB_TEMPLATE = "memoryModulesDB";
    }

}

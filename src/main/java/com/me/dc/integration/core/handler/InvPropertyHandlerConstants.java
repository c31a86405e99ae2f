/*
 * String keys used by InvPropertyHandler: folder names that build the mapping file path,
 * AgentParams table and column names, template field names, and the size suffixes added to
 * converted byte counts.
 */
package com.me.dc.integration.core.handler;

public class InvPropertyHandlerConstants {
    public static final String ADDED = "0";
    public static final String DELETED = "1";
    public static final String MODIFIED = "2";
    public static final String AGENT_PARAMS = "AgentParams";
    public static final String PARAM_NAME = "PARAM_NAME";
    public static final String PARAM_VALUE = "PARAM_VALUE";
    public static final String CONF_DIR = "conf";
    public static final String INTEGRATION_DIR = "Integration";
    public static final String MAPPING_DIR = "mapping";
    public static final String CW_INV_PROPERTIES_JSON = "cw-inv-properties.json";
    public static final String COMPUTER_PROPS = "computerProperties";
    public static final String INV_DB_PROPS_MAPPING = "invDBPropertyMapping";
    /**
     * Fields of each class entry in a template. CLASS_ID and PROPERTY_MAPPING are required;
     * IS_LIST and FILTER_VALUES default to false; PROPERTY_NAME is read only for list classes.
     */
    public static final String CLASS_ID = "classID";
    public static final String IS_LIST = "isList";
    public static final String PROPERTY_NAME = "propertyName";
    public static final String PROPERTY_MAPPING = "propertyMapping";
    public static final String FILTER_VALUES = "filterValues";
    public static final String OS_SERIAL_NUMBER = "osSerialNumber";
    public static final String GB_SUFFIX = " GB";
    public static final String MB_SUFFIX = " MB";
}

/*
 * Shared string constants for the tracker; MEModuleCoreQueryExecutor inherits them by extending
 * this class.
 */
package com.me.devicemanagement.framework.server.metrack;

public class MEQueryTrackerConstants {

    public static final String ModuleVsColumn       = "moduleVsColumns";
    public static final String ModuleVsResult       = "moduleVsResult";
    public static final String DATE                 = "DATE";
    public static final String TIME                 = "TIME";
    public static final String PLAIN                = "PLAIN";
    public static final String NUMBER               = "NUMBER";
    public static final String DECIMAL_NUMBER       = "DECIMAL_NUMBER";
    /**
     * Fully qualified class names; HashMap_Type becomes the executor's response type when the
     * configuration names none.
     */
    public static final String HashMap_Type         = "java.util.HashMap";
    public static final String Properties_Type      = "java.util.Properties";
    public static final String DEFAULT_COUNT        = "-100";
    public static final String DEFAULT_VALUE        = "0";
    
    public static final String MODULEVSCOLUMNDATATYPE = "MODULEVSCOLUMNDATATYPE";
    public static final String MODULEVSCOLUMNS = "MODULEVSCOLUMNS";

}

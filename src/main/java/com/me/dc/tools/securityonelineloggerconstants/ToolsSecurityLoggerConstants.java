/*
 * Holds string labels as public static final constants, grouped by comment headings into tool
 * names, operations, and shutdown, restart and other actions. Values join words with underscores,
 * except the last constant, whose value contains a space. The class has no methods or state.
 */
package com.me.dc.tools.securityonelineloggerconstants;

/**
 * Suppresses one static-analysis rule, named by its key, for the whole class; the annotation has
 * no effect at runtime.
 */
@SuppressWarnings("java:S2387")
public class ToolsSecurityLoggerConstants {

    /**
     * The name is shortened while the value spells Tools_Management, so the label text and the
     * constant name differ.
     */
    public static final String TOOLS_MGMT = "Tools_Management";
    public static final String OPERATION = "Operation";
    public static final String TOOL = "Tool";
    public static final String DELETE = "Delete";
    public static final String MODIFY = "Modify";
    public static final String EXECUTE = "Execute";
    public static final String SUSPEND = "Suspend";
    public static final String SETTINGS = "Settings";
    public static final String SAVE = "Save";

    /**
     * Tool labels from here on capitalise each word and join words with underscores, except
     * POWERSHELL, whose value is a single word.
     */
    public static final String INITIATE = "Initiate";
    public static final String REMOTE_CONTROL = "Remote_Control";
    public static final String SYSTEM_MANAGER = "System_Manager";
    public static final String COMMAND_PROMPT = "Command_Prompt";
    public static final String POWERSHELL = "PowerShell";
    public static final String FILE_MANAGER = "File_Manager";
    public static final String REGISTRY = "Registry";
    public static final String FILE = "File";
    public static final String FILE_TRANSFER = "File_Transfer";
    public static final String GROUPS = "Groups";
    public static final String STARTUP_PROGRAMS = "Startup_Programs";
    public static final String COMPUTER_RENAME = "Computer_Rename";
    public static final String DEVICE_MANAGER = "Device_Manager";
    public static final String TASK_MANAGER = "Task_Manager";
    public static final String SERVICES = "Services";
    public static final String EVENT_VIEWER = "Event_Viewer";
    public static final String SHARES = "Shares";
    public static final String PRINTERS = "Printers";
    public static final String SOFTWARE = "Software";
    public static final String USERS = "Users";
    public static final String TASK_SCHEDULER = "Task_Scheduler";
    public static final String TERMINAL = "Terminal";
    public static final String HARDWARE = "Hardware";

    // ShutDown
    public static final String ON_DEMAND_SHUTDOWN = "ShutDown_Now";
    /**
     * These two sit beside ShutDown_Now above, whose value uses a capital D unlike Remote_Shutdown
     * and Schedule_Shutdown.
     */
    public static final String REMOTE_SHUTDOWN = "Remote_Shutdown";
    public static final String SCHEDULE_SHUTDOWN = "Schedule_Shutdown";

    // ReStart
    public static final String ON_DEMAND_RESTART = "Restart_Now";

    // Announcement
    public static final String ANNOUNCEMENT = "Announcement";

    // Wake On Lan
    public static final String WAKE_ON_LAN = "Wake_On_LAN"; 

    // Modify_Computer_Address
    public static final String MODIFY_COMPUTER_ADDRESS = "Modify_Computer_Address";

    // System Tools
    public static final String SYSTEM_TOOLS = "System_Tools";

    // Rap Addon
    public static final String RAP_ADDON = "RAP Addon";
}

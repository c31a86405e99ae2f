/*
 * Collects the JSON key names that system-tools requests use: shared keys for configuration,
 * targets, deploy action and reboot, followed by option keys grouped for a disk check and for
 * defragmentation. The class holds only constants.
 */
package com.me.dc.tools.systemtools.api.v1.service;

public class SystemToolsConstants {

    /**
     * The constructor is private and throws, so the constants are only reached statically and even
     * reflective instantiation fails.
     */
    private SystemToolsConstants() {
        throw new IllegalStateException("Utility Class");
    }

    public static final String CONFIG_DETAILS = "configDetails";
    public static final String TARGET_DETAILS = "targetDetails";
    public static final String DEPLOY_ACTION  = "deployAction";
    public static final String REBOOT_CLIENT_COMPUTERS = "rebootClientComputers";
    //Chkdsk Parameters
    public static final String IS_FIX_ERROR_ON_DISK = "isFixErrorOnDisk";
    public static final String IS_QUICK_CHECK = "isQuickCheck";
    /**
     * This verbose key belongs to the check-disk group; the defragmentation group uses the
     * separate key VERBOSE_MODE, so the two tools never share a verbose key.
     */
    public static final String IS_VERBOSE_MODE = "isVerboseMode";

    public static final String CONFIG_NAME    = "configName";
    public static final String TOOL_DETAILS   = "toolDetails";
    public static final String VOLUME         = "volume";

    //Defrag Parameters
    public static final String CHECK_DEFRAGMENT_LEVEL = "checkDefragmentLevel";
    public static final String DEFRAG_ALL_VOLUMES = "defragAllVolumes";
    public static final String FORCE_DEFRAGMENTATION = "forceDefragmentation";
    public static final String NORMAL_PRIORITY = "normalPriority";
    public static final String RUN_PARALLEL = "runParallel";
    public static final String SPACE_CONSOLIDATION = "spaceConsolidation";
    public static final String VERBOSE_MODE = "verboseMode";

}

/*
 * Integer status codes for patch scans, downloads and deployments, covering single patches and APD
 * tasks. The codes fall into three ranges: task and operation states below 20, per-patch states
 * from 201 to 229, and APD task states from 233 to 244. As static final int constants they are
 * inlined into the classes that read them. A changed value therefore needs those classes
 * recompiled.
 */
package com.me.uems.patch_mgmt.constants;

import com.me.devicemanagement.framework.server.status.StatusConstants;

/**
 * Extends StatusConstants, so its inherited codes and these are reachable through one class; a
 * field here with an inherited name would hide the inherited one.
 */
public class PatchStatusConstants extends StatusConstants {

    public static final int SCAN = 1;
    public static final int UPDATE_DB = 5;
    public static final int PATCH_DOWNLOAD_CONFIG_DEPLOY = 6;
    public static final int CONFIG_DEPLOY =7 ;
    public static final int AUTO_MISSING_PATCH_DOWNLOAD =8 ;
    public static final int AUTO_PATCH_CONFIG_DEFINE =9 ;
    public static final int AUTO_PATCH_CONFIG_DEPLOY = 10;
    public static final int DOWNLOAD_RUNNING = 13;
    public static final int DOWNLOAD_SUCCESS = 14;
    public static final int DOWNLOAD_FAILED = 15;
    public static final int REBOOT_PENDING = 17;
    /**
     * Value 16 is declared after 17, so file order is not numeric order; among the codes below 20
     * in this class, none uses 2 to 4, 11 or 12.
     */
    public static final int AUTO_AV_CONFIG_DEPLOY = 16;

    //Patch
    public static final int PATCH_INSTALLED = 201;
    public static final int PATCH_MISSING =  202;
    public static final int PATCH_DEPLOY_FAIL = 206;
    public static final int PATCH_DEPLOY_INSTALL = 209;
    public static final int PATCH_APPROVED = 211;
    public static final int PATCH_DECLINED = 212;
    public static final int PATCH_DLOADING_FAILED = 217;
    public static final int PATCH_DLOADED = 218;
    public static final int PATCH_DLOAD_NO_MISSING_PATCH = 219;
    public static final int PATCH_DLOAD_AVAILABLE = 221;
    public static final int PATCH_DLOAD_SUCCESS = 222;
    public static final int PATCH_YET_TO_DLOAD        = 224;
    /**
     * PATCH_DLOAD_FAIL (223) and PATCH_DLOADING_FAILED (217) are distinct codes, as are
     * PATCH_DLOAD_SUCCESS (222) and PATCH_DLOADED (218).
     */
    public static final int PATCH_DLOAD_FAIL           = 223;
    public static final int PATCH_SCAN_FAIL            =226;
    public static final int PATCH_SCAN_INPROGRESS      =227;
    public static final int PATCH_SCAN_SUCCESS         =228;
    public static final int PATCH_SCAN_NOT_DONE = 229;

    public static final int PATCH_PARTIALLY_INSTALLED = 203;


    //Patch APD Task status
    public static final int APD_TASK_STATUS_FAILURE                           = 233;
    public static final int APD_TASK_STATUS_SCHEDULED                         = 234;
    public static final int APD_TASK_STATUS_DLOAD_INIT                        = 236;
    public static final int APD_TASK_STATUS_COMPLETED                         = 240;
    public static final int APD_TARGET_RESOURCE_EMPTY                         = 241;
    public static final int APD_NO_MISSING_PATCH_GIV_SEVERITY                 = 242;
    public static final int APD_MISSING_PATCH_NOT_APPROVED                    = 243;
    public static final int APD_MISSING_PATCH_NOT_MEETING_TIME_CRIT           = 244;
}

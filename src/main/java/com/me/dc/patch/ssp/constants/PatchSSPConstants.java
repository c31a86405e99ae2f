/*
 * String constants for the patch self-service portal: a logger name, view names, request parameter
 * and header names, "Table.COLUMN" aliases, and small coded values kept as strings. In the servlet
 * below, the agent-upload group supplies the parameter names it reads, the action values it
 * compares, and the short modes it puts in queued file names.
 */
package com.me.dc.patch.ssp.constants;

/**
 * Every member is a static final String set from a literal, so each is a compile-time constant
 * copied into the code that uses it; changing a value needs that code recompiled.
 */
public class PatchSSPConstants 
{
 /**
  * Passed to Logger.getLogger, so every class using this name shares one java.util.logging logger,
  * and its level and handlers apply to all of them.
  */
 public static final String PATCH_SSP_LOGGER        	 = "PatchSSPLogger";
 public static final String DETAILED_PATCH_SSP_VIEW      = "detailedSSPView";
 public static final String PUBLISH_ONLY_TASK_VIEW       = "publishOnlyTaskView";
 public static final String PUBLISH_ONLY_APD_SYSTEM_VIEW = "publishOnlyApdSystemView";
 public static final String SSP_PATCH_VIEW               = "sspPatchView";
 public static final String TASK_TYPE                    = "taskType";
 public static final String DOMAIN                       = "domain";
 public static final String BRANCH_OFFICE                = "branchOffice";    
 public static final String CUSTOM_GROUP                 = "customGroup";
 public static final String TASK_ID                      = "taskId";
 public static final String PATCH_MGMT                   = "PatchMgmt";
 /**
  * MANUAL_DEPLOYMENT_TYPE and DRAFT both hold "1", so a string compare cannot tell them apart;
  * each means something only for its own field.
  */
 public static final String MANUAL_DEPLOYMENT_TYPE       = "1";
 public static final String APD_TYPE                     = "2";
 public static final String DRAFT                        = "1";
 // columns aliases
 public static final String BULLETIN_ID_COL_ALIAS        = "Patch.BULLETINID";
 public static final String SEV_I18N_COL_ALIAS           = "PMSeverity.I18N";
 public static final String SEV_ID_COL_ALIAS             = "PMSeverity.SEVERITYID";
 public static final String DESCRIPTION_COL_ALIAS        = "PatchDetails.DESCRIPTION";
 public static final String AFF_PATCH_STATUS_COL_ALIAS   = "AffectedPatchStatus.STATUS_ID";
 public static final String PLATFORM_ID_COL_ALIAS        = "Platform.PLATFORM_ID";
 public static final String PLATFORM_COL_ALIAS           = "Platform.PLATFORM_NAME";
 public static final String PATCH_TYPE_COL_ALIAS         = "PMPatchType.TYPE";
 public static final String PATCH_ID_COL_ALIAS           = "SspPatchStatus.PATCH_ID";
 public static final String PATCHID_COL_ALIAS            = "Patch.PATCHID";
 public static final String PATCH_SEVERITY_ID_COL_ALIAS  = "Patch.SEVERITYID";
 public static final String PUBLISH_COUNT_COL_ALIAS      = "publish_count";
 
 public static final String CFG_DEF_AFF_LABEL_COL_ALIAS  = "AffectedPatchStatusDefn.LABEL";
 public static final String CFG_DEF_INS_LABEL_COL_ALIAS  = "InstallStatusDefn.LABEL";
 public static final String CFG_DEF_APR_LABEL_COL_ALIAS  = "ApproveStatusDefn.LABEL";
 public static final String UPDATE_NAME_COL_ALIAS        = "UpdateDefinition.UPDATENAME";
 public static final String RESOURCE_NAME_COL_ALIAS      = "Resource.NAME";
 public static final String RESOURCE_DOMAIN_NAME_COL_ALIAS = "Resource.DOMAIN_NETBIOS_NAME";
 public static final String OS_NAME_COL_ALIAS 			 = "PatchMgmtOSInfo.OS_NAME";
 public static final String SERVICE_PACK_COL_ALIAS 		 = "PatchMgmtOSInfo.SERVICE_PACK";
 public static final String INSTALL_TIME_COL_ALIAS 		 = "InstallPatchStatus.INSTALLED_TIME";
 public static final String REMARKS_COL_ALIAS 			 = "InstallPatchStatus.REMARKS";
 public static final String RES_ID_COL_ALIAS 			 = "Resource.RESOURCE_ID";
 public static final String CFG_DEF_IMG_NAME_COL_ALIAS 	 = "InstallStatusDefn.IMAGE_NAME";
 public static final String CUST_PATCH_STS_ID_COL_ALIAS  = "CustomerPatchStatus.STATUS_ID";
 public static final String DPLY_STS_ID_COL_ALIAS        = "InstallPatchStatus.DEPLOY_STATUS_ID";
 
 // SSP AgentDataUpload
 public static final String ACTION_TO_CALL               = "actionToCall";
 public static final String COMPUTER_NAME                = "computerName";
 public static final String DOMAIN_NAME                  = "domainName";
 public static final String CUSTOMER_ID                  = "customerId";
 /**
  * Read as an HTTP header, not a parameter; the servlet treats the body as compressed only when
  * the header equals "yes", ignoring case.
  */
 public static final String COMPRESSION                  = "Compression";
 /**
  * Value of actionToCall that queues a published-patch status post; the servlet matches it with
  * equals, so case must match exactly.
  */
 public static final String PUBLISHED_PATCH_STATUS       = "publishedpatchstatus";
 /**
  * Placed in the file name, e.g. 5-PC1-CORP-PP-123.txt.
  */
 public static final String PUBLISHED_PATCH_STATUS_SHORT_MODE = "PP";
 public static final String IS_DIFF_POST                 = "isDiffPost";
 /**
  * Compared with equals against the isDiffPost parameter; any other value, or no parameter, counts
  * as a full post.
  */
 public static final String IS_DIFF_POST_TRUE            = "1";

 /**
  * Second action value, matched separately from publishedpatchstatus; its file names carry PS
  * instead of PP.
  */
 public static final String INSTALL_STATUS_POST          = "installationstatuspost";
 public static final String INSTALL_STATUS_POST_SHORT_MODE = "PS";
 public static final String AGENT_PARAMS                 = "AgentParams";
 public static final String ADD_PUBLISHED_PATCH          = "0";
 public static final String REMOVE_PUBLISHED_PATCH       = "1";
 public static final String USER_NAME                    = "USER_NAME";
 public static final String CONFIG_DATA_ID               = "CONFIG_DATA_ID";
 /**
  * Mixed-case "ResourceID" is the exact request parameter the servlet reads, and it must be
  * present for anything to be queued.
  */
 public static final String RESOURCE_ID                  = "ResourceID";
 public static final String STATUS                		 = "STATUS";
 public static final String PATCH_ID_SMALL_CASE          = "patchId";
 public static final String REMARKS                      = "remarks";
 public static final String INSTALL_TIME                 = "installTime";
 public static final String KEY_AGENT_TIME               = "AGENT_TIME";
 /**
  * KEY_COLLECTION_ID and COLLECTION_ID differ only in case, so a map lookup with the wrong one
  * misses.
  */
 public static final String KEY_COLLECTION_ID            = "COLLECTION_ID";
 public static final String DEPLOY_STATUS                = "deployStatus";
 public static final String DEPLOY_STATUS_ID             = "deployStatusId";
 public static final String ERROE_CODE                   = "errCode";
 
 public static final String COLLECTION_ID                = "collectionid";
 
 // status definition table aliases
 public static final String CFG_STATUS_DEF_AFF_TABLE_ALIAS = "AffectedPatchStatusDefn";
 public static final String CFG_STATUS_DEF_INS_TABLE_ALIAS = "InstallStatusDefn";
 public static final String CFG_STATUS_DEF_APR_TABLE_ALIAS = "ApproveStatusDefn";   
 public static final String FILTER_PATCH_ID          = "selectedPatchId";
}

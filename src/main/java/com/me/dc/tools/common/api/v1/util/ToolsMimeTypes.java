/*
 * Groups the versioned JSON media-type strings of the tools API into one nested holder class per
 * feature area, each value built as "application/", a name and ".v1+json". Every constant is a
 * compile-time String, so it can appear in annotations as well as in code. No holder can be
 * instantiated: the outer class and every nested class have a private constructor that throws the
 * one shared exception. Constant names repeat across holders, such as INITIATE_STATUS, so
 * references must name the nested class.
 */
package com.me.dc.tools.common.api.v1.util;

public class ToolsMimeTypes {

    /**
     * A single exception object, created when the class is initialised and rethrown by every
     * private constructor here. Its stack trace is therefore captured at class initialisation, not
     * at the constructor call that throws it.
     */
    private static final IllegalStateException ILLLEGAL_STATE_EXCEPTION = new IllegalStateException("Utility Class");

    private ToolsMimeTypes()
    {
        throw ILLLEGAL_STATE_EXCEPTION;
    }


    /**
     * Holds only a status media type for the tools feature.
     */
    public static class Tools {
        
        public static final String DISABLED_TOOLS_STATUS = "application/disabledToolsStatus.v1+json";
        private Tools()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }

    public static class Announcement {
        public static final String DEPLOY_DATA = "application/announcementCollectionDetails.v1+json";
        public static final String DEPLOY_STATUS = "application/announcementDeployStatus.v1+json";
        /**
         * Holds the same string as DELETE_DATA below and as SystemTools.COLLECTION_DEPLOY_DATA, so
         * these three cannot be told apart by value.
         */
        public static final String GET_DETAILS_STATUS = "application/collectionDetails.v1+json";
        public static final String SUSPEND_STATUS = "application/collectionSuspendStatus.v1+json";
        public static final String RESUME_STATUS = "application/collectionResumeStatus.v1+json";
        public static final String DELETE_DATA = "application/collectionDetails.v1+json";
        public static final String DELETE_STATUS = "application/collectionDeletionStatus.v1+json";
        private Announcement()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    
    /**
     * Every value in this group is distinct, so each shutdown constant names its own media type.
     */
    public static class Shutdown {
        public static final String EXECUTE_NOW_DATA = "application/shutdownNowParams.v1+json";
        public static final String EXECUTE_NOW_STATUS = "application/shutdownNowStatus.v1+json";
        public static final String IMMEDIATE_SETTINGS_STATUS = "application/immediateShutdownSettings.v1+json";
        public static final String TASK_SAVE_DATA = "application/shutdownTaskParams.v1+json";
        public static final String TASK_SAVE_STATUS = "application/saveShutdownTask.v1+json";
        public static final String EDIT_TASK_DETAILS_STATUS = "application/editShutdownTask.v1+json";
        public static final String DELETE_TASK_STATUS = "application/handleShutdownTaskInfo.v1+json";
        public static final String EXECUTE_TASK_STATUS = "application/executeShutdownTaskInfo.v1+json";
        public static final String GET_USERS_DATA = "application/getLoggedOnUsersParams.v1+json";
        public static final String GET_USERS_STATUS = "application/loggedOnUsersList.v1+json";
        private Shutdown()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    public static class WakeOnLAN {
        public static final String WOL_SETTINGS_DATA = "application/wolSettings.v1+json";
        /**
         * Same string as WOL_SETTINGS_DATA, so a check on the content type alone cannot separate
         * the two.
         */
        public static final String WOL_SETTINGS_STATUS = "application/wolSettings.v1+json";
        private WakeOnLAN()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }

    public static class SystemTools {
        /**
         * Shares its value with Announcement.GET_DETAILS_STATUS and Announcement.DELETE_DATA.
         */
        public static final String COLLECTION_DEPLOY_DATA = "application/collectionDetails.v1+json";
        public static final String COLLECTION_DEPLOY_STATUS = "application/collectionDeployStatus.v1+json";
        private SystemTools()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    
    public static class SystemManager {
        /**
         * Has a different value from RemoteControl.INITIATE_STATUS and Chat.INITIATE_STATUS
         * despite the same constant name.
         */
        public static final String INITIATE_STATUS = "application/remoteSessionDetails.v1+json";
        
        private SystemManager()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    
    /**
     * Remote-control media types; each value here begins with "rds".
     */
    public static class RemoteControl {
        public static final String INITIATE_DATA = "application/rdsConnectComputer.v1+json";
        public static final String INITIATE_STATUS = "application/rdsConnectionInfo.v1+json";
        public static final String CONNECT_STATUS = "application/rdsConnectionDetails.v1+json";
        public static final String RDS_CONNECTION_STATUS = "application/rdsConnectionStatus.v1+json";
        public static final String SCR_REC_FILE_EXTRACT_DATA = "application/rdsScrRecExtractDetails.v1+json";
        public static final String SCR_REC_FILE_EXTRACT_STATUS = "application/rdsScrRecExtractStatus.v1+json";
        private RemoteControl()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    
    public static class Chat {
        public static final String INITIATE_STATUS = "application/chatInitiationStatus.v1+json";
        
        private Chat()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
}

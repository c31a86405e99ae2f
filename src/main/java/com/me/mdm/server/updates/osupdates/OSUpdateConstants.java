/*
 * Groups OS update constants into nested holder classes: device update status codes, periodic
 * window keys, install action names, message request keys and managed update type numbers.
 */
package com.me.mdm.server.updates.osupdates;

public class OSUpdateConstants {
	
	public static final class DeviceStatus {
		
		/**
		 * These are boxed Integer objects rather than compile-time constants, so they cannot serve
		 * as switch case labels and should be compared with equals.
		 */
		public static final Integer AVAILABLE = 1;
		public static final Integer DOWNLOADING = 2;
		public static final Integer INSTALLING = 3;
		public static final Integer DOWNLOADED = 4;
		/**
		 * Values 5 through 7 are the three failure states in this set.
		 */
		public static final Integer GENERAL_FAILED = 5;
		public static final Integer DOWNLOAD_FAILED = 6;
		public static final Integer INSTALL_FAILED = 7;
	}	
	
	public static final class PeriodicWindowSettings {
		public static final String START_DATE = "start_date";
		public static final String END_DATE = "end_date";
	}
    /**
     * Install actions are plain strings, so any comparison with equals is case-sensitive and must
     * match these spellings exactly.
     */
    public static final class InstallAction {
        public static final String DEFAULT             = "Default";
        public static final String DOWNLOAD_ONLY       = "DownloadOnly";
        public static final String NOTIFY_ONLY         = "NotifyOnly";
        public static final String INSTALL_LATER       = "InstallLater";
        public static final String INSTALL_ASAP        = "InstallASAP";
        public static final String INSTALL_FORCE_RESTART = "InstallForceRestart";

    }
    public static final class MessageRequestConstants {
        public static final String UPDATE_TYPE                  = "UpdateType";
        public static final String UPDATE_RECEIVED_TIME     = "UpdateReceivedTime";

    }
    public static final class ManagedUpdateConstants {
        /**
         * Unlike DeviceStatus, these are primitive int constants, usable as switch case labels;
         * codes run from 0 to 5.
         */
        public static final int UPDATE_TYPE_GENERAL          = 0;
        public static final int UPDATE_TYPE_FEATURE_PACK     = 1;
        public static final int UPDATE_TYPE_SECURITY         = 2;
        public static final int UPDATE_TYPE_CRITICAL         = 3;

        public static final int UPDATE_TYPE_FIRMWARE         = 4;
        public static final int UPDATE_TYPE_CONFIGURATION    = 5;
    }

}

package com.adventnet.sym.server.toolsgateway.systemmanager;

/**
 * Response codes the agent's system manager tools put in "responseCode" of their replies, which the
 * handlers of the tools (software, startup programs, users, device manager) branch on. The codes
 * are Long, as the handlers compare them with the Long parsed from the reply. The agent's own
 * numbering is not part of this tree; the codes follow the tool-id-times-thousand scheme the other
 * tools' codes use (file manager 12xxx, remote desktop 14xxx), each tool's codes kept apart.
 */
public class SMConstants {

    public static class Software {
        public static class ResponseCode {
            public static final Long SOFTWARE_LIST = 2101L;
            public static final Long UNINSTALL_STATUS = 2102L;
        }
    }

    public static class StartupPrograms {
        public static class ResponseCode {
            public static final Long STARTUP_RESPONSE = 2201L;
            public static final Long ACTION_RESPONSE = 2202L;
        }
    }

    public static class Users {
        public static class ResponseCode {
            public static final Long DOMAIN_USERS_RESPONSE = 2301L;
            public static final Long LOCAL_USERS_RESPONSE = 2302L;
        }
    }

    /** The device manager is tool 10. */
    public static class DeviceManager {
        public static class ResponseCode {
            public static final Long DEVICE_LIST = 10001L;
            public static final Long DRIVERS_LIST = 10002L;
            public static final Long DRIVER_INFO = 10003L;
            public static final Long DRIVER_ACTION = 10004L;
        }
    }
}

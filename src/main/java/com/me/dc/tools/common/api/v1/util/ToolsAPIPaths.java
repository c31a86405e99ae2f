/*
 * Defines the REST path strings for the tools endpoints as compile-time constants. Feature base
 * paths sit under /tools, and each nested class holds sub-paths that apply under one feature.
 * Placeholders keep their braces, so concatenation yields template segments such as
 * Shutdown.TASK_SUSPEND = "/tasks/{taskID}/suspend". Neither the outer class nor any nested class
 * can be instantiated, because each private constructor throws the shared exception.
 */
package com.me.dc.tools.common.api.v1.util;

public class ToolsAPIPaths
{
    // Controller Paths
    public static final String TOOLS = "/tools";
    /**
     * Each base is TOOLS plus one segment, for example "/tools/remoteControl".
     */
    public static final String ANNOUNCEMENT = TOOLS + "/announcement";
    public static final String SHUTDOWN = TOOLS + "/shutdown";
    public static final String WOL = TOOLS + "/wol";
    public static final String REMOTE_CONTROL = TOOLS + "/remoteControl";
    public static final String CHAT = TOOLS + "/chat";
    public static final String SYSTEM_MANAGER = TOOLS + "/systemManager";
    public static final String SYSTEM_TOOLS = TOOLS + "/systemTools";


    // Common Sub Paths
    public static final String TASKS = "/tasks";

    // API Placeholders
    public static final String RESOURCE_ID_PLACEHOLDER = "{resourceID}";
    /**
     * Placeholder names differ in case ("taskID" against "collectionId"), and each string is used
     * exactly as written.
     */
    public static final String TASK_ID_PLACEHOLDER = "{taskID}";
    public static final String COLLECTION_ID_PLACEHOLDER = "{collectionId}";

    /**
     * One instance is shared by every constructor here. Because Java records the stack trace at
     * construction, the trace it carries points to class initialisation, not to the constructor
     * that throws it.
     */
    private static final IllegalStateException ILLLEGAL_STATE_EXCEPTION = new IllegalStateException("Utility Class");

    private ToolsAPIPaths()
    {
        throw ILLLEGAL_STATE_EXCEPTION;
    }

    public static class Announcement
    {
        // Sub Paths
        public static final String DEPLOY = "/deploy";
        /**
         * Resolves to "/{collectionId}", and the suspend and resume paths extend it to
         * "/{collectionId}/suspend" and "/{collectionId}/resume".
         */
        public static final String SHOW_ANNOUNCEMENT_DETAILS =  "/" + COLLECTION_ID_PLACEHOLDER;
        public static final String SUSPEND_ANNOUNCEMENT =  SHOW_ANNOUNCEMENT_DETAILS + "/suspend";
        public static final String RESUME_ANNOUNCEMENT =  SHOW_ANNOUNCEMENT_DETAILS + "/resume";

        private Announcement()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    public static class Shutdown
    {
        // Sub Paths
        public static final String EXECUTE_NOW = "/executeShutdownNow";
        /**
         * Same string as WakeOnLAN.SETTINGS; the two differ only by their feature base path.
         */
        public static final String IMMEDIATE_SETTINGS = "/settings";
        public static final String TASK_SUSPEND = TASKS + "/" + TASK_ID_PLACEHOLDER + "/suspend";
        public static final String TASK_RESUME = TASKS + "/" + TASK_ID_PLACEHOLDER + "/resume";
        /**
         * Resolves to "/tasks/{taskID}/executeNow".
         */
        public static final String TASK_EXECUTE = TASKS + "/" + TASK_ID_PLACEHOLDER + "/executeNow";
        public static final String GET_LOGGED_ON_USERS = "/getLoggedOnUsers";

        private Shutdown()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    public static class WakeOnLAN
    {
        // Sub Paths
        public static final String SETTINGS = "/settings";


        private WakeOnLAN()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    public static class SystemTools
    {
        // Sub Paths

        public static final String TASK_DEPLOY = TASKS+"/deploy";

        private SystemTools()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    public static class SystemManager
    {
        // Sub Paths

        public static final String INITIATE = "/" + RESOURCE_ID_PLACEHOLDER + "/initiate";

        private SystemManager()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    public static class RemoteControl
    {
        /**
         * SystemManager.INITIATE and Chat.INITIATE carry this same "/{resourceID}/initiate"
         * string, so only the base path tells them apart.
         */
        public static final String INITIATE = "/" + RESOURCE_ID_PLACEHOLDER + "/initiate";
        public static final String CONNECT = "/" + RESOURCE_ID_PLACEHOLDER + "/connect";
        public static final String CONNECTION_STATUS = "/" + RESOURCE_ID_PLACEHOLDER + "/connectionStatus";

        private RemoteControl()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
    public static class Chat
    {
        // Sub Paths

        public static final String INITIATE = "/" + RESOURCE_ID_PLACEHOLDER + "/initiate";

        private Chat()
        {
            throw ILLLEGAL_STATE_EXCEPTION;
        }
    }
}

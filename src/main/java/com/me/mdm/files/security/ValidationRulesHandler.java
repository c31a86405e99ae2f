/*
 * Maps the rule enums to absolute directory strings that SecureFileValidationRule hands to
 * SecureFile. Every path is computed once at class load from the server home given by the util
 * access API and from the app repository base folder, and two whitelists are filled in the static
 * block. Both lookup methods return these shared strings and lists directly rather than building
 * new ones.
 */
package com.me.mdm.files.security;

import com.adventnet.sym.server.mdm.apps.MDMAppMgmtHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ValidationRulesHandler {
    /**
     * Declared first because the initializers below read it in textual order; a server home of
     * /opt/srv gives /opt/srv/mdm as MDM_FOLDER, joined with the platform separator.
     */
    private static final String SERVER_HOME = ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    private static final String MDM_FOLDER = SERVER_HOME + File.separator + "mdm";
    private static final String AGENT_FILES = SERVER_HOME + File.separator + "agent-files";
    private static final String API_TEMP_DOWNLOADS_V1 = SERVER_HOME + File.separator + "api_temp_downloads";
    private static final String API_TEMP_DOWNLOADS_V2 = SERVER_HOME + File.separator + "apiTempDownloads";
    private static final String TEMP_DOWNLOADS = SERVER_HOME + File.separator + "temp_downloads";
    private static final String MDM_LOGS = SERVER_HOME + File.separator + "mdm-logs";
    private static final String SYNC_TEMP_DIR = SERVER_HOME + File.separator + "sync_temp_dir";
    private static final String APP_REPOSITORY_BASE_FOLDER =  MDMAppMgmtHandler.getInstance().getAppRepositoryBaseFolderPath();
    private static final String WEBAPPS_MDM_FOLDER = SERVER_HOME + File.separator + "webapps" + File.separator + "DesktopCentral"+ File.separator + "mdm";
    /**
     * Seven entries; SERVER_HOME, MDM_LOGS and SYNC_TEMP_DIR are not among them and are reachable
     * only through single-directory rules.
     */
    private static final List<String> ALL_ALLOWED_DIRECTORIES = new ArrayList<>();
    private static final List<String> APP_DIRECTORIES = new ArrayList<>();
    static {
        ALL_ALLOWED_DIRECTORIES.add(MDM_FOLDER);
        ALL_ALLOWED_DIRECTORIES.add(AGENT_FILES);
        ALL_ALLOWED_DIRECTORIES.add(API_TEMP_DOWNLOADS_V1);
        ALL_ALLOWED_DIRECTORIES.add(API_TEMP_DOWNLOADS_V2);
        ALL_ALLOWED_DIRECTORIES.add(TEMP_DOWNLOADS);
        ALL_ALLOWED_DIRECTORIES.add(APP_REPOSITORY_BASE_FOLDER);
        ALL_ALLOWED_DIRECTORIES.add(WEBAPPS_MDM_FOLDER);

        APP_DIRECTORIES.add(API_TEMP_DOWNLOADS_V1);
        APP_DIRECTORIES.add(API_TEMP_DOWNLOADS_V2);
        APP_DIRECTORIES.add(APP_REPOSITORY_BASE_FOLDER);
        APP_DIRECTORIES.add(AGENT_FILES);
    }

    public static String getDirectoryPathForRule(SingleDirectoryValidationRule singleDirectoryValidationRule) {
        // A null rule makes the enum switch throw NullPointerException; MDM_BASE_DIR and any
        // constant without its own case fall through to MDM_FOLDER.
        switch(singleDirectoryValidationRule) {
            case AGENT_FILES:
                return AGENT_FILES;
            case API_TEMP_DOWNLOAD_V2:
                return API_TEMP_DOWNLOADS_V2;
            case API_TEMP_DOWNLOADS_V1:
                return API_TEMP_DOWNLOADS_V1;
            case SERVER_HOME:
                return SERVER_HOME;
            case WEBAPPS_MDM_FOLDER:
                return WEBAPPS_MDM_FOLDER;
            case MDM_LOGS:
                return MDM_LOGS;
            case SYNC_TEMP_DIR:
                return SYNC_TEMP_DIR;
            case MDM_BASE_DIR:
            default:
                return MDM_FOLDER;
        }
    }

    public static List<String> getWhiteListedDirectoriesRule(WhitelistedDirectoryValidationRule whitelistedDirectoryValidationRule) {
        // ALL_ALLOWED has no case of its own and reaches the default branch.
        switch (whitelistedDirectoryValidationRule) {
            case APP_DIRECTORIES:
                return APP_DIRECTORIES;
            default:
                return ALL_ALLOWED_DIRECTORIES;
        }
    }
}

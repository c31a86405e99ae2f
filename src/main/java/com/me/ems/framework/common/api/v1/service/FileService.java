package com.me.ems.framework.common.api.v1.service;

import java.io.File;

/**
 * Files uploaded through the REST API wait in these folders under the server home until the job
 * that uses them moves them to their place.
 */
public class FileService {

    /** Uploads of the web console's forms. */
    public static final String dcFileTempFolder = System.getProperty("server.home") + File.separator + "temp" + File.separator + "dcfiles";

    /** Uploads of API clients. */
    public static final String apiTempFolder = System.getProperty("server.home") + File.separator + "temp" + File.separator + "apifiles";
}

package com.me.devicemanagement.framework.server.alerts;

/**
 * Where an alert mail's files go: folderName is the folder (relative to the server's
 * installation folder) its data and report files are written to; fileName the base name used.
 */
public class DCEMailAlertMetaData {

    public String folderName;
    public String fileName;
    public String alertType;
}

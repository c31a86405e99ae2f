package com.me.tools.zcutil;

import com.me.tools.upload.Response;

import java.util.Properties;

/**
 * What a product hands the usage-tracking client (METrack): the trackers' data to upload, the installation's own
 * details sent with it, and where the service's answer goes. The product's handler is named in the tracker's
 * settings (conf/METracking/metrack_config.properties, key data.handler).
 */
public interface ZCDataHandler {

    ApplicationData uploadData();

    Response getRecentResponse();

    void setResponse(Response response);

    Properties getInstallationDetails();

    void uploadODData(long jobid);

    int getProductVersion();

    String getMultiQueryFile();
}

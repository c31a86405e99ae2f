package com.me.dc.integration.core.connectwise.util;

import com.me.dc.integration.core.connectwise.rest.CWRestAPI;
import com.me.dc.integration.core.rest.HTTPMethod;
import com.me.dc.integration.core.rest.RestAPIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class CWManageDocumentsUtil {

    public static CWManageDocumentsUtil getInstance() {
        return new CWManageDocumentsUtil();
    }

    /**
     * Uploads the given files as documents to a ConnectWise Manage record
     * @param recordID Record ID ( ConnectWise Internal ID )
     * @param recordType Type of the record
     * @param fileParams Files to be uploaded
     * @return API response
     * @throws Exception
     */
    public static JSONObject uploadDocument(String recordID, String recordType, Map<String, File> fileParams) throws Exception {
        // recordType and recordId go as plain multipart form fields next to the files, so their
        // field names must keep this exact spelling.
        Map<String, String> params = new HashMap<>();
        params.put("recordType", recordType);
        params.put("recordId", recordID);

        Properties headers = new Properties();
        headers.put("Content-Type", "multipart/form-data");

        CWRestAPI cwRestAPI = new CWRestAPI();
        cwRestAPI.setApiURL("/system/documents");
        cwRestAPI.setRequestMethod(HTTPMethod.POST);
        cwRestAPI.setHeaders(headers);
        // Files and form fields are set separately but travel in the same multipart request.
        cwRestAPI.setMultipartFiles(fileParams);
        cwRestAPI.setMultipartParams(params);

        cwRestAPI.executeRequest();
        return RestAPIUtil.constructResponseMap(cwRestAPI);
    }
}

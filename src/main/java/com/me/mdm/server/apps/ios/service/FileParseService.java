/*
 * Turns an uploaded iOS app-configuration plist into an AppConfigResponseModel. It looks up the
 * stored file's details by id and customer, checks the path, and opens the file. It then validates
 * the requested format and the stored content type, and maps the parsed output onto the model with
 * Jackson. Each failure becomes an APIHTTPException whose code names the stage that failed.
 */
package com.me.mdm.server.apps.ios.service;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.mdm.api.APIUtil;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.api.factory.MDMRestAPIFactoryProvider;
import com.me.mdm.files.FileFacade;
import com.me.mdm.files.upload.FileUploadManager;
import com.me.mdm.server.apps.config.model.AppConfigResponseModel;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FileParseService {

    private Logger logger = Logger.getLogger("FileServletLog");

    public AppConfigResponseModel getParsedFile(Long fileID, Long customerId, String format) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Lets keys in the parsed output bind to model properties whatever their letter case.
        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        
        FileUploadManager fileManager = new FileUploadManager();
        JSONObject fileJSON = FileUploadManager.getFileDetails(fileID, customerId);

        if (fileJSON != null) {
            String filePath = String.valueOf(fileJSON.get("file_path"));
            // A true result lets processing continue; false goes to the FIL0001 branch below.
            if (FileFacade.getInstance().testForPathTraversal(filePath)) {
                InputStream inputPlist = null;
                try {
                    inputPlist = ApiFactoryProvider.getFileAccessAPI().readFile(filePath);

                    // A null format or anything other than "plist" (any case) is rejected with
                    // COM0014. The stream is already open here, so the finally block still closes
                    // it.
                    if (format == null || !format.equalsIgnoreCase("plist")) {
                        logger.log(Level.SEVERE, "Bad request at FileParseService");
                        throw new com.me.mdm.api.error.APIHTTPException("COM0014");
                    }
                    // The stored content type must be application/xml or application/x-plist,
                    // ignoring case; for example, "text/plain" yields COM0015.
                    if (!(String.valueOf(fileJSON.get("content_type")).equalsIgnoreCase("application/xml") || String.valueOf(fileJSON.get("content_type")).equalsIgnoreCase("application/x-plist"))) {
                        throw new com.me.mdm.api.error.APIHTTPException("COM0015", new Object[]{"File should be xml"});
                    } else {
                        APIUtil util = MDMRestAPIFactoryProvider.getAPIUtil();
                        // The parser's result is turned into a string and then bound to the model.
                        return objectMapper.readValue(util.parseIOSAppConfig(inputPlist, filePath).toString(), AppConfigResponseModel.class);
                    }
                } catch (Exception e) {
                    // API errors are rethrown unchanged so specific codes such as COM0014 or
                    // COM0015 reach the caller; any other failure becomes COM0004.
                    if (e instanceof APIHTTPException) {
                        throw (APIHTTPException) e;
                    }
                    throw new com.me.mdm.api.error.APIHTTPException("COM0004");
                }finally {
                    if(inputPlist != null){
                        try {
                            inputPlist.close();
                        } catch (Exception e) {
                            // Throwing from finally replaces the try block's return value or
                            // exception with COM0004.
                            throw new APIHTTPException("COM0004");
                        }
                    }
                }
            } else {
                logger.log(Level.WARNING, "Path traversal found in file path {0}", filePath);
                throw new com.me.mdm.api.error.APIHTTPException("FIL0001");
            }
        } else {
            logger.log(Level.SEVERE, "Unknown id requested in FileParseService");
            throw new APIHTTPException("COM0008");
        }
    }
}

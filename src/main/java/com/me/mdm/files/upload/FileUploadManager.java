package com.me.mdm.files.upload;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.mdm.api.error.APIHTTPException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The files uploaded to the MDM module (FileFacade.addFile registers them through FileAccess).
 */
public class FileUploadManager {

    private static final Logger LOGGER = Logger.getLogger("FileServletLog");
    private static final String MODULE_NAME = "MDM";

    /**
     * The customer's uploaded file: file_id, file_name, file_path, content_type and content_length;
     * null when the customer has no such file.
     */
    public static JSONObject getFileDetails(Long fileId, Long customerId) {
        try {
            DataObject dataObject = new FileAccess().getFileDetailsDO(fileId, customerId, MODULE_NAME);
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("DCFiles");
            JSONObject details = new JSONObject();
            details.put("file_id", fileId);
            details.put("file_name", row.get("FILE_NAME"));
            details.put("file_path", row.get("FILE_SYSTEM_LOCATION"));
            details.put("content_type", row.get("CONTENT_TYPE"));
            details.put("content_length", row.get("CONTENT_LENGTH"));
            return details;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the details of file " + fileId, ex);
            return null;
        }
    }

    /** {file_id, file_path} of the file named by request's file_id, whatever its customer; COM0008 (404) when there is no such file. */
    public static JSONObject getFilePath(JSONObject request) throws Exception {
        Long fileId = request.getLong("file_id");
        String filePath = FileAccess.getFilePath(fileId);
        if (filePath == null) {
            throw new APIHTTPException("COM0008", new Object[]{"file_id - " + fileId});
        }
        JSONObject response = new JSONObject();
        response.put("file_id", fileId);
        response.put("file_path", filePath);
        return response;
    }
}

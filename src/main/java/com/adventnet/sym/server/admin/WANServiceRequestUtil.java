package com.adventnet.sym.server.admin;

import com.adventnet.sym.server.util.BranchOfficeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Service requests to the agents of a remote office that its distribution server cannot be asked
 * directly: each request is a JSON file in the office's folder under the customer's agent folder
 * (BranchOfficeUtil.getAgentDir/branchoffice/&lt;office&gt;/servicerequest/&lt;request id&gt;.json),
 * which the office's agents fetch when they next poll the server.
 */
public class WANServiceRequestUtil {

    private static Logger logger = Logger.getLogger("WANLogger");

    /** The file of the request for the customer's remote office. */
    public static String getServiceRequestFilePath(Long requestId, Long branchId, Long customerId) {
        return BranchOfficeUtil.getAgentDir(customerId) + File.separator + "branchoffice" + File.separator + branchId
                + File.separator + "servicerequest" + File.separator + requestId + ".json";
    }

    /** The request of that type (5001 uploads the distribution server's logs) for the office, with its id. */
    public static JSONObject constructBasicRequestJSON(int requestType, Long branchId, Long requestId) {
        JSONObject request = new JSONObject();
        request.put("REQUEST_TYPE", requestType);
        request.put("BRANCH_OFFICE_ID", branchId);
        request.put("REQUEST_ID", requestId);
        request.put("REQUESTED_TIME", System.currentTimeMillis());
        return request;
    }

    /** Writes the customer's request to its file. */
    public static void generateServiceRequest(String requestFilePath, JSONObject requestJSON, Long customerId) throws IOException {
        requestJSON.put("CUSTOMER_ID", customerId);
        File requestFile = new File(requestFilePath);
        requestFile.getParentFile().mkdirs();
        Files.write(requestFile.toPath(), requestJSON.toString().getBytes(StandardCharsets.UTF_8));
        logger.log(Level.INFO, "Service request {0} written to {1}", new Object[]{requestJSON.opt("REQUEST_ID"), requestFilePath});
    }
}

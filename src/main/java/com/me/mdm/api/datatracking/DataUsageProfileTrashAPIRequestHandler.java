/*
 * Handles a DELETE that moves a data usage profile to trash rather than removing it. It flags the
 * request JSON, passes it to DataUsagePolicyFacade.deleteOrTrashProfile and answers with status
 * 204.
 */
package com.me.mdm.api.datatracking;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.datausage.DataUsagePolicyFacade;

import java.util.logging.Level;

import org.json.JSONObject;

public class DataUsageProfileTrashAPIRequestHandler extends ApiRequestHandler {
   private DataUsagePolicyFacade profile = new DataUsagePolicyFacade();

   public DataUsageProfileTrashAPIRequestHandler() {
   }

   public Object doDelete(APIRequest apiRequest) throws APIHTTPException {
      try {
         JSONObject message = apiRequest.toJSONObject();
         // Setting move_to_trash to true makes the shared delete-or-trash call take its trash path
         // for this endpoint.
         message.put("move_to_trash", true);
         this.profile.deleteOrTrashProfile(message);
         return JSONUtil.toJSON("status", 204);
      } catch (APIHTTPException apiException) {
         // API errors are logged and rethrown with their own code, while any other failure becomes
         // COM0004.
         this.logger.log(Level.SEVERE, "Exception while moving the data profile to trash", apiException);
         throw apiException;
      } catch (Exception ex) {
         this.logger.log(Level.SEVERE, "Exception while moving the data profile to trash", ex);
         throw new APIHTTPException("COM0004", new Object[0]);
      }
   }
}

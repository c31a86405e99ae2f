/*
 * Handles a POST that restores a data usage profile from trash. It passes the whole request, as
 * JSON, to DataUsagePolicyFacade and answers with a status of 204.
 */
package com.me.mdm.api.datatracking;

import com.me.mdm.api.APIRequest;
import com.me.mdm.api.ApiRequestHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.datausage.DataUsagePolicyFacade;

import java.util.logging.Level;

import org.json.JSONObject;

public class DataUsageProfileRestoreRequestHandler extends ApiRequestHandler {
   private DataUsagePolicyFacade profileFacade = new DataUsagePolicyFacade();

   public DataUsageProfileRestoreRequestHandler() {
   }

   public Object doPost(APIRequest apiRequest) throws APIHTTPException {
      try {
         // The request JSON goes to the facade unchanged, so whatever identifies the profile must
         // already be in it.
         profileFacade.restoreProfileFromTrash(apiRequest.toJSONObject());
         JSONObject responseJSON = new JSONObject();
         responseJSON.put("status", 204);
         return responseJSON;
      } catch (APIHTTPException apiException) {
         // An APIHTTPException keeps its own error code. Any other exception is logged and
         // reported as the generic COM0004 error.
         throw apiException;
      } catch (Exception ex) {
         this.logger.log(Level.SEVERE, "Exception while restore data usage profile from trash", ex);
         if (ex instanceof APIHTTPException) {
            throw ex;
         } else {
            throw new APIHTTPException("COM0004");
         }
      }
   }
}

/*
 * Does the AFW migration work for the controller. An upload is refused with 412 when the customer
 * already has AFW settings. Otherwise the model is validated, its JSON text is parsed, the data is
 * migrated through the handler, and the method answers 202. A download builds the customer's AFW
 * configuration as JSON bytes and wraps them in a stream that runs lazily.
 */
package com.me.mdm.mdmmigration.source;

import com.adventnet.persistence.DataObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.json.JSONObject;

import server.com.me.mdm.server.enrollment.AFWAccountMigrationHandler;
import server.com.me.mdm.server.enrollment.api.model.AFWMigrationModel;

public class AFWAccountMigrationService{
    private final Logger logger                = Logger.getLogger("MDMMigrationLogger");
    private AFWAccountMigrationHandler afwAccountMigrationHandler =new AFWAccountMigrationHandler();

    public Response validateAndUploadFile(AFWMigrationModel afwMigrationModel, Long customerId){
        try{
			if(GoogleForWorkSettings.isAFWSettingsConfigured(customerId)){
				logger.log(Level.INFO,"AFW account already configured for the Customer");
				return Response.status(412).build();
			}
            afwAccountMigrationHandler.validateFileContent(afwMigrationModel);
			JSONObject afwCredentialJson= afwAccountMigrationHandler.convertToJsonObj(afwMigrationModel.getJsonData());
            afwAccountMigrationHandler.migrateAfwData(afwCredentialJson,customerId,afwMigrationModel.getUserId());
			return Response.status(202).build();
        }catch(Exception e) {
            // Wraps every failure, checked or unchecked, so callers only ever see a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public byte[] constructAfwConfig(Long customerId) throws Exception {
        DataObject afwDo =afwAccountMigrationHandler.processAfwConfig(customerId);
        JSONObject configJSON = afwAccountMigrationHandler.constructAFWConfigJSON(afwDo);
        ObjectMapper mapper=new ObjectMapper();
        // Jackson serializes the String value itself, so the bytes hold a quoted JSON string:
        // {"a":1} is written as "{\"a\":1}".
        byte[] data=mapper.writeValueAsBytes(configJSON.toString());
        return data;
    }

    public StreamingOutput getStreamFile(Long customerId) {
        // Nothing here runs until the container calls write while sending the body. Exceptions are
        // logged and rethrown unchecked because the lambda may otherwise throw only IOException.
        StreamingOutput file = outputStream -> {
            try {
                byte[] data = constructAfwConfig(customerId);
                outputStream.write(data);
                outputStream.close();
                outputStream.flush();
            } catch (Exception e) {
                logger.log(Level.INFO,"Exception in download afw details",e);
                throw new RuntimeException(e);
            }
        };
        return file;
    }
}

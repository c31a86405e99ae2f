/*
 * Runs a named method on a fresh instance of a named class through reflection and returns its
 * JSONObject result, unless UemQueueController reports that the method name must be queued. In
 * that case the class name, method name and first argument go to the UEM RPC queue, and the caller
 * gets only a flag saying whether queuing succeeded.
 */
package com.me.mdm.plugin.util;

import com.adventnet.sym.server.mdm.queue.UemQueueController;
import com.me.mdm.uem.queue.general.UemRpcRequestQueueAdder;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UEMUtil {

    private static Logger logger = Logger.getLogger("MDMModernMgmtLogger");
    /**
     * Returns null on any failure, such as a missing class, no no-argument constructor, no
     * matching method, a null argument or a non-JSONObject result. The method is looked up with
     * the exact runtime classes of the arguments among methods declared on that class itself, so a
     * JSONObject argument matches only a parameter declared as JSONObject, not as Object, and
     * inherited methods are not found.
     */
    public static JSONObject remoteProcedureCall(String className, String methodName, Object[] methodParams) {
        boolean isNeedToQueue = UemQueueController.getInstance().isNeedToQueue(methodName);
        if(isNeedToQueue) {
            return queueRpcRequest(className, methodName, methodParams);
        }
        JSONObject returnJSON = null;
        try {
             Class<?>[] paramClasses = null;
             Object[] params = null;
            Class classObj;
            classObj = Class.forName(className);
            Object classInstance = classObj.newInstance();                    
            if (methodParams != null && methodParams.length > 0) {
                paramClasses = new Class[methodParams.length];
                params = new Object[methodParams.length];
                for (int index = 0; index < methodParams.length; index++) {
                    paramClasses[index] = methodParams[index].getClass();
                    params[index] = methodParams[index];
                }
            }
            // With no arguments, paramClasses stays null, and the lookup finds the no-argument
            // method.
            Method method = classObj.getDeclaredMethod(methodName, paramClasses);
            logger.log(Level.FINE, "ClassName : {0}, MethodName: {1}", new Object[]{className, methodName});
            logger.log(Level.FINE, "Params : {0}", params);
            Object returnObj = method.invoke(classInstance, params); 
            returnJSON = (JSONObject) returnObj;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception Occured: ", e);
        }
        return returnJSON;

    }

    /**
     * Sends only methodParams[0] as paramsJSON, so a null or empty array throws here, and returns
     * {"IS_QUEUED": true|false} instead of the method's result.
     */
    private static JSONObject queueRpcRequest(String className, String methodName, Object[] methodParams) {
        JSONObject apiRequestJSON = new JSONObject();
        apiRequestJSON.put("className", className);
        apiRequestJSON.put("methodName", methodName);
        apiRequestJSON.put("paramsJSON", methodParams[0]);
        boolean isQueued = UemRpcRequestQueueAdder.queueRpcRequest(apiRequestJSON);
        logger.log(Level.INFO, "Is UEM Request queued successfully: {0}", new Object[]{isQueued});
        JSONObject responseJson = new JSONObject();
        responseJson.put("IS_QUEUED",isQueued);
        return responseJson;
    }

}

/*
 * Checks API request bodies against XML or JSON validation templates chosen per request URL,
 * content type and operation value, and keeps persistent counts of validation failures. A static
 * initializer loads the URL-to-configuration map from the JSON files listed in a product
 * configuration file. It then derives the set of URLs whose JSON bodies are arrays and reloads
 * earlier failure counts from a properties file. validatePayload resolves a template through
 * getTemplateName, runs the matching validator, and on failure records per-error counts and writes
 * the whole count map back to disk.
 */
package com.me.devicemanagement.framework.webclient.filter.security.validator;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.XMLParameterValidation;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.zoho.security.wafng.JSONValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class APIPayloadValidator {

    /**
     * Maps each configured URL to its JSON array of configurations; when several files define the
     * same URL, the one read last wins.
     */
    private static JSONObject dynamicInputStreamConfigs = new JSONObject();
    /**
     * URLs whose JSON payloads are validated as arrays rather than objects; filled once from
     * dynamicInputStreamConfigs after that map is loaded.
     */
    private static Set<String> agentQueueURLs_jsonArray = new HashSet();
    /**
     * Failure counts stored as strings, keyed by "uniqueID-errorCode-parameterName", and written
     * back whole under the "pv.errors" property.
     */
    private static org.json.JSONObject payloadValidationErrors = new org.json.JSONObject();
    private static final String PV_ERRORS = "pv.errors";
    private static final String errorFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "AgentInputStreamConfig" + File.separator + "errorProperties"
            + File.separator + "PayloadValidationErrors.prop";
    private static Logger logger = Logger.getLogger(APIPayloadValidator.class.getName());

    static {
        Logger.getLogger(APIPayloadValidator.class.getName()).log(Level.INFO, "### Inside APIPayloadValidator -> static block  ### ");
        String productFolder = ProductUrlLoader.getInstance().getValue("dynamic_inputStream_conf");
        List<String> moduleFiles = new LinkedList<String>();
        try {
            // File names are appended to this path with no separator added.
            String outFileName = SyMUtil.getInstallationDir() + File.separator + productFolder;
            JSONParser jsonParser = new JSONParser();
            JSONObject modulesJSON = FileAccessUtil.secureReadJSON(outFileName + "dynamic-inputStream-conf.json");

            if (modulesJSON != null && modulesJSON.containsKey("dynamicInputStreamConfFiles")) {
                JSONArray parse = (JSONArray) jsonParser.parse(modulesJSON.get("dynamicInputStreamConfFiles").toString());
                for (Object file : parse) {
                    // Only listed entries with this prefix are loaded; other names are ignored.
                    if (file.toString().startsWith("DynamicInputStreamConfiguration")) {
                        moduleFiles.add(outFileName + file.toString());
                    }
                }
            }
            logger.log(Level.INFO, "APIPayloadValidator moduleFiles " + moduleFiles.toString());

            for (Object fileName : moduleFiles) {
                String fileNameStr = fileName.toString();
                // Each file holds an array of objects with "url" and "configurations"; an
                // exception here stops loading the remaining files but keeps the entries already
                // read.
                JSONArray strings = FileAccessUtil.secureReadJSONArray(fileNameStr);
                for (Object obj : strings) {
                    JSONObject url = (JSONObject) obj;
                    dynamicInputStreamConfigs.put(url.get("url"), url.get("configurations"));
                }
            }

        } catch (Exception e) {
            Logger.getLogger(APIPayloadValidator.class.getName()).log(Level.SEVERE, "### Inside APIPayloadValidator -> static block  ### ", e);
        }
        logger.log(Level.INFO, "dynamicInputStreamConfigs :" + dynamicInputStreamConfigs.toString());

        // Must run after the configuration map is filled, since the set is derived from it.
        agentQueueURLs_jsonArray = getAgentQueueURLs_jsonArray();
        logger.log(Level.INFO, "agentQueueURLs_jsonArray : " + agentQueueURLs_jsonArray.toString());

        try {
            Properties properties = FileAccessUtil.readProperties(errorFilePath);
            String errorString = properties.getProperty(PV_ERRORS);
            // If the file or property is missing, the failure map stays empty and counting starts
            // from scratch.
            payloadValidationErrors = new org.json.JSONObject(errorString);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading payloadValidationErrors file", ex);
        }
    }

    /**
     * Returns true only when a validator runs without throwing. Any validation failure is logged
     * and counted, then returns false. The exception is a missing template, validator or rule,
     * which is rethrown as RULE_NOT_DEFINED.
     */
    public static boolean validatePayload(String servletContextPath, String url, String contentType, String payLoad, String operationValue) {

        boolean isValidPayload = false;
        Properties template = getTemplateName(url, contentType, operationValue);
        String templateName = template.getProperty("templateName");
        String uniqueID = template.getProperty("uniqueID");
        // When lookup fails after templateName was set but before uniqueID was, or no template
        // matched, failures are counted under the URL itself.
        uniqueID = uniqueID == null ? url : uniqueID;

        try {

            if (templateName != null && !templateName.equals("")) {
                // Content type is compared case-insensitively here, while getTemplateName matches
                // it exactly, so a template exists only for the exact stored spelling.
                if (contentType != null && (contentType.equalsIgnoreCase("application/xml") || contentType.equalsIgnoreCase("text/xml"))) {
                    XMLParameterValidation validation = new XMLParameterValidation(servletContextPath, payLoad, false, templateName);
                    validation.validateXML();
                    isValidPayload = true;
                } else if (contentType != null && contentType.equalsIgnoreCase("application/json")) {

                    JSONValidator validator = new JSONValidator(servletContextPath, templateName, payLoad);
                    // URLs flagged with isJSONArrayFromRequest expect a top-level JSON array body.
                    if (agentQueueURLs_jsonArray.contains(url)) {
                        validator.validateArray();
                    } else {
                        validator.validateObject();
                    }
                    isValidPayload = true;
                } else {
                    throw new IAMSecurityException("NO_VALIDATOR_FOUND");
                }
            } else {
                throw new IAMSecurityException("NO_TEMPLATE_FOUND");
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception {0} \":\" {1} ", new Object[] { exception.getMessage(), url });

            String errorCode = "";
            // Failure counting and the file write are skipped entirely when isSAS is true, so
            // errorCode stays empty and the RULE_NOT_DEFINED rethrow below cannot occur.
            if (!CustomerInfoUtil.isSAS()) {
                String parameterName = "";
                if (exception instanceof IAMSecurityException) {
                    ArrayList<IAMSecurityException.ErrorInfo> errorList = ((IAMSecurityException) exception).getErrorsList();
                    if (!errorList.isEmpty()) {
                        // Every reported error increments its own counter; errorCode ends up
                        // holding the code of the last entry in the list.
                        for (IAMSecurityException.ErrorInfo errorInfo : errorList) {
                            parameterName = errorInfo.getParameterName() == null ? "" : errorInfo.getParameterName();
                            errorCode = errorInfo.getErrorCode();
                            String uniqueKey = uniqueID + "-" + errorCode + "-" + parameterName;
                            updateFailureCount(uniqueKey);
                        }
                    }
                }
                Properties errorProps = new Properties();
                // Holds the class lock, the same monitor used by the static synchronized
                // updateFailureCount, so the map is not changed while it is serialized and stored.
                synchronized (APIPayloadValidator.class) {
                    errorProps.setProperty(PV_ERRORS, payloadValidationErrors.toString());
                    try {
                        FileAccessUtil.storeProperties(errorProps, errorFilePath, false);
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while writing Errors of Payload validation in prop " +errorProps, e);
                    }
                }
            }

            // Configuration gaps are escalated to the caller instead of being treated as a plain
            // invalid payload.
            if (errorCode.equals("NO_TEMPLATE_FOUND") || errorCode.equals("NO_VALIDATOR_FOUND") || errorCode.equals("JSON_TEMPLATE_RULE_NOT_DEFINED") || errorCode.equals("SCHEMA_NOT_DEFINED")
                    || errorCode.equals("XML_SCHEMA_RULE_NOT_DEFINED")) {
                throw new IAMSecurityException("RULE_NOT_DEFINED");
            }
        }
        return isValidPayload;
    }

    /**
     * Returns null when no template matches the given URL, content type and operation value.
     */
    public static String getUniqueID(String url, String contentType, String operationValue) {
        return getTemplateName(url, contentType, operationValue).getProperty("uniqueID");
    }

    /**
     * Walks the URL's configurations and returns the first one that matches both contentType and
     * operationValue exactly, with templateName and uniqueID. It returns empty Properties when
     * nothing matches. A missing key makes the cast or toString fail, which is caught, and returns
     * whatever was already set; for example, a config lacking uniqueID yields only templateName.
     */
    private static Properties getTemplateName(String requestURI, String contentType, String operationValue) {
        JSONArray configurations;
        JSONObject template;
        Properties properties = new Properties();
        try {
            configurations = (JSONArray) dynamicInputStreamConfigs.get(requestURI);
            if (configurations != null) {
                for (Object object : configurations) {
                    template = (JSONObject) object;
                    if (template.get("contentType").equals(contentType)) {
                        JSONArray templateConfigs = (JSONArray) template.get("templateConfigs");
                        for (Object templateObject : templateConfigs) {
                            JSONObject templateConfig = (JSONObject) templateObject;
                            if (templateConfig.get("operationValue").equals(operationValue)) {
                                properties.setProperty("templateName", templateConfig.get("templateName").toString());
                                properties.setProperty("uniqueID", templateConfig.get("uniqueID").toString());

                                return properties;
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            logger.log(Level.WARNING, "Exception while getting template name", exception);
            logger.log(Level.WARNING, "Exception while getting template name for requestURI:{0} contentType:{1} operationValue:{2}", new Object[] { requestURI, contentType, operationValue });
        }
        return properties;
    }

    /**
     * Adds a URL when any of its application/json template configs has isJSONArrayFromRequest
     * equal to "true", whether stored as a Boolean or a string. An exception stops the scan and
     * returns the URLs found so far.
     */
    private static Set<String> getAgentQueueURLs_jsonArray() {
        Set<String> agentQueueURLs = dynamicInputStreamConfigs.keySet();
        Set<String> jsonArrayURL = new HashSet();
        try {
            for (String url : agentQueueURLs) {
                JSONArray configArray = (JSONArray) dynamicInputStreamConfigs.get(url);
                for (Object config : configArray) {
                    JSONObject configObject = (JSONObject) config;
                    if (configObject.get("contentType").equals("application/json")) {
                        JSONArray templateArray = (JSONArray) configObject.get("templateConfigs");
                        for (Object template : templateArray) {
                            JSONObject tempObject = (JSONObject) template;
                            String isJSONArray = String.valueOf(tempObject.get("isJSONArrayFromRequest"));
                            if (isJSONArray.equals("true")) {
                                jsonArrayURL.add(url);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception during getAgentQueueURLJSONArray", ex);
        }
        return jsonArrayURL;
    }

    /**
     * Increments and stores the counter for uniqueKey, returning the new value.
     */
    private static synchronized Integer updateFailureCount(String uniqueKey) {
        String count;
        try {
            count = (String) payloadValidationErrors.get(uniqueKey);
        } catch (JSONException ex) {
            // org.json throws when the key is absent, so a first failure reads "0" and becomes 1.
            count = "0";
        }
        Integer countInt = 1;
        try {
            // A stored "4" becomes 5; a non-numeric stored value leaves countInt at 1, resetting
            // the counter.
            countInt = Integer.valueOf(count);

            countInt++;
        } catch (NumberFormatException exception) {
            logger.log(Level.FINE, "Exception while converting string to integer", exception);
        }
        payloadValidationErrors.put(uniqueKey, countInt.toString());
        return countInt;
    }
}

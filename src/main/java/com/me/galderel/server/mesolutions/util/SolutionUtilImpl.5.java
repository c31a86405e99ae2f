package com.me.galderel.server.mesolutions.util;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.ws.rs.core.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants, SolutionUtilAPI
{
     /**
      * Checks that the helpdesk server is reachable and is the expected product, MSP flavour,
      * license, build and admin role. It then records the license parameters and registers this
      * server with it. Any failure becomes a DCAPIException. retry allows one nested call after a
      * CA certificate fails the handshake.
      */
     @Override
     public Hashtable checkIntegrationCompatablity(String appName, Properties integratedAppDetails, boolean retry)
        throws DCAPIException{
        String serverName = (String) integratedAppDetails.get("serverName");
        String port = (String) integratedAppDetails.get("serverPort");
        String protocol = (String) integratedAppDetails.get("serverProtocol");
        String authKey = (String) integratedAppDetails.get("sdpAuthKey");
        String installationType = (String)integratedAppDetails.get("installationType");
        boolean isProbe = SyMUtil.isProbeServer();
        // The property must be present: a missing value throws NullPointerException here, before
        // any try block.
        boolean isTrustedConnection = Boolean.parseBoolean(integratedAppDetails.get("isTrustedConnection").toString());
        String certificateDetails = "certificateDetails";
        X509Certificate cert = null;
        String sdpLicense = null;
        String sdpBuildNumber = null;
        String certificateType=null;
        Long buildNumber = 0l;
        Long errorCode =0L;
        String serverStatus = "";
        boolean isHelpdeskEnabled = false;
        Hashtable status = new Hashtable();
        try
        {
            Properties props = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings(appName);
            if(props !=null)
            {
                isHelpdeskEnabled=(Boolean)props.get("IS_ENABLED");
                // An empty key is filled from the stored settings only when the integration is
                // enabled. It is also written back into integratedAppDetails so the retry call and
                // the role check see it.
                if(isHelpdeskEnabled && authKey.equals(""))
                {
                    authKey = (String)props.get("AUTHENDICATION_KEY");
                    integratedAppDetails.setProperty("sdpAuthKey", authKey);
                }
            }
        }
        catch (Exception e)
        {
           logger.log(Level.WARNING,"Exception while getting Helpdesk Server settings", e);
        }
        // Only null values are rejected; empty strings pass and fail later when connecting.
        if(serverName == null || port == null || protocol == null || authKey == null)
        {
          logger.log(Level.WARNING, "Helpdesk server details are not valid");
          throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "Internal Error occurred, please refer logs", new String []{});
        }
        String baseServerUrl = protocol+"://"+serverName+":"+port+"/";
        StringBuffer strbuff = new StringBuffer();
        BufferedReader rd =null;
        try{
             URL urlObj = new URL(baseServerUrl+"api/v3/app_resources/build_info");
             if(protocol.equalsIgnoreCase("https"))
             {
               String sdpCertificateTypeDB = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("SDPCertificateType");
               boolean sdpCertDB = (sdpCertificateTypeDB != null && !sdpCertificateTypeDB.isEmpty());
               // A type stored in the database takes precedence over the cache and a fresh probe.
               // Probe servers never detect the certificate type.
               if(!sdpCertDB && !isProbe)
               {
                   String certificateTypeCache = (String) CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").get();
                   if(certificateTypeCache !=null && !certificateTypeCache.isEmpty()){
                    certificateType = certificateTypeCache;
                   }
                   /****Collect certificate type only when it is not available in database or cache*****/
                   else {
                   try{
                      cert = getCertificateFromSocketConnection(serverName, Integer.valueOf(port));
                      Boolean isSelfSigned = CertificateUtils.isCertificateSelfSigned(cert);
                      // A null answer from isCertificateSelfSigned counts as CA.
                      certificateType = isSelfSigned != null && isSelfSigned ? "SS" : "CA";
                      CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").set(certificateType);
                      /* Self-signed certificate: put its details into the status */
                      if(certificateType.equalsIgnoreCase("SS"))
                      {
                          List certDetails = getCertificateDetails(cert);
                          status.put("description",I18N.getMsg("uems.webclient.integration.ssl.error", new Object[]{appName.equalsIgnoreCase("HelpDesk") ? "ServiceDesk Plus" : "Asset Explorer"}));
                          status.put(certificateDetails, certDetails);
                          throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.PKIX_PATH_BUILDING_FAILED, status.toString(), new String[]{});
                      }
                   } catch(Exception e){
                     logger.log(Level.WARNING,"Exception while getting certificate Deatils ", e);  
                   }
                   }
                // This cache entry lives only for this call; the finally block always removes it.
                CacheAccess.getStringImpl().ServerCache.key("SDPIsKeyStoreCache").set(certificateType);
               }
                // For a trusted connection the old keystore file is deleted first and rebuilt from
                // the server's certificate by handleKeystoreFile.
                if(isTrustedConnection){
                    deleteIntegKeystoreFile();
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().handleKeystoreFile(serverName,
                                Integer.parseInt(port), SDP_KEYSTORE_PATH,
                                SDP_KEYSTORE_PASSPHRASE, "sdpCertificate");
                }
                 else {
                   // Cleared again in finally, so the flag applies to this call only.
                   CacheAccess.getBooleanImpl().ServerCache.key("isTrustedConnectionCache").set(false) ;
                }
             }
             URLConnection conn =  SdpRequestImpl.getInstance().createInitialSDPUrlConnection(urlObj, "application/json", true, true, true, false);
             if (authKey != null) {
                // The AUTHTOKEN header and updateDCServerDetailsToSDP receive the converted key.
                // integratedAppDetails, which isSDAdminRolefromSDP reads, keeps the stored form.
                authKey = com.me.devicemanagement.framework.server.util.Encoder.convertFromBase(authKey);
                conn.setRequestProperty("AUTHTOKEN", authKey);
             }
             int code = 0;
                if (protocol.equalsIgnoreCase("https")) {
                    try 
                    {
                        code = ((HttpsURLConnection) conn).getResponseCode();
                    }
                    catch (SSLException sslException) 
                    {
                        logger.log(Level.INFO, "Exception due to ssl ", sslException);
                        // The stored type is dropped on any handshake failure, so the next run
                        // re-detects it.
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().deleteIntegrationParameter("SDPCertificateType");
                        List certDetails = null;
                        try 
                        {
                            // A certificate already fetched in this call and classified, yet still
                            // failing the handshake, is recorded as CAKS when it was CA; a
                            // self-signed one stays SS.
                            if (cert != null && certificateType != null && !certificateType.isEmpty() && !isProbe) {
                                CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").set(certificateType.equalsIgnoreCase("CA") ? "CAKS" : "SS");
                            }
                            else if (!isProbe) {
                                if(cert == null ){
                                    cert= getCertificateFromSocketConnection(serverName, Integer.valueOf(port));
                                }
                                Boolean isSelfSigned = CertificateUtils.isCertificateSelfSigned(cert);
                                if(isSelfSigned != null){
                                    if(!isSelfSigned){
                                        if (retry) {
                                            CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").set("CA");
                                            // Only one retry: the nested call passes retry=false,
                                            // and the cache now says CA, so that call skips the
                                            // socket probe. If its handshake fails again, this
                                            // branch marks the certificate as CAKS instead of
                                            // recursing.
                                            return checkIntegrationCompatablity(appName, integratedAppDetails, false);
                                        }
                                        else if (!retry) {
                                            certificateType = "CAKS";
                                        }
                                    }
                                    else {
                                        certificateType = "SS";
                                    }
                                    CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").set(certificateType);
                                }
                            }
                            certDetails = getCertificateDetails(cert);
                        } 
                        catch (DCAPIException dcapiException) 
                        {
                            // Rethrown as is, so the retry's own errors are not replaced by the
                            // SSL error.
                            throw dcapiException;
                        }
                        catch (Exception e) 
                        {
                            logger.log(Level.INFO, "Exception while getting Certificate type");
                            // Other failures while inspecting the certificate rethrow the original
                            // SSL error unchanged.
                            throw sslException;
                        }
                        // A fresh table is built so the error carries only the description and
                        // details of this handshake failure; the SSLException is then rethrown and
                        // turned into the PKIX error by the outer catch.
                        status = new Hashtable();
                        status.put("description",I18N.getMsg("uems.webclient.integration.ssl.error", new Object[]{appName.equalsIgnoreCase("HelpDesk") ? "ServiceDesk Plus" : "Asset Explorer"}));
                        status.put(certificateDetails, certDetails);
                        throw sslException;
                    }
                } 
                else {
                    code = ((HttpURLConnection) conn).getResponseCode();
                }
                int bufferLimit =  100000;
                // Bodies are read only for 200 and 201; any other code reads the error stream
                // instead, and that body still goes through the same parsing.
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) 
                {
                     rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                     String line="";
                     while ((line = rd.readLine()) != null) 
                     {
                          // The limit is checked before appending, so the last line may push the
                          // buffer past it. For example, 99,999 chars plus a 50,000-char line
                          // gives 149,999, and only the next line fails. readLine drops line
                          // breaks, so lines are joined with no separator.
                          if (strbuff.length() >= bufferLimit) {
                                logger.log(Level.WARNING,"HTTP entity too large to be buffered in memory  ");
                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection", new Object[]{}), new String[]{});
                            }
                         strbuff.append(line);
                     }
                          rd.close();
                } 
                else {
                        if(protocol.equalsIgnoreCase("https")){
                              rd = new BufferedReader(new InputStreamReader(((HttpsURLConnection) conn).getErrorStream()));
                        }
                        else {
                             rd = new BufferedReader(new InputStreamReader(((HttpURLConnection) conn).getErrorStream()));
                        }
                        String line = "";
                         while ((line = rd.readLine()) != null) 
                         {
                            if (strbuff.length() >= bufferLimit) {
                                logger.log(Level.WARNING,"HTTP entity too large to be buffered in memory  ");
                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection", new Object[]{}), new String[]{});
                            }
                             strbuff.append(line);
                         }
                         rd.close();
                }
                Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                String sdpMSP = "false";
                String responseFromSDP = strbuff.toString();
                logger.log(Level.INFO,"---------------------Response from v3 SDP/AE----------------- {0}",responseFromSDP);
                // A body without response_status skips every product, MSP and status check. The
                // build number then stays null, no build checks run, and the license falls back to
                // Enterprise below.
                if(responseFromSDP != null && responseFromSDP.contains("response_status"))
                {
                    JSONObject responseJSON = new JSONObject(responseFromSDP);
                    JSONObject statusJSON = responseJSON.getJSONObject("response_status");
                    Long sdpStatus = statusJSON.getLong("status_code");
                    String productName="";
                    String productcode="";
                    if(sdpStatus != null && sdpStatus.longValue() == 2000L)
                    {
                        JSONObject jsonObject =new JSONObject();
                        jsonObject = responseJSON.getJSONObject("result");
                        if(jsonObject.has("product_code"))
                        {
                            productcode = jsonObject.getString("product_code");
                            // product_code takes precedence over product_name. An MSP deployment
                            // must see SDPMSP, and other deployments must see SDP. Any appName
                            // other than HelpDesk or AssetExplorer is not checked.
                            if(appName.equalsIgnoreCase("HelpDesk") && !productcode.equalsIgnoreCase(isMSP?"SDPMSP":"SDP"))
                            {
                                  throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[]{isMSP? "ServiceDesk Plus MSP": "ServiceDesk Plus"}), new String[]{});
                            }
                            if(appName.equalsIgnoreCase("AssetExplorer") && !productcode.equalsIgnoreCase("AE"))
                            {
                                 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[]{"AssetExplorer"}), new String[]{});
                            }
                        }
                        else if(jsonObject.has("product_name"))
                        {
                            productName = jsonObject.getString("product_name");
                            //a rebranded server names neither product, so its name is not checked
                            boolean isSDPRebranded = !(productName.contains("ServiceDesk") || productName.contains("AssetExplorer"));
                            if (!isSDPRebranded) {
                                if (appName.equalsIgnoreCase("HelpDesk") && !productName.contains("ServiceDesk")) {
                                     throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[]{isMSP ? "ServiceDesk Plus MSP" : "ServiceDesk Plus"}), new String[]{});
                                } else if (appName.equalsIgnoreCase("AssetExplorer") && !productName.contains("AssetExplorer")) {
                                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Invalid_Server_Detail", new Object[]{"AssetExplorer"}), new String[]{});
                                }
                            }
                        }
                        if(jsonObject.has("build_number"))
                        {
                            sdpBuildNumber = jsonObject.getString("build_number");
                        }
                        if(jsonObject.has("license_type"))
                        {
                            sdpLicense = jsonObject.getString("license_type");
                        }
                        // When is_msp_build is absent, sdpMSP stays false, so an MSP deployment is
                        // rejected with DC_Msp.
                        if(jsonObject.has("is_msp_build"))
                        {
                            sdpMSP = String.valueOf(jsonObject.getBoolean("is_msp_build"));
                        }
                        //Checking MSP Licensing Particular for SDP integration
                        if(!isMSP)
                        {
                            if(sdpMSP.equalsIgnoreCase("true"))
                            {
                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("dc.admin.Helpdesk.DC_Enterprise", new Object[]{}), new String[]{});
                            }
                        }
                        else
                        {
                            if(sdpMSP.equalsIgnoreCase("false"))
                            {
                                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, I18N.getMsg("dc.admin.Helpdesk.DC_Msp", new Object[]{}), new String[]{});
                            }
                        }
                    }
                     else if(sdpStatus != null && sdpStatus == 4000)
                    {
                      JSONArray responseArray= statusJSON.getJSONArray("messages");
                      JSONObject statuscode= responseArray.getJSONObject(0);
                      // Only a first message with status 401 is rejected here; any other 4000
                      // message falls through to the license handling as if validation passed.
                      int sPropertyValue=statuscode.getInt("status_code");
                      if (sPropertyValue== 401){
                        logger.log(Level.WARNING,"Invalid API Key while getting the build number from SDP");
                        throw new DCAPIException(Response.Status.UNAUTHORIZED,  DCAPIErrorCodes.SDPOD_KEY_INVALID, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Authentication_Key_Invalid", new Object[]{}), new String[]{});
                      }
                    }
                    else 
                    {
                        logger.log(Level.WARNING,"Exception while checking SDP Server Settings");
                        if(installationType.equals("assetexplorer"))
                            {
                                 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection_AE", new Object[]{}), new String[]{});
                            }
                         else{
                             throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection", new Object[]{}), new String[]{});
                         }
                    }
                }
                // A build number that is not numeric throws NumberFormatException, which the outer
                // catch reports as a connection failure.
                if(sdpBuildNumber != null)
                {
                    buildNumber=Long.valueOf(sdpBuildNumber);
                    // Only point-product integrations reject a Standard license and low builds.
                    // For example, SDP build 13999 or AE build 6979 fails, while 14000 and 6980
                    // pass.
                    if(com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isPointProductIntegration()){
                        if(sdpLicense!=null && sdpLicense.equalsIgnoreCase("Standard")){
                            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.UEMS_BUILD_STANDARD_EDITION, I18N.getMsg("uems.admin.helpdeskserver.integration.standard_edition", new Object[]{}), new String[]{});
                        }
                        if(appName.equalsIgnoreCase("HelpDesk") && buildNumber < 14000L){
                            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.UEMS_SDP_BUILD_INVALID, I18N.getMsg("uems.admin.helpdeskserver.sdp.build_incompatible", new Object[]{}), new String[]{});
                        }
                        if(appName.equalsIgnoreCase("AssetExplorer") && buildNumber < 6980L){
                             throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.UEMS_AE_BUILD_INVALID, I18N.getMsg("uems.admin.helpdeskserver.ae.build_incompatible", new Object[]{}), new String[]{});
                        }
                    }
                }
                // A Standard license turns off both inventory integrations and sets the post-owner
                // and asset-delete options to none.
                if(sdpLicense !=null && sdpLicense.equalsIgnoreCase("Standard"))
                {
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE_STANDARD", "true");
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", "Standard");
                    //Standard license: inventory integration is disabled.
                    
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(false,"SDP_INV_INTEGRATION");
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(false,"SDP_MDM_INV_INTEGRATION");

                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_POST_OWNER", "none");
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_POST_OWNER", "none");
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_ASSET_DEL_VALUE", "none");
                   com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_MDM_ASSET_DEL_VALUE", "none");
                }

                else
                {
                    if(sdpLicense !=null && sdpLicense.equalsIgnoreCase("Professional"))
                    {
                        com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", "Professional");
                    }
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE_STANDARD", "false");
                    // A missing license type is recorded as Enterprise. Professional is written a
                    // second time below with the same value.
                    if(sdpLicense == null)
                    {
                        sdpLicense = "Enterprise";
                    }
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateIntegrationParameter("SDP_LICENSE", sdpLicense );
                    com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(true,"SDP_INV_INTEGRATION");
                }
                // The status flags come from the parameters just written, not from the local
                // variables.
                String sdpStandardLicense = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE_STANDARD");
                if(sdpStandardLicense.equalsIgnoreCase("true"))
                {
                   status.put("isStandard",true);
                }
                else
                {
                   status.put("isStandard",false);
                }
                String sdpProfessionalLicense = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE");
                if(sdpProfessionalLicense != null && sdpProfessionalLicense.equalsIgnoreCase("Professional"))
                {
                   status.put("isProfessional",true); 
                 }
                 else
                 {
                  status.put("isProfessional",false);
                 }
                // The role check runs after the license parameters have already been written. A
                // key without the admin role still leaves SDP_LICENSE and the inventory modes
                // updated before the error is thrown.
                boolean isSDAdmin = SdpRequestImpl.getInstance().isSDAdminRolefromSDP(integratedAppDetails, sdpBuildNumber);
                //Checking SDP Role Type
                 if(!isSDAdmin){
                        logger.log(Level.WARNING, " checkIntegrationCompatablity : User doesn't have sufficient Role to integrate SDP");
                        throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.SDP_NOPERMISSION_REQUEST_ERROR, I18N.getMsg("dc.admin.HelpDeskServerSettingsAction.no_permission_for_tech_role_admin", new Object[]{}), new String[]{});
                    }
                 if(protocol.equalsIgnoreCase("https") && !isProbe ){
                     String sdpCertificate = (String) CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").get();
                     // The type is saved to the database only when both the cache and this call
                     // hold one. CA also removes the keystore file, since a CA certificate is
                     // saved without one.
                     if(sdpCertificate != null && !sdpCertificate.isEmpty() && certificateType != null && !certificateType.isEmpty()){
                         logger.log(Level.INFO,"Entering in the Certification Type Saving");
                         if (certificateType.equalsIgnoreCase("CA")) 
                         {
                                logger.log(Level.INFO,"SDPCertType is CA hence delete the exisiting Keystore File");
                                deleteIntegKeystoreFile();
                            }
                            updateIntegrationParameter("SDPCertificateType", certificateType);
                     }
                }
                 // Set only after every check has passed; the finally block reads it to decide
                 // whether to clear the type cache.
                 serverStatus = "running";
                 // The endpoint depends on the build number. Build 13002 or later uses the v3
                 // servlet, as does 13000 or later on MSP. Build 13001 on a non-MSP server, or a
                 // missing build number, uses the legacy DcServlet.
                 if(sdpBuildNumber != null && (buildNumber > 13001L || (CustomerInfoUtil.getInstance().isMSP() && buildNumber >= 13000L))){
                     baseServerUrl = baseServerUrl+"api/v3/DCIntegrationServlet?operation"+
                             "="+"addConfig";
                 }
                 else{
                    baseServerUrl = baseServerUrl+"DcServlet?operation"+"="+"addConfig";
                 }
                 String errorMessage=null;
                 // A failure to register this server with the helpdesk server is only logged; the
                 // integration is still reported as running.
                 try{
                  errorMessage = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().updateDCServerDetailsToSDP(baseServerUrl,authKey);
                 }
                 catch(Exception e){
                     logger.log(Level.WARNING, " updateDCServerDetailsToSDP Status:",e);
                 }
                 // Saved even when the build number is null.
                 updateIntegrationParameter("SDP_BUILD_NUMBER",sdpBuildNumber);
                logger.log(Level.WARNING, " updateDCServerDetailsToSDP Status:",errorMessage);
        }
        catch(DCAPIException dcapiException)
        {
            throw dcapiException;
        }
        catch(Exception e)
        {
            // An SSLException from the handshake reaches here with status already holding the
            // certificate details, so it is reported as PKIX_PATH_BUILDING_FAILED carrying the
            // whole status as JSON rather than as a plain connection failure.
            if (status.containsKey(certificateDetails)) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.PKIX_PATH_BUILDING_FAILED, new JSONObject(status).toString(), new String[]{});
            }
            logger.log(Level.WARNING, "Error while contacting Integrated App Server ",e);
            if(installationType.equals("assetexplorer")){
                 throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection_AE", new Object[]{}), new String[]{});
           }  
            else{
               throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.CONNECTION_FAILURE, I18N.getMsg("desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection", new Object[]{}), new String[]{});
            }
        } finally{
            // These per-call caches are removed on every exit path, including the nested retry
            // call.
            CacheAccess.getBooleanImpl().ServerCache.key("isTrustedConnectionCache").remove();
            CacheAccess.getStringImpl().ServerCache.key("SDPIsKeyStoreCache").remove();
            try
            {
              if(rd != null)
              {  
                rd.close();   
              }
            } 
            catch (Exception e)
            {
               logger.log(Level.INFO,"Error while closing the reader ",e);
            }
              // The detected certificate type is kept in the cache only when the connection is
              // untrusted and the server was not reached. That way a later attempt, such as the
              // retry above, can reuse it.
              if(isTrustedConnection || !serverStatus.isEmpty())
               CacheAccess.getStringImpl().ServerCache.key("SDPCertificateTypeCache").remove();
        } 
        // Reached only on success, so serverStatus is always running here and errorCode is always
        // 0.
        status.put("serverStatus",serverStatus);
        status.put("errorCode",errorCode);
        return status;
    }

}

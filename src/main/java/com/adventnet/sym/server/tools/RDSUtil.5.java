package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for the RC settings tables and the WS port and AWS gateway parameters, plus local TCP
 * and UDP port probes.
 */
public class RDSUtil implements SdpRequestConstants
{
    private static Logger logger = Logger.getLogger("RDSLogger");
    /**
     * Read once when the class loads. The conf reader below reads the property again instead of
     * using this field.
     */
    protected static String serverHome = System.getProperty("server.home");
   
    public int getSecureWSPortStatus(){
        String sourceMethod = "RDSUtil::getSecureWSPortStatus";
        String wsSecurePortStatusStr = SyMUtil.getSyMParameter("SECURE_WS_PORT_STATUS");
        // A missing or empty parameter reads as 0. A non-numeric stored value throws
        // NumberFormatException to the caller.
        int wsSecurePortStatus = ((wsSecurePortStatusStr != null) && !wsSecurePortStatusStr.isEmpty()) ? Integer.parseInt(wsSecurePortStatusStr): 0;
        logger.log(Level.INFO, "{0} Getting WS secure port Status from Cache/DB and the status is {1}.", new Object[]{sourceMethod,wsSecurePortStatus});
        return wsSecurePortStatus;
    }
    
    public int getNonSecureWSPortStatus(){
        String sourceMethod = "RDSUtil::getNonSecureWSPortStatus";
        String wsNonSecurePortStatusStr = SyMUtil.getSyMParameter("NON_SECURE_WS_PORT_STATUS");
        int wsNonSecurePortStatus = ((wsNonSecurePortStatusStr != null) && !wsNonSecurePortStatusStr.isEmpty()) ? Integer.parseInt(wsNonSecurePortStatusStr): 0;
        logger.log(Level.INFO, "{0} Getting WS secure port Status from Cache/DB and the status is {1}.", new Object[]{sourceMethod,wsNonSecurePortStatus});
        return wsNonSecurePortStatus;
    }   
    
    public void setWSPortStatus(boolean isSecurePort , int portStatus){
        String sourceMethod = "RDSUtil::setWSPortStatus ";
        String paramName = isSecurePort ? "SECURE_WS_PORT_STATUS" : "NON_SECURE_WS_PORT_STATUS";
        logger.log(Level.FINE, "{0}Setting value of - {1} as {2}", new Object[]{sourceMethod,paramName, portStatus});
        // Stored as a decimal string, for example 1 becomes "1", so the getters above can parse it
        // back.
        SyMUtil.updateSyMParameter(paramName, Integer.valueOf(portStatus).toString());
    }       
    
    public void setAWSGatewayStatus(boolean awsGatewayStatus){
        logger.log(Level.FINE, "Setting AWS Gateway Status");
        if (awsGatewayStatus) {
            SyMUtil.updateSyMParameter("IS_AWS_GATEWAY_STARTED", "true");
        } else {
            SyMUtil.updateSyMParameter("IS_AWS_GATEWAY_STARTED", "false");
        }
    }
    
    public boolean getAWSGatewayStatus(){
        boolean awsGatewayStatus = false;
        String awsStatusStr = SyMUtil.getSyMParameter("IS_AWS_GATEWAY_STARTED");
        if (awsStatusStr != null) {
            // parseBoolean gives true only for "true" in any letter case; any other stored text
            // reads as false. A missing parameter also reads as false.
            awsGatewayStatus = Boolean.parseBoolean(awsStatusStr);
        }
        return awsGatewayStatus;
    }
    
    public boolean checkPortAvailability(final int portNum) {
        ServerSocket sock = null;
        if(portNum <  0 )
        {
          logger.log(Level.SEVERE, "RDSUtil::checkPortAvailability -> Give port number is 0. Returning false.");
          return false;
        }
        try {
            // Bind-and-close only shows the port was free at this moment; another process can take
            // it right after. Port 0 binds an ephemeral port and so returns true. A port above
            // 65535 makes the constructor throw, which returns false here.
            sock = new ServerSocket(portNum);
            sock.close();
            return true;
           
           
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RDSUtil::checkPortAvailability -> Port {0} occupied", portNum);
            return false;
        }
    }
    
    public boolean checkUdpPortAvailability(int portNum) {
        DatagramSocket sock = null;
        
        if(portNum <  0 )
        {
          logger.log(Level.SEVERE, "RDSUtil::checkUdpPortAvailability - Given port number is {0}. Returning false.",portNum);
          return false;
        }
        try {
            // Same probe for UDP. True only means the bind succeeded just now.
            sock = new DatagramSocket(portNum);
            sock.close();
            return true;
           
           
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "RDSUtil::checkUdpPortAvailability - Port {0} occupied", portNum);
            return false;
        }
    }
    
     protected boolean checkWithGatewayPorts(final int tcpPort,final int rdsSslPort,final int rdsNonSslPort)
    {
        String methodName="RDSUtil::checkWithGatewayPorts";
        try
        {            
          logger.log(Level.INFO,"{0} -> Gateway Ports -> SSL : {1}; Non-SSL : {2}",new Object[]{methodName,rdsSslPort,rdsNonSslPort});
          logger.log(Level.INFO,"{0} -> TCP Ports -> SSL/Non-SSL : {1}",new Object[]{methodName,tcpPort});
          
          // A TCP port equal to either gateway port counts as a conflict and returns false.
          // Distinct values return true.
          if((tcpPort == rdsSslPort) || (tcpPort == rdsNonSslPort))
          {
             logger.log(Level.SEVERE,"TCP SSL port conflicts with Gateway Ports. Returning FALSE!!");
             return false;
          }
          logger.log(Level.INFO,"{0} -> TCP Ports and RDS Ports are DIFFERENT!!",methodName);
          return true;
         
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,methodName+" -> Exception occured : ",ex);
        }
        return false;
    }
     
     private boolean validateIP(String ipAddress) {
        // split takes a regex, so the dot must be escaped. An unescaped "." would match every
        // character and leave no parts.
        String[] parts = ipAddress.split("\\.");
        int k = 0;
        for (String s : parts) {
            // A part that is not a number, such as "a" or the empty part in "1..2", throws
            // NumberFormatException to the caller. "-1" parses and fails the range check.
            int i = Integer.parseInt(s);
            // The first octet must be between 1 and 255, the others between 0 and 255.
            if ( (k == 0) && ((i < 1) || i > 255)){ 
                return false;
            }else if((i < 0) || i > 255){
                return false;
            }
            k++;
        }
        logger.log(Level.INFO,"RDSUtil::validateIP ->Client IP ADDRESS : {0} IS VALID!!!",ipAddress);
        return true;
    }
    
    private static void updateRCConnectionDetails(Properties prop) throws Exception {
        try {
            logger.log(Level.FINE, "RDSUtil::updateRCConnectionDetails -> Properties : {0}", prop);
            boolean update = true;
            String tableName = "RCConnectionDetails";
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, (Criteria) null);
            Row row = null;
            if (!resultDO.isEmpty()) {
                // Null criteria reads the whole RCConnectionDetails table and only the first row
                // is used, so this is one row shared by all customers, not one per customer.
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            // Each value must be stored in prop as an Integer object. A String such as "443"
            // throws ClassCastException, which the catch below logs, and nothing is written.
            Integer gatewaySSLPort = (Integer) prop.get("GATEWAY_SSL_PORT");
            if (gatewaySSLPort != null) {
                row.set("GATEWAY_SSL_PORT", gatewaySSLPort);
            }
            Integer gatewayNSSLPort = (Integer) prop.get("GATEWAY_NONSSL_PORT");
            if (gatewayNSSLPort != null) {
                row.set("GATEWAY_NONSSL_PORT", gatewayNSSLPort);
            }
            Integer wsSSLPort = (Integer) prop.get("WS_SSL_PORT");
            if (wsSSLPort != null) {
                row.set("WS_SSL_PORT", wsSSLPort);
            }
            Integer wsNonSSLPort = (Integer) prop.get("WS_NONSSL_PORT");
            if (wsNonSSLPort != null) {
                row.set("WS_NONSSL_PORT", wsNonSSLPort);
            }
            Integer useSSL = (Integer) prop.get("USE_SSL");
            if (useSSL != null) {
                row.set("USE_SSL", useSSL);
            }
            // The insert or update choice comes from whether the read found a row. Only keys
            // present in prop are written, so on update any absent key keeps its stored value.
            if (!update) {
                resultDO.addRow(row);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                resultDO.updateRow(row);
                SyMUtil.getPersistence().update(resultDO);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RDSUtil::updateRCConnectionDetails -> Exception got while getting RDSSetting Row ", ex);  
        }
    }
    
    public void updateRCSettings(Long customerID, Properties prop) {
        try {
            // Every exception in this method is logged and swallowed, so callers get no signal
            // that the save failed.
            logger.log(Level.INFO, "In updateRDSSetting method.., customerID : {0}", customerID);
            logger.log(Level.FINE, " RCSettings Properties : {0}", prop);
            boolean update = true;
            String tableName = "RCSettings";
            // Lookup is per customer. A missing row is inserted with this CUSTOMER_ID.
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            row.set("CUSTOMER_ID", customerID);
            Integer isPromptEnabled = (Integer) prop.get("IS_PROMPT_ENABLED");
             // The override needs both a stored row and a supplied IS_PROMPT_ENABLED. If the
             // caller omits the key, the stored IS_PROMPT_ENABLED is left as it is.
             if (!resultDO.isEmpty() && isPromptEnabled!= null) {
                Integer isPermanentPromptEnabledDB = (Integer) row.get("IS_PERMANENT_PROMPT");
                // A permanent prompt stored in the DB keeps the prompt enabled.
                isPromptEnabled= (isPermanentPromptEnabledDB == 1) ? 1 : isPromptEnabled;
            }
            if (isPromptEnabled != null) {
                row.set("IS_PROMPT_ENABLED", isPromptEnabled);
            }
            Integer promptTimeOut = (Integer) prop.get("PROMPT_TIME_OUT");
            if (promptTimeOut != null) {
                row.set("PROMPT_TIME_OUT", promptTimeOut);
            }
            String promptMessage = (String) prop.get("PROMPT_MESSAGE");
            if (promptMessage != null) {
                row.set("PROMPT_MESSAGE", promptMessage);
            }
            Object viewerType = prop.get("VIEWER_TYPE");
            if (viewerType != null) {
                row.set("VIEWER_TYPE", (String) viewerType);
            }
            Integer showQuickLaunch = (Integer) prop.get("SHOW_QUICK_LAUNCH");
            if (showQuickLaunch != null) {
                row.set("SHOW_QUICK_LAUNCH", showQuickLaunch);
            }
            Integer showAgentWindow = (Integer) prop.get("SHOW_AGENT_WINDOW");
            if (showAgentWindow != null) {
                row.set("SHOW_AGENT_WINDOW", showAgentWindow);
            }
            Integer isReasonBoxEnabled = (Integer) prop.get("IS_REASONBOX_ENABLED");
            if (isReasonBoxEnabled != null) {
                row.set("IS_REASONBOX_ENABLED", isReasonBoxEnabled);
            }
            Integer disableRemoteWallpaper = (Integer) prop.get("IS_DISABLE_WALLPAPER");
            if (disableRemoteWallpaper != null) {
                row.set("IS_DISABLE_WALLPAPER", disableRemoteWallpaper);
            }
            Integer disableRemoteAeroTheme = (Integer) prop.get("IS_DISABLE_AERO_THEME");
            if (disableRemoteAeroTheme != null) {
                row.set("IS_DISABLE_AERO_THEME", disableRemoteAeroTheme);
            }
            Integer lanCompressionType = (Integer) prop.get("LAN_COMPRESSION_TYPE");
            if (lanCompressionType != null) {
                row.set("LAN_COMPRESSION_TYPE", lanCompressionType);
            }
            Integer wanCompressionType = (Integer) prop.get("WAN_COMPRESSION_TYPE");
            if (wanCompressionType != null) {
                row.set("WAN_COMPRESSION_TYPE", wanCompressionType);
            }
            Integer showBlankScreen = (Integer)prop.get("IS_SHOW_BLANK_SCREEN");
            if(showBlankScreen != null){
                row.set("IS_SHOW_BLANK_SCREEN", showBlankScreen);
            }
            Integer lockKeyboardMouse = (Integer)prop.get("IS_LOCK_KEYBOARD_MOUSE");
            if(lockKeyboardMouse != null){
                row.set("IS_LOCK_KEYBOARD_MOUSE", lockKeyboardMouse);
            }
            Integer captureAlphaBlending = (Integer)prop.get("IS_CAPTURE_ALPHA_BLENDING");
            if(captureAlphaBlending != null){
               row.set("IS_CAPTURE_ALPHA_BLENDING", captureAlphaBlending); 
            }
            Integer viewOnlyMode = (Integer)prop.get("IS_VIEW_ONLY_MODE");
            if(viewOnlyMode != null){
                row.set("IS_VIEW_ONLY_MODE", viewOnlyMode);
            }
            Integer endUserDisconnect = (Integer)prop.get("END_USER_DISCONNECT");
            if(endUserDisconnect != null){
                row.set("END_USER_DISCONNECT", endUserDisconnect);
            }
            Integer hideMousePointer = (Integer) prop.get("IS_MOUSE_POINTER");
            if(hideMousePointer != null){
                row.set("IS_MOUSE_POINTER",hideMousePointer);
            }
            if (!update) {
                resultDO.addRow(row);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                resultDO.updateRow(row);
                SyMUtil.getPersistence().update(resultDO);
            }
            // Runs only after the RCSettings write succeeds, from the same prop. Any exception
            // above skips it. Its own failures are logged inside it and do not reach this catch.
            updateRCConnectionDetails(prop);

        } catch (Exception ex) {
            logger.log(Level.WARNING, "RDSUtil::updateRDSSetting ->  Exception got while getting RDSSetting Row : {0}", ex);
        }
    }
    
    public Row getRCTechSettings(Long customerId,Long techId){
        Row row = null;
        try {
            String tableName = "RCSettingsTechMapping";
            // Matches the row on both customer and technician login.
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, 0);
            Criteria techCrit = new Criteria(new Column(tableName, "LOGIN_ID"), techId, 0);
            Criteria crit = custCrit.and(techCrit);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, crit);
            row = resultDO.getRow(tableName);
            logger.log(Level.FINE,"Getting the row for Tech Settings {0}",row);
            
        } catch (Exception ex) {
            // On an exception the method returns null.
            logger.log(Level.WARNING, "Exception got while getting RCIdleSessionSettings Row {0}", ex);
        }
        return row;
    }
    
    public void updateRCSettingsTechMapping(Long customerID ,Long techId, Properties prop){
         try {
            logger.log(Level.FINE, "RDSUtil::updateRCScrRecSettings -> customerID : {0} Properties : {1}", new Object[]{customerID,prop});
            boolean update = true;
            String tableName = "RCSettingsTechMapping";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, 0);
            Criteria techCrit = new Criteria(new Column(tableName, "LOGIN_ID"), techId, 0);
            Criteria crit = custCrit.and(techCrit);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, crit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            row.set("CUSTOMER_ID", customerID);
            row.set("LOGIN_ID", techId);
            // With a non-empty prop, VIEWER_TYPE is always written. If prop lacks that key, the
            // column is set to null. An empty prop still saves the row with its customer and login
            // IDs.
            if(!prop.isEmpty()){
                String viewerType = (String)prop.get("VIEWER_TYPE");
                row.set("VIEWER_TYPE", viewerType);
             }
            if (!update) {
                 resultDO.addRow(row);
                 SyMUtil.getPersistence().add(resultDO);
             } else {
                 resultDO.updateRow(row);
                 SyMUtil.getPersistence().update(resultDO);
             } 
        }catch(Exception ex){
            logger.log(Level.WARNING, "RDSUtil::updateRCSettingstech mapping -> Exception got while getting RDSScrRec Row {0}", ex);
        }
    }
    
    public void updateRCScrRecSettings(Long customerID, Properties prop){
        try {
            logger.log(Level.FINE, "RDSUtil::updateRCScrRecSettings -> customerID : {0} Properties : {1}", new Object[]{customerID,prop});
            boolean update = true;
            String tableName = "RCScrRecSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            row.set("CUSTOMER_ID", customerID);
            // An empty prop saves a row holding only CUSTOMER_ID. If a row already exists, its
            // stored settings stay unchanged.
            if(!prop.isEmpty()){
                Integer isScrRecEnabled = (Integer)prop.get("RECORDING_ENABLED");
                if(isScrRecEnabled != null)
                {
                   row.set("RECORDING_ENABLED", isScrRecEnabled);  
                }
                Integer isAuthenticated = (Integer)prop.get("IS_AUTHENTICATION_ENABLED");
                if(isAuthenticated != null)
                {
                   row.set("IS_AUTHENTICATION_ENABLED", isAuthenticated);  
                }
                Integer framesPerSec = (Integer)prop.get("FRAMES_PER_SEC");
                if(framesPerSec != null)
                {
                   row.set("FRAMES_PER_SEC", framesPerSec);  
                }
                Integer codecType = (Integer)prop.get("CODEC_TYPE");
                if(codecType != null)
                {
                   row.set("CODEC_TYPE", codecType);  
                }
                Integer recErrAction = (Integer)prop.get("REC_ERR_ACTION");
                if(recErrAction != null)
                {
                   row.set("REC_ERR_ACTION", recErrAction); 
                }
                Integer colorQuality = (Integer)prop.get("COLOR_QUALITY");
                if(colorQuality != null)
                {
                   // The prop key COLOR_QUALITY is written to the column COLOR_QUALITY_TYPE. This
                   // is the one key here whose name differs from its column.
                   row.set("COLOR_QUALITY_TYPE", colorQuality); 
                }
                Integer recMaintainsSize = (Integer)prop.get("REC_HIST_MAINTAIN_SIZE");
                if(recMaintainsSize != null)
                {
                   row.set("REC_HIST_MAINTAIN_SIZE", recMaintainsSize);
                }
                Integer isNotifyUserEnabled = (Integer)prop.get("NOTIFY_USER_ENABLED");
                if( isNotifyUserEnabled != null)
                {
                   row.set("NOTIFY_USER_ENABLED", isNotifyUserEnabled);  
                }
                String notifyMessage = (String)prop.get("NOTIFY_MESSAGE");
                if(notifyMessage != null)
                {
                   row.set("NOTIFY_MESSAGE", notifyMessage); 
                }
            }
             if (!update) {
                 resultDO.addRow(row);
                 SyMUtil.getPersistence().add(resultDO);
             } else {
                 resultDO.updateRow(row);
                 SyMUtil.getPersistence().update(resultDO);
             } 
        }catch(Exception ex){
            logger.log(Level.WARNING, "RDSUtil::updateRCScrRecSettings -> Exception got while getting RDSScrRec Row {0}", ex);
        }
    }
    
    
    /**
     * Every exception is caught and logged inside, so the declared throws clause never fires from
     * this body.
     */
    public void updateRCIdleSessionSettings(Long customerID, Properties prop) throws Exception  {
         try {
            logger.log(Level.FINE, "RDSUtil::updateRCIdleSessionSettings -> Properties : {0}", prop);
            boolean update = true;
            String tableName = "RCIdleSessionSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerID, 0);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            Row row = null;
            if (!resultDO.isEmpty()) {
                row = resultDO.getRow(tableName);
            } else {
                update = false;
                row = new Row(tableName);
            }
            row.set("CUSTOMER_ID", customerID);
            Integer isIdleTimeout;
            // In SAS mode the idle timeout flag is forced to 1, whatever the caller passed.
            if (CustomerInfoUtil.isSAS()) {
                isIdleTimeout = 1;
            } else {
                isIdleTimeout = (Integer) prop.get("IS_IDLE_SESSION_TIMEOUT");
            }
            Integer idleTimeOut = (Integer) prop.get("IDLE_TIMEOUT");
            Integer timeOutAction = (Integer) prop.get("TIMEOUT_ACTION");
            // Unlike the other updaters, these three columns are set unconditionally, so a key
            // missing from prop writes null over the stored value.
            row.set("IS_IDLE_SESSION_TIMEOUT",isIdleTimeout);
            row.set("IDLE_TIMEOUT", idleTimeOut);
            row.set("TIMEOUT_ACTION", timeOutAction);
            if (!update) {
                 resultDO.addRow(row);
                 SyMUtil.getPersistence().add(resultDO);
             } else {
                 resultDO.updateRow(row);
                 SyMUtil.getPersistence().update(resultDO);
             }
        }catch(Exception ex){
            logger.log(Level.WARNING, "RDSUtil::updateRCIdleSessionSettings -> Exception got while getting IdleSessionSettings Row ", ex);
        }
        
    }

    /**
     * Reads the properties from a .conf file under the server home.
     * @param fileName Path of the .conf file, relative to the server home.
     * @return Properties read from the file
     * @throws Exception 
     */
    private Properties getRCConnectionPropsFromConf(String fileName) throws Exception {
       
        try {
            // The canonical path resolves ".." and links in server.home before fileName is
            // appended as is. A missing server.home makes new File throw NullPointerException,
            // which is logged and rethrown.
            String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
            String fname = serverHome + File.separator + fileName;
            Properties portProps = FileAccessUtil.readProperties(fname);
            return portProps;
        } 
        catch (Exception ex) {
            logger.log(Level.WARNING, "RDSUtil::getRCConnectionPropsFromConf -> Exception : {0}", ex);
            // Rethrown after logging, so callers see the original exception.
            throw ex;
        }
    }
    
   
    }

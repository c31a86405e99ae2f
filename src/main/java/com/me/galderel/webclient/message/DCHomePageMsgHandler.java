/*
 * Adjusts home-page messages before they are shown, choosing what to do by a case-insensitive
 * match on the message name. modifyMessageContent works on the map built by the superclass (keys
 * "name", "title", "content", "messageAttributes"). modifyMsgProperty works on a Properties object
 * keyed MSG_NAME, MSG_TITLE and MSG_CONTENT. Both fill placeholders or swap in localized text
 * using the SSL server certificate, the first DCSERVERINFO row, the dump-backup folder or the
 * maintenance schedule's next run. appendPlaceHolder builds the list of server names that contain
 * an underscore. modifyMessageContent can return null instead of the map, and modifyMsgProperty
 * hands its result to handleHomePageMsgs before returning.
 */
package com.me.galderel.webclient.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.start.util.DateTime;
import com.me.devicemanagement.onpremise.server.scheduler.SchedulerProviderImpl;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.BackupRestoreUtil;
import com.adventnet.sym.webclient.message.HomePageMsgHandler;

import java.io.File;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class DCHomePageMsgHandler extends HomePageMsgHandler
{
    
    /**
     * Warnings and errors go to this class logger, while the step-by-step trace of values goes to
     * the separate "SecurityLogger".
     */
    private Logger logger = Logger.getLogger(DCHomePageMsgHandler.class.getName());
    
    @Override
    
    public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerID, MultivaluedMap<String, String> userDefinedAttributes) throws Exception
    {
     // Every edit below starts from the superclass's map and is written back into that same map,
     // so any keys the superclass set and this method leaves alone come through unchanged.
     Map messageMap=super.modifyMessageContent(msgContentRow, userID, customerID, userDefinedAttributes);
     Logger securityLogger = Logger.getLogger("SecurityLogger");
     // The name must be non-null, because each branch below calls equalsIgnoreCase on it.
     String messageName= (String) messageMap.get("name");
     securityLogger.log(Level.INFO,"message name " + messageName);
     String messageTitle= (String) messageMap.get("title");
     securityLogger.log(Level.INFO,"messageTitle " + messageTitle);
     String messageContent= (String) messageMap.get("content");
     securityLogger.log(Level.INFO,"messageContent " + messageContent);
     Map messageAttributes = (Map)messageMap.get("messageAttributes");
     // An empty map stands in for missing attributes, so the put near the end always stores a
     // non-null "messageAttributes".
     if(messageAttributes==null){
     messageAttributes=new HashMap();
     }
        if(messageName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_READ_MSG") || messageName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG") || messageName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG_RAP")){
            X509Certificate x509Certificate = null;
            // A count above zero selects the MDM-specific wording for the expiry text below.
            int mobDeviceCount=ManagedDeviceHandler.getInstance().getManagedDeviceCount();
            try {
                String productDisplayName=ProductUrlLoader.getInstance().getValue("displayname");
                // The product name fills {0} first, and this text stays unless a later step
                // replaces it, for example when the certificate still has more than 60 days left.
                messageContent=messageContent.replace("{0}",productDisplayName);
                securityLogger.log(Level.INFO,"messageContent is : " + messageContent);
                // A third-party certificate gets a day countdown inside a 60-day window, while the
                // default certificate is only checked for validity one month ahead.
                if (SSLCertificateUtil.getInstance().isThirdPartySSLInstalled()) {
                    securityLogger.log(Level.INFO,"isThirdPartySSLInstalled : true");
                    x509Certificate = CertificateUtils.loadX509CertificateFromFile(new File(SSLCertificateUtil.getInstance().getServerCertificateFilePath()));//Web Server certificate
                    Date expiryDate = x509Certificate.getNotAfter();
                    Date todaysDate = new Date();
                    securityLogger.log(Level.INFO,"expiryDate " + expiryDate.toString() + " and todaysDate " + todaysDate);
                    // Only the exact WRITE_MSG name counts as a write message, so the RAP variant
                    // gets the single-link form.
                    boolean isWriteMessage = messageName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG");
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                    // Formatting to ddMMyyyy and parsing back drops the time of day, so both dates
                    // sit at midnight of their own day before they are compared.
                    expiryDate = sdf.parse(sdf.format(expiryDate));
                    todaysDate = sdf.parse(sdf.format(todaysDate));
                    securityLogger.log(Level.INFO,"Simple format values of expiryDate " + expiryDate.toString() + " and todaysDate " + todaysDate);
                    // 60L forces long arithmetic; 60 * 24 * 3600000 is 5,184,000,000 ms (60
                    // days), which would overflow int.
                    Long expiryAlertTime = todaysDate.getTime() + (60L * 24 * 3600000); // today plus 60 days
                    Long noOfDays = 0L;
                    double noOfDaysInDouble = 0D;
                    String noOfDaysRemaining = "";
                    securityLogger.log(Level.INFO,"expiryAlertTime : " + expiryAlertTime + " expiryDateTime : " + expiryDate.getTime());
                    if (expiryDate != null) {
                        // Example: today is 1 Jan and expiry is 15 Jan, giving 14 days, which is
                        // within the 60-day window, so this branch runs.
                        if (expiryDate.getTime() <= expiryAlertTime) {
                            noOfDays = expiryDate.getTime() - todaysDate.getTime();
                            // 24 * 3600000 is 86,400,000 ms, one day, and fits in an int.
                            // Math.ceil then rounds any part of a day up.
                            noOfDaysInDouble = (double) noOfDays / (24 * 3600000);
                            noOfDays = (long) Math.ceil(noOfDaysInDouble);
                            securityLogger.log(Level.INFO,"certificate has less than or equals to 60 days for expiry, no of days left " + noOfDays);
                            // A negative difference (already expired) gives "today". A difference
                            // of 0 or 1 gives "in 1 day", so expiry on today's date reads "in 1
                            // day". A difference of 14 gives "in 14 days".
                            if (noOfDaysInDouble <= 1D) {
                                if (noOfDaysInDouble < 0D) {
                                    noOfDaysRemaining = "today";
                                    securityLogger.log(Level.INFO,"certificate will expire by today itself");
                                } else {
                                    noOfDaysRemaining = "in 1 day";
                                    securityLogger.log(Level.INFO,"certificate will expire in 1 day");
                                }
                            } else {
                                noOfDaysRemaining = "in " + noOfDays + " days";
                            }
                            securityLogger.log(Level.INFO,"noOfDaysRemaining : " + noOfDaysRemaining);
                            if(mobDeviceCount>0 ){
                              messageContent = I18N.getMsg("dc.ssl.server.certificate.expiry.MdmUsagemsg_1", new Object[] {
                              noOfDaysRemaining });
                            }
                            else {
                            messageContent = I18N.getMsg("dc.ssl.server.certificate.expiry.msg_1", new Object[] {
                            noOfDaysRemaining });
                            }
                            // #{LINK_n} markers are appended after the localized text. Write
                            // messages get two markers and the others get one.
                            if (isWriteMessage) {
                                messageContent = messageContent.concat(" #{LINK_0}").concat(" #{LINK_1}");
                            } else {
                                messageContent = messageContent.concat(" #{LINK_0}");
                            }
                            // The title is replaced only in this within-60-days case. Otherwise
                            // the superclass title is kept.
                            messageTitle = I18N.getMsg("dc.ssl.server.certificate.expiry.alert", new Object[] {});
                            securityLogger.log(Level.INFO,"messageTitle : " + messageTitle + " MessageContent : " + messageContent);
                            
                        } else {
                            securityLogger.log(Level.INFO,"Certificate still has validity more than 60 days");
                        }                     
                    } else {
                        securityLogger.log(Level.INFO,"expiry date is null");
                    }
                        
                        
                     
                }
                else{
                // This inner try catches only the two validity exceptions, which switch the
                // message to the restart text. Any other failure, such as the file failing to
                // load, reaches the outer catch and keeps the content set earlier.
                try
                {
                    securityLogger.log(Level.INFO,"third party certificate is not uploaded");
                    x509Certificate = CertificateUtils.loadX509CertificateFromFile(new File(SSLCertificateUtil.getInstance().getServerCertificateFilePath())); //Web Server certificate
                    // checking certificate validity for the next month
                    Calendar calendar = Calendar.getInstance();
                    // Validity is tested at the date one month from now, so a certificate expiring
                    // before then throws CertificateExpiredException.
                    calendar.add(Calendar.MONTH, 1);
                    x509Certificate.checkValidity(calendar.getTime());
                }
                catch (CertificateNotYetValidException | CertificateExpiredException exception)
                {
                    logger.log(Level.WARNING, "Displaying server restart message for default server certificate renewal.", exception);
                    messageTitle = I18N.getMsg("dc.ssl.server.certificate.renew.restart", new Object[] {});
                    messageContent = I18N.getMsg("dc.ssl.server.certificate.renew.restart.msg", new Object[] {});
                    boolean isWriteMessage = messageName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG");
                    if (isWriteMessage) {
                    // Unlike the third-party case, the write variant here wraps the second link
                    // marker in square brackets.
                    messageContent = messageContent.concat(" #{LINK_0}").concat("[").concat(" #{LINK_1}").concat("]");
                    } else {
                    messageContent = messageContent.concat(" #{LINK_0}");
                    }
                }
             }   
            }
            catch (Exception e)
            {
                // The exception is logged and not rethrown, so the method still returns the map
                // with whatever title and content were set before the failure.
                logger.log(Level.WARNING, "Exception while checking the SSL certificate expiry", e);
                securityLogger.log(Level.INFO,"Exception while checking the SSL certificate expiry", e);
            }
        }
        // Both title and content come from stored server parameters, replacing the superclass text
        // entirely.
        if(messageName.equalsIgnoreCase("APACHE_SHARE_ACCESS_UNREACHABLE")){
            messageContent=SyMUtil.getSyMParameter("Apache_Reachability_Msg");
            messageTitle=SyMUtil.getSyMParameter("Apache_Reachability_Msg_Heading");
        }
        
        if(messageName.equalsIgnoreCase("UNDERSCORE_VERIFICATION"))
        {
            String hostname="";
            String fqdn="";
            String natAddress="";
            String placeholder="";
            // Only the first DCSERVERINFO row is read. Any exception from the query or from
            // toString on a column value is caught below, leaving the title and content untouched.
            Table tableName=new Table("DCSERVERINFO");
            SelectQuery query=new SelectQueryImpl(tableName);
            try
            {
                query.addSelectColumn(new Column(tableName.getTableName(),"SERVER_ID"));
                query.addSelectColumn(new Column(tableName.getTableName(),"SERVER_MAC_NAME"));
                query.addSelectColumn(new Column(tableName.getTableName(),"SERVER_FQDN"));
                query.addSelectColumn(new Column(tableName.getTableName(),"SERVER_SEC_IPADDR"));
                DataObject dataObject = DataAccess.get(query);
                Row row = dataObject.getFirstRow(tableName.getTableName());
                hostname=row.get("SERVER_MAC_NAME").toString();
                fqdn=row.get("SERVER_FQDN").toString();
                natAddress=row.get("SERVER_SEC_IPADDR").toString();
                // Each field containing an underscore is added in a fixed order, for example
                // hostname and NAT address gives "hostname and NAT address". If no field contains
                // one, {0} becomes an empty string.
                if(hostname.contains("_"))
                {
                    placeholder=appendPlaceHolder(placeholder,"hostname");
                }
                if(fqdn.contains("_"))
                {
                    placeholder=appendPlaceHolder(placeholder,"FQDN");
                }
                if(natAddress.contains("_"))
                {
                    placeholder=appendPlaceHolder(placeholder,"NAT address");
                }
                // When all three match, the chained "hostname and FQDN and NAT address" is
                // replaced with the comma form.
                if(hostname.contains("_") && fqdn.contains("_") && natAddress.contains("_"))
                {
                    placeholder="hostname, FQDN and NAT address";
                }
                // String.replace substitutes every occurrence of {0}, not just the first.
                messageTitle=messageTitle.replace("{0}",placeholder);
                messageContent=messageContent.replace("{0}",placeholder);
            
            }
            catch(Exception exception)
            {
                logger.log(Level.SEVERE,"Exception while checking the underscore ",exception);
            }
        }
     if(messageName.equalsIgnoreCase("PAGE_CORRUPTION")){
         // The path is the default backup location plus the separator and "DumpBackup". Whether it
         // exists decides which sentence is appended: a missing folder adds the contact-support
         // text, and an existing one adds text that quotes the path.
         String dumpBackupPath=BackupRestoreUtil.getInstance().getDefaultBackupLocation()+File.separator+"DumpBackup";
         if(!new File(dumpBackupPath).exists()){
         messageContent=messageContent+" "+I18N.getMsg("dc.home.msg.contact.support",new Object[]{});
         }
         else{
         messageContent=messageContent+" "+I18N.getMsg("dc.home.msg.page_corruption_content1",new Object[]{dumpBackupPath});
         }
      }
      if(messageName.equalsIgnoreCase("RUN_MAINTENANCE_WINDOW"))
      {
         // The next run time of the "MaintenanceWorkSchedule" is formatted with
         // DateTime.longdateToString into {0}.
         Long timeOfMaintenance=  new SchedulerProviderImpl().getNextExecutionTimeForSchedule("MaintenanceWorkSchedule");
         messageContent=messageContent.replace("{0}",DateTime.longdateToString(timeOfMaintenance));
      }
      
      if(messageName.equalsIgnoreCase("SERVER_LICENSE_LIMIT_EXCEEDED"))
      {
          LicenseProvider licProvider=LicenseProvider.getInstance();
          // Null is returned when the server property is absent or the limit is not exceeded, so
          // the map comes back only when both checks pass. Short-circuiting means the
          // managed-server count is fetched only when the property exists.
          if(!licProvider.isServerPropertyPresent() || !licProvider.isServerLicenseLimitExceed(licProvider.getDCLicenseAPI().getManagedServersCount(null))
          ){
              return null;
          }
      }
     // For names that match no branch, these puts write back the same values read at the start.
     messageMap.put("title",messageTitle);
     messageMap.put("content",messageContent);
     messageMap.put("messageAttributes",messageAttributes);
     securityLogger.log(Level.INFO,"Final values, Title : " + messageTitle + " content : " + messageContent);
        return messageMap;
    }
    
    @Override
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE,"inside Onpremise homa page message handler");
        // MSG_NAME must be present, since equalsIgnoreCase is called on it with no null check.
        String msgName=(String) msgProperties.get("MSG_NAME");
        String msgContent=(String) msgProperties.get("MSG_CONTENT");
        String msgTitle=(String) msgProperties.get("MSG_TITLE");
        // This repeats the underscore check from modifyMessageContent with the same placeholder
        // rules.
        if(msgName.equalsIgnoreCase("UNDERSCORE_VERIFICATION")){
        
            String hostname="";
            String fqdn="";
            String natAddress="";
            String placeholder="";
            Table tableName=new Table("DCSERVERINFO");
            SelectQuery query=new SelectQueryImpl(tableName);
            try
            {
                query.addSelectColumn(new Column(tableName.getTableName(),"SERVER_ID"));
                query.addSelectColumn(new Column(tableName.getTableName(),"SERVER_MAC_NAME"));
                query.addSelectColumn(new Column(tableName.getTableName(),"SERVER_FQDN"));
                query.addSelectColumn(new Column(tableName.getTableName(),"SERVER_SEC_IPADDR"));
                DataObject dataObject = DataAccess.get(query);
                Row row = dataObject.getFirstRow(tableName.getTableName());
                hostname=row.get("SERVER_MAC_NAME").toString();
                fqdn=row.get("SERVER_FQDN").toString();
                natAddress=row.get("SERVER_SEC_IPADDR").toString();
                if(hostname.contains("_"))
                {
                    placeholder=appendPlaceHolder(placeholder,"hostname");
                }
                if(fqdn.contains("_"))
                {
                    placeholder=appendPlaceHolder(placeholder,"FQDN");
                }
                if(natAddress.contains("_"))
                {
                    placeholder=appendPlaceHolder(placeholder,"NAT address");
                }
                if(hostname.contains("_") && fqdn.contains("_") && natAddress.contains("_"))
                {
                    placeholder="hostname, FQDN and NAT address";
                }
                // Unlike modifyMessageContent, title and content are rebuilt from localized keys
                // with the placeholder as the argument, rather than filling {0} in the stored
                // text.
                msgTitle=I18N.getMsg("dc.common.msg.underscore_verification.title",new Object[]{placeholder});
                msgContent=I18N.getMsg("dc.common.msg.underscore_verification.content",new Object[]{placeholder});
            }
            catch(Exception exception)
            {
                // On failure, MSG_TITLE and MSG_CONTENT keep their incoming values.
                logger.log(Level.SEVERE,"Exception while checking the underscore ",exception);
            }
        }
         if(msgName.equalsIgnoreCase("PAGE_CORRUPTION")){
         String dumpBackupPath=BackupRestoreUtil.getInstance().getDefaultBackupLocation()+File.separator+"DumpBackup";
         if(!new File(dumpBackupPath).exists()){
         msgContent=msgContent+" "+I18N.getMsg("dc.home.msg.contact.support",new Object[]{});
         }
         else{
         msgContent=msgContent+" "+I18N.getMsg("dc.home.msg.page_corruption_content1",new Object[]{dumpBackupPath});
         }
      }
       if(msgName.equalsIgnoreCase("RUN_MAINTENANCE_WINDOW"))
      {
         Long timeOfMaintenance=  new SchedulerProviderImpl().getNextExecutionTimeForSchedule("MaintenanceWorkSchedule");
         // The whole content is replaced with localized text that carries the formatted next run
         // time, unlike modifyMessageContent, which only fills {0}.
         msgContent=I18N.getMsg("dc.home.msg.index_corruption_content2",new Object[]{DateTime.longdateToString(timeOfMaintenance)});
      }
      if(msgName.equalsIgnoreCase("PGCONF_RAM_EXCEEDS_SYSRAM"))
      {
          // Only this exact old link path inside the content is rewritten to the webclient route.
          // The rest of the text is untouched.
          msgContent=msgContent.replace("/dbPostgresOptimization.do?actionToCall=showDBPostgresOptimizationPage","/webclient#/uems/admin/database-settings/db-optimization");
      }
        msgProperties.put("MSG_TITLE", msgTitle);
        msgProperties.put("MSG_CONTENT", msgContent);
        // The Properties object returned by handleHomePageMsgs, not the local edits alone, is what
        // callers receive.
        msgProperties= DCApiFactoryProvider.getDCUtilAccessAPI().handleHomePageMsgs(msgProperties);
    return msgProperties;
    }
    
    /**
     * Joins with " and ": "" plus "FQDN" gives "FQDN", and "hostname" plus "FQDN" gives "hostname
     * and FQDN". The current value must be non-null, since isEmpty is called on it.
     */
    private String appendPlaceHolder(String currentPlaceholder,String value)
    {
        if(currentPlaceholder.isEmpty())
        {
            currentPlaceholder=value;
        }
        else
        {
            currentPlaceholder=currentPlaceholder+" and "+value;
        }
        return currentPlaceholder;
    }

	
}

/*
 * Refreshes home-page banner messages and fills in the text of some of them before display.
 * setHomePageMsgs runs the SYMClientUtil checks, then shows or hides the notification-server
 * banner and the secure gateway auth-token banner through MessageProvider, also storing the token
 * result as the "authTokenFailed" sync property. handleHomePageMsgs takes Properties holding
 * MSG_NAME, MSG_CONTENT and MSG_TITLE and rewrites title and content for the three SSL certificate
 * expiry messages and the Apache reachability message. It writes them back into the same object
 * and returns it.
 */
package com.me.galderel.server.home;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.webclient.common.OnlineUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerPropertiesUtils;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerUtils;

import java.io.File;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCHomePageUtil {
    
    private static Logger logger = Logger.getLogger(DCHomePageUtil.class.getName());
    
    public static void setHomePageMsgs()
    {
        SYMClientUtil.isDestinationLocationReachable();
        SYMClientUtil.setProxyConfigMsg();
        setNotificationServerMsg();
        setSGSAuthTokenMsg();
    }

    private static void setSGSAuthTokenMsg() {
        // If the gateway is not configured or not running, or either sync property is missing,
        // control falls through to hide the banner and store "false".
        if(SecureGatewayServerUtils.isSecureGatewayServerConfigured()){
            String syncFrequency = SecureGatewayServerPropertiesUtils.getSGSSyncProperty("statusSyncFrequency");
            String lastSync = SecureGatewayServerPropertiesUtils.getSGSSyncProperty("statusLastSync");
            boolean isServerUp = SecureGatewayServerUtils.isSecureGatewayServerRunning();
            if(isServerUp && syncFrequency!=null && lastSync!=null){
                // The deadline is the last sync time plus twice the sync frequency in minutes, so
                // a sync at 10:00 with frequency 15 gives 10:30. A non-numeric property makes
                // parseLong throw, and that escapes through setHomePageMsgs.
                Instant thresholdTimeInstant = Instant.ofEpochMilli(Long.parseLong(lastSync)).plus(Long.parseLong(syncFrequency)*2, ChronoUnit.MINUTES);
                long thresholdTime = thresholdTimeInstant.atZone(ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone().toZoneId()).toInstant().toEpochMilli();
                // Only a result of -1 raises the banner and records the failure. The early return
                // keeps the hide step below from undoing it, and any other result falls through to
                // hide.
                if(DateTimeUtil.compareTimeWithCurrentTime(thresholdTime)==-1){
                    MessageProvider.getInstance().unhideMessage("SGS_AUTH_TOKEN_EXPIRED_ENABLED");
                    SecureGatewayServerPropertiesUtils.setSGSSyncProperty("authTokenFailed", "true");
                    return;
                }
            }
        }
        MessageProvider.getInstance().hideMessage("SGS_AUTH_TOKEN_EXPIRED_ENABLED");
        SecureGatewayServerPropertiesUtils.setSGSSyncProperty("authTokenFailed", "false");
    }
    
    private static void setNotificationServerMsg(){
        Boolean isNSMsg = Boolean.FALSE;
        boolean nsEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled();
        boolean nsCompEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSComponentEnabled(); 
        // The banner shows only when the component is enabled but the service is not. The other
        // three combinations hide it.
        if(nsCompEnabled && !nsEnabled){
            isNSMsg = Boolean.TRUE;
        }
        if(isNSMsg){
            MessageProvider.getInstance().unhideMessage("DC_NS_NOT_ENABLED");
        } else {
            MessageProvider.getInstance().hideMessage("DC_NS_NOT_ENABLED");
        }
    }
    
    /**
     * MSG_NAME must be present or the comparison below throws NullPointerException, and the SSL
     * branches also need MSG_CONTENT for the replace. Names are matched ignoring case.
     */
    public static Properties handleHomePageMsgs(Properties msgProperties) throws Exception{
        String msgName = (String) msgProperties.get("MSG_NAME");
        String msgContent = (String) msgProperties.get("MSG_CONTENT");
        String msgTitle = (String) msgProperties.get("MSG_TITLE");        
        if (msgName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_READ_MSG") || msgName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG") || msgName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG_RAP")) {  
            X509Certificate x509Certificate = null;
            // A count above zero picks the wording that mentions mobile device management.
            int mobDeviceCount = ManagedDeviceHandler.getInstance().getManagedDeviceCount();
            String importCertUrl;
            // The RAP variant takes its certificate upload link from a different URL key, used
            // only in the non-MDM expiry text.
            if (msgName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG_RAP")) 
                importCertUrl = OnlineUrlLoader.getInstance().getValue("url.rap.upload_SSL_Certificate",true);
            else
                importCertUrl = OnlineUrlLoader.getInstance().getValue("url.upload_SSL_Certificate",true);
            
            // Write messages link to the certificate management page. The read message tells the
            // user to contact their administrator instead.
            boolean isWriteMsg = true;
            if(msgName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_READ_MSG")){
                isWriteMsg = false;
            }
            try{ 
                String productDisplayName = ProductUrlLoader.getInstance().getValue("displayname");
                // This content, with {0} filled in, is what gets returned when no branch below
                // overwrites it, for example when a third-party certificate expires more than 60
                // days out.
                msgContent = msgContent.replace("{0}", productDisplayName);
                if (SSLCertificateUtil.getInstance().isThirdPartySSLInstalled()) {
                    x509Certificate = CertificateUtils.loadX509CertificateFromFile(new File(SSLCertificateUtil.getInstance().getServerCertificateFilePath()));
                    Date expiryDate = x509Certificate.getNotAfter();
                    Date todaysDate = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                    // Formatting and reparsing with ddMMyyyy drops the time of day, so both dates
                    // fall at local midnight and their difference is whole days, give or take the
                    // hour of a daylight-saving change, which the rounding below absorbs.
                    expiryDate = sdf.parse(sdf.format(expiryDate));
                    todaysDate = sdf.parse(sdf.format(todaysDate));
                    
                    // 5184000000 ms is 60 × 86400000, so the alert fires only when expiry is
                    // within 60 days of today.
                    Long expiryAlertTime = todaysDate.getTime() + 5184000000L;
                    Long noOfDays = 0L;
                    String noOfDaysRemaining = "";
                    
                    if ((expiryDate != null) && (expiryDate.getTime() <= expiryAlertTime)) {
                         noOfDays = expiryDate.getTime() - todaysDate.getTime();
                         // Dividing by a day in milliseconds and rounding turns, for example, a
                         // 23-hour gap across a clock change into 1 day.
                         noOfDays = Math.round(noOfDays/86400000.0);
                         if (noOfDays < 0) {
                             // The throw jumps to the CertificateExpiredException handler below,
                             // so a past expiry gets the expired wording instead of a countdown.
                             throw new CertificateExpiredException();
                         }
						 // 0 days gives "today", 1 gives "in 1 day", and 45 gives "in 45 days".
						 if (noOfDays<=1) {
							 if (noOfDays==0) {
								 noOfDaysRemaining = "today";
							 }else{
								 noOfDaysRemaining = "in 1 day";
							 }
						 } else {
                             noOfDaysRemaining = "in "+ noOfDays + " days";
						 }
						if (mobDeviceCount > 0) {
							msgContent = isWriteMsg ? I18N.getMsg("dc.ssl.server.certificate.expiry.MdmUsagemsg",new Object[]{ noOfDaysRemaining,  " <a href=\"/webclient#/uems/admin/manage-ssl-certificate\" target=\"_blank\" >" + I18N.getMsg("dc.ssl.server.certificate") + "</a>"}) :
                                    I18N.getMsg("dc.ssl.server.certificate.expiry.MdmUsagemsg",new Object[]{ noOfDaysRemaining, I18N.getMsg("dc.common.contact_your_admin") });
						}
						else{
                            msgContent = isWriteMsg ?
                                    I18N.getMsg("dc.ssl.server.certificate.expiry.msg",new Object[]{ noOfDaysRemaining,  " <a href=\"/webclient#/uems/admin/manage-ssl-certificate\" target=\"_blank\" >" + I18N.getMsg("dc.ssl.server.certificate") + "</a>"}) :
								    I18N.getMsg("dc.ssl.server.certificate.expiry.msg",new Object[]{ noOfDaysRemaining, I18N.getMsg("dc.common.contact_your_admin") });
							// The learn-more link is appended only in this branch, not in the
							// device-management wording.
							msgContent+="[<a href=\""+importCertUrl+"\" target=\"_blank\" >" + I18N.getMsg("dc.common.LEARN_MORE") + "</a>]";
						}								  
						 msgTitle = I18N.getMsg("dc.ssl.server.certificate.expiry.alert");
                    } 
                } else {
                    // Without a third-party certificate, the certificate is checked as of one
                    // month from now. If it would be invalid then, the title and content become
                    // the restart-to-renew message. Otherwise they stay as they were.
                    try {
                        x509Certificate = CertificateUtils.loadX509CertificateFromFile(new File(SSLCertificateUtil.getInstance().getServerCertificateFilePath()));
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, 1);
                        x509Certificate.checkValidity(calendar.getTime());
                    } catch (CertificateNotYetValidException | CertificateExpiredException exception) {
                        logger.log(Level.WARNING, "Displaying server restart message for default server certificate renewal.", exception);
                        msgTitle = I18N.getMsg("dc.ssl.server.certificate.renew.restart");
                        msgContent = I18N.getMsg("dc.ssl.server.certificate.renew.restart.msg");
                    }
                }
            }catch (CertificateExpiredException e) {
				// Only with managed devices is the content replaced by the expired wording.
				// Otherwise it keeps the {0}-filled text and the title is unchanged.
				if (mobDeviceCount > 0) {
					 String msgContent1 = "";
					 if(isWriteMsg) {
						msgContent1 = " <a href=\"/webclient#/uems/admin/manage-ssl-certificate\" target=\"_blank\" >Import Certificate</a>";
                    } else {
						msgContent1 = I18N.getMsg("dc.common.contact_your_admin");
                    }
					msgContent = I18N.getMsg("dc.ssl.server.certificate.expired.MdmUsagemsg", new Object[]{ msgContent1 });
				}
                logger.log(Level.WARNING, "Certificate has expired", e);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Unable to read the server certificate details", e);
                // Other failures are rethrown after logging, so the properties are not updated and
                // the caller sees the error.
                throw e;
            }
        }
        // This check is independent of the SSL branch. Title and content come from stored
        // parameters and replace whatever was passed in.
        if(msgName.equalsIgnoreCase("APACHE_SHARE_ACCESS_UNREACHABLE")){
                msgContent = SyMUtil.getSyMParameter("Apache_Reachability_Msg");
                msgTitle = SyMUtil.getSyMParameter("Apache_Reachability_Msg_Heading");
            }
        // Properties rejects null values, so a title or content that is still null at this point
        // throws NullPointerException.
        msgProperties.put("MSG_TITLE", msgTitle);
        msgProperties.put("MSG_CONTENT", msgContent);
        return msgProperties;
    }
}

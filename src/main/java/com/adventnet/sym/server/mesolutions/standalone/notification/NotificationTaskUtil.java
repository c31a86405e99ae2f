/*
 * Reports whether the configured ServiceDesk Plus or AssetExplorer server is reachable. Outside
 * MSP mode it first calls the REST build_info endpoint with the stored auth token and accepts only
 * a status_code of 2000. When that check is skipped, fails or gives another code, it opens the
 * status servlet instead, and a successful connect counts as running. SSL handshake failures in
 * either step go through SolutionUtil keystore handling, and the result of createKeystore becomes
 * the answer. The streams is and bos are shared with the finally blocks that close them.
 */
package com.adventnet.sym.server.mesolutions.standalone.notification;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.factory.NotificationTaskUtilInterface;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.util.Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class NotificationTaskUtil implements NotificationTaskUtilInterface {
  protected static Logger logger = Logger.getLogger("SDPIntegrationLog");

  @Override
  public boolean isSDPServerRunning(String urlStr) {
    BufferedInputStream is = null;
    ByteArrayOutputStream bos = null;
    URLConnection uc = null;
    boolean toReturn = false;
    Properties serverProps = null;
    // The ServiceDesk Plus flag wins over AssetExplorer when choosing appName. When neither mode
    // is on, appName stays null, and the outer handshake catch then skips sdpKeystoreHandling.
    boolean bAssetExplorerEnabled = SolutionUtil.getInstance().isAEIntegrationMode();
    boolean bServiceDeskPlusEnabled = SolutionUtil.getInstance().isIntegrationMode();
    String appName = bServiceDeskPlusEnabled ? "HelpDesk"
      : (bAssetExplorerEnabled ? "AssetExplorer" : null);
    try {
      /*
       * Trying this rest api for polling sdp server. if it fails then we cant say that
       * this server is running. so try to hit the earlier servlet.
       */
      String baseUrl = "";
      Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
      // For SDP on Demand (isMSP) don't try to hit in this format
      if (!isMSP) {
        baseUrl = "/api/v3/app_resources/build_info";
        BufferedReader br = null;
        try {
          String authenticationKey = "";
          if (bServiceDeskPlusEnabled) {
            serverProps = SolutionUtil.getInstance().getServerSettings("HelpDesk");
            authenticationKey = serverProps.getProperty("AUTHENDICATION_KEY");
          }
          // AssetExplorer is checked second, so with both flags on its settings and key overwrite
          // the HelpDesk ones.
          if (bAssetExplorerEnabled) {
            serverProps = SolutionUtil.getInstance().getServerSettings("AssetExplorer");
            authenticationKey = serverProps.getProperty("AUTHENDICATION_KEY");
          }
          URLConnection sdpConnection = SDPNotificationUtil.getInstance().createSDPURLConnection(baseUrl, "application/json", true, true, false);
          // The key is stored encoded and is decoded with Encoder.convertFromBase before being
          // sent. A null property means no AUTHTOKEN header is sent.
          if (authenticationKey != null) {
            sdpConnection.setRequestProperty("AUTHTOKEN", Encoder.convertFromBase(authenticationKey));
          }
          br = new BufferedReader(new InputStreamReader(sdpConnection.getInputStream()));
          StringBuilder sb = new StringBuilder();
          String line;
          while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
          }
          br.close();
          String responseFromSDP = sb.toString();
          // Only a body containing response_status is parsed. For example, a status_code of 4000
          // is logged and leaves toReturn false, so the servlet fallback runs. A missing
          // status_code makes getLong throw, which the generic catch below turns into false.
          if (responseFromSDP != null && responseFromSDP.contains("response_status")) {
            JSONObject responseJSON = new JSONObject(responseFromSDP);
            JSONObject statusJSON = responseJSON.getJSONObject("response_status"); 
            Long sdpStatus = statusJSON.getLong("status_code");
            if (sdpStatus != null && sdpStatus == 2000l) {
              toReturn = true;
            }
            logger.log(Level.INFO, " Response status from sdp : " + sdpStatus);
          } 
        }
        catch (SSLHandshakeException sslEx) {
          try {
            // The server certificate is handled for the configured host and port, then
            // createKeystore(urlStr) decides the result. When it returns true, the servlet
            // fallback below is skipped.
            SolutionUtil.getInstance().sdpKeystoreHandling(serverProps.getProperty("SERVER"), Integer.valueOf(serverProps.getProperty("PORT")));
            toReturn = SolutionUtil.getInstance().createKeystore(urlStr);
          }
          catch(Exception e){
            toReturn = false;
            logger.log(Level.WARNING, " Exception while creating URL connection to SDP:", e);
          }
        }
        catch(Exception ex) {
          logger.log(Level.WARNING, " Exception while creating URL connection to SDP:", ex);
          toReturn = false;
        }
        finally {
          try {
            if (br != null) {
              br.close();
            }
            if (is != null) {
              is.close();
            }
            if (bos != null) {
              bos.close();
            }
          }
          catch (Exception exp) {
            exp.printStackTrace();
          }
        }
      }
      // Fall back to the status servlet when the REST API did not confirm the server
      if (!toReturn)
      {
        // This step runs for MSP customers, who skip the REST call, and whenever the REST check
        // did not return true.
        baseUrl = "/servlets/SDServerStatusServlet";
        uc = SDPNotificationUtil.getInstance().createSDPURLConnection(baseUrl, "text/xml; charset=\"UTF-8\"", true, true, false);
        uc.connect();
        // The result becomes true once connect succeeds, so the body read below cannot lower it. A
        // failed connect throws into the catches below instead.
        toReturn = true;
        InputStream ic = uc.getInputStream();
        is = new BufferedInputStream(ic);
        bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length = -1;
        // The body is read only when bytes are already available. The read only ever confirms true
        // and has no effect on a false result.
        if (is.available() > 0) {
          while ((length = is.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, length);
          }
          byte[] result = bos.toByteArray();
          if (result.length > 0) {
            toReturn = true;
          }
        }
      }
    }
    catch (SSLHandshakeException sslEx) {
      // This catch handles a handshake failure from the servlet step. It still calls
      // createKeystore even when appName is null.
      try 
      {
        if (appName != null)
        {
          serverProps = SolutionUtil.getInstance().getServerSettings(appName);
          SolutionUtil.getInstance().sdpKeystoreHandling(serverProps.getProperty("SERVER"), Integer.valueOf(serverProps.getProperty("PORT")));
        }
        toReturn = SolutionUtil.getInstance().createKeystore(urlStr);
      } 
      catch (Exception e) {
        toReturn = false;
        logger.log(Level.WARNING, " Exception while creating URL connection to SDP:", e);
      }
    }
    catch (Exception ex) {
      // Any other failure, such as a refused servlet connection, reports the server as not
      // running.
      logger.log(Level.WARNING, " Exception while creating URL connection to SDP:", ex);
      toReturn = false;
    }
    finally {
      // Errors while closing the fallback streams are printed and do not change the returned
      // value.
      try {
        if (is != null) {
          is.close();
        }
        if (bos != null) {
          bos.close();
        }
      }
      catch (Exception exp) {
        exp.printStackTrace();
      }
    }
    return toReturn;
  }
}

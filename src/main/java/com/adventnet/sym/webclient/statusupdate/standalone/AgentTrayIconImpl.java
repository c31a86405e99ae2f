/*
 * Builds the server's base HTTPS URL and the help-desk video link derived from it. getServerURL
 * takes the host from the server FQDN unless a NAT address row exists, and takes the port from the
 * SSL port. getRetrieveHelpDeskURL gets an implementation through ServletFactoryProvider and
 * appends the retrieval path and id to that implementation's base URL. Both methods log failures
 * instead of throwing them.
 */
package com.adventnet.sym.webclient.statusupdate.standalone;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.statusupdate.factory.AgentTrayIconInterface;
import com.adventnet.sym.webclient.statusupdate.factory.ServletFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.general.UtilAccessAPI;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTrayIconImpl implements AgentTrayIconInterface {

    Logger logger = Logger.getLogger("AgentTrayIconLogger");

    @Override
    public StringBuffer getServerURL() {

        String serverName = "";
        StringBuffer baseURLStr = null;
        try {
            Properties serverProp = SyMUtil.getDCServerInfo();
            serverName = (String) serverProp.get("SERVER_FQDN");

            DataObject data = SyMUtil.getPersistence().get("DCServerNATInfo", (Criteria) null);
            logger.log(Level.FINE, "is NAT configured {0}", !data.isEmpty());

            // A configured NAT address takes precedence over the server FQDN
            if (!data.isEmpty()) {
                Row natRow = data.getRow("DCServerNATInfo");
                serverName = (String) natRow.get("NAT_ADDRESS");
            }

            UtilAccessAPI utilAccessAPI = ApiFactoryProvider.getUtilAccessAPI();
            int port = utilAccessAPI.getSSLPort();
            String http_type = "https";
            baseURLStr = new StringBuffer(http_type+"://" +serverName +":"+port+"/");

        } catch (Exception e) {
            logger.log(Level.WARNING, "problem while getting constructing DC base URL to send link to SDP:" + e);
        }
        // Stays null when any step above throws, so callers receive null rather than an exception.
        return baseURLStr;
    }
    
    @Override
    public String getRetrieveHelpDeskURL(String videoPropsId) {
    	
    	String dcURL="";
    	try {
			dcURL =  ServletFactoryProvider.getAgentTrayIconObject().getServerURL()+ "retrieveHelpdeskVideoFile?videopropsId="+ videoPropsId;			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while retriving help desk url..",e);
		}
		return dcURL;    	
    }
    	

}

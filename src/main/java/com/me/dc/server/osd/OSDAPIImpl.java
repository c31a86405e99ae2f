/*
 * Adapts OSD server calls onto this product's services: most methods hand their arguments straight
 * to a factory-provided API or utility, while the auth, notification and live-list methods reshape
 * inputs or outputs on the way.
 */
package com.me.dc.server.osd;

import com.adventnet.sym.server.agent.PEHandler;
import com.adventnet.sym.server.distributionserver.request.DSRequestHandler;
import com.adventnet.sym.server.nsclient.NSResponse;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.ZipCreator;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.osd.server.api.OSDAPI;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class OSDAPIImpl implements OSDAPI {
	
	@Override
	public byte[] writeCustomDataToExe(String argument, String filePath) throws Exception {
		
		PEHandler peExampleNew = new PEHandler();
		return peExampleNew.writeCustomDataToExe(argument, filePath);
	}
	
	@Override
	public Properties getDSAuthProps(Long branchId, Long customerID) throws Exception {

		// Renames the auth keys to upper case only when both Value1 and Value2 are present; for
		// example {Value1=a, Value2=b, Other=c} yields {VALUE1=a, VALUE2=b}, dropping Other.
		Properties dsProps = new Properties();
		Properties props = DCApiFactoryProvider.getAuthTokenAPI().getDSAuthProperties(branchId, customerID);

		if (props.containsKey("Value1") && props.containsKey("Value2")) {
			dsProps.setProperty("VALUE1", props.getProperty("Value1"));
			dsProps.setProperty("VALUE2", props.getProperty("Value2"));

			// Value10 and DsAuthEnabled are optional and copied only when present.
			if (props.containsKey("Value10")) {
				dsProps.setProperty("VALUE10", props.getProperty("Value10"));
			}
			if (props.containsKey("DsAuthEnabled")) {
				dsProps.setProperty("DsAuthEnabled",
						String.valueOf(props.getProperty("DsAuthEnabled")));
			}

		} else {
			// Without both keys the provider's Properties object is returned as it is, keeping its
			// original key names.
			dsProps = props;
		}
		return dsProps;
	}
	
	@Override
	public boolean sendNSRequest(Long clientID, String requestJson, String target) throws Exception {
		// Target matching ignores case; a null target throws NullPointerException.
		if(target.equalsIgnoreCase("DS")) {
			Properties prop = new Properties();
			// The JSON string is parsed here, so malformed JSON fails with a JSONException before
			// any request is sent.
			prop.put("SERVICE_REQUEST_DATA", new JSONObject(requestJson));
			return DSRequestHandler.getInstance().sendRequest(clientID, 152, DSRequestHandler.RequestType.SEND_REQUEST_JSON,prop);
		} else {

			// Non-DS targets go through the notification service with the same request code 152
			// used on the DS path.
			NSResponse nsresponse = DCApiFactoryProvider.getNotificationServiceAPI().sendRequest(clientID, requestJson, 152, target);
			int status = nsresponse.getResponseStatus(clientID);
			// A status of 0 counts as delivered; any other status throws instead of returning
			// false, so this branch never returns false.
			if (status == 0) {
				return true;
			} else {
				throw new SyMException(70001, "dc.common.AGENT_NOT_REACHABLE", null);
			}
		}
	}
	
	@Override
	public ArrayList<Long> getLiveConnectionList(String target) throws Exception {

		// Only OSD and OSDA get a target-specific list; every other target, unknown ones included,
		// gets the general live resource list and the target is ignored.
		if (target.equalsIgnoreCase("OSD") || target.equalsIgnoreCase("OSDA")) {
			return DCApiFactoryProvider.getNotificationServiceAPI().getNoNDCLiveResourceList(target);
		}

		return DCApiFactoryProvider.getNotificationServiceAPI().getLiveResourceList();
	}
	
	@Override
	public boolean isDSLive(Long dsID) {
		return DSRequestHandler.getInstance().isDisServerLive(dsID);
	}
	
	/**
	 * The AD lookups below pass their arguments through unchanged to the factory's AD access API.
	 */
	@Override
    public List getADObjects(String innerDomain, int domainType, String domainGUID, List ldapAttributes,
            final int searchLevel) throws SyMException {
        return DCApiFactoryProvider.getDCADAccessAPI().getADObjects(innerDomain, domainType, domainGUID, ldapAttributes, searchLevel);

    }

    @Override
    public String getDomainGUID(String domainName, Long customerId) throws SyMException {
        return DCApiFactoryProvider.getDCADAccessAPI().getDomainGUID(domainName, customerId);
    }


    @Override
    public List searchAndFetchADObject(final String domainName, final Integer searchByFields, final List returnfields, final String strSearchKey) throws SyMException {
        return DCApiFactoryProvider.getDCADAccessAPI().searchAndFetchADObject(domainName, searchByFields, returnfields, strSearchKey);
    }

    @Override
    public boolean isValidADObjectName(String domainName, String objectName, int objectType) throws SyMException {
        return DCApiFactoryProvider.getDCADAccessAPI().isValidADObjectName(domainName, objectName, objectType);
    }
    
    @Override
	public Properties getWebServerSettings() throws Exception {
		Properties webProps = WebServerUtil.getInstance().getWebServerSettings();
		return webProps;
	}
	
	@Override
	public String getServerOS() throws Exception {
		return SyMUtil.getServerOS();
	}
	
	@Override
	public InputStream sendRequestToReadStream(String urlToDownload) throws Exception 
	{
		// A new ZipCreator is made for each download, and the stream it opens is handed straight
		// to the caller.
		ZipCreator OSDcdnURL = new ZipCreator();
		return OSDcdnURL.sendRequestToReadStream(urlToDownload);
	}
	@Override
	public void updateDefaultProxyDetails() {
		PatchAPIFactoryProvider.getPatchDBSyncApi().updateDefaultProxyDetails();
	}
	
}

/*
 * Supports the remote event viewer tool. A lazily created singleton reads the gateway WebSocket
 * ports once, at construction. It builds the agent request parameters for a viewer session, pushes
 * connection status into the live gateway session, and writes action-log events for connect,
 * failure and close. Callers reach everything through getInstance, so the static port fields are
 * read before any getter runs. Request and status data arrive as Properties keyed by the string
 * constants below, and tool id 5 ties status updates to event viewer sessions in the gateway
 * session manager.
 */
package com.adventnet.sym.server.tools.eventmanager;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.eventviewer.EVSession;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.start.util.WebServerUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteEventViewerUtil {

	private Logger remEventViewerLog = Logger.getLogger("RemoteEventViewerLogger");
	/**
	 * Single shared instance, created on the first getInstance call; the synchronized getter keeps
	 * two threads from each building one.
	 */
	private static RemoteEventViewerUtil remEventViewerUtil;
	
	private static final String WS_PORT = "ws.port";//No I18N
	private static final String WSS_PORT = "wss.port";//No I18N
	private static final String COMPUTER_NAME = "computerName";//No I18N
	private static final String EVT_RESOURCE_ID = "resourceID";//No I18N
	private static final String REASON_MSG = "reasonMessage";//No I18N
	/**
	 * Status codes accepted by addEventViewerEvents; each maps to one of the remark keys below and
	 * to its own event id.
	 */
	private static final int EV_SUCCESS = 1;
	private static final int EV_FAILURE = 2;
	private static final int EV_CLOSE = 3;
	private static final String EV_SUCCESS_MSG = "dc.tools.rev.evconn_succ";//No I18N
	private static final String EV_FAILURE_MSG = "dc.tools.rev.evconn_failed";//No I18N
	private static final String EV_CLOSE_MSG = "dc.tools.rev.evconn_closed";//No I18N
	
	private static final String CUSTOMER_ID = "customerId";//No I18N	
	private static final String RESOURCE_ID = "resourceId";//No I18N
	private static final String EV_INITIATOR = "eventViewerInitiator";//No I18N
	private static final String JOINED_USERNAME = "joinedUserName";//No I18N
	private static final String IS_USER_LOGGED_IN = "isUserLoggedIn";//No I18N
	private static final String DOMAIN_NAME = "domainName";//No I18N
	private static final String SESSION_ID = "sessionId";//No I18N
	private static final String NATIVE_MEMBER_ID = "nativeMemberId";//No I18N
	private static final String GATEWAY_PORT = "gatewayPort";//No I18N
	private static final String USE_SSL_RESP = "useSsl";//No I18N
	private static final String EV_STATUS = "eventViewerStatus";//No I18N
	private static final String EV_REMARKS = "eventViewerRemarks";//No I18N
	private static final String NAT_PORT = "natPort";//No I18N
	
	/**
	 * Static and written only by updateGatewayPorts; each stays 0 when its setting is missing or
	 * not a number.
	 */
	private static int gatewaySecurePort;
	private static int gatewayNonSecurePort;
	
	public synchronized static RemoteEventViewerUtil getInstance() {
		if(remEventViewerUtil == null){
			remEventViewerUtil = new RemoteEventViewerUtil();
		}
		return remEventViewerUtil;
	}
	
	private RemoteEventViewerUtil(){
		updateGatewayPorts();
	}
	
	/**
	 * Reads wss.port before ws.port. Integer.valueOf throws on a missing or non-numeric value, and
	 * the catch then skips the rest, so a bad secure port also leaves the non-secure one unset.
	 */
	private void updateGatewayPorts(){
		Properties webSettingsProps;
		try {
			webSettingsProps = WebServerUtil.getWebServerSettings(false);
			gatewaySecurePort = Integer.valueOf(webSettingsProps.getProperty(WSS_PORT));
			gatewayNonSecurePort = Integer.valueOf(webSettingsProps.getProperty(WS_PORT));
		} catch (Exception exp) {
			remEventViewerLog.log(Level.SEVERE, "RemoteEventViewerUtil::updateGatewayPorts - Exception while updating gateway ports",exp);//No I18N
		}
	}
	
	public int getGatewaySecurePort(){
		return gatewaySecurePort;
	}
	
	public int getGatewayNonSecurePort(){
		return gatewayNonSecurePort;
	}
	
	/**
	 * Returns nine AgentRequestParams rows as PARAM_NAME/PARAM_VALUE pairs, or null when the
	 * persistence layer cannot construct a DataObject. The useSsl entry must be present, because
	 * its toString runs before any check and only DataAccessException is caught.
	 */
	public DataObject getRemEventViewerRequestDoForNS(Properties eventViewerProps){
		String sourceMethod = "RemoteEventViewerUtil::getRemEventViewerRequestDoForNS";//No I18N
		int totalRcpDetail = 9;
		DataObject requestDO = null;
		String gatewayPort = null;
		boolean useSsl=false;
		try {
			useSsl = Boolean.valueOf(eventViewerProps.get(USE_SSL_RESP).toString());
			// With SSL the NAT port wins unless it is absent (String.valueOf gives "null") or "0";
			// for example natPort 0 and gatewayPort 8443 give "8443". Without SSL the NAT port is
			// ignored.
			if(useSsl){
				gatewayPort = String.valueOf(eventViewerProps.get(NAT_PORT));
				if(gatewayPort.equals("null") || gatewayPort.equals("0")){
					gatewayPort = String.valueOf(eventViewerProps.get(GATEWAY_PORT));
				}
			}
			else{
				gatewayPort = String.valueOf(eventViewerProps.get(GATEWAY_PORT));
			}
			requestDO = SyMUtil.getPersistence().constructDataObject();
			if(!(eventViewerProps.isEmpty())){
				// The loop index picks the row, so rows are added in this fixed order; raising
				// totalRcpDetail without a matching case would add a row with no name or value.
				for(int i=0;i<totalRcpDetail;i++){
					Row remRegRow = new Row("AgentRequestParams");//No i18N
					switch(i){
					case 0:
						remRegRow.set("PARAM_NAME","MEMBER_ID");//No i18N
						remRegRow.set("PARAM_VALUE", eventViewerProps.get(NATIVE_MEMBER_ID));//No i18N
						break;
					case 1:
						remRegRow.set("PARAM_NAME","SESSION_ID");//No i18N
						remRegRow.set("PARAM_VALUE", eventViewerProps.get(SESSION_ID));//No i18N
						break;
					case 2:
						remRegRow.set("PARAM_NAME","USE_SSL");//No i18N
						remRegRow.set("PARAM_VALUE", String.valueOf(useSsl));//No i18N
						break;
					case 3:
						remRegRow.set("PARAM_NAME","PORT");//No i18N
						remRegRow.set("PARAM_VALUE", gatewayPort);//No i18N
						break;
					case 4:
						remRegRow.set("PARAM_NAME","DCEVENTVIEWER_INITIATEDBY");//No i18N
						remRegRow.set("PARAM_VALUE", eventViewerProps.get(EV_INITIATOR));//No i18N
						break;
					case 5:
						remRegRow.set("PARAM_NAME","USER_NAME");//No i18N
						remRegRow.set("PARAM_VALUE", eventViewerProps.get(JOINED_USERNAME));//No i18N
						break;
					case 6:
						remRegRow.set("PARAM_NAME","IS_USER_LOGGED_IN");//No i18N
						remRegRow.set("PARAM_VALUE", eventViewerProps.get(IS_USER_LOGGED_IN));//No i18N
						break;
					case 7:
						remRegRow.set("PARAM_NAME","DOMAIN_NAME");//No i18N
						remRegRow.set("PARAM_VALUE",eventViewerProps.get(DOMAIN_NAME));//No i18N
						break;
					case 8:
						remRegRow.set("PARAM_NAME","PASSWORD");//No i18N
						remRegRow.set("PARAM_VALUE", "NA");//No i18N
						break;
					}
					requestDO.addRow(remRegRow);
				}
			}
			
		} catch (DataAccessException dae) {
			remEventViewerLog.log(Level.SEVERE, sourceMethod+" - Exception while constructing NS request data",dae);//No I18N
		}
		return requestDO;
	}
	
	/**
	 * Returns false for empty input or any failure, such as a session id with no gateway session
	 * (the null session throws on use) or a session of another type. Returns true once the status
	 * JSON is set on the session.
	 */
	public boolean updateEventViewerStatusInfo(Properties remEVStatusDetail){
		String sourceMethod = "RemoteEventViewerUtil::updateRemRegStatusInfo";//No I18N
		try {
			if(remEVStatusDetail.isEmpty()){
				return false;
			}
			JSONObject eventViewerStatusInfo = consEventViewerConStatus(remEVStatusDetail);
			EVSession evSession = (EVSession) GatewaySessionManager.getInstance().getSessionObject(5, remEVStatusDetail.getProperty(SESSION_ID));// event viewer tool id
			evSession.setSessionConnectionStatus(eventViewerStatusInfo);
			return true;
		} catch (Exception ex) {
			remEventViewerLog.log(Level.SEVERE, sourceMethod+" - Exception while updating EventViewer status info with statusDetails : "+remEVStatusDetail,ex);//No I18N
			return false;
		}
	}
	
	/**
	 * Renames property keys to the JSON fields the session expects: eventViewerStatus becomes
	 * status and eventViewerRemarks becomes statusMessage. A missing property gives null, which
	 * org.json's put treats as removing the key, so that field is simply absent.
	 */
	private JSONObject consEventViewerConStatus(Properties eventViewerProps) throws JSONException{
		JSONObject evStatusDetail = new JSONObject();
		evStatusDetail.put(RESOURCE_ID, eventViewerProps.getProperty(RESOURCE_ID));//No I18N
		evStatusDetail.put(CUSTOMER_ID, eventViewerProps.getProperty(CUSTOMER_ID));//No I18N
		evStatusDetail.put("toolId", 5);//No I18N
		evStatusDetail.put(SESSION_ID, eventViewerProps.getProperty(SESSION_ID));//No I18N
		evStatusDetail.put("status", eventViewerProps.getProperty(EV_STATUS));//No I18N
		evStatusDetail.put("statusMessage", eventViewerProps.getProperty(EV_REMARKS));//No I18N
		return evStatusDetail;
}
	
	/**
	 * Logs one action-log event, after looking up a missing computerName, a missing domainName or
	 * a custId of 0 from resourceId. A null custId throws on unboxing and, like every failure
	 * here, is only logged.
	 */
	public void addEventViewerEvents(long resourceId, String userName,String computerName,String domainName, String reasonMessage, int statusCode, Long custId){
		String sourceMethod = "RemoteEventViewerUtil::addEventViewerEvents";//No i18N
		String strRemarks="";
		Object remarkArgs=null;
		int iEventConst = statusCode;
		String reasonMsg = "";
		try{
			
			HashMap resMap = new HashMap();
			resMap.put(RemoteEventViewerUtil.EVT_RESOURCE_ID,resourceId);
			if(computerName == null){
				computerName = SoMUtil.getInstance().getComputerName(resourceId);//No i18N
			}
			if(domainName == null){
				domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceId);
			}
			if(custId == 0L){
				custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
			}
			// "--" is kept as it is; any other value is treated as an I18N key and resolved to its
			// text.
			if(reasonMessage.equals("--")){
				reasonMsg=reasonMessage;
			}else{
				reasonMsg = I18N.getMsg(reasonMessage);//No i18N
			}
			
			resMap.put(RemoteEventViewerUtil.COMPUTER_NAME,computerName);
			resMap.put(DOMAIN_NAME,domainName);
			resMap.put(RemoteEventViewerUtil.REASON_MSG,reasonMsg);
			
			strRemarks= getRemarksForStatus(statusCode);
			
			remarkArgs = computerName+"@@@"+userName;
			
			// Unknown status codes have no remark key, so the raw reasonMessage, not its resolved
			// text, becomes the remark.
			if(strRemarks==null){
				strRemarks=reasonMessage;
			}
			
			// Failure remarks take only the computer name, while the other codes take
			// "computer@@@user".
			if(statusCode == 2){
				remarkArgs = computerName;
			}
			// Example: statusCode 2 gives remark key evconn_failed, argument "PC01" and event id
			// 1315. A code outside 1 to 3 is passed through as the event id itself.
			switch(statusCode){
			case EV_SUCCESS: iEventConst = 1314;//No i18N
							 break;
			case EV_FAILURE: iEventConst = 1315;//No i18N
							 break;
			case EV_CLOSE: iEventConst = 1316;//No i18N
						   break;
				default: break;
			}
			DCEventLogUtil.getInstance().addEvent(iEventConst, userName, resMap, strRemarks, remarkArgs, true, custId);
		}catch(Exception ex){
			remEventViewerLog.log(Level.SEVERE, sourceMethod+" - Exception while adding entry to action log viewer", ex);//No i18N
	}
	}
	
	/**
	 * Returns null for any code other than the three status constants, and addEventViewerEvents
	 * relies on that null to fall back to the reason message.
	 */
	private String getRemarksForStatus(int code){
		String status = null;
		switch(code){
		case EV_SUCCESS: status = EV_SUCCESS_MSG;
						 break;
		case EV_FAILURE: status = EV_FAILURE_MSG;
						 break;
		case EV_CLOSE: status = EV_CLOSE_MSG;
					   break;
		default: break;
		}
		return status;
	}
}

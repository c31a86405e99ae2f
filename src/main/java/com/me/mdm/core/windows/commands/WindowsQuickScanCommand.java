/*
 * Builds the SyncML commands for a quick scan of a Windows device, then turns the device's Results
 * reply into location and inventory updates. processRequest adds an optional privacy-gated
 * Replace/Get pair and then a fixed Get of IP, serial number and network identifier nodes, all
 * with command id "MDMQuickScan". processResponse flattens every Results item into one JSONObject
 * through parseQuickScanSyncml and passes location, name, serial number and IP fields to the
 * location and inventory handlers. Network identifier items are grouped per network before being
 * merged, so IPs from several sources build up as comma-joined strings.
 */
package com.me.mdm.core.windows.commands;

import com.adventnet.sym.server.mdm.inv.InventoryUtil;
import com.adventnet.sym.server.mdm.inv.MDMInvDataPopulator;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.core.SyncMLResponseCommand;
import com.me.mdm.framework.syncml.core.SyncMLUtil;
import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.requestcmds.GetRequestCommand;
import com.me.mdm.framework.syncml.requestcmds.ReplaceRequestCommand;
import com.me.mdm.framework.syncml.responsecmds.ResultsResponseCommand;
import com.me.mdm.server.location.LocationDataHandler;
import com.me.mdm.server.settings.location.LocationSettingsDataHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsQuickScanCommand {

	private Logger logger = Logger.getLogger("MDMLogger");

	/**
	 * String keys of the parsed quick scan JSON and the node URIs that the request queries and the
	 * response matches against.
	 */
	public static final class WindowsQuickScanConstants {
		public static final String DEVICE_SERIAL_NUMBER = "DeviceSerialNumber";
		public static final String DEVICE_NAME = "DeviceName";
		public static final String ALTITUDE = "ALTITUDE";
		public static final String WMI_COMPUTER_SYSTEM_PRODUCT = "./cimV2/ComputerSystemProduct";
		public static final String WMI_COMPUTER_SYSTEM = "./cimV2/Win32_ComputerSystem";
		public static final String DEVICE_STATUS = "./Vendor/MSFT/DeviceStatus/NetworkIdentifiers";
		public static final String DEVICE_STATUS_IPADDRESS_V4 = "IPAddressV4";
		public static final String DEVICE_STATUS_IPADDRESS_V6 = "IPAddressV6";
		public static final String DEVICE_STATUS_TYPE = "Type";
		public static final String DEVICE_STATUS_IS_CONNECTED = "IsConnected";

	}

	/**
	 * Privacy-gated commands are added before the common Get, so they come earlier in the sync
	 * body. Both methods append to the same response message.
	 */
	public void processRequest(SyncMLMessage response, JSONObject deviceDetails) {
		logger.log(Level.INFO, "Windows Quick Scan Command Privacy Settings JSON {0}", deviceDetails);
		handlePrivacyBasedCommands(response, deviceDetails);
		handleCommonCommands(response, deviceDetails);
	}
	
	private void handleCommonCommands(SyncMLMessage response, JSONObject deviceDetails){
		GetRequestCommand getRequestCommand = new GetRequestCommand();
		getRequestCommand.setRequestCmdId("MDMQuickScan");
		getRequestCommand.setRequestItems(getCommonWindowsQuickScanItems());
		response.getSyncBody().addRequestCmd(getRequestCommand);
	}
	
	/**
	 * The device name is fetched only when fetch_device_name is set, and location only when the
	 * setting is set and tracking is enabled for the resource. When RESOURCE_ID is absent, optLong
	 * passes 0 to the tracking check.
	 */
	private void handlePrivacyBasedCommands(SyncMLMessage response, JSONObject deviceDetails){

		ReplaceRequestCommand replaceRequestCommand =null;
		GetRequestCommand getRequestCommand =null;
		int fetchLocation = deviceDetails.optInt("fetch_location", -1);
		int fetchDeviceName = deviceDetails.optInt("fetch_device_name", -1);
		Boolean locationTrackingEnabledForDevice = LocationSettingsDataHandler.getInstance().isLocationTrackingEnabledforDevice(deviceDetails.optLong("RESOURCE_ID"));
		
		// -1 means the setting is absent, 2 means it is disabled
		if (locationTrackingEnabledForDevice && fetchLocation != -1 && fetchLocation != 2) {
			WindowsRemoteLocateCSP windowsRemoteLocateCSP = new WindowsRemoteLocateCSP();
			replaceRequestCommand= new ReplaceRequestCommand();
			getRequestCommand = new GetRequestCommand();
			getRequestCommand.setRequestCmdId("MDMQuickScan");
			windowsRemoteLocateCSP.getRemoteFindSettings(replaceRequestCommand);
			windowsRemoteLocateCSP.getRemoteLocateCommands(getRequestCommand);
		}
		if (fetchDeviceName != -1 && fetchDeviceName != 2) {

			// Reuses the Get created for location, so location and name nodes share one command. A
			// new Get is made only when the location branch was skipped.
			if (getRequestCommand == null) {
				getRequestCommand = new GetRequestCommand();
				getRequestCommand.setRequestCmdId("MDMQuickScan");
			}
			// Name is asked for twice, from DevDetail and from WMI. Both answers write DEVICE_NAME
			// during parsing, so the item that comes later in the reply wins.
			getRequestCommand.addRequestItem(SyncMLUtil.createTargetItemTagElement("./DevDetail/Ext/Microsoft/DNSComputerName"));
			getRequestCommand.addRequestItem(SyncMLUtil.createTargetItemTagElement(WindowsQuickScanConstants.WMI_COMPUTER_SYSTEM));
			

		}
		
		// Each command is added only if it was built. With both settings absent or 2, nothing is
		// added here and only the common Get is sent.
		if (replaceRequestCommand != null) {
			response.getSyncBody().addRequestCmd(replaceRequestCommand);
		}
		if (getRequestCommand != null) {
			response.getSyncBody().addRequestCmd(getRequestCommand);
		}
		
	}
	private List<Item> getCommonWindowsQuickScanItems() {
		List<Item> syncmlItemList = new ArrayList<Item>();
		syncmlItemList.add(SyncMLUtil.createTargetItemTagElement("./DevDetail/Ext/WlanIPv4Address"));
		syncmlItemList.add(SyncMLUtil.createTargetItemTagElement("./DevDetail/Ext/WlanIPv6Address"));
		syncmlItemList.add(SyncMLUtil.createTargetItemTagElement("./DevDetail/Ext/Microsoft/SMBIOSSerialNumber"));
		// The list=StructData query makes the reply carry child nodes under each network
		// identifier, which processQuickScanItemArray groups by network.
		syncmlItemList.add(SyncMLUtil.createTargetItemTagElement(WindowsQuickScanConstants.DEVICE_STATUS + "?list=StructData"));
		return syncmlItemList;
	}

	/**
	 * The reply is parsed before the three ids are read, and getLong/getString throw if an id is
	 * missing. Any exception is logged at INFO and stops the remaining updates, but updates
	 * already made stay in place.
	 */
	public void processResponse(SyncMLMessage syncMLMessage, JSONObject quickScanJSON){

		try {
			JSONObject jsonObject = parseQuickScanSyncml(syncMLMessage);
			Long resourceID = quickScanJSON.getLong("RESOURCE_ID");
			Long customerID = quickScanJSON.getLong("CUSTOMER_ID");
			String deviceUDID = quickScanJSON.getString("UDID");
			
			if (jsonObject.has("Latitude")) {
				// The timestamp is the server's receive time, added only when a latitude arrived.
				jsonObject.put("LocationUpdationTime", System.currentTimeMillis());
				new LocationDataHandler().deviceLocationUpdates(resourceID, jsonObject);
			}
			
			if (jsonObject.has(WindowsQuickScanConstants.DEVICE_NAME)) {
				HashMap deviceNameUpdate = new HashMap<>();
				deviceNameUpdate.put(WindowsQuickScanConstants.DEVICE_NAME, jsonObject.get(WindowsQuickScanConstants.DEVICE_NAME));
				deviceNameUpdate.put("UDID", deviceUDID);
				MDMInvDataPopulator.updateDeviceName(resourceID, deviceNameUpdate, customerID, 3);
			}
			if (jsonObject.has(WindowsQuickScanConstants.DEVICE_SERIAL_NUMBER)) {
				String serialNumber = jsonObject.getString(WindowsQuickScanConstants.DEVICE_SERIAL_NUMBER);
				InventoryUtil.updateSerialNumberForResource(serialNumber, resourceID);
			}
			if(jsonObject.has("WIFI_IP")||jsonObject.has("ETHERNET_IP")){
				HashMap networkInfo = new HashMap();
				// A side that is absent is stored as an empty string, so the populator always gets
				// both keys.
				networkInfo.put("WIFI_IP", jsonObject.optString("WIFI_IP", ""));
				networkInfo.put("ETHERNET_IP", jsonObject.optString("ETHERNET_IP", ""));
				MDMInvDataPopulator.addOrUpdateNetworkInfo(resourceID, networkInfo);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception Occurred at WindowsQuickScanCommand processResponse ",e);
		}
	}

	/**
	 * Only ResultsResponseCommand entries are read. All of them merge into one JSONObject, so a
	 * later value for the same key replaces an earlier one, apart from the IP keys, which are
	 * joined.
	 */
	private JSONObject parseQuickScanSyncml(SyncMLMessage syncMLMessage)
			throws Exception {
		JSONObject parsedQuickScanJSONObject = new JSONObject();
		List<SyncMLResponseCommand> syncMLResponseCommandList = syncMLMessage
				.getSyncBody().getResponseCmds();
		for (SyncMLResponseCommand syncMLResponseCommand : syncMLResponseCommandList) {
			if (syncMLResponseCommand instanceof ResultsResponseCommand) {
				ArrayList<Item> itemArrayList = syncMLResponseCommand.getResponseItems();
				processQuickScanItemArray(itemArrayList,
						parsedQuickScanJSONObject);
			}
		}
		logger.log(Level.INFO, "Parsed Quick Scan JSON {0} ", new Object[] { parsedQuickScanJSONObject });
		return parsedQuickScanJSONObject;
	}
	
	private void processQuickScanItemArray(ArrayList<Item> itemArrayList,
			JSONObject jsonObject) throws Exception {

		// A Results command with no item list adds nothing.
		if (itemArrayList == null) {
			return;
		}
		// The network grouping map is local to one item list, so a network's properties are merged
		// only if they arrive in the same Results command.
		HashMap<String, HashMap<String, String>> deviceStatusHashMap = new HashMap<String, HashMap<String, String>>();
		for (Item item : itemArrayList) {
			String locURI = item.getSource().getLocUri();
			String locURIData = (item.getData() != null) ? item.getData()
					.toString() : null;
			if (locURI.startsWith(WindowsQuickScanConstants.DEVICE_STATUS + "/")) {
				// Remaining path is "<networkId>/<property>", grouped per network
				locURI = locURI.replace(WindowsQuickScanConstants.DEVICE_STATUS + "/", "");
				if (locURIData == null) {
					// An item with no data stores an empty group under the whole remaining path.
					// For example, ".../NetworkIdentifiers/ab12" gives key "ab12" with an empty
					// map.
					deviceStatusHashMap.put(locURI, new HashMap<String, String>());
				} else {
					// With data, "ab12/Type" splits into network "ab12" and property "Type". The
					// property is added to that network's existing group, or to a new group.
					List<String> splittedLocURI = Arrays.asList(locURI
							.split("/"));
					HashMap<String, String> tempMap = deviceStatusHashMap
							.get(splittedLocURI.get(0));
					if(tempMap == null){
						tempMap = new HashMap<String, String>();
					}
					tempMap.put(splittedLocURI.get(1), locURIData);
					deviceStatusHashMap.put(splittedLocURI.get(0), tempMap);
				}
			} else {
				constructQuickJSONObjectForLocURI(locURI, locURIData,
						jsonObject);
			}
		}
		// Runs after the item loop, so network identifier IPs are appended after any WLAN
		// addresses from DevDetail.
		constructQuickJSONObjectForDeviceStatusMap(deviceStatusHashMap,
				jsonObject);
	}

	private void constructQuickJSONObjectForLocURI(String locURI,
			String locURIData, JSONObject jsonObject) throws Exception {
		// Items with an empty URI or empty data are ignored. URI matching ignores case.
		if (MDMStringUtils.isEmpty(locURI)
				|| MDMStringUtils.isEmpty(locURIData)) {
			return;
		}
		if (locURI.equalsIgnoreCase("./DevDetail/Ext/WlanIPv4Address")
				|| locURI.equalsIgnoreCase("./DevDetail/Ext/WlanIPv6Address")) {
			if(jsonObject.has("WIFI_IP")){
				String wifiIP = jsonObject.optString("WIFI_IP");
				jsonObject.put("WIFI_IP", wifiIP + ',' + locURIData);
				
			}else{
				jsonObject.put("WIFI_IP", locURIData);
			}
		} else if (locURI
				.equalsIgnoreCase("./DevDetail/Ext/Microsoft/DNSComputerName")) {
			jsonObject.put(WindowsQuickScanConstants.DEVICE_NAME, locURIData);
		} else if (locURI.equalsIgnoreCase("./DevDetail/Ext/Microsoft/SMBIOSSerialNumber")) {
			jsonObject.put(WindowsQuickScanConstants.DEVICE_SERIAL_NUMBER, locURIData);
		}  else if (locURI.equalsIgnoreCase("./Vendor/MSFT/RemoteFind/Location/Latitude")) {
			jsonObject.put("Latitude", locURIData);
		} else if (locURI.equalsIgnoreCase("./Vendor/MSFT/RemoteFind/Location/Altitude")) {
			jsonObject.put(WindowsQuickScanConstants.ALTITUDE, locURIData);
		} else if (locURI.equalsIgnoreCase("./Vendor/MSFT/RemoteFind/Location/Longitude")) {
			jsonObject.put("Longitude", locURIData);
		} else if (locURI.equalsIgnoreCase(WindowsQuickScanConstants.WMI_COMPUTER_SYSTEM)) {
			// Strip the WMI object path prefix and quotes, leaving the computer name
			locURIData = locURIData.replaceAll("\"", "").replaceAll("Win32_ComputerSystem.Name=", ""); 
			jsonObject.put(WindowsQuickScanConstants.DEVICE_NAME, locURIData);
		} else if (locURI.equalsIgnoreCase(WindowsQuickScanConstants.WMI_COMPUTER_SYSTEM_PRODUCT)) {
			// Take the value after the last '=' of the first key, dropping the trailing two characters
			String data = locURIData.split(",")[0];
			// For a first segment "K=ABCDEF", this yields "ABCD". With no '=', lastIndexOf is -1
			// and the cut starts at 0. If fewer than two characters follow the '=', substring
			// throws, and processResponse skips all of its updates.
			data = data.substring(data.lastIndexOf("=")+1, data.length() - 2);
			jsonObject.put(WindowsQuickScanConstants.DEVICE_SERIAL_NUMBER, data);
		} 

	}

	private void constructQuickJSONObjectForDeviceStatusMap(
			HashMap<String, HashMap<String, String>> deviceMap,
			JSONObject jsonObject) {
		// HashMap iteration order is not fixed, so with several connected networks the order
		// inside the joined string can vary.
		for (String keys : deviceMap.keySet()) {
			
			// parseBoolean gives false for a missing IsConnected, so such networks and empty
			// groups are skipped.
			Boolean isConnected = Boolean.parseBoolean(deviceMap.get(keys).get(WindowsQuickScanConstants.DEVICE_STATUS_IS_CONNECTED));

			if (isConnected) {
				// A connected network without a Type value makes parseInt throw, which stops
				// processResponse before any update is made.
				Integer connectionType = Integer.parseInt(deviceMap
						.get(keys).get(WindowsQuickScanConstants.DEVICE_STATUS_TYPE));
				String ipAddress = deviceMap.get(keys).get(
						WindowsQuickScanConstants.DEVICE_STATUS_IPADDRESS_V4)
						+ ','
						+ deviceMap.get(keys).get(WindowsQuickScanConstants.DEVICE_STATUS_IPADDRESS_V6);
				// Type 1 is ethernet, type 2 is wifi
				if (connectionType == 1) {
					if (jsonObject.has("ETHERNET_IP")) {
						jsonObject.put("ETHERNET_IP", jsonObject
								.getString("ETHERNET_IP")
								+ ',' + ipAddress);
					} else {
						jsonObject.put("ETHERNET_IP", ipAddress);
					}
				} else if (connectionType == 2) {
					// Appends to any WLAN addresses already stored from DevDetail, so WIFI_IP can
					// hold the same address more than once.
					if (jsonObject.has("WIFI_IP")) {
						jsonObject.put("WIFI_IP", jsonObject
								.getString("WIFI_IP")
								+ ',' + ipAddress);
					} else {
						jsonObject.put("WIFI_IP", ipAddress);
					}
				} else {
					// Connected networks of any other type are only logged, and their addresses
					// are dropped.
					logger.log(Level.INFO, "Status Unknown Received for Connected Network");
				}
			}
		}
	}

}

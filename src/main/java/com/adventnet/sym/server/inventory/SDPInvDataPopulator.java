/*
 * Turns one computer's inventory scan, taken either from a WMI data object (contentForSDPXML) or
 * from an agent JSON (contentForSDPXMLforJSON), into SDP XML and stores it with routing fields in
 * the caller's hsContentForPost map. Each section builder gets a list of attribute maps from a
 * create...List method, keyed ElementName, PropertyID, ClassID, MethodName, DefaultValue and
 * IfNULLRemoveAttribute. It then hands that list to a generic createElement, createElementJSON or
 * createDiffElement writer. MethodName normalisers run by reflection, so they must keep their
 * three-argument form. The SDPOD flag picks key names and diff tags, and setSdpAccessLog reports
 * outcomes through SolutionUtil.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import java.io.StringWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.lang.reflect.Method;
import org.w3c.dom.NodeList;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import javax.xml.parsers.DocumentBuilder;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import java.util.Hashtable;
import java.io.PrintWriter;
import org.json.JSONArray;
import org.json.JSONException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;

/**
 * Builds SDP inventory XML from WMI and JSON inventory data, normalising
 * the property values on the way.
 */
public class SDPInvDataPopulator
{
	
    /**
     * Every message from this class goes to the named logger SDPIntegrationLog. The sourceClass
     * label below is passed with it to the SyMLogger helper calls so that each log line names this
     * class.
     */
    private Logger logger = Logger.getLogger("SDPIntegrationLog");
    private String sourceClass = "SDPInvDataPopulator";
	
    /**
     * This map is public and static, so one copy is shared by every instance that getInstance
     * hands out and by any outside code. setSdpAccessLog fills it through
     * populateSdpAccessLogEntries on its first call, while the map is still empty, and nothing
     * here clears it afterwards.
     */
    public static JSONObject sdpAccessLogEntries = new JSONObject();

    /**
     * These are the labels getDriveType returns for drive type digits. logicalDriverType writes
     * the same texts as its own literals, so any change to a label has to be made in both places
     * for the two outputs to stay alike.
     */
    private static final String UNKNOWN = "Unknown";
    private static final String NO_ROOT_DIRECTORY = "No Root Directory";
    private static final String REMOVABLE_DISK = "Removable Disk";
    private static final String LOCAL_DISK = "Local Disk";
    private static final String NETWORK_DRIVE = "Network Drive";
    private static final String COMPACT_DISC = "Compact Disc";
    private static final String RAM_DISK = "RAM Disk";
    /**
     * These are tag names for the groups of a diff document. The present-tense forms (ADD, DELETE,
     * UPDATE) go with the SDPOD integration flag and the past-tense forms with the other mode. The
     * diff writers below spell the same texts as literals.
     */
    private static final String UPDATE="UPDATE";
    private static final String UPDATED="UPDATED";
    private static final String ADD="ADD";
    private static final String ADDED="ADDED";
    private static final String DELETE="DELETE";
    private static final String DELETED="DELETED";

    /**
     * When the list-based createElement is asked for elements with this name, it reads every
     * attribute from getHyperVmData instead of from the WMI row at the element's own index.
     */
    private static final String VIRTUALMACHINE = "VirtualMachine";

    /**
     * Returns a fresh object on every call rather than a shared one. Instances hold only the
     * logger and a label, so any instance behaves like any other. The reflective invoke helper
     * builds its own instances the same way, through the public no-argument constructor.
     */
    public static SDPInvDataPopulator getInstance()
    {
        return new SDPInvDataPopulator();
    }

    /**
     * This node name is compared with the grandparent of a VirtualMachine container to decide
     * whether getHyperVmData should also copy the device name under the VM_NAME key.
     */
    private final String hardwareInfo = "Hardware_Info";

    /**
     * Serialises any DOM node, not only a whole document, into a String through the shared
     * transformer from XMLUtils. Both content builders pass the document's first child, so the
     * text starts at DocRoot, DELTASCAN or Diff_Data. A transform failure is logged and null is
     * returned, and the callers store that null unchanged as xmlcontent.
     */
    public String DocToString(Node node)
    {
        String sourceMethod = "DocToString";
        try
        {
            Source source = new DOMSource(node);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            Transformer transformer =XMLUtils.getTransformerInstance();
            transformer.transform(source, result);
            return stringWriter.getBuffer().toString();
        }
        catch(Exception ex)
        {	
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in SDP ",ex);
            return null;

        }
    }
	
	
    /**
     * Maps a drive type digit held as text to a readable label: "3" gives "Local Disk" and "5"
     * gives "Compact Disc". Null, any other digit and any non-digit text all give "Unknown". The
     * data object and index arguments are not read, but they give the method the (DataObject,
     * String, String) shape that the reflective MethodName calls look up.
     */
    private String getDriveType(DataObject wmidataDO, String driveType, String sElementIndex)
    {
        if(driveType!=null)
        {
            if(driveType.compareTo("0")==0)
                return UNKNOWN; /*i18n*/
            else if(driveType.compareTo("1")==0)
                return NO_ROOT_DIRECTORY; /*i18n*/
            else if(driveType.compareTo("2")==0)
                return REMOVABLE_DISK; /*i18n*/
            else if(driveType.compareTo("3")==0)
                return LOCAL_DISK; /*i18n*/
            else if(driveType.compareTo("4")==0)
                return NETWORK_DRIVE; /*i18n*/
            else if(driveType.compareTo("5")==0)
                return COMPACT_DISC; /*i18n*/
            else if(driveType.compareTo("6")==0)
                return RAM_DISK; /*i18n*/
        }
        return UNKNOWN; /*i18n*/
    }
    
    private String changeDelimiter(DataObject wmidataDO, String sDNSServerValue, String sElementIndex)
    {
    	if (sDNSServerValue.contains(", "))
    	{
    		return sDNSServerValue.replace(", ", "-");
    	}
    	return sDNSServerValue;
    }
    
    /**
     * JSON counterpart of the hyphen join. invoke finds it through the (JSONObject, String,
     * String) signature that createElementJSON, createElementJSONPrinter and createDiffElement ask
     * for. The JSON and index arguments are not read.
     */
    private String changeDelimiter(JSONObject invJSON, String sDNSServerValue, String sElementIndex)
    {
    	if (sDNSServerValue.contains(", "))
    	{
    		return sDNSServerValue.replace(", ", "-");
    	}
    	return sDNSServerValue;
    }
    
    /**
     * Lower-cases the value, so "PC-ADMIN01" becomes "pc-admin01". Besides computer names, the
     * property lists route OS names, service tags and MAC addresses through it by MethodName. A
     * null value throws, and invoke then yields null.
     */
    private String computerNameUtil(DataObject wmidataDO, String sComputerName, String sElementIndex)
    {
		return sComputerName.toLowerCase();
    }
    
    /**
     * JSON-side twin of the lower-casing normaliser, reached by reflection with a JSONObject as
     * first argument. Only the value argument is used.
     */
    private String computerNameUtil(JSONObject invJSON, String sComputerName, String sElementIndex)
    {
		return sComputerName.toLowerCase();
    }
    
    /**
     * Direct, non-reflective form that contentForSDPXMLforJSON uses to lower-case the computer
     * name before storing it as computername. A null name throws into that method's catch.
     */
    private String computerNameUtil(String sComputerName)
    {
		return sComputerName.toLowerCase();
    }
    
    /**
     * Drops everything before the first space but keeps the space itself. "[00000007] Ethernet
     * Adapter" therefore becomes " Ethernet Adapter" with a leading blank, while text without a
     * space comes back unchanged. A null name throws, and invoke returns null, which removes the
     * element in the DataObject writers.
     */
    private String networkNameUtil(DataObject wmidataDO, String sNetworkName, String sElementIndex)
    {
    	int iIndex = sNetworkName.indexOf(" ");
		if (iIndex != -1) 
		{
			sNetworkName = sNetworkName.substring(iIndex);
		}
		return sNetworkName;
    }
    
    /**
     * JSON-side version of the first-space cut. The JSON writers reach it by reflection for
     * network adapter names and DHCP server values.
     */
    private String networkNameUtil(JSONObject invJSON, String sNetworkName, String sElementIndex)
    {
    	int iIndex = sNetworkName.indexOf(" ");
		if (iIndex != -1) 
		{
			sNetworkName = sNetworkName.substring(iIndex);
		}
		return sNetworkName;
    }
    
    /**
     * Caps long text. Values longer than 100 characters are cut to their first 95; values of 100
     * characters or fewer pass through. A 120-character vendor string is sent as 95 characters,
     * while a 100-character one stays whole.
     */
    private String stringTrimUtil(DataObject wmidataDO, String sElementValue, String sElementIndex)
    {
    	int iElementIndex = 95;
		int sElementLength = sElementValue.length();
		if (sElementLength > 100)
		{
			sElementValue = sElementValue.substring(0, iElementIndex);
		}
		return sElementValue;
    }
    
    /**
     * Same 100/95 rule for the JSON writers, so a 101-character location becomes its first 95
     * characters.
     */
    private String stringTrimUtil(JSONObject invJSON, String sElementValue, String sElementIndex)
    {
    	int iElementIndex = 95;
		int sElementLength = sElementValue.length();
		if (sElementLength > 100)
		{
			sElementValue = sElementValue.substring(0, iElementIndex);
		}
		return sElementValue;
    }
    
    /**
     * Caps version strings. Anything longer than 30 characters is cut to its first 28, so a
     * 31-character version becomes 28 characters, while one of exactly 30 characters is sent
     * whole.
     */
    private String versionTrimUtil(DataObject wmidataDO, String sElementValue, String sElementIndex)
    {
    	int iElementVersionIndex = 28;
		int sElementLength = sElementValue.length();
		
		if (sElementLength > 30)
		{
			sElementValue = sElementValue.substring(0, iElementVersionIndex);
		}
		return sElementValue;
    }
    
    /**
     * JSON-side form of the 30/28 version cap, used for OS versions and software file versions in
     * SDPOD mode.
     */
    private String versionTrimUtil(JSONObject invJSON, String sElementValue, String sElementIndex)
    {
    	int iElementVersionIndex = 28;
		int sElementLength = sElementValue.length();
		
		if (sElementLength > 30)
		{
			sElementValue = sElementValue.substring(0, iElementVersionIndex);
		}
		return sElementValue;
    }
    
    /**
     * Keeps a monitor's name only when the same monitor row also has a non-blank PNP device ID,
     * read as property 1710 at the row index passed as text. A null return makes the DataObject
     * createElement skip the whole monitor element, so monitors without that ID never appear. The
     * index text must parse as an integer; otherwise the exception also surfaces through invoke as
     * null.
     */
    private String removePNPDeviceIDNullEle(DataObject wmidataDO, String sMonitorName,
			String sElementIndex)
    {
		final int PNP_DEVICE_PROPERTY_ID = 1710;
		int iElementIndex = Integer.valueOf(sElementIndex);
		String sPNPDeviceID = SDPWMIDataHandler.getPropertyValueFromWMIData(
				wmidataDO, PNP_DEVICE_PROPERTY_ID, iElementIndex);
		if (sPNPDeviceID == null || "".equals(sPNPDeviceID.trim())) {
			sMonitorName = null;
		}
		return sMonitorName;
    }
    
    /**
     * JSON form of the same rule. It reads property 1710 from the class 17 array of the JSON it is
     * given, at position index minus one, and turns the name into null when that value is empty.
     * When the given JSON has no class 17 key, the lookup yields "" and the name becomes null.
     */
    private String removePNPDeviceIDNullEle(JSONObject invJSON, String sMonitorName,
			String sElementIndex)
    {
		final int PNP_DEVICE_PROPERTY_ID = 1710;
		int iElementIndex = Integer.valueOf(sElementIndex);
		String sPNPDeviceID = getJSONValue(
				invJSON, 17, PNP_DEVICE_PROPERTY_ID, Integer.valueOf(sElementIndex));// No I18N
		if (sPNPDeviceID == null || "".equals(sPNPDeviceID.trim())) {
			sMonitorName = null;
		}
		return sMonitorName;
    }
    
    /**
     * Turns a blank product ID, whether null or only whitespace, into null, and passes a real ID
     * through unchanged. createMicroSoftElement then counts that row as lacking a product ID.
     */
    private String removeProductIDNullEle(DataObject wmidataDO, String sProductID, String sElementIndex)
    {
		if (sProductID == null || "".equals(sProductID.trim())) 
		{
			sProductID = null;
		}
		return sProductID;
    }
    
    /**
     * JSON-side blank-to-null conversion for product IDs. In the JSON index-list writer, a null
     * result skips the whole Key element.
     */
    private String removeProductIDNullEle(JSONObject invJSON, String sProductID, String sElementIndex)
    {
		if (sProductID == null || "".equals(sProductID.trim())) 
		{
			sProductID = null;
		}
		return sProductID;
    }
    
    /**
     * Turns a blank software name into null. The list-based createElement and the index-list
     * createElementJSON both abandon an element when a MethodName result is null, so software rows
     * without a name are never written there.
     */
    private String removeSoftwareNameNullEle(DataObject wmidataDO, String sSoftwareName, String sElementIndex)
    {
		if (sSoftwareName == null || "".equals(sSoftwareName.trim())) 
		{
			sSoftwareName = null;
		}
		return sSoftwareName;
    }
    
    /**
     * JSON form of the blank-name check used by the software lists. A whitespace-only name such as
     * "   " also becomes null.
     */
    private String removeSoftwareNameNullEle(JSONObject invJSON, String sSoftwareName, String sElementIndex)
    {
		if (sSoftwareName == null || "".equals(sSoftwareName.trim())) 
		{
			sSoftwareName = null;
		}
		return sSoftwareName;
    }
  
    /**
     * Replaces a blank hard disk serial number with the localized text under the HDSerialNumber
     * resource key, so the attribute is never empty. A non-blank serial is returned exactly as
     * read.
     */
    private String defaultHDSerialNumber(DataObject wmidataDO, String sHDSerialNumber, String sElementIndex)
    {
	if (sHDSerialNumber == null || "".equals(sHDSerialNumber.trim())) {
		String I18N = I18NUtil.getString(
				"desktopcentral.server.inv.sdp_data_popul.HDSerialNumber",
				null, null);
		sHDSerialNumber = I18N;

	}
	return sHDSerialNumber;
    }
    
    /**
     * JSON-side serial number default, reached by reflection from the hard disk lists in both diff
     * and full modes.
     */
    private String defaultHDSerialNumber(JSONObject invJSON, String sHDSerialNumber, String sElementIndex)
    {
	if (sHDSerialNumber == null || "".equals(sHDSerialNumber.trim())) {
		String I18N = I18NUtil.getString(
				"desktopcentral.server.inv.sdp_data_popul.HDSerialNumber",
				null, null);
		sHDSerialNumber = I18N;

	}
	return sHDSerialNumber;
    }

  

    /**
     * This method is used to create Document Element under XML Root Element.
     * An element whose value method returns null is left out entirely.
     */
    public Document createElement(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, int iNoOfElements, DataObject wmidataDO, boolean addUnderScore)
    {
    	Element element = null;
        // The label lets a MethodName that returns null leave the property loop and start the next
        // element without appending the current one.
        elements:
        for (int iElementIndex = 1; iElementIndex <= iNoOfElements; iElementIndex++)
        {
            // With addUnderScore, the element name carries the running position, so three elements
            // named Disk become Disk_1, Disk_2 and Disk_3. In this overload the same position is
            // also the WMI row index read for every property.
            if (addUnderScore)
            {
                element = document.createElement(sElementName + "_" + String.valueOf(iElementIndex));
            }
            else
            {
                element = document.createElement(sElementName);
            }
            Iterator iElementProperties = arrElementProperties.iterator();
            while (iElementProperties.hasNext())
            {
                HashMap hsElementProperty = (HashMap)(iElementProperties.next());
                String sPropertyValue = "";
                // Only entries with a PropertyID read WMI data. Entries built without one keep the
                // empty string until a DefaultValue or one of the agent-parameter cases below
                // fills them.
                if (hsElementProperty.get("PropertyID") != null)
                {
                    sPropertyValue = SDPWMIDataHandler.getPropertyValueFromWMIData(wmidataDO, Integer.valueOf((String)hsElementProperty.get("PropertyID")), iElementIndex);
                    
                    // The named normaliser receives the data object, the raw value and the index
                    // as text, and its result replaces the value.
                    if(hsElementProperty.get("MethodName")!=null)
                    {
                        sPropertyValue =(String)invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator",(String)hsElementProperty.get("MethodName"),new Class[]{DataObject.class, String.class, String.class},new Object[]{wmidataDO, sPropertyValue, String.valueOf(iElementIndex)});
                        if(sPropertyValue == null)
                            continue elements;
                    }
                }
                // A DefaultValue always wins over data read above. This is how constant attributes
                // such as the script Version and the account names are emitted.
                if (hsElementProperty.get("DefaultValue") != null)
                {
                    sPropertyValue = (String)hsElementProperty.get("DefaultValue");
                }
                // Removes only this attribute when the value is null or whitespace; the element
                // itself is still written.
                if (hsElementProperty.get("IfNULLRemoveAttribute") != null)
                {
                    if (sPropertyValue == null || "".equals(sPropertyValue.trim()))
                    {
                        continue;
                    }
                }
                
                try {
                	// These cases run after the default value, so they override it. Property 2002
                	// always takes the agent's COMPUTER_NAME, whatever WMI returned. Entries whose
                	// PropertyID key exists but holds null take ResourceID, InstanceID or
                	// RemoteOfficeID from the agent parameters, the solution settings or the
                	// branch office table. Maps built by hand without a PropertyID key, such as
                	// the Account_Info ones, skip all of these cases.
                	if(hsElementProperty.containsKey("PropertyID") && (String)hsElementProperty.get("PropertyID") != null && Integer.valueOf((String)hsElementProperty.get("PropertyID")) == 2002 )
                	{
                		sPropertyValue = (String)InvDataPopulator.getInstance().getAgentParamValue(wmidataDO, "COMPUTER_NAME");
                	}
                	else if(hsElementProperty.containsKey("PropertyID")&& (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("ResourceID"))
                	{
                		sPropertyValue = (String)InvDataPopulator.getInstance().getAgentParamValue(wmidataDO, "RESOURCE_ID");
                	}
                	else if(hsElementProperty.containsKey("PropertyID")&& (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("InstanceID"))
                	{
                		sPropertyValue = SolutionUtil.getInstance().getECInstanceID();
                	}
                	else if(hsElementProperty.containsKey("PropertyID")&& (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("RemoteOfficeID"))
                	{
                		long resID = Long.parseLong((String)InvDataPopulator.getInstance().getAgentParamValue(wmidataDO, "RESOURCE_ID"));
                		// A computer outside any branch makes getBranchOfficeID return null, and
                		// String.valueOf then writes the text "null". A non-numeric RESOURCE_ID
                		// throws, and the catch below drops only this attribute.
                		sPropertyValue = String.valueOf(getBranchOfficeID(resID));
                	}
                	} catch (Exception e) {
					// Any failure in the special cases skips this one attribute; the element and
					// its other attributes are still written.
					continue;
				}
                
                element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
            }
            // Appended even when every attribute was removed, so an element can appear with no
            // attributes at all.
            parentElement.appendChild(element);
        }
        return document;
    }
    /**
     * Finds the branch office a computer belongs to. It joins BranchOfficeDetails to
     * BranchMemberResourceRel on BRANCH_OFFICE_ID and filters the member table by RESOURCE_ID. It
     * returns null when nothing matches, otherwise the first matching BRANCH_OFFICE_ID. Database
     * errors are rethrown to the caller, which in the element writers means the attribute is
     * dropped.
     */
    public Long getBranchOfficeID(long resID) throws Exception {
        Long officeID;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            query.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2)); // No I18N
            Criteria crit = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), Long.valueOf(resID), 0); // No I18N
            query.addSelectColumn(Column.getColumn(null, "*")); // No I18N
            query.setCriteria(crit);
            DataObject dataObject = DataAccess.get(query);
            // An empty result, or one without the member table, means the computer belongs to no
            // branch.
            if (dataObject.isEmpty() || !dataObject.containsTable("BranchMemberResourceRel")) {
                return null;
            }
            // If a computer has several memberships, only the first row's office is returned.
            officeID = (Long) dataObject.getFirstValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID"); // No I18N
        } catch (Exception ex) {
          throw ex;
        }
        return officeID;
    }

	/**
	 * Collects every property of one HyperV virtual machine into a map keyed by property ID text.
	 * It reads the VM GUID stored at the given index and finds the rows in the four VM classes
	 * whose value equals that GUID. It then copies all properties stored at each such row's class
	 * and index. Any lookup failure, such as no GUID row at that index, is logged as a warning,
	 * and whatever was gathered so far is returned, possibly an empty map.
	 */
	private HashMap<String, String> getHyperVmData(DataObject wmidataDO,
			String index, boolean isSDPOD) {
		HashMap<String, String> hyperVmData = new HashMap<>();
		String wmiFetchTableStr = "WMIFetchedValue";
		String classIDStr = "CLASS_ID";
		String propertyIDStr = "PROPERTY_ID";
		String propertyValStr = "PROPERTY_VALUE";
		String indexStr = "INDEX";

		try {
			Criteria criteria = new Criteria(Column.getColumn(
					wmiFetchTableStr, indexStr), index, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(
					wmiFetchTableStr, propertyIDStr),
					InvSecurityConstants.VM_GUID, QueryConstants.EQUAL));
			// The two criteria together select the row at this element index that holds the VM
			// GUID property.
			Row row = wmidataDO.getRow(wmiFetchTableStr, criteria);
			String guid = String.valueOf(row.get(propertyValStr));

			if (guid != null && !guid.isEmpty()) {
				Integer[] classes = {
						InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID,
						InvSecurityConstants.VM_MEMORY_CLASS_ID,
						InvSecurityConstants.VM_PROCESSOR_CLASS_ID,
						InvSecurityConstants.VM_OS_CLASS_ID };
				// Second pass: the GUID links one VM's rows across the four VM classes, and each
				// of those rows may sit at a different index.
				criteria = new Criteria(Column.getColumn(wmiFetchTableStr,
						propertyValStr), guid, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(
						wmiFetchTableStr, classIDStr), classes,
						QueryConstants.IN));
				Iterator<Row> classViceIndex = wmidataDO.getRows(wmiFetchTableStr, criteria);

				if (classViceIndex != null) {
					while (classViceIndex.hasNext()) {
						row = classViceIndex.next();
						// Selects all properties that share both the class and the index of the
						// matched row; together these make up one VM record in that class.
						criteria = new Criteria(Column.getColumn(wmiFetchTableStr, classIDStr), row.get(classIDStr), QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn(wmiFetchTableStr, indexStr), row.get(indexStr), QueryConstants.EQUAL));
						Iterator<Row> vmdata = wmidataDO.getRows(wmiFetchTableStr, criteria);

						if (vmdata != null) {
							while(vmdata.hasNext()) {
								row = vmdata.next();
								String propId = String.valueOf(row.get(propertyIDStr));
								String propValue = String.valueOf(row.get(propertyValStr));

								if (propId != null) {
									// A device name of "-" is stored as empty. Under SDPOD, a
									// non-empty device name is also stored under the VM_NAME key,
									// so a name attribute can be filled from the device name.
									if (propId.equalsIgnoreCase(InvSecurityConstants.VM_DEVICE_NAME.toString())) {
										propValue = ((propValue != null) && !propValue.equals("-")) ? propValue : "";

										if (isSDPOD && !propValue.isEmpty()) {
											// For SDPOD the device name is also used as the VM name
											hyperVmData.put(InvSecurityConstants.VM_NAME.toString(), propValue);
										}
									}
									// Later rows with the same property ID overwrite earlier ones,
									// so one value per property survives.
									hyperVmData.put(propId, propValue);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure part-way through leaves the properties already copied in the map, and the
			// caller uses them as they are.
			logger.log(Level.WARNING, "Exception while getting VM details for HyperV data ", e);
		}
		return hyperVmData;
	}

    /**
     * This method is used to create Document Element under XML Root Element for Multi Values.
     * An element whose value method returns null is left out entirely.
     */
    public Document createElement(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, List indexes, DataObject wmidataDO, boolean addUnderScore)
    {
        Element element = null;
        // Each entry of indexes is a WMI row index, and the output numbering is separate from it.
        // For example, indexes [3, 7] produce Name_1 from row 3 and Name_2 from row 7.
        Iterator iter = indexes.iterator();
        int iElementIndex = 1;
		// True only for the VirtualMachine element, which switches attribute lookup to the
		// GUID-linked VM map.
		boolean isHyperVVM = ((sElementName != null) && (sElementName.equals(VIRTUALMACHINE)));

        elements:
        while (iter.hasNext())
        {
            String sElementIndex = String.valueOf(iter.next());

            if (addUnderScore)
            {
                element = document.createElement(sElementName + "_" + String.valueOf(iElementIndex));
            }
            else
            {
                element = document.createElement(sElementName);
            }

			// The VM map is built lazily, once per element, on the first attribute that has a
			// PropertyID, and reused for the rest of that element's attributes.
			HashMap<String, String> hyperVmData = null;
            Iterator iElementProperties = arrElementProperties.iterator();

            while (iElementProperties.hasNext())
            {
                HashMap hsElementProperty = (HashMap)(iElementProperties.next());
				String sPropertyValue = "";

                if (hsElementProperty.get("PropertyID") != null)
                {
					if (isHyperVVM) {
						if (hyperVmData == null) {
							// Passes true only when the container's parent node is named
							// Hardware_Info; getHyperVmData then also keys the device name as the
							// VM name.
							hyperVmData = getHyperVmData(wmidataDO,
											sElementIndex, parentElement.getParentNode().getNodeName()
											.equalsIgnoreCase(hardwareInfo));
						}
						// A property missing from the VM map becomes the empty string. MethodName
						// normalisers are not applied on this path.
						sPropertyValue = hyperVmData.getOrDefault(
								String.valueOf(hsElementProperty.get(
										"PropertyID")), "");
					}
					else {
						sPropertyValue = SDPWMIDataHandler
								.getPropertyValueFromWMIData(wmidataDO, Integer
										.valueOf((String) hsElementProperty
												.get("PropertyID")), Integer
										.valueOf(sElementIndex));

						if (hsElementProperty.get("MethodName") != null) {
							sPropertyValue = (String) invoke(
											"com.adventnet.sym.server.inventory.SDPInvDataPopulator",
											(String) hsElementProperty
													.get("MethodName"),
											new Class[] { DataObject.class,
													String.class, String.class },
											new Object[] { wmidataDO,
													sPropertyValue,
													sElementIndex });

							// A null from the normaliser skips the rest of this element. Because
							// the labelled continue bypasses the counter increment at the bottom,
							// numbering stays contiguous. With rows [2, 5, 9] and row 5 dropped,
							// Software_1 comes from row 2 and Software_2 from row 9.
							if (sPropertyValue == null) {
								continue elements;
							}
						}
					}
                }
                if (hsElementProperty.get("DefaultValue") != null)
                {
                    sPropertyValue = (String)hsElementProperty.get("DefaultValue");
                }
                if (hsElementProperty.get("IfNULLRemoveAttribute") != null)
                {
                    if (sPropertyValue == null || "".equals(sPropertyValue.trim()))
                    {
                        continue;
                    }
                }
                try
                {
                	// Property 1804 holds epoch milliseconds and is rewritten as yyyyMMdd in the
                	// server's default time zone, so "1700000000000" becomes "20231114" under UTC.
                	// A value that does not parse skips the attribute. An entry without a
                	// PropertyID also makes Integer.valueOf throw here, and the same catch drops
                	// that attribute.
                	if(Integer.valueOf((String)hsElementProperty.get("PropertyID")) == 1804 && (sPropertyValue!=null && !sPropertyValue.isEmpty()))
                	{
                		Date date=new Date(Long.parseLong(sPropertyValue));
                		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");
                		String dateText = df2.format(date);
                		sPropertyValue=dateText;
                	}
                }
                catch(Exception e)
                {
                 continue;
                }
                // Property 403 is a drive type code, which logicalDriverType turns into a label or
                // keeps as a number. This step sits outside the try, so a non-numeric code throws
                // out of the method to the content builder's catch.
                if(Integer.valueOf((String)hsElementProperty.get("PropertyID")) == 403 && (sPropertyValue!=null && !sPropertyValue.isEmpty()))
                {
                    sPropertyValue = logicalDriverType(Integer.parseInt(sPropertyValue));
                }
                // Property 121 is a license status code mapped by osLicensStatus, with the same
                // consequence for non-numeric values.
                if(hsElementProperty.get("PropertyID")!=null && 
                		Integer.valueOf((String)hsElementProperty.get("PropertyID")) == 121 && (sPropertyValue!=null && !sPropertyValue.isEmpty()))
                {
                    sPropertyValue = osLicensStatus(Integer.parseInt(sPropertyValue));
                }
                element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
            }
            // The element is appended only after every attribute has been processed, and then the
            // numbering counter moves on.
            parentElement.appendChild(element);
            iElementIndex++;
        }
        return document;
    }

    /**
     * Writes one numbered element per WMI software row in indexes and keeps a row only when at
     * least one of two tests passes. Either its property 1807 value is neither blank nor "-", or a
     * MethodName normaliser returned a non-blank value. With the list from
     * createMicrosoftOfficeKeysList, that normaliser handles the product ID, so a row lacking both
     * product key and product ID is dropped. Numbering counts kept rows only: rows [4, 8, 12] with
     * row 8 dropped give Key_1 and Key_2.
     */
    public Document  createMicroSoftElement(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, List indexes, DataObject wmidataDO, boolean addUnderScore ) {
    	Element element = null;
        Iterator iter = indexes.iterator();
        int iElementIndex=1;
        int index=1;
        // Both flags start true and are reset after each row, so one row's result never carries
        // into the next.
        Boolean is1810Needed = true;
        Boolean is1811Needed = true;
        while(iter.hasNext()) {
        	String sElementIndex = String.valueOf(iter.next());
            if(addUnderScore) { 
                element = document.createElement(sElementName +"_"+String.valueOf(index)); 
            } else {
            	element = document.createElement(sElementName);
            }
        	
                
                Iterator iElementProperties = arrElementProperties.iterator();
                while(iElementProperties.hasNext()) {
                    HashMap hsElementProperty = (HashMap) iElementProperties.next();                
                    String sPropertyValue = "";
                    if(hsElementProperty.get("PropertyID") != null) {
                    sPropertyValue = SDPWMIDataHandler.getPropertyValueFromWMIData(wmidataDO, Integer.valueOf((String) hsElementProperty.get("PropertyID")), Integer.valueOf(sElementIndex) );
                    // containsValue looks through every value of the entry map, so this matches
                    // the entry whose PropertyID is "1807". A blank, whitespace or "-" value there
                    // clears the product key flag.
                    if (hsElementProperty.containsValue("1807") && (sPropertyValue == null || "".equals(sPropertyValue.trim()) || "-".equals(sPropertyValue))) {
                    	is1811Needed = false;
                    }
                	// Any normaliser result that is null, blank or "-" clears the product ID flag.
                	// The value is still assigned and may then be removed as an attribute below.
                	if (hsElementProperty.get("MethodName") != null) {
                    sPropertyValue = (String)invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator",(String)hsElementProperty.get("MethodName"), new Class[] {DataObject.class, String.class, String.class},new Object[] { wmidataDO, sPropertyValue, sElementIndex});
                    if (sPropertyValue == null || "".equals(sPropertyValue.trim()) || "-".equals(sPropertyValue)) {
                    	is1810Needed = false;
                    }
                    }
                    }
                    if(hsElementProperty.get("DefaultValue") != null) {
                        sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                    }                                  
                    // Attributes marked IfNULLRemoveAttribute are left out when blank or "-"; this
                    // has no effect on the keep decision.
                    if( hsElementProperty.get("IfNULLRemoveAttribute") != null && (sPropertyValue == null || "".equals(sPropertyValue.trim()) || "-".equals(sPropertyValue)) ) { 
                        continue; 
                    }
                    element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
                }
                // A row is kept when either flag survived, and the output position advances only
                // for kept rows.
                if (is1811Needed || is1810Needed ) {
                	parentElement.appendChild( element );
                	index++;
                }
                is1811Needed = true;
                is1810Needed = true;
            iElementIndex++;
        }      
        return document;
    }  

    /**
     * Writes one numbered element per WMI printer row and drops rows that belong to one specific
     * user. Every printer list entry has ClassID "25", so the first entry already reads the row's
     * user SID. Any SID other than the two listed discards the row, while a null SID keeps it. A
     * normaliser that returns null also discards the row, and the numbering counts kept printers
     * only.
     */
    public Document  createPrinterElement(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, List indexes, DataObject wmidataDO, boolean addUnderScore ) {
    	Element element = null;
        Iterator iter = indexes.iterator();
        int iElementIndex=1;
        int elementIndex=1;
        while(iter.hasNext()) {
        	String sElementIndex = String.valueOf(iter.next());
            if(addUnderScore) { 
                element = document.createElement(sElementName +"_"+String.valueOf(elementIndex)); 
            } else {
            	element = document.createElement(sElementName);
            }
        	
                
                Iterator iElementProperties = arrElementProperties.iterator();
                while(iElementProperties.hasNext()) {
                    HashMap hsElementProperty = (HashMap) iElementProperties.next();                
                    String sPropertyValue = "";
                    // The SID test runs again for every class 25 entry. The row is effectively
                    // judged on the first entry, and the property value is then read afresh below.
                    if(hsElementProperty.get("ClassID") != null && ((String)hsElementProperty.get("ClassID")).equalsIgnoreCase(String.valueOf(25))){
                    	sPropertyValue = SDPWMIDataHandler.getUserIDFromWMIData(wmidataDO, Integer.valueOf((String) hsElementProperty.get("PropertyID")), Integer.valueOf(sElementIndex));
                    	// only printers without a user or tied to the Everyone / LocalSystem SIDs are kept
                    	if (sPropertyValue != null && !sPropertyValue.equalsIgnoreCase("S-1-1-0") && !sPropertyValue.equalsIgnoreCase("S-1-5-18")){
                    		element = null;
                    		break;
                    	}
                    }
                    if(hsElementProperty.get("PropertyID") != null) {
                    sPropertyValue = SDPWMIDataHandler.getPropertyValueFromWMIData(wmidataDO, Integer.valueOf((String) hsElementProperty.get("PropertyID")), Integer.valueOf(sElementIndex) );
                	if (hsElementProperty.get("MethodName") != null) {
                		sPropertyValue = (String)invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator",(String)hsElementProperty.get("MethodName"), new Class[] {DataObject.class, String.class, String.class},new Object[] { wmidataDO, sPropertyValue, sElementIndex});
                		// Setting element to null and breaking out marks the row as discarded for
                		// the check after the loop.
                		if (sPropertyValue == null) {
                			element = null;
                			break;
                		}
                	}
                    }
                    if(hsElementProperty.get("DefaultValue") != null) {
                        sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                    }                                  
                    // When IfNULLRemoveAttribute is set, as on the server name entry, a blank
                    // value loses only that attribute.
                    if( hsElementProperty.get("IfNULLRemoveAttribute") != null && (sPropertyValue == null || "".equals(sPropertyValue.trim())) ) { 
                        continue; 
                    }
                    element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
                }
                // Kept printers are numbered in order, so printers at rows [1, 2, 3] with row 2
                // discarded become Printer_1 and Printer_2.
                if (element != null ) {
                	elementIndex++;
                	parentElement.appendChild( element );
                }
            iElementIndex++;
        }      
        return document;
    }  

    /**
     * Creates an empty child, appends it at once and returns it so callers can nest further
     * elements. Most section builders make a wrapper this way and then fill it with numbered
     * children, such as CPU holding CPU_1 and CPU_2.
     */
    public Element createElement( Document document, String sElementName, Element parentElement ) {
        Element element = document.createElement(sElementName);
        parentElement.appendChild( element );
        return element;
    }

    /**
     * Calls a normaliser by name on a new instance of the named class, matching exactly the given
     * parameter types. getDeclaredMethod finds private methods too, and the call is permitted
     * because it starts in this same class. Any failure is logged and null is returned: a missing
     * method, a mismatched signature, or an exception thrown by the normaliser. Callers then see
     * the same null that a normaliser uses to request removal.
     */
    private Object invoke(String sClassName, String sMethodName, Class[] paramTypes, Object[] paramValues) { 
        Object objReturnValue=null;
        String sourceMethod="invoke";
        try {
            Class objClass = Class.forName(sClassName);
            Method objMethod = objClass.getDeclaredMethod(sMethodName, paramTypes);
            Object objObject = objClass.newInstance();
            objReturnValue = objMethod.invoke(objObject, paramValues);
            } catch (Exception ex) {
                SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in SDP ",ex);
        }
    return objReturnValue;
    }

    private Element getNodeElement( Document document, String elementName){
        Element docElement = document.getDocumentElement();
        Element nodeElement=null;
        // getElementsByTagName searches all descendants, not only direct children. The loop keeps
        // overwriting, so the last match in document order is returned, or null when there is
        // none.
        NodeList docNodeList = docElement.getElementsByTagName(elementName);

        if (docNodeList != null && docNodeList.getLength() > 0) {
            for (int i = 0 ; i < docNodeList.getLength();i++) {
                nodeElement = (Element) docNodeList.item(i);
            }
        }
        return nodeElement;
    }

//Nodes
    private Document createNodeElement(Document document, Element parentElement, DataObject wmidataDO) {        
        String sElementName="Node";
        int iNoOfElements=1;
        boolean addUnderScore = false;
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        // Under SDPOD, three entries with a null PropertyID come first, and createElement fills
        // them from the agent parameters and the branch table. ComputerName reads property 2002,
        // which createElement replaces with the agent's COMPUTER_NAME.
        if (SolutionUtil.getInstance().isSDPODIntegrationMode()) {
        addPropstoArraylist(hm, arrElementProperties,"ResourceID",null, null, null, null);
        addPropstoArraylist(hm, arrElementProperties,"InstanceID",null, null, null, null);
        addPropstoArraylist(hm, arrElementProperties,"RemoteOfficeID",null, null, null, null);
        }
        addPropstoArraylist(hm, arrElementProperties,"ComputerName","2002", null, null,String.valueOf(20));
        // Mac computers (OS type 2) take the service tag from property 109; others take it from
        // property 206. Both are lower-cased, as is the MAC address read from the first network
        // row.
        if(isMac(wmidataDO)){
        addPropstoArraylist(hm, arrElementProperties,"ServiceTag","109","computerNameUtil", null,String.valueOf(1));
        }else{
        addPropstoArraylist(hm, arrElementProperties,"ServiceTag","206","computerNameUtil",null,String.valueOf(2));
        }
        addPropstoArraylist(hm, arrElementProperties,"MacAddress","2202","computerNameUtil", null,String.valueOf(22));
        // A count of one means a single Node element that reads WMI row 1 for every property.
        document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements,wmidataDO,addUnderScore);
        return document;
    }

    /**
     * JSON Node builder with the same entries as the DataObject form, except that the service tag
     * always comes from property 206 because there is no Mac branch. The ClassIDs pick the
     * top-level JSON array each value is read from, always at position one.
     */
    private Document createNodeElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData) throws Exception {        
        String sElementName="Node";
        int iNoOfElements=1;
        boolean addUnderScore=false;
        HashMap hm = null;
        ArrayList arrElementProperties = new ArrayList();
        if (SolutionUtil.getInstance().isSDPODIntegrationMode()) {
        addPropstoArraylist(hm, arrElementProperties,"ResourceID",null, null, null, null);
        addPropstoArraylist(hm, arrElementProperties,"InstanceID",null, null, null, null);
        addPropstoArraylist(hm, arrElementProperties,"RemoteOfficeID",null, null, null, null);
        }
        addPropstoArraylist(hm, arrElementProperties,"ComputerName","2002", null,null,String.valueOf(20));
        addPropstoArraylist(hm, arrElementProperties,"ServiceTag","206","computerNameUtil",null,String.valueOf(2));
        addPropstoArraylist(hm, arrElementProperties,"MacAddress","2202","computerNameUtil",null,String.valueOf(22));
        document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements,invJSON,addUnderScore,isDiffData);
        return document;
    }

    //AccountInfo
        private Document createAccountInfoElement(Document document, Element parentElement, DataObject wmidataDO, HashMap hsContentForPost) {        
        // Writes one Account_Info element whose attributes are all constants taken from
        // hsContentForPost; the caller places it directly under the root, beside Node. A key
        // missing from the map leaves its DefaultValue null, and the attribute is then written as
        // an empty string.
        String sElementName="Account_Info";
        int iNoOfElements=1;
        boolean addUnderScore = false;
        ArrayList arrElementProperties = createAccountInfoList(hsContentForPost); 
        document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements,wmidataDO,addUnderScore);
        return document;
    }

	/**
	 * Builds the Account_Info entries by hand, without PropertyID or ClassID keys, so the writers
	 * use only their DefaultValue. The CustomerID and RemoteOfficeID entries come first and only
	 * in an MSP setup with bundled integration. AccountName and SiteName always follow, taken from
	 * the customername and remoteofficename keys that the content builders fill.
	 */
	private ArrayList createAccountInfoList(HashMap hsContentForPost) {
		ArrayList arrElementProperties = new ArrayList();
        if(CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration()){
        	HashMap customerDetail = new HashMap();
        	customerDetail.put("ElementName", "CustomerID");
        	customerDetail.put("DefaultValue", hsContentForPost.get("CustomerID"));
        	arrElementProperties.add(customerDetail);
        	HashMap remoteOfficeDetail = new HashMap();
        	remoteOfficeDetail.put("ElementName", "RemoteOfficeID");
        	remoteOfficeDetail.put("DefaultValue", hsContentForPost.get("RemoteOfficeID"));
        	arrElementProperties.add(remoteOfficeDetail);
        }
        HashMap hm = new HashMap();
        hm.put("ElementName", "AccountName");
        hm.put("DefaultValue",  hsContentForPost.get("customername") );
        arrElementProperties.add(hm);	
        HashMap hm1 = new HashMap();
        hm1.put("ElementName", "SiteName");
        hm1.put("DefaultValue",  hsContentForPost.get("remoteofficename") );
        arrElementProperties.add(hm1);
		return arrElementProperties;
	}

        //scriptVersion
        private Document createScriptVersionElement(Document document, Element parentElement, DataObject wmidataDO) {        
        String sElementName="scriptVersion";
        int iNoOfElements=1;
        boolean addUnderScore = false;
        HashMap hm = null;
        ArrayList arrElementProperties = new ArrayList();
        // scriptVersion carries one constant, Version 5101, as a DefaultValue with no property
        // behind it, so the writer emits it unchanged.
        addPropstoArraylist(hm, arrElementProperties,"Version",null,null,"5101", null);
 
        document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements,wmidataDO,addUnderScore);
        return document;
    }

    private Document createScriptVersionElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData) throws Exception {        
        String sElementName="scriptVersion";
        int iNoOfElements=1;
        boolean addUnderScore = false;
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        // The JSON form also tags the entry with class 51. The full JSON writer reads nothing from
        // that class because the entry has no PropertyID.
        addPropstoArraylist(hm, arrElementProperties,"Version",null, null,"5101","51");
        document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements,invJSON,addUnderScore,isDiffData);
        return document;
    }

//Computer
    private Document createComputerElement(Document document, Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED, Long resourceId) {
        String sElementName="Computer";
        int iNoOfElements=1;
        boolean addUnderScore = false;
        // The Mac flag is taken from the OS type; a value of 2 selects the property 109 service
        // tag in createComputerList.
        boolean isMac = isMac(wmidataDO);
        int osPlatform = InvDBUtil.getOSTypeForComputerTable( wmidataDO );
        isMac = (osPlatform == 2) ;
        // isDiffData is always false here, because the DataObject path writes full scans only.
        ArrayList arrElementProperties = createComputerList(isMac,false, bSERVICEDESK_ODENABLED, resourceId);
        document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements,wmidataDO,addUnderScore);
        return document;
    }    

    /**
     * JSON Computer builder. Mac is passed as false, so the service tag always comes from property
     * 206. Diff data under SDPOD places the change groups directly under the parent as SystemInfo
     * elements. Other diff data gets a Computer wrapper holding Computer groups, and full data
     * writes a single Computer element.
     */
    private Document createComputerElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED, Long resourceId) throws Exception {        
        String sElementName="Computer";
        int iNoOfElements=1;
        boolean addUnderScore = false;

        ArrayList arrElementProperties = createComputerList(false,isDiffdata, bSERVICEDESK_ODENABLED, resourceId);
        if(isDiffdata){
        	if(bSERVICEDESK_ODENABLED){
        	    document = createElementJSON(document, "SystemInfo", parentElement, arrElementProperties, iNoOfElements,invJSON,addUnderScore,isDiffdata);
        	}
        	else{
        		Element computerElement = createElement(document, sElementName, parentElement);
        		document = createElementJSON(document, sElementName, computerElement, arrElementProperties, iNoOfElements,invJSON,addUnderScore,isDiffdata);
        	}
        }else{
        	document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements,invJSON,addUnderScore,isDiffdata);
        }
        return document;
    }

    /**
     * Builds HyperV and, outside SDPOD, a VirtualMachines container inside it, then one unnumbered
     * VirtualMachine element per class 48 row. The element name makes the list-based writer fetch
     * each VM's values from getHyperVmData.
     */
    private Document createVirtualMachine(Document document, Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED) {
    	String sElementName="VirtualMachines";
    	String sElementNameHyperV="HyperV";
    	Element element = createElement(document, sElementNameHyperV, parentElement);
    	List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 48);
    	if(!bSERVICEDESK_ODENABLED){
    		element = createElement(document, sElementName, element);
    	}
    	document = createElement(document, "VirtualMachine", element, createHyperList(bSERVICEDESK_ODENABLED),elementIndexes,wmidataDO,false);
    	return document;
    }

    /**
     * JSON form. It always creates both HyperV and VirtualMachines but fills them only for full
     * scans, with as many VirtualMachine elements as the class 48 array has entries. Each element
     * reads position n of every class array it refers to; diff scans leave the two containers
     * empty.
     */
    private Document createVirtualMachine(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception {
    	String sElementName="VirtualMachines";
    	String sElementNameHyperV="HyperV";
    	Element element = createElement(document, sElementNameHyperV, parentElement);
    	Element hypercardElement = createElement(document, sElementName, element);
    	int iNoOfElements = getJSONElementCount(invJSON, 48, isDiffData);
    	ArrayList arrElementProperties = createHyperList(bSERVICEDESK_ODENABLED);
    	if(!isDiffData){
    		document = createElementJSON(document, "VirtualMachine", hypercardElement, arrElementProperties, iNoOfElements,invJSON,false,isDiffData);
    	}
    	return document;
    }

	/**
	 * Attribute list for VirtualMachine. SDPOD gets CPULimit and CPUReservation, while other modes
	 * get the percentage names plus name, IP address and OS from class 52. On the DataObject path
	 * the ClassIDs are ignored, since values come from the GUID-linked map keyed by PropertyID.
	 * The PropertyIDs therefore have to equal the property IDs stored for the VM classes.
	 */
	private ArrayList createHyperList(boolean isSDPOD) {
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		if (isSDPOD) {
			addPropstoArraylist(hm, arrElementProperties, "CPULimit",
					"5004",
					null, null, "50");
			addPropstoArraylist(hm, arrElementProperties, "CPUReservation",
					"5005", 
					null, null, "50");
		} else {
			addPropstoArraylist(hm, arrElementProperties, "CPULimitInPercentage",
					"5004",
					null, null, "50");
			addPropstoArraylist(hm, arrElementProperties,
					"CPUReservationInPercentage", 
					"5005", 
					null, null, "50");
			addPropstoArraylist(hm, arrElementProperties, "Name", 
					"5201", 
					null, null, "52");
			addPropstoArraylist(hm, arrElementProperties, "VMIPAddress", 
					"5203", 
					null, null, "52");
			addPropstoArraylist(hm, arrElementProperties, "OperatingSystem", 
					"5204", 
					null, null, "52");
		}
		addPropstoArraylist(hm, arrElementProperties, "VMElementId",
				"4902", 
				null, null, "49");
		addPropstoArraylist(hm, arrElementProperties, "VMName", 
				"4804", 
				null, null, "48");
		addPropstoArraylist(hm, arrElementProperties, "CPUShares", 
				"5006", 
				null, null, "50");
		addPropstoArraylist(hm, arrElementProperties, "MemoryReservation", 
				"4906", 
				null, null, "49");
		addPropstoArraylist(hm, arrElementProperties, "MemoryLimit",
				"4905",
				null, null, "49");
		addPropstoArraylist(hm, arrElementProperties, "MemoryShares", 
				"4907", 
				null, null, "49");
		return arrElementProperties;
	}

    /*
     * Builds service desk inventory XML from either WMI data objects or inventory JSON. Element names
     * and property keys depend on whether the data is a diff and whether the service desk flag is on.
     */
    //Populates Computer Related data
    private ArrayList createComputerList(boolean isMac, boolean isDiffData, boolean bSERVICEDESK_ODENABLED, Long resourceId) {
        // Attribute list for Computer. Diff data under SDPOD uses upper-case keys; every other
        // case uses the readable names, with extra BIOS, IP and agent details outside SDPOD.
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String biosClassId = String.valueOf(2);
        String computerClassId = String.valueOf(20);
        String networkClassId = String.valueOf(22);
        String phyMemClassId = String.valueOf(28);
        String SysEncClassId = String.valueOf(24);
        
        // Looked up on every call, even when the owner entries below end up unused. An empty
        // string means no single logged-on user with a directory e-mail was found.
        String loggedonUser = getLastLoggedOnEmail(resourceId);
        String postOwner=SolutionUtil.getInstance().getPostOwner();
        
        // Order matters for diff data. The diff writer takes its class from the first entry only,
        // and when class 20 is absent from the diff it emits SystemInfo only if that first entry
        // is the SUGGESTEDOWNER or ASSIGNTOUSER default. For that reason the owner entry is added
        // before every other entry.
        if(isDiffData && bSERVICEDESK_ODENABLED){
            // A postOwner of "post" produces a suggested owner and "autoassign" a direct
            // assignment, compared without regard to case. Both need a non-empty e-mail.
            if(postOwner!=null && !postOwner.isEmpty() && (postOwner.equalsIgnoreCase("post")||postOwner.equalsIgnoreCase("autoassign")) && loggedonUser!=null && !loggedonUser.equalsIgnoreCase("")) {
                if(postOwner.equalsIgnoreCase("post")) {
                    addPropstoArraylist(hm,arrElementProperties,"SUGGESTEDOWNER",null,null,loggedonUser,computerClassId);
                } else {
                    addPropstoArraylist(hm,arrElementProperties,"ASSIGNTOUSER",null,null,loggedonUser,computerClassId);
                }
            }
            // These keys span classes 20, 2 and 28. Only the first entry's class decides which
            // diff bucket is read, and the other keys are then looked up inside those records.
            addPropstoArraylist(hm, arrElementProperties, "WORKSTATIONNAME_PK", "2002","computerNameUtil",null,computerClassId);
            addPropstoArraylist(hm, arrElementProperties, "MODEL", "2016",null,null,computerClassId);
            addPropstoArraylist(hm, arrElementProperties, "BIOSVERSION", "203",null,null,biosClassId);
            addPropstoArraylist(hm, arrElementProperties, "BIOSDATE", "207",null,null,biosClassId);
            if(isMac) {
                addPropstoArraylist(hm, arrElementProperties, "SERVICETAG", "109",null,null,biosClassId);
            } else {
                addPropstoArraylist(hm, arrElementProperties, "SERVICETAG", "206",null,null,biosClassId);
            }
            addPropstoArraylist(hm, arrElementProperties, "RAMSLOTSCOUNT", "2804",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "BIOSNAME", "201",null,null,biosClassId);
            addPropstoArraylist(hm, arrElementProperties, "LOGGEDUSER", "2014",null,null,computerClassId);
        }
        else{
            //Computer data
           addPropstoArraylist(hm, arrElementProperties, "Name", "2002","computerNameUtil",null,computerClassId);
           addPropstoArraylist(hm, arrElementProperties, "Manufacturer", "2007",null,null,computerClassId);
           addPropstoArraylist(hm, arrElementProperties, "PrimaryOwnerName", "2015",null,null,computerClassId);
           addPropstoArraylist(hm, arrElementProperties, "Model", "2016",null,null,computerClassId);
           addPropstoArraylist(hm, arrElementProperties, "UserName", "2014",null,null,computerClassId);
           addPropstoArraylist(hm, arrElementProperties, "TotalPhysicalMemory", "2012",null,null,computerClassId);
           addPropstoArraylist(hm, arrElementProperties, "DomainName", "2004",null,null,computerClassId);

           //BIOS Data
           addPropstoArraylist(hm, arrElementProperties, "BiosName", "201",null,null,biosClassId);
           addPropstoArraylist(hm, arrElementProperties, "BiosVersion", "203",null,null,biosClassId);

           //Network Components
           addPropstoArraylist(hm, arrElementProperties, "DNSDomain", "2203",null,null,networkClassId);
           addPropstoArraylist(hm, arrElementProperties, "BiosDate", "207",null,null,biosClassId);
           // Outside SDPOD the list also carries the SMBIOS version, BIOS maker and primary IP
           // entries, plus constant agent details from getSOMData. The primaryIPAddress entry is
           // resolved by getPrimaryIpaddress rather than a plain lookup.
           if(!bSERVICEDESK_ODENABLED){
           addPropstoArraylist(hm, arrElementProperties, "SMBiosVersion", "208",null,null,biosClassId);
           addPropstoArraylist(hm, arrElementProperties, "BiosManufacturer", "202",null,null,biosClassId);
           addPropstoArraylist(hm, arrElementProperties, "primaryIPAddress", "2219",null,null,networkClassId);
           
           arrElementProperties = getSOMData(resourceId, hm, arrElementProperties);
           }
           // Same 109/206 service tag rule as in the Node element.
           if(isMac) {
           addPropstoArraylist(hm, arrElementProperties, "ServiceTag", "109",null,null,biosClassId);
           } else {
           addPropstoArraylist(hm, arrElementProperties, "ServiceTag", "206",null,null,biosClassId);
           }
           // For SDPOD full scans, the owner travels as a DefaultValue-only entry: LastLoggedEmail
           // for "post" and AssignToUser for "autoassign".
           if(postOwner!=null && (postOwner.equalsIgnoreCase("post")||postOwner.equalsIgnoreCase("autoassign")) && bSERVICEDESK_ODENABLED && loggedonUser!=null && !loggedonUser.equalsIgnoreCase("")) {
            if(postOwner.equalsIgnoreCase("post")){
             addPropstoArraylist(hm, arrElementProperties, "LastLoggedEmail", null,null,loggedonUser,biosClassId);
            } else {
             addPropstoArraylist(hm, arrElementProperties, "AssignToUser", null,null,loggedonUser,computerClassId);
            }
           }
           // These three read the network, memory and enclosure classes. isLaptop is sent straight
           // from property 2401 without translation.
           addPropstoArraylist(hm, arrElementProperties, "DNSHostName", "2204",null,null,networkClassId);// Host Name for Computer
           addPropstoArraylist(hm, arrElementProperties, "MemorySlotsCount", "2804",null,null,phyMemClassId);//Physical Memory count
           addPropstoArraylist(hm, arrElementProperties, "isLaptop", "2401",null,null,SysEncClassId);//For Laptop and computer
        }
        return arrElementProperties;
    }

    //Looks up the e-mail address of the single user logged on to the given resource
    public String getLastLoggedOnEmail(Long resourceID) {
        // Stays "" unless a single-user AgentContact entry resolves to a directory user that has
        // an address.
        String loggedOnEmail = "";
        try {
            String tableName = "AgentContact";
            // Joins AgentContact with Resource on RESOURCE_ID and filters on the given resource,
            // so normally one row of each table comes back.
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addJoin(new Join(tableName, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            ArrayList columnList = new ArrayList();
            columnList.add(new Column("Resource", "RESOURCE_ID"));
            columnList.add(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
            columnList.add(new Column("AgentContact", "ACTIVE_LOGGED_ON_USERS"));
            columnList.add(new Column("AgentContact", "RESOURCE_ID"));
            query.addSelectColumns(columnList);
            Criteria resCrit = new Criteria(new Column("AgentContact", "RESOURCE_ID"), resourceID, 0);
            query.setCriteria(resCrit);
            DataObject DO = SyMUtil.getPersistence().get(query);
            if(DO != null) {
                Iterator agentContact = DO.getRows("AgentContact");
                Iterator resource = DO.getRows("Resource");
                // Each AgentContact row is paired with the next Resource row by position; with one
                // row per table, both rows describe the same resource.
                while(agentContact.hasNext()) {
                    try {
                        Row agentContactRow = (Row) agentContact.next();
                        String activeLoggedOnUser = (String) agentContactRow.get("ACTIVE_LOGGED_ON_USERS");
                        Row row = (Row) resource.next();
                        String domainName = (String) row.get("DOMAIN_NETBIOS_NAME");
                        //Only a single logged on user is resolved
                        if(activeLoggedOnUser != null && !activeLoggedOnUser.contains(",") && domainName != null) {
                            // When the value is exactly "-", that dash becomes the result unless
                            // the lookup below finds a user resource and replaces it.
                            if(activeLoggedOnUser.equalsIgnoreCase("-")) {
                                loggedOnEmail = activeLoggedOnUser;
                            }
                            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                            // Looks up the user's resource by name, domain and current customer
                            // ID, with a type argument of 2. A match then yields the EMAIL_ADDR
                            // column of ADUser for that resource.
                            Long resID = ResourceDataProvider.getResourceIdFromDB(activeLoggedOnUser, domainName, 2, customerID, null);
                            if(resID != null) {
                                loggedOnEmail = (String) DBUtil.getValueFromDB("ADUser", "RESOURCE_ID", resID, "EMAIL_ADDR");
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one row is logged and the loop continues, keeping whatever
                        // result was found before.
                        logger.log(Level.SEVERE, "Exception while getting last logged on email for user", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting last logged on email for user", e);
        }
        return loggedOnEmail;
    }

        private Document createOperatingSystemElement(Document document, Element parentElement, DataObject wmidataDO,HashMap repeatedOSProperties, boolean bSERVICEDESK_ODENABLED) {
        String sElementName = "OperatingSystem";
        // The index of a repeated OS row, from getRepeatedOSProperties. It is removed so that the
        // row is not written as a second OperatingSystem element.
        Integer repeatedOSIndex = (Integer)repeatedOSProperties.get("INDEX");
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 1);
        // Because the argument is an Integer object, List.remove(Object) deletes that value rather
        // than the element at that position. A null index removes nothing unless the list holds a
        // null.
        elementIndexes.remove(repeatedOSIndex);
        boolean addUnderScore = false;

        ArrayList arrElementProperties = createOperatingSystemList(false, bSERVICEDESK_ODENABLED);
        document = createElement(document, sElementName, parentElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);
        return document;
    }

       private Document createOperatingSystemElement(Document document, 
                                                  Element parentElement, 
                                                  JSONObject invJSON
                                                  ,boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception {
        String sElementName = "OperatingSystem";
        boolean addUnderScore = false;           
        ArrayList arrElementProperties = createOperatingSystemList(isDiffData, bSERVICEDESK_ODENABLED);

        // For diff data, getJSONElementCount returns -1 when class 1 is present, which passes the
        // non-zero test. For full data it is the array length, so an empty or missing class writes
        // nothing.
        int noOfProperties = getJSONElementCount(invJSON, 1, isDiffData);
        if(noOfProperties!=0) {
        // Diff data under SDPOD places OsInfo groups straight under the parent. Other diff data
        // nests OperatingSystem groups in an OperatingSystem wrapper, and full data writes one
        // OperatingSystem element per array entry.
        if(isDiffData){
            if(bSERVICEDESK_ODENABLED){
             document = createElementJSON(document, "OsInfo", parentElement, arrElementProperties, noOfProperties, invJSON, addUnderScore, isDiffData);
            }
            else{
            Element operatingSystemElement = createElement(document, sElementName, parentElement);
            document = createElementJSON(document, sElementName, operatingSystemElement, arrElementProperties, noOfProperties, invJSON, addUnderScore, isDiffData);
        }
        }
        else{
        document = createElementJSON(document, sElementName, parentElement, arrElementProperties, noOfProperties, invJSON, addUnderScore, isDiffData);
        }
       }
        return document;
    } 

       private ArrayList createOperatingSystemList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED) {
        ArrayList arrElementProperties = new ArrayList();
        String osClassId = String.valueOf(1);

        HashMap hm = null;
        //OperatingSystem Properties
        if(isDiffData && bSERVICEDESK_ODENABLED){
            // SDPOD diff keys: the OS name is lower-cased, and the version is capped at 28
            // characters when it is longer than 30.
            addPropstoArraylist(hm, arrElementProperties, "OSNAME_PK", "101","computerNameUtil",null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "VERSION", "102","versionTrimUtil",null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "BUILDNUMBER", "113",null,null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "SERVICEPACK", "103",null,null,osClassId);
        }
        else{
            // In the other lists the name is lower-cased in every mode. Only SDPOD trims the
            // version; other modes add license type, license status and system drive, and the
            // writers turn property 121 into a status word through osLicensStatus.
            addPropstoArraylist(hm, arrElementProperties, "Name", "101","computerNameUtil",null,osClassId);
            if(bSERVICEDESK_ODENABLED){
                addPropstoArraylist(hm, arrElementProperties, "Version", "102","versionTrimUtil",null,osClassId);
            }else{
                addPropstoArraylist(hm, arrElementProperties, "Version", "102", null,null, osClassId);
                addPropstoArraylist(hm, arrElementProperties, "LicenseType", "122", null, null, osClassId);
                addPropstoArraylist(hm, arrElementProperties, "LicenseStatus", "121", null, null, osClassId);
                addPropstoArraylist(hm, arrElementProperties, "SystemDrive", "119", null, null, osClassId);
            }
            addPropstoArraylist(hm, arrElementProperties, "ServicePackMajorVersion", "103",null,null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "BuildNumber", "113",null,null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "ServicePackMinorVersion", "115",null,null,osClassId);
            // SerialNumber reads property 109 of class 1, the same property used for the Mac
            // service tag and for the WindowsKey ProductID.
            addPropstoArraylist(hm, arrElementProperties, "SerialNumber", "109",null,null,osClassId);
            //To be used to find % Memory free
            addPropstoArraylist(hm, arrElementProperties, "TotalVisibleMemorySize", "107",null,null,osClassId);// for % Memory free
            addPropstoArraylist(hm, arrElementProperties, "FreePhysicalMemory", "108",null,null,osClassId);// for % Memory free
            addPropstoArraylist(hm, arrElementProperties, "TotalVirtualMemorySize", "105",null,null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "FreeVirtualMemory", "106",null,null,osClassId);
        }
        return arrElementProperties;
    }

    //Populates CPU or Processor related information     
    private Document createCPUElement(Document document, Element parentElement, DataObject wmidataDO,boolean bSERVICEDESK_ODENABLED) {
        String sElementName = "CPU";
        // CPU rows come from class 3 and become CPU_1, CPU_2 and so on inside a CPU wrapper.
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 3);
        boolean addUnderScore = true;

        Element CPUElement = createElement(document, sElementName, parentElement);
        ArrayList arrElementProperties = createCPUList(false, bSERVICEDESK_ODENABLED);
        document = createElement(document, sElementName, CPUElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);
        return document;
    }

        private Document createCPUElement(Document document, 
                                   Element parentElement,
                                   JSONObject invJSON,boolean isDiffdata,boolean bSERVICEDESK_ODENABLED) throws Exception {
        String sElementName = "CPU";
        int noOfElements = getJSONElementCount(invJSON, 3, isDiffdata);
        boolean addUnderScore = true;
        if(noOfElements!=0) {
        // Only diff data under SDPOD skips the wrapper and writes ProcessorInfo groups straight
        // under the parent.
        if(bSERVICEDESK_ODENABLED && isDiffdata){
        ArrayList arrElementProperties = createCPUList(isDiffdata, bSERVICEDESK_ODENABLED);
        document = createElementJSON(document, "ProcessorInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
        }
        else{
        Element CPUElement = createElement(document, sElementName, parentElement);
        ArrayList arrElementProperties = createCPUList(isDiffdata, bSERVICEDESK_ODENABLED);
        document = createElementJSON(document, sElementName, CPUElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
        }
        }
        return document;
    }

    private ArrayList createCPUList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED) {
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String processorClassID = String.valueOf(3);

        //Processor Properties
        if(isDiffData&&bSERVICEDESK_ODENABLED){
        // The SDPOD diff list maps properties 301 and 304 twice each under different keys, so both
        // keys of each pair carry the same value in every record.
        addPropstoArraylist(hm, arrElementProperties, "CPUNAME", "301",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "DEVICEID_PK", "312",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "SPEED", "303",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "CPUSTEPPING", "305",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "CPUManufacturer", "304",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "CPUMODEL", "306",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "CPUVENDORINFO", "301",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "VENDOR", "304",null,null,processorClassID);
        }
        
        else{
            //Processor Properties
        addPropstoArraylist(hm, arrElementProperties, "CPUName", "301",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "CPUSpeed", "303",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "CPUStepping", "305",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "CPUManufacturer", "304",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "CPUModel", "306",null,null,processorClassID);
        // NumberOfCores appears only in the readable-name list.
        addPropstoArraylist(hm, arrElementProperties, "NumberOfCores", "313",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "DeviceID", "312",null,null,processorClassID);
        }

        return arrElementProperties;
    }

    private Document createMemoryModuleElement(Document document, Element parentElement, DataObject wmidataDO,boolean bSERVICEDESK_ODENABLED) {
        String sElementName = "MemoryModule";
        // Memory modules come from class 27 and are numbered inside a MemoryModule wrapper.
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 27);
        boolean addUnderScore = true;

        Element MemoryModuleElement = createElement(document, sElementName, parentElement);
        ArrayList arrElementProperties = createMemoryModuleList(false, bSERVICEDESK_ODENABLED);
        document = createElement(document, sElementName, MemoryModuleElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);

        return document;
    }

       private Document createMemoryModuleElement(Document document, Element parentElement, 
                                   JSONObject invJSON,
                                   boolean isDiffData,boolean bSERVICEDESK_ODENABLED) throws Exception {
        String sElementName = "MemoryModule";
        int noOfElements = getJSONElementCount(invJSON, 27, isDiffData);
        boolean addUnderScore = true;
        if(noOfElements!=0) {
        // Diff data under SDPOD writes MemoryModuleInfo groups with no wrapper; every other case
        // uses the wrapper.
        if(bSERVICEDESK_ODENABLED  && isDiffData){
            ArrayList arrElementProperties = createMemoryModuleList(isDiffData, bSERVICEDESK_ODENABLED);
            document = createElementJSON(document, "MemoryModuleInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
        
        }
        else{
        Element MemoryModuleElement = createElement(document, sElementName, parentElement);
        ArrayList arrElementProperties = createMemoryModuleList(isDiffData, bSERVICEDESK_ODENABLED);
        document = createElementJSON(document, sElementName, MemoryModuleElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
        }
        }
        return document;
    }

    private ArrayList createMemoryModuleList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED) {
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String phyMemClassId = String.valueOf(27);

        if(isDiffData&&bSERVICEDESK_ODENABLED){
            addPropstoArraylist(hm, arrElementProperties, "NAME_PK", "2708",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "CAPACITY", "2702",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "BANKLABEL", "2709",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "SOCKETLABEL", "2704",null,null,phyMemClassId);            
    }
     else{
            //Memory Properties
            addPropstoArraylist(hm, arrElementProperties, "Name", "2708",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "Capacity", "2702",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "BankLabel", "2709",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "DeviceLocator", "2704",null,null,phyMemClassId);
             
            //Memory Module Properties
            if(!bSERVICEDESK_ODENABLED){
            // Speed is left out under SDPOD, while memory type and type detail appear in every
            // readable-name list.
            addPropstoArraylist(hm, arrElementProperties, "Speed", "2705",null,null,phyMemClassId);
            }
            addPropstoArraylist(hm, arrElementProperties, "MemoryType", "2703",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "TypeDetail", "2710",null,null,phyMemClassId);
        }
        return arrElementProperties;
    }

	private Document createHardDiskElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName="HardDisk";
		// Hard disks come from class 13 and are numbered inside a HardDisk wrapper.
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 13);
		boolean addUnderScore = true;
		Element HardDiskElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createHardDiskList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document,sElementName,HardDiskElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

	private Document createHardDiskElement(Document document,Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName="HardDisk";
		int noOfElements = getJSONElementCount(invJSON, 13, isDiffData);
		if(noOfElements!=0){
			boolean addUnderScore = true;
			// Diff data under SDPOD writes HardDiskInfo groups without a wrapper.
			if(bSERVICEDESK_ODENABLED && isDiffData){
				ArrayList arrElementProperties = createHardDiskList(isDiffData, bSERVICEDESK_ODENABLED);
				document = createElementJSON(document,"HardDiskInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore, isDiffData);
			}
			else {
				Element HardDiskElement = createElement(document,sElementName,parentElement);
				ArrayList arrElementProperties = createHardDiskList(isDiffData,bSERVICEDESK_ODENABLED);
				document = createElementJSON(document,sElementName,HardDiskElement,arrElementProperties,noOfElements,invJSON,addUnderScore, isDiffData);
			}
		}
		return document;
	}

	private ArrayList createHardDiskList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		String hardDiskClassId = String.valueOf(13);
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			addPropstoArraylist(hm, arrElementProperties, "DRIVENAME_PK", "1310", null, null, hardDiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "MODELNUMBER_PK", "1301", null, null, hardDiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "CAPACITY", "1306", null, null, hardDiskClassId);
			// The serial number goes through defaultHDSerialNumber, so a disk without one still
			// carries the localized placeholder text.
			addPropstoArraylist(hm, arrElementProperties, "SERIALNUMBER", "1311", "defaultHDSerialNumber", null, hardDiskClassId);
			// MANUFACTURER has an empty-string DefaultValue, which replaces whatever was read. The
			// DataObject and diff writers emit it as an empty attribute, while the full JSON
			// writer leaves blank values out.
			addPropstoArraylist(hm, arrElementProperties, "MANUFACTURER", "1302", null, "", hardDiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "DESCRIPTION", "1303", null, null, hardDiskClassId);
		} else {
			addPropstoArraylist(hm,arrElementProperties, "HDName", "1310", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDModel", "1301", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDSize", "1306", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDSerialNumber", "1311", "defaultHDSerialNumber", null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDDescription", "1303", null, null, hardDiskClassId);
			// HDManufacturer has the same empty default in the readable-name list, with the same
			// per-writer outcome.
			addPropstoArraylist(hm,arrElementProperties, "HDManufacturer", "1302", null, "", hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "TotalCylinders", "1307", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "BytesPerSector", "1308", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "SectorsPerTrack", "1309", null, null, hardDiskClassId);
		}
		return arrElementProperties;
	}

	private Document createLogicDriveElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "LogicDrive";
		// Logical drives come from class 4 and are numbered inside a LogicDrive wrapper. Their
		// Type values become labels or numbers through logicalDriverType.
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 4);
		boolean addUnderScore = true;
		Element LogicDriveElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createLogicDriveList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document,sElementName,LogicDriveElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

	private Document createLogicDriveElement(Document document ,Element parentElement,JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "LogicDrive";
		int noOfElements = getJSONElementCount(invJSON, 4, isDiffdata);
		boolean addUnderScore = true;
		if(noOfElements!=0){
			// Diff data under SDPOD writes DriveInfo groups without a wrapper.
			if(bSERVICEDESK_ODENABLED && isDiffdata){
				ArrayList arrElementProperties = createLogicDriveList(isDiffdata, bSERVICEDESK_ODENABLED);
				document = createElementJSON(document,"DriveInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore, isDiffdata);
			}
			else {
				Element LogicDriveElement = createElement(document, sElementName, parentElement);
				ArrayList arrElementProperties = createLogicDriveList(isDiffdata, bSERVICEDESK_ODENABLED);
				document = createElementJSON(document, sElementName, LogicDriveElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
			}
		}
		return document;
	}

	private String logicalDriverType(int type){
		// Drive type codes: 0 unknown, 1 no root directory, 2 removable,
		// 3 fixed, 4 remote, 5 CD-ROM, 6 RAM disk
		boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
		// Outside SDPOD the code becomes a label, so 3 gives "Local Disk" and 9 gives "Unknown".
		// Under SDPOD the number is sent as text, so 3 gives "3". The mode is read from
		// SolutionUtil on every call.
		if(!bserviceDeskODEnabled) {
			String diskTypeStr = "Unknown";
			if(type==1){
				diskTypeStr = "No Root Directory";
			} else if(type==2){
				diskTypeStr = "Removable Disk";
			} else if(type==3){
				diskTypeStr = "Local Disk";
			} else if(type==4){
				diskTypeStr = "Network Drive";
			} else if(type==5){
				diskTypeStr = "Compact Disc";
			} else if(type==6){
				diskTypeStr = "RAM Disk";
			}
			return diskTypeStr;
		} else {
			return String.valueOf(type);
		}
	}

	private ArrayList createLogicDriveList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		String logdiskClassId = String.valueOf(4);
		// The SDPOD diff list includes DRIVETYPE, property 403, which createDiffElement converts
		// in the same way.
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			addPropstoArraylist(hm, arrElementProperties, "SERIALNUMBER", "408", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "FILESYSTEM", "405", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "FREESPACE", "407", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "DRIVETYPE", "403", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "DRIVENAME_PK", "401", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "CAPACITY", "406", null, null, logdiskClassId);
		} else {
			addPropstoArraylist(hm, arrElementProperties, "Name", "401", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "Description", "402", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "Type", "403", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "Size", "406", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "FreeSpace", "407", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "SerialNumber", "408", null, null, logdiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "FileSystem", "405", null, null, logdiskClassId);
		}
		return arrElementProperties;
	}

	private Document createPhysicalDriveElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "PhysicalDrive";
		// Physical drives come from class 33 and are numbered inside a PhysicalDrive wrapper.
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 33);
		boolean addUnderScore = true;
		Element PhysicalDriveElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createPhysicalDriveList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document,sElementName,PhysicalDriveElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

	private Document createPhysicalDriveElement(Document document ,Element parentElement, JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "PhysicalDrive";
		int noOfElements = getJSONElementCount(invJSON, 33, isDiffdata);
		boolean addUnderScore = true;
		if(noOfElements!=0){
			if(bSERVICEDESK_ODENABLED && isDiffdata){
				ArrayList arrElementProperties = createPhysicalDriveList(isDiffdata, bSERVICEDESK_ODENABLED);
				document = createElementJSON(document,"PhysicalDriveInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore, isDiffdata);
			}
			else {
				Element PhysicalDriveElement = createElement(document, sElementName, parentElement);
				ArrayList arrElementProperties = createPhysicalDriveList(isDiffdata, bSERVICEDESK_ODENABLED);
				document = createElementJSON(document, sElementName, PhysicalDriveElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
			}
		}
		return document;
	}

	private ArrayList createPhysicalDriveList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			// Both lists read the same two properties; only the key names differ.
			addPropstoArraylist(hm, arrElementProperties, "DRIVENAME_PK", "3302", null, null, "33");
			addPropstoArraylist(hm, arrElementProperties, "DESCRIPTION", "3301", null, null, "33");
		} else {
			addPropstoArraylist(hm,arrElementProperties, "Name", "3302", null, null, "33");
			addPropstoArraylist(hm,arrElementProperties, "Description", "3301", null, null, "33");
		}
		return arrElementProperties;
	}

	private Document createKeyBoardElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "KeyBoard";
		// Keyboards use getFinalIterationClassIDIndex and no numbering, so each KeyBoard element
		// goes straight under the parent without a wrapper.
		List elementIndexes=SDPWMIDataHandler.getFinalIterationClassIDIndex(wmidataDO,5);
		boolean addUnderScore = false;
		ArrayList arrElementProperties = createKeyBoardList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document, sElementName, parentElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);
		return document;
	}

	private Document createKeyBoardElement(Document document ,Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "KeyBoard";
		int noOfElements = getJSONElementCount(invJSON, 5, isDiffData);
		if(noOfElements!=0){
			boolean addUnderScore = false;
			ArrayList arrElementProperties = createKeyBoardList(isDiffData,bSERVICEDESK_ODENABLED);
			// The JSON shapes match the other sections: KeyboardInfo groups for SDPOD diff data, a
			// KeyBoard wrapper for other diff data, and unnumbered KeyBoard elements for full
			// data.
			if(isDiffData) {
				if(bSERVICEDESK_ODENABLED) {
					document = createElementJSON(document, "KeyboardInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
				} else {
					Element keyboardElement = createElement(document,sElementName,parentElement);
					document = createElementJSON(document,sElementName,keyboardElement,arrElementProperties,noOfElements,invJSON,addUnderScore, isDiffData);
				}
			}
			else {
				document = createElementJSON(document, sElementName, parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
			}
		}
		return document;
	}

	private ArrayList createKeyBoardList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		String keyboardClassId = String.valueOf(5);
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			addPropstoArraylist(hm, arrElementProperties, "KEYBOARDTYPE_PK", "501", null, null, keyboardClassId);
		} else {
			addPropstoArraylist(hm,arrElementProperties, "Name", "501", null, null, keyboardClassId);
		}
		return arrElementProperties;
	}

	private Document createMouseElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "Mouse";
		// Mice follow the keyboard pattern; they are read from class 8 and written without
		// numbering or wrapper.
		List elementIndexes=SDPWMIDataHandler.getFinalIterationClassIDIndex(wmidataDO,8);
		boolean addUnderScore = false;
		ArrayList arrElementProperties = createMouseList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document, sElementName, parentElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);
		return document;
	}

	private Document createMouseElement(Document document ,Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "Mouse";
		int noOfElements = getJSONElementCount(invJSON, 8, isDiffData);
		if(noOfElements!=0){
			boolean addUnderScore = false;
			ArrayList arrElementProperties = createMouseList(isDiffData,bSERVICEDESK_ODENABLED);
			// Same three shapes as the keyboard: MouseInfo groups, a Mouse wrapper with Mouse
			// groups, or plain Mouse elements.
			if(isDiffData) {
				if(bSERVICEDESK_ODENABLED) {
					document = createElementJSON(document, "MouseInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
				} else {
					Element mouseElement = createElement(document,sElementName,parentElement);
					document = createElementJSON(document,sElementName,mouseElement,arrElementProperties,noOfElements,invJSON,addUnderScore, isDiffData);
				}
			}
			else {
				document = createElementJSON(document, sElementName, parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
			}
		}
		return document;
	}

	private ArrayList createMouseList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		String mouseClassId = String.valueOf(8);
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			addPropstoArraylist(hm, arrElementProperties, "MOUSETYPE_PK", "801", null, null, mouseClassId);
			addPropstoArraylist(hm, arrElementProperties, "MOUSEBUTTONS", "802", null, null, mouseClassId);
			addPropstoArraylist(hm, arrElementProperties, "MOUSEMANUFACTURER", "804", null, null, mouseClassId);
		} else {
			addPropstoArraylist(hm,arrElementProperties, "Name", "801", null, null, mouseClassId);
			addPropstoArraylist(hm,arrElementProperties, "ButtonsCount", "802", null, null, mouseClassId);
			addPropstoArraylist(hm,arrElementProperties, "Manufacturer", "804", null, null, mouseClassId);
		}
		return arrElementProperties;	
	}

	private Document createMonitorElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = createMonitorList(false, bSERVICEDESK_ODENABLED);
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO,17);
		boolean addUnderScore = true;
		// Under SDPOD the wrapper is named Monitors; otherwise it is Monitor. In both cases it
		// holds Monitor_1, Monitor_2 and so on.
		String sElementName = !bSERVICEDESK_ODENABLED ? "Monitor":"Monitors";
		Element monitorElement = createElement(document,sElementName,parentElement);
		String innerMonitorElementName = "Monitor";
		document = createElement(document,innerMonitorElementName,monitorElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

	private Document createMonitorElement(Document document ,Element parentElement,JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "Monitor";
		int noOfElements = getJSONElementCount(invJSON, 17, isDiffdata);
		// Outside SDPOD every case uses a Monitor wrapper with Monitor children, for diff and full
		// data alike.
		if(!bSERVICEDESK_ODENABLED) {
			boolean addUnderScore = true;
			if(noOfElements!=0){
				ArrayList arrElementProperties = createMonitorList(isDiffdata,bSERVICEDESK_ODENABLED);
				Element monitorElement = createElement(document,sElementName,parentElement);
				if(isDiffdata)
					document = createElementJSON(document,sElementName,monitorElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffdata);
				else
					document = createElementJSON(document,sElementName,monitorElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffdata);
			}
		} else {
			boolean addUnderScore = true;
			if(noOfElements!=0){
				ArrayList arrElementProperties = createMonitorList(isDiffdata,bSERVICEDESK_ODENABLED);
				// Diff data under SDPOD writes MonitorInfo groups directly. SDPOD full data uses a
				// Monitors wrapper with numbered Monitor elements, matching the DataObject shape.
				if(isDiffdata) {
					addUnderScore = false;
					document = createElementJSON(document, "MonitorInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);

				} else {
					String monitorElementNameSDPOD = "Monitors";
					Element monitorElement = createElement(document, monitorElementNameSDPOD, parentElement);
					document = createElementJSON(document, sElementName, monitorElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
				}
			}
		}
		return document;
	}

	private ArrayList createMonitorList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		String monitorClassId = String.valueOf(17);
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			addPropstoArraylist(hm, arrElementProperties, "MONITORTYPE", "1702", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "MANUFACTURER", "1703", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "SERIALNUMBER_PK", "1711", null, null, monitorClassId);
		} else {
			// Name goes through removePNPDeviceIDNullEle, so monitors whose row has no PNP device
			// ID are dropped by the writers that act on a null result.
			addPropstoArraylist(hm, arrElementProperties, "Name", "1701", "removePNPDeviceIDNullEle", null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "MonitorType", "1702", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "Manufacturer", "1703", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "Height", "1704", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "Width", "1705", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "XPixels", "1708", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "YPixels", "1709", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "SerialNumber", "1711", null, null, monitorClassId);
		}
		return arrElementProperties;
	}

	private Document createNetworkElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "Network";
		// Network adapters come from class 22 and are numbered inside a Network wrapper.
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 22);
		boolean addUnderScore = true;
		Element NetworkElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createNetworkList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document,sElementName,NetworkElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

    private Document createNetworkElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{ //Network details
        String sElementName = "Network"; 
        int noOfElements = getJSONElementCount(invJSON,22,isDiffData);
        boolean addUnderScore = true;
        if(noOfElements != 0){
            // Diff data under SDPOD writes NetworkInfo groups without a wrapper.
            if(bSERVICEDESK_ODENABLED && isDiffData){
                ArrayList arrElementProperties = createNetworkList(isDiffData,bSERVICEDESK_ODENABLED);
                document = createElementJSON(document,"NetworkInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }else{
                Element NetworkElement= createElement(document,sElementName,parentElement);
                ArrayList arrElementProperties = createNetworkList(isDiffData,bSERVICEDESK_ODENABLED);
                document = createElementJSON(document,sElementName,NetworkElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }
        }
        return document;
    }

    private ArrayList createNetworkList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String networkClassId = String.valueOf(22);
        if(isDiffData && bSERVICEDESK_ODENABLED){
            // Multi-value address, gateway and mask fields are joined with hyphens by
            // changeDelimiter. NICNAME and DHCPSERVER are cut at the first space by
            // networkNameUtil, so "[00000002] Adapter" becomes " Adapter".
            addPropstoArraylist(hm,arrElementProperties,"IPADDRESS","2209","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"GATEWAY","2210","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"MACADDRESS_PK","2202",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"ISDHCP","2205",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"IPNETMASK","2212","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"NICNAME","2201","networkNameUtil",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DHCPSERVER","2208","networkNameUtil",null,networkClassId);
        }else{
            // In the readable-name list, the adapter name is cut at the first space, and the
            // address, gateway, DNS server and subnet fields are hyphen-joined; two servers "a, b"
            // become "a-b".
            addPropstoArraylist(hm,arrElementProperties,"Name","2201","networkNameUtil",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"Index","2214",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"MACAddress","2202",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DNSDomain","2203",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DNSHostName","2204",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DHCPEnabled","2205",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DHCPLeaseObtained","2216",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DHCPLeaseExpires","2217",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"IpAddress","2209","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"Gateway","2210","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DnsServer","2215","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"Subnet","2212","changeDelimiter",null,networkClassId);
        }
        return arrElementProperties;
    }

    private Document createSoundCardElement(Document document, Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){//SoundCard details
        String sElementName = "SoundCard";
        // Sound cards come from class 6 and, like keyboards, are written unnumbered without a
        // wrapper.
        List elementIndexes = SDPWMIDataHandler.getFinalIterationClassIDIndex(wmidataDO, 6);
        boolean addUnderScore = false;
        ArrayList arrElementProperties = createSoundCardList(false,bSERVICEDESK_ODENABLED);
        document = createElement(document,sElementName,parentElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        return document;
    }

    private Document createSoundCardElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{//SoundCard details
        String sElementName = "SoundCard";
        int noOfElements = getJSONElementCount(invJSON,6,isDiffData);
        boolean addUnderScore = false;
        if(noOfElements != 0){
            ArrayList arrElementProperties = createSoundCardList(isDiffData,bSERVICEDESK_ODENABLED);
            // Three shapes again: SoundCardInfo groups, a SoundCard wrapper with groups, or plain
            // SoundCard elements.
            if(isDiffData){
                if(bSERVICEDESK_ODENABLED){
                    document = createElementJSON(document,"SoundCardInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                }else{
                    Element soundElement = createElement(document,sElementName,parentElement);
                    document = createElementJSON(document,sElementName,soundElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                }
            }else{
                document = createElementJSON(document,sElementName,parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }
        }
        return document;
    }

    private ArrayList createSoundCardList(boolean isDiffdata, boolean bSERVICEDESK_ODENABLED){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String soundCardClassId = String.valueOf(6);
        // SDPOD diff data sends only the card name; the other lists add the manufacturer.
        if(isDiffdata && bSERVICEDESK_ODENABLED){
            addPropstoArraylist(hm, arrElementProperties,"SOUNDCARDNAME_PK","601",null,null,soundCardClassId);
        }else{
            addPropstoArraylist(hm, arrElementProperties,"SoundCardName","601",null,null,soundCardClassId);
            addPropstoArraylist(hm, arrElementProperties,"SoundCardManufacturer","602",null,null,soundCardClassId);
        }
        return arrElementProperties;
    }

    private Document createVideoCardElement(Document document, Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){ //VideoCard details
        String sElementName = "VideoCard";
        // Video cards come from class 7 and are numbered inside a VideoCard wrapper.
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 7);
        boolean addUnderScore = true;
        Element VideoCardElement = createElement(document,sElementName,parentElement);
        ArrayList arrElementProperties = createVideoCardList(false,bSERVICEDESK_ODENABLED);
        document = createElement(document,sElementName,VideoCardElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        return document;
    }

    private Document createVideoCardElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{ //VideoCard details
        String sElementName = "VideoCard";
        int noOfElements = getJSONElementCount(invJSON,7,isDiffData);
        boolean addUnderScore = true;
        if(noOfElements != 0){
            // Diff data under SDPOD writes MultiMediaInfo groups without a wrapper.
            if(bSERVICEDESK_ODENABLED && isDiffData){
                ArrayList arrElementProperties = createVideoCardList(isDiffData,bSERVICEDESK_ODENABLED);
                document = createElementJSON(document,"MultiMediaInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }else{
                Element VideoCardElement = createElement(document,sElementName,parentElement);
                ArrayList arrElementProperties = createVideoCardList(isDiffData,bSERVICEDESK_ODENABLED);
                document = createElementJSON(document,sElementName,VideoCardElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }
        }
        return document;
    }

    private ArrayList createVideoCardList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String videoCardClassId = String.valueOf(7);
        if(isDiffData && bSERVICEDESK_ODENABLED){
            addPropstoArraylist(hm,arrElementProperties,"VIDOECARDNAME_PK","701",null,null,videoCardClassId);
            addPropstoArraylist(hm,arrElementProperties,"VIDOECARDCHIPSET","710",null,null,videoCardClassId);
            addPropstoArraylist(hm,arrElementProperties,"VIDEOCARDMEMORY","703",null,null,videoCardClassId);
        }else{
            addPropstoArraylist(hm,arrElementProperties,"VideoCardName","701",null,null,videoCardClassId);
            addPropstoArraylist(hm,arrElementProperties,"VideoCardChipset","710",null,null,videoCardClassId);
            addPropstoArraylist(hm,arrElementProperties,"VideoCardMemory","703",null,null,videoCardClassId);
        }
        return arrElementProperties;
    }

    private Document createSerialPortElement(Document document, Element parentElement, DataObject wmidataDO){//SerialPort/Port details 
        String sElementName="SerialPort";
        // Serial ports come from class 16 and are numbered inside a SerialPort wrapper. The
        // DataObject path has no SDPOD variant for them.
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 16);
        boolean addUnderScore = true;
        Element SerialPortElement = createElement(document,sElementName,parentElement);
        ArrayList arrElementProperties = createSerialPortList();
        document = createElement(document,sElementName,SerialPortElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        return document;
    }

    private Document createSerialPortElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{//SerialPort/Port details 
        String sElementName="SerialPort";
        int noOfElements = getJSONElementCount(invJSON,16,isDiffData);
        boolean addUnderScore = true;
        if(noOfElements != 0){
            if(bSERVICEDESK_ODENABLED && isDiffData){
                ArrayList arrElementProperties = createSerialPortList();
                document = createElementJSON(document,"SerialPortInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }else{
                Element SerialPortElement = createElement(document,sElementName,parentElement);
                ArrayList arrElementProperties = createSerialPortList();
                document = createElementJSON(document,sElementName,SerialPortElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }
        }else{
            // Unlike most sections, a missing or empty class still leaves an empty SerialPort
            // element in the output.
            createElement(document,sElementName,parentElement);
        }
        return document;
    }

    private Document createPortElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{//SerialPort/Port details 
        // Counts both port classes. If either count is non-zero, PortInfo groups are written from
        // one combined list.
        int noOfElements = getJSONElementCount(invJSON,16,isDiffData);
        int noOfElementsforParallelPort = getJSONElementCount(invJSON,34,isDiffData);
        boolean addUnderScore = true;
        if((noOfElements != 0) || (noOfElementsforParallelPort != 0)){
               ArrayList arrElementProperties = createPortList(noOfElements,noOfElementsforParallelPort);
               // The diff writer reads the class from the first list entry only. When serial
               // changes exist, class 16 is read and the parallel entries are looked up inside
               // those same serial records; with only parallel changes, class 34 is read.
               document = createElementJSON(document,"PortInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
        }
        return document;
        
    }

    private ArrayList createPortList(int noOfElements, int noOfElementsforParallelPort){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        // Serial entries come first when present, and that decides the class the diff writer
        // reads. Both classes use the same PORTNAME_PK and PORTSTATUS keys.
        if(noOfElements != 0){
            String serialPortClassId = String.valueOf(16);
            addPropstoArraylist(hm,arrElementProperties,"PORTNAME_PK","1601",null,null,serialPortClassId);
            addPropstoArraylist(hm,arrElementProperties,"PORTSTATUS","1605",null,null,serialPortClassId);
        }if(noOfElementsforParallelPort != 0){
            String parallelPortClassId = String.valueOf(34);
            addPropstoArraylist(hm,arrElementProperties,"PORTNAME_PK","3401",null,null,parallelPortClassId);
            addPropstoArraylist(hm,arrElementProperties,"PORTSTATUS","3403",null,null,parallelPortClassId);
        }
        return arrElementProperties;
    }

    private ArrayList createSerialPortList(){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String serialPortClassId = String.valueOf(16);
        addPropstoArraylist(hm,arrElementProperties,"Name","1601",null,null,serialPortClassId);
        addPropstoArraylist(hm,arrElementProperties,"BaudRate","1604",null,null,serialPortClassId);
        addPropstoArraylist(hm,arrElementProperties,"Status","1605",null,null,serialPortClassId);
        return arrElementProperties;
    }

    private Document createParallelPortElement(Document document, Element parentElement, DataObject wmidataDO){
        String sElementName = "ParallelPort";
        // Parallel ports come from class 34 and are numbered inside a ParallelPort wrapper.
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 34);
        boolean addUnderScore = true;
        Element ParallelPortElement = createElement(document,sElementName,parentElement);
        ArrayList arrElementProperties = createParallelPortList();
        document = createElement(document,sElementName,ParallelPortElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        return document;
    }

    private Document createParallelPortElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{
        String sElementName = "ParallelPort";
        int noOfElements = getJSONElementCount(invJSON,34,isDiffData);
        boolean addUnderScore = true;
        if(noOfElements != 0){
            if(bSERVICEDESK_ODENABLED && isDiffData){
                ArrayList arrElementProperties = createParallelPortList();
                document = createElementJSON(document,"ParallelPortInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }else{
                Element ParallelPortElement = createElement(document,sElementName,parentElement);
                ArrayList arrElementProperties = createParallelPortList();
                document = createElementJSON(document,sElementName,ParallelPortElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }
        }else{
            // As with serial ports, an empty ParallelPort element remains when the class is
            // absent.
            createElement(document,sElementName,parentElement);
        }
        return document;
    }

    private ArrayList createParallelPortList(){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String parallelPortClassId = String.valueOf(34);
        addPropstoArraylist(hm,arrElementProperties,"Name","3401",null,null,parallelPortClassId);
        addPropstoArraylist(hm,arrElementProperties,"Status","3403",null,null,parallelPortClassId);
        return arrElementProperties;
    }

    private Document createUSBElement(Document document, Element parentElement, DataObject wmidataDO){//USB details
        String sElementName = "USB";
        // USB devices come from class 14 and always use the readable list, because isDiffData is
        // passed as false.
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 14);
        boolean addUnderScore = true;
        Element USBElement = createElement(document,sElementName,parentElement);
        ArrayList arrElementProperties = createUSBList(false);
        document = createElement(document,sElementName,USBElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        return document;
    }

    private Document createUSBElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{//USB details
        String sElementName = "USB";
        int noOfElements = getJSONElementCount(invJSON,14,isDiffData);
        boolean addUnderScore = true;
        if(noOfElements != 0){
            if(bSERVICEDESK_ODENABLED && isDiffData){
                ArrayList arrElementProperties = createUSBList(isDiffData);
                document = createElementJSON(document,"UsbInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }else{
                Element USBElement = createElement(document,sElementName,parentElement);
                ArrayList arrElementProperties = createUSBList(isDiffData);
                document = createElementJSON(document,sElementName,USBElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }
        }
        return document;
    }

    private ArrayList createUSBList(boolean isDiffData){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String USBClassId = String.valueOf(14);
        // Reads the SDPOD flag itself instead of taking it as a parameter, so its key names always
        // follow the current mode.
        boolean bSERVICEDESK_ODENABLED =SolutionUtil.getInstance().isSDPODIntegrationMode();
        if(isDiffData && bSERVICEDESK_ODENABLED){
            addPropstoArraylist(hm,arrElementProperties,"USBNAME_PK","1401",null,null,USBClassId);
            addPropstoArraylist(hm,arrElementProperties,"MANUFACTURER","1402",null,null,USBClassId);
        }else{
            addPropstoArraylist(hm,arrElementProperties,"Name","1401",null,null,USBClassId);
            addPropstoArraylist(hm,arrElementProperties,"Manufacturer","1402",null,null,USBClassId);
        }
        return arrElementProperties;
    }

    private Document createPrinterElement(Document document, Element parentElement, DataObject wmidataDO){ //Printer details.
        String sElementName = "Printer";
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 25);
        boolean addUnderScore = true;
        Element PrinterElement = createElement(document,sElementName,parentElement);
        ArrayList arrElementProperties = createPrinterList(false);
        // Only OS type 1 uses the SID-filtering printer writer; other systems write every printer
        // row.
        int osPlatform = InvDBUtil.getOSTypeForComputerTable(wmidataDO);
        // OS type 1 is Windows
        Boolean isWindows=osPlatform == 1;
        if(isWindows){
            document = createPrinterElement(document,sElementName,PrinterElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        }else{
            document = createElement(document,sElementName,PrinterElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        }
        return document;
    }

    /**
     * Used when the OS type is not 1. Every entry of the class 25 array is written through the
     * generic writer, and no SID filtering applies.
     */
    private Document createPrinterElementNonWindows(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{
        String sElementName = "Printer";
        int noOfElements = getJSONElementCount(invJSON,25,isDiffData);
        if(noOfElements != 0){
            boolean addUnderScore = true;
            if(bSERVICEDESK_ODENABLED && isDiffData){
                ArrayList arrElementProperties = createPrinterList(isDiffData);
                document = createElementJSON(document,"PrinterInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }else{
                Element PrinterElement = createElement(document,sElementName,parentElement);
                ArrayList arrElementProperties = createPrinterList(isDiffData);
                document = createElementJSON(document,sElementName,PrinterElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }
        }
        return document;
    }

    private Document createPrinterElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{ //Printer details.
        try{
            String sElementName = "Printer";
            // For OS type 1, class 25 is keyed by SID. For full data the count is the length of
            // the system SID array; for diff data it is the first non-empty SID array among added,
            // updated and deleted changes.
            int noOfElements = getJSONIndexForInstalledSoftware(invJSON,25,isDiffData);
            if(noOfElements != 0){
                boolean addUnderScore = true;
                if(bSERVICEDESK_ODENABLED && isDiffData){
                    ArrayList arrElementProperties = createPrinterList(isDiffData);
                    document = createElementJSON(document,"PrinterInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                }else{
                    Element PrinterElement = createElement(document,sElementName,parentElement);
                    ArrayList arrElementProperties = createPrinterList(isDiffData);
                    if(isDiffData){
                        document = createElementJSON(document,sElementName,PrinterElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                    }else{
                        // Full data outside SDPOD diff goes through createElementJSONPrinter,
                        // which reads printers from the system SID array only.
                        document = createElementJSONPrinter(document,sElementName,PrinterElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                    }
                }
            }
        }catch(Exception ex){
            // Failures are logged, and the document is returned with whatever printer elements
            // were already added.
            logger.log(Level.SEVERE, "Exception while forming the printer element data xml for servicedesk p", ex);
        }
        return document;
    }

	private ArrayList createPrinterList(boolean isDiffData)
	{
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm=null;
		String printerClassId = String.valueOf(25);
		boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
		if(isDiffData && bSERVICEDESK_ODENABLED){
			addPropstoArraylist(hm, arrElementProperties, "PRINTERNAME_PK","2501", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "PRINTERMODEL","2502", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "PRINTERLOCATION","2506", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "ISDEFAULTPRINTER","2513", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "PRINTERTYPE","2515", null, null, printerClassId);
			// The server name entry is built by hand so it can carry IfNULLRemoveAttribute, which
			// leaves the attribute out whenever the value is blank.
			hm = new HashMap();
			hm.put("ElementName", "SERVERNAME");
			hm.put("PropertyID","2510");
			hm.put("IfNULLRemoveAttribute", "true");
			arrElementProperties.add(hm);
		} else {
			addPropstoArraylist(hm, arrElementProperties, "Name","2501", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "Model","2502", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "Default","2513", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "Network","2515", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "Local","2516", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "PortName","2503", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "Location","2506", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "Comment","2514", null, null, printerClassId);
			hm = new HashMap();
			hm.put("ElementName", "ServerName");
			hm.put("PropertyID","2510");
			hm.put("IfNULLRemoveAttribute", "true");
			// The readable-name form also gets ClassID 25. The JSON writers parse ClassID for
			// every entry, and the DataObject printer writer uses it for its SID test.
			hm.put("ClassID", printerClassId);
			arrElementProperties.add(hm);
		}
		return arrElementProperties;
	}

	private Document createHotFixElement(Document document,Element parentElement, DataObject wmidataDO)
	{
		
		String sElementName = "HotFix";
		// Hot fixes come from class 35 and are numbered inside a HotFix wrapper.
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 35);
		boolean addUnderScore=true;
		
		Element HotFixElement = createElement(document,sElementName,parentElement);
		
		ArrayList arrElementProperties = createHotFixList(false);
		if(arrElementProperties.size()>0)
		{			
			document = createElement(document,sElementName,HotFixElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		}
				
		return document;
		
	}

	private Document createUserElement(Document document,Element parentElement, DataObject wmidataDO)
	{
		
		String sElementName = "UsersAccount";
		// User accounts come from class 29 and become numbered UsersAccount elements inside a
		// UsersAccount wrapper.
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 29);
		boolean addUnderScore=true;
		
		Element HotFixElement = createElement(document,sElementName,parentElement);
		
		ArrayList arrElementProperties = createUserList();
		document = createElement(document,sElementName,HotFixElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);

		return document;
		
	}

	private Document createUserElement(Document document,Element parentElement, JSONObject invJSON,boolean isDiffData) throws Exception
	{
		
		String sElementName = "UsersAccount";
		// Nothing is written when the user class is missing or empty.
		int iNoOfElements = getJSONElementCount(invJSON,29,isDiffData);
		boolean addUnderScore=true;
		if(iNoOfElements != 0){
			Element HotFixElement = createElement(document,sElementName,parentElement);
			
			ArrayList arrElementProperties = createUserList();
			document = createElementJSON(document,sElementName,HotFixElement,arrElementProperties,iNoOfElements,invJSON,addUnderScore,isDiffData);
		}	
		return document;
		
	}

	private Document createHotFixElement(Document document,Element parentElement, JSONObject invJSON,boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception
	{
		
		String sElementName = "HotFix";
		int iNoOfElements = getJSONElementCount(invJSON,35,isDiffData);
		if(iNoOfElements != 0){
			boolean addUnderScore=true;	
			// Diff data under SDPOD uses HotFixList groups without a wrapper.
			if(bSERVICEDESK_ODENABLED && isDiffData){
				ArrayList arrElementProperties = createHotFixList(isDiffData);
				if(arrElementProperties.size()>0)
				{			
					document = createElementJSON(document,"HotFixList",parentElement,arrElementProperties,iNoOfElements,invJSON,addUnderScore, isDiffData);
				}
			}else{
				Element HotFixElement = createElement(document,sElementName,parentElement);
				ArrayList arrElementProperties = createHotFixList(isDiffData);
				document = createElementJSON(document,sElementName,HotFixElement,arrElementProperties,iNoOfElements,invJSON,addUnderScore, isDiffData);
			}
		}		
		return document;
		
	}

	private ArrayList createHotFixList(boolean isDiffdata)
	{
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm=null;
		String hotFixClassId = "35";
		boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
		if(isDiffdata && bSERVICEDESK_ODENABLED){
			addPropstoArraylist(hm, arrElementProperties, "HOTFIXID_PK","3501", null, null, hotFixClassId);
			addPropstoArraylist(hm, arrElementProperties, "INSTALLEDBY","3502", null, null, hotFixClassId);
			addPropstoArraylist(hm, arrElementProperties, "INSTALLEDON","3503", null, null, hotFixClassId);
			addPropstoArraylist(hm, arrElementProperties, "DESCRIPTION","3504", null, null, hotFixClassId);
		} else {
			addPropstoArraylist(hm, arrElementProperties, "HotFixID","3501", null, null, hotFixClassId);
			addPropstoArraylist(hm, arrElementProperties, "InstalledBy","3502", null, null, hotFixClassId);
			addPropstoArraylist(hm, arrElementProperties, "InstalledOn","3503", null, null, hotFixClassId);
			addPropstoArraylist(hm, arrElementProperties, "Description","3504", null, null, hotFixClassId);
		}
		return arrElementProperties;
	}

	private ArrayList createUserList()
	{
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm=null;
		String userClassId = "29";
		addPropstoArraylist(hm, arrElementProperties, "Name","2902", null, null, userClassId);
		
		addPropstoArraylist(hm, arrElementProperties, "Domain","2905", null, null, userClassId);
		
		addPropstoArraylist(hm, arrElementProperties, "FullName","2906", null, null, userClassId);
		
		addPropstoArraylist(hm, arrElementProperties, "Status","2915", null, null, userClassId);
		
		addPropstoArraylist(hm, arrElementProperties, "LocalAccount","2907", null, null, userClassId);
		
		addPropstoArraylist(hm, arrElementProperties, "Description","2903", null, null, userClassId);
		
		addPropstoArraylist(hm, arrElementProperties, "SID","2913", null, null, userClassId);

		
		return arrElementProperties;
	}

	private Document createInstalledProgramsListElement(Document document,
	        Element parentElement,
	        DataObject wmidataDO,
	        HashMap repeatedOSProperties) {
		String sElementName = "InstalledProgramsList";		
		// PROPERTY_VALUE of the repeated OS data names, as text, a software row index to exclude.
		String repeatedOSPropertyValue = (String)repeatedOSProperties.get("PROPERTY_VALUE");
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 18);
		// excludeMetroApp filters the class 18 index list before anything is written.
		elementIndexes = SDPWMIDataHandler.excludeMetroApp(wmidataDO, elementIndexes);
		
		if(repeatedOSPropertyValue != null)
		{
			// new Integer removes that row by value. Non-numeric text throws, which aborts the
			// whole document in contentForSDPXML.
			elementIndexes.remove(new Integer(repeatedOSPropertyValue.trim()));
		}
		
		boolean addUnderScore=true;
							
		Element InstalledProgramsListElement = createElement(document,sElementName,parentElement);
				
		ArrayList arrElementProperties = createInstalledProgramsList(false);
		
		SolutionUtil.getInstance().isSDPODIntegrationMode();
		// Each remaining row becomes Software_n inside InstalledProgramsList. Blank-named rows are
		// dropped through removeSoftwareNameNullEle.
		document = createElement(document,"Software",InstalledProgramsListElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		
		return document;
		
	}

	/**
	 * Appends ScanAgentInfo with a fixed Agent value. MachineID is added only outside SDPOD, and
	 * each scan time and the job ID only when non-null. resourceID must be non-null whenever
	 * MachineID is written.
	 */
	private Document createAgent(Document document, Element parentElement, Long resourceID, boolean bSERVICEDESK_ODENABLED, String previousScanTime, String currentScanTime, String auditID){
		String sElementName = "ScanAgentInfo";
		Element element = document.createElement(sElementName);
		element.setAttribute("Agent", "DC Agent");
		if(!bSERVICEDESK_ODENABLED) {
			element.setAttribute("MachineID", resourceID.toString());
		}
		if(previousScanTime!=null){
			element.setAttribute("previousScanTime",previousScanTime);
		}
		if(currentScanTime!=null){
			element.setAttribute("currentScanTime",currentScanTime);
		}
		if(auditID!=null){
			element.setAttribute("jobId",auditID);
		}
		
		parentElement.appendChild(element);
		return document;
	}

	/**
	 * Creates the DocRoot element but does not append it; callers add it to the document
	 * themselves. Under SDPOD it carries a Source attribute. A failure while reading the source is
	 * logged, and the root is returned without that attribute.
	 */
	private Element createRoot(Document dom, boolean bSERVICEDESK_ODENABLED)
	{
		String sElementName = "DocRoot";
		Element element = dom.createElement(sElementName);
		try{
			if(bSERVICEDESK_ODENABLED){
			element.setAttribute("Source", SolutionUtil.getInstance().getECSource());
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while forming the full data xml for servicedesk p", e);
		}
		return element;
	}

	/**
	 * Builds the Diff_Data root for SDPOD diff data from the resource's InvComputer rows. Every
	 * row rewrites the same attributes, so the last row wins, and no row at all leaves the element
	 * bare. Errors are logged, and the element is still returned.
	 */
	private Element createNode(Document dom, String compName, Long resourceID, Long remoteOfficeID)
	{
		String sElementName = "Diff_Data";
		Element element = dom.createElement(sElementName);
		try{
			Criteria crit = new Criteria(Column.getColumn("InvComputer","COMPUTER_ID"),resourceID,0);
			DataObject dataObject = DataAccess.get("InvComputer",crit);		
			if(dataObject != null && !dataObject.isEmpty())
			{		
				Iterator iter = dataObject.getRows("InvComputer");			
				while (iter.hasNext()) 
				{
					Row computerRow = (Row)iter.next();
					String serviceTag = (String)computerRow.get("SERVICETAG");
					String intsanceID =  SolutionUtil.getInstance().getECInstanceID();
					element.setAttribute("name", compName);
					element.setAttribute("serviceTag", serviceTag);
					element.setAttribute("ResourceID", String.valueOf(resourceID));
					element.setAttribute("InstanceID", intsanceID );
					// A computer in no branch produces the text "null" here, as in createElement.
					element.setAttribute("RemoteOfficeID", String.valueOf(getBranchOfficeID(resourceID.longValue())));
					element.setAttribute("Source", SolutionUtil.getInstance().getECSource());
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while forming the diff data xml for servicedesk p", e);
		}
		return element;
	}

	private Document createInstalledProgramsListElement(Document document,
	        Element parentElement,
	        JSONObject invJSON,
	        boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception {
		String sElementName = "InstalledProgramsList";
		boolean addUnderScore=true;
		// Counts software by the system SID array for full data, or by the first non-empty SID
		// array for diff data. Zero means no InstalledProgramsList at all.
		int noOfElements = getJSONIndexForInstalledSoftware(invJSON, 18,isDiffData);
		if(noOfElements != 0){
			ArrayList arrElementProperties;
			arrElementProperties = createInstalledProgramsList(isDiffData);
			// Diff data under SDPOD writes SoftwareList groups straight under the parent. Other
			// diff data writes installedProgramList groups in an InstalledProgramsList wrapper,
			// and full data writes numbered Software elements in that wrapper.
			if(isDiffData) {
				if(bSERVICEDESK_ODENABLED) {
					document = createElementJSON(document,"SoftwareList",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
				} else {
					Element InstalledProgramsListElement = createElement(document,sElementName,parentElement);
					document = createElementJSON(document,"installedProgramList",InstalledProgramsListElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
				}
			} else {
				Element InstalledProgramsListElement = createElement(document,sElementName,parentElement);
				document = createElementJSON(document,"Software",InstalledProgramsListElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
			}
		}		
		return document;
		
	}

	private ArrayList createInstalledProgramsList(boolean isDiffdata)
	{
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm=null;
		String softwareClassId = String.valueOf(18);
		boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
		
		// SDPOD trims vendor and location to 95 characters when over 100, and versions to 28 when
		// over 30; other modes send them as read. Every variant drops software without a name.
		if(bSERVICEDESK_ODENABLED && isDiffdata){
			addPropstoArraylist(hm, arrElementProperties, "SOFTWARENAME_PK","1801", "removeSoftwareNameNullEle", null, softwareClassId);
			addPropstoArraylist(hm, arrElementProperties, "USAGE","1806", null, null, softwareClassId);
			addPropstoArraylist(hm, arrElementProperties, "KEY","1811", null, null, softwareClassId);
			addPropstoArraylist(hm, arrElementProperties, "FILEVERSION","1802", "versionTrimUtil", null, softwareClassId);
			addPropstoArraylist(hm, arrElementProperties, "VENDOR","1803", "stringTrimUtil", null, softwareClassId);
			addPropstoArraylist(hm, arrElementProperties, "LOCATION","1812", "stringTrimUtil", null, softwareClassId);			
		}else {
			addPropstoArraylist(hm, arrElementProperties, "Name","1801", "removeSoftwareNameNullEle", null, softwareClassId);
			addPropstoArraylist(hm, arrElementProperties, "Usage","1806", null, null, softwareClassId);
			addPropstoArraylist(hm, arrElementProperties, "Key","1811", null, null, softwareClassId);
			// InstallDate, property 1804, appears only in the readable-name list. The DataObject
			// writer and createDiffElement convert it from milliseconds to yyyyMMdd.
			addPropstoArraylist(hm, arrElementProperties, "InstallDate","1804", null, null, softwareClassId);
			if(bSERVICEDESK_ODENABLED){
				addPropstoArraylist(hm, arrElementProperties, "Version","1802", "versionTrimUtil", null, softwareClassId);
				addPropstoArraylist(hm, arrElementProperties, "Vendor","1803", "stringTrimUtil", null, softwareClassId);
				addPropstoArraylist(hm, arrElementProperties, "Location","1812", "stringTrimUtil", null, softwareClassId);
			}else {
				addPropstoArraylist(hm, arrElementProperties, "Version","1802", null, null, softwareClassId);
				addPropstoArraylist(hm, arrElementProperties, "Vendor","1803", null, null, softwareClassId);
				addPropstoArraylist(hm, arrElementProperties, "Location","1812", null, null, softwareClassId);
			}
		}
		
		return arrElementProperties;
	}

	private Document createMicrosoftOfficeKeysElement(Document document,Element parentElement, DataObject wmidataDO)
	{
		String sElementName = "MicrosoftOfficeKeys";
		String sSerachContent = "Microsoft Office";
		// Rows are chosen by getIndexesByContent with "1811" and written as numbered Key elements
		// by createMicroSoftElement, which keeps a row only if it has a product key or a product
		// ID.
		List elementIndexes = SDPWMIDataHandler.getIndexesByContent(wmidataDO, "1811");
		boolean addUnderScore=true;
		
		Element MicrosoftOfficeKeysElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createMicrosoftOfficeKeysList();
		document = createMicroSoftElement(document,"Key",MicrosoftOfficeKeysElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);

		return document;
		
	}

	private Document createMicrosoftOfficeKeysElement(Document document,Element parentElement, JSONObject invJSON,boolean isDiffData,boolean bSERVICEDESK_ODENABLED) throws Exception
	{
		String sElementName = "MicrosoftOfficeKeys";
		String searchElement = "Microsoft Office";
		boolean isSearchUsingKey = false;
		try{
			// Finds 0-based positions of system-SID software entries that have any property value
			// containing the search text.
			List noOfElements = getJSONIndexSearch(invJSON,18, searchElement,isSearchUsingKey);
			
			if(noOfElements.size() != 0){
				boolean addUnderScore=true;
				
				Element MicrosoftOfficeKeysElement = createElement(document,sElementName,parentElement);
				ArrayList arrElementProperties = createMicrosoftOfficeKeysList();
				// Diff data under SDPOD writes the Key elements directly under the parent, leaving
				// the MicrosoftOfficeKeys wrapper empty.
				if(bSERVICEDESK_ODENABLED && isDiffData) {
					document = createElementJSON(document,"Key",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore);
				} else {
					document = createElementJSON(document,"Key",MicrosoftOfficeKeysElement,arrElementProperties,noOfElements,invJSON,addUnderScore);
				}
			}
		}catch(Exception e){
			// Failures while searching or writing are logged, and the document is returned as it
			// stands.
			logger.log(Level.SEVERE,"Exception while searching microsoftOfficeKeys for SDP", e);
		}
		return document;
		
	}

	private ArrayList createMicrosoftOfficeKeysList()
	{
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm=null;
		String softwareClassId = String.valueOf(18);
		
		// createMicroSoftElement bases its keep decision on property 1807 and on the product ID
		// normaliser, so these three entries and that normaliser have to stay together.
		addPropstoArraylist(hm, arrElementProperties, "Key","1811", null, null, softwareClassId);
				
		addPropstoArraylist(hm, arrElementProperties, "ProductID","1810", "removeProductIDNullEle", null, softwareClassId);
		
		addPropstoArraylist(hm, arrElementProperties, "ProductKey","1807", null, null, softwareClassId);
		
		return arrElementProperties;
	}

	private Document createWindowsKeyElement(Document document,Element parentElement, DataObject wmidataDO)
	{

		String sElementName = "WindowsKey";
		// A single WindowsKey element that reads row 1 of the OS class.
		int iNoOfElements = 1;
		boolean addUnderScore=false;
		
		ArrayList arrElementProperties = createWindowsKeyList();
		document = createElement(document,sElementName,parentElement,arrElementProperties,iNoOfElements,wmidataDO,addUnderScore);
	
		
		return document;
		
	}

	private Document createWindowsKeyElement(Document document,Element parentElement, JSONObject invJSON,boolean isDiffData,boolean bSERVICEDESK_ODENABLED) throws Exception
	{
		String sElementName = "WindowsKey";
		int iNoOfElements = 1;
		boolean addUnderScore=false;
		Element windowskeyElement;
		ArrayList arrElementProperties = createWindowsKeyList();
		// Diff data always adds a WindowsKey wrapper. Under SDPOD the groups are placed beside it,
		// directly under the parent; otherwise they go inside it.
		if(isDiffData){
			windowskeyElement = createElement(document,sElementName,parentElement);
			if(bSERVICEDESK_ODENABLED){
				document = createElementJSON(document,sElementName,parentElement,arrElementProperties,iNoOfElements,invJSON,addUnderScore,isDiffData);
			} else {
				document = createElementJSON(document,sElementName,windowskeyElement,arrElementProperties,iNoOfElements,invJSON,addUnderScore,isDiffData);
			}
		} else{
			document = createElementJSON(document,sElementName,parentElement,arrElementProperties,iNoOfElements,invJSON,addUnderScore,isDiffData);
		}
		
	
		return document;
		
	}

	private ArrayList createWindowsKeyList()
	{
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm=null;
		String osClassId = String.valueOf(1);
		
		// ProductID reads property 109, the same property used for the OS SerialNumber.
		addPropstoArraylist(hm, arrElementProperties, "ProductID","109", null, null, osClassId);
		addPropstoArraylist(hm, arrElementProperties, "ProductKey","110", null, null, osClassId);
		
		return arrElementProperties;
	}

	private Document createComputerInfoElement(Document document,Element parentElement, DataObject wmidataDO)
	{
		String sElementName = "Computer";
		int iNoOfElements = 1;
		boolean addUnderScore=false;
		
		ArrayList arrElementProperties = createComputerInfoList();
		// Writes one Computer element whose name comes from property 2002, which createElement
		// replaces with the agent's COMPUTER_NAME.
		document = createElement(document,sElementName,parentElement,arrElementProperties,iNoOfElements,wmidataDO,addUnderScore);

		return document;
		
	}

	private Document createComputerInfoElement(Document document,Element parentElement, JSONObject invJSON,boolean isDiffdata) throws Exception
	{
		String sElementName = "Computer";
		boolean isSearchWithKey = true;
		// Finds the positions of class 20 entries that contain key 2002. The index-list writer
		// adds one to each position, so position 0 reads entry 1.
		List indexList = getJSONIndexSearch(invJSON,20,"2002",isSearchWithKey);
		boolean addUnderScore=false;
		
		ArrayList arrElementProperties = createComputerInfoList();
		document = createElementJSON(document,sElementName,parentElement,arrElementProperties,indexList,invJSON,addUnderScore);
	
		return document;
		
	}

	/**
	 * In the diff form the computer name comes from the caller, not from the JSON.
	 */
	private Document createComputerInfoElementForDiff(Document document,Element parentElement, JSONObject invJSON,String cmpName)
	{
		String sElementName = "Computer";
		
		Element element = document.createElement(sElementName);
		element.setAttribute("Name", cmpName);
		parentElement.appendChild(element);
		
		return document;
		
	}

    private ArrayList createComputerInfoList() {
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        addPropstoArraylist(hm, arrElementProperties, "Name", "2002", null, null, String.valueOf(20));
        return arrElementProperties;
    }

    private Document createOracleInfoElement(Document document, Element parentElement, DataObject wmidataDO) {
        String sElementName = "OracleInfo";
        // createElement already appended the new element, so this second appendChild only moves
        // the same node to the end of the parent. It appears once, and empty.
        Element OracleInfoElement = this.createElement(document, sElementName, parentElement);
        parentElement.appendChild(OracleInfoElement);
        return document;
    }

    private Document createOracleInfoElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData) {
        String sElementName = "OracleInfo";
        // As in the DataObject form, this writes one empty OracleInfo element; neither the JSON
        // nor the diff flag is read.
        Element OracleInfoElement = this.createElement(document, sElementName, parentElement);
        parentElement.appendChild(OracleInfoElement);
        return document;
    }

    /**
     * Builds the full-scan XML for a computer from its persisted data object. It fills
     * hsContentForPost with computername, servicetag, macaddress, ipaddress, domain, UNIQUE_VALUE,
     * OS_PLATFORM, resourceid, the account names and xmlcontent. On any exception it logs, writes
     * access log action 8, reports a failed post through SDPInvDataProcessor.postStatus, and
     * returns the map as far as it was filled.
     */
    public HashMap contentForSDPXML(DCQueueData qData, DataObject objDataObject, HashMap hsContentForPost) {
        String sourceMethod = "contentForSDPXML";
        String compName = "";
        Long custID = null;
        String sServiceTag = "";
        String sDomain = "";
        String domain = "";
        try {
            boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
            String sComputerName = (String)InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "COMPUTER_NAME");
            compName = sComputerName;
            // OS type 2 reads the service tag from property 109; other types read property 206.
            // Both come from WMI row 1.
            int osPlatform = InvDBUtil.getOSTypeForComputerTable(objDataObject);
            if (osPlatform == 2) {
                sServiceTag = SDPWMIDataHandler.getPropertyValueFromWMIData(objDataObject, 109, 1);
            }
            else {
                sServiceTag = SDPWMIDataHandler.getPropertyValueFromWMIData(objDataObject, 206, 1);
            }
            // Every adapter's MAC address is joined with "###" markers, while the IP address and
            // domain come from row 1 only.
            String sMacAddress = this.getMACAddress(objDataObject);
            String sIPAddress = SDPWMIDataHandler.getPropertyValueFromWMIData(objDataObject, 2209, 1);
            sDomain = SDPWMIDataHandler.getPropertyValueFromWMIData(objDataObject, 2004, 1);
            Row adres = objDataObject.getRow("Resource");
            domain = (String)adres.get("DOMAIN_NETBIOS_NAME");
            SyMLogger.debug(this.logger, this.sourceClass, sourceMethod, "Domain Name : " + domain);
            // A missing NetBIOS domain stops the build by throwing, so no XML is produced for that
            // computer.
            if (domain == null || domain.length() == 0) {
                throw new SyMException(1001, new Exception("Problem while getting domain name"));
            }
            // The resource ID is kept as text in the map and parsed again with Long.parseLong for
            // each later use; a non-numeric value ends in the catch.
            final String resourceID = (String)InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "RESOURCE_ID");
            hsContentForPost.put("resourceid", resourceID);
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(Long.parseLong(resourceID));
            custID = customerID;
            final String uniqueValue = (String)InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "UNIQUE_VALUE");
            hsContentForPost.put("computername", sComputerName);
            hsContentForPost.put("servicetag", sServiceTag);
            hsContentForPost.put("macaddress", sMacAddress);
            hsContentForPost.put("ipaddress", sIPAddress);
            hsContentForPost.put("domain", domain);
            hsContentForPost.put("UNIQUE_VALUE", uniqueValue);
            hsContentForPost.put("OS_PLATFORM", osPlatform);
            // The repeated OS data is used twice below: its INDEX removes an OS row, and its
            // PROPERTY_VALUE removes a software row.
            HashMap repeatedOSProperties = SDPWMIDataHandler.getRepeatedOSProperties(objDataObject);
            final DocumentBuilder db = XMLUtils.getDocumentBuilderInstance();
            Document dom = db.newDocument();
            // The root has to be appended before Node is created under it, because getNodeElement
            // then finds Node by searching from the document element.
            Element rootEle = this.createRoot(dom, bSERVICEDESK_ODENABLED);
            dom.appendChild(rootEle);
            dom = this.createNodeElement(dom, rootEle, objDataObject);
            Element nodeElement = this.getNodeElement(dom, "Node");
            final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // Only MSP setups store the customer name, while the branch name below is stored for
            // every setup.
            if (isMSP) {
                final String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(customerID);
                hsContentForPost.put("customername", customerName);
            }
            final Long branchId = WANHandler.getInstance().getBranchID(Long.valueOf(Long.parseLong(resourceID)));
            final String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);
            hsContentForPost.put("remoteofficename", branchOfficeName);
            final String opAppName = SolutionUtil.getInstance().getIntegrationParamsValue("ONPREM_APPNAME");
            // The on-premise app counts as MSP when its name contains "msp" or "MSP"; mixed case
            // such as "Msp" does not match.
            final boolean opMspAppIntegrated = opAppName != null && !opAppName.isEmpty() && (opAppName.contains("msp") || opAppName.contains("MSP"));
            if (opMspAppIntegrated) {
                // Sets customername from SDP_ACCOUNT_NAME and fills a missing remoteofficename
                // from the branch; the Account_Info list reads both.
                getOnPremAccountInfoDetails(hsContentForPost, Long.parseLong(resourceID));
            }
            if (isMSP || opMspAppIntegrated) {
                dom = this.createAccountInfoElement(dom, rootEle, objDataObject, hsContentForPost);
            }
            // Each call appends its section in turn, so the order of these calls is the element
            // order in the XML.
            dom = this.createScriptVersionElement(dom, nodeElement, objDataObject);
            Element hardwareElement = this.createElement(dom, "Hardware_Info", nodeElement);
            dom = this.createComputerElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED, Long.parseLong(resourceID));
            dom = this.createOperatingSystemElement(dom, hardwareElement, objDataObject, repeatedOSProperties, bSERVICEDESK_ODENABLED);
            dom = this.createCPUElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createMemoryModuleElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createHardDiskElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createLogicDriveElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createPhysicalDriveElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createKeyBoardElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createMouseElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createMonitorElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createNetworkElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createSoundCardElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createVideoCardElement(dom, hardwareElement, objDataObject, bSERVICEDESK_ODENABLED);
            dom = this.createSerialPortElement(dom, hardwareElement, objDataObject);
            dom = this.createParallelPortElement(dom, hardwareElement, objDataObject);
            dom = this.createUSBElement(dom, hardwareElement, objDataObject);
            dom = this.createPrinterElement(dom, hardwareElement, objDataObject);
            dom = this.createHotFixElement(dom, hardwareElement, objDataObject);
            // Outside SDPOD the document also gets user accounts, a motherboard and a
            // Security_Info section, and non-MSP setups get metered software.
            if (!bSERVICEDESK_ODENABLED) {
                dom = this.createUserElement(dom, hardwareElement, objDataObject);
            }
            // Resources_Info, with the warranty expiry date when one exists, is written in every
            // mode.
            dom = this.createResourceElement(dom, hardwareElement, objDataObject, Long.parseLong(resourceID));
            if (!bSERVICEDESK_ODENABLED) {
                dom = this.createMotherBoardElement(dom, hardwareElement, objDataObject);
                final Element securityInfoElement = this.createElement(dom, "Security_Info", nodeElement);
                dom = this.createBitLockerElement(dom, securityInfoElement, objDataObject);
                dom = this.createAntiVirusElement(dom, securityInfoElement, objDataObject);
            }
            Element SoftwareInfoElement = this.createElement(dom, "Software_Info", nodeElement);
            dom = this.createInstalledProgramsListElement(dom, SoftwareInfoElement, objDataObject, repeatedOSProperties);
            if (!bSERVICEDESK_ODENABLED && !isMSP) {
                dom = this.createMeteringSWElement(dom, SoftwareInfoElement, Long.parseLong(resourceID));
            }
            dom = this.createMicrosoftOfficeKeysElement(dom, SoftwareInfoElement, objDataObject);
            if (objDataObject != null && !bSERVICEDESK_ODENABLED) {
                // Virtual machines go under Software_Info, and only outside SDPOD.
                dom = this.createVirtualMachine(dom, SoftwareInfoElement, objDataObject, bSERVICEDESK_ODENABLED);
            }
            dom = this.createWindowsKeyElement(dom, SoftwareInfoElement, objDataObject);
            dom = this.createOracleInfoElement(dom, SoftwareInfoElement, objDataObject);
            // Outside SDPOD a Computer_Info section and the ScanAgentInfo element are added, and
            // the audit ID is also stored as auditId for the access log.
            if (!bSERVICEDESK_ODENABLED) {
                Element ComputerInfoElement = this.createElement(dom, "Computer_Info", nodeElement);
                dom = this.createComputerInfoElement(dom, ComputerInfoElement, objDataObject);
                final String currScanTime = (String)InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "currScanTime");
                final Object auditID = InvDataPopulator.getInstance().getAgentParamValue(objDataObject, "AUDIT_ID");
                if (auditID != null) {
                    hsContentForPost.put("auditId", (String)auditID);
                }
                // previousScanTime is passed as null, so only the current scan time appears in
                // ScanAgentInfo.
                dom = this.createAgent(dom, nodeElement, Long.parseLong(resourceID), bSERVICEDESK_ODENABLED, null, currScanTime, (String)auditID);
            }
            // The first child of the document is DocRoot, so the text covers DocRoot and
            // everything under it.
            final String sXMLContent = this.DocToString(dom.getFirstChild());
            SyMLogger.info(this.logger, this.sourceClass, sourceMethod, "##########  SDP XML Content ###########  {0}", hsContentForPost);
            hsContentForPost.put("xmlcontent", sXMLContent);
            SyMLogger.debug(this.logger, this.sourceClass, sourceMethod, "##########  SDP XML Content ########### {0}", sXMLContent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            final Boolean dataPostStatus = false;
            boolean isDiffdata = false;
            // Queue data type 3 marks diff data, which changes both the access-log data type and
            // the failure report.
            if (qData.queueDataType == 3) {
                isDiffdata = true;
            }
            final JSONObject scanDetails = new JSONObject();
            scanDetails.put("XML_PARSE_ERROR", (Object)ex.getMessage());
            // The asset name is "computer.domain", or "." when neither was stored. setSdpAccessLog
            // logs it under action 8 with the exception message as XML_PARSE_ERROR.
            getInstance().setSdpAccessLog(8, String.valueOf(hsContentForPost.getOrDefault("computername", "") + "." + String.valueOf(hsContentForPost.getOrDefault("domain", ""))), String.valueOf(hsContentForPost.getOrDefault("auditId", "")), (qData.queueDataType == 3) ? "DIFF_DATA" : "FULL_DATA", scanDetails.toString());
            SyMLogger.error(this.logger, this.sourceClass, sourceMethod, "Error in XML Creation ", ex);
            // Reports the failed post with whatever computer, domain and customer were known when
            // the exception happened.
            SDPInvDataProcessor.postStatus("Problem While Creating XML File", compName, domain, custID, dataPostStatus, isDiffdata, false, null);
        }
        return hsContentForPost;
    }

    private Document createBitLockerElement(final Document document, final Element parentElement, final DataObject wmidataDO) {
        final String sElementName = "BitLocker";
        // BitLocker volumes come from class 38 and are numbered inside a BitLocker wrapper. Their
        // property IDs are taken from InvSecurityConstants.
        final List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 38);
        final boolean addUnderScore = true;
        final Element bitLockerElement = this.createElement(document, sElementName, parentElement);
        final ArrayList bitLockerArrElementProperties = createBitLockerList();
        final Document document2 = this.createElement(document, sElementName, bitLockerElement, bitLockerArrElementProperties, elementIndexes, wmidataDO, addUnderScore);
        return document2;
    }

    private Document createBitLockerElement(Document document, final Element parentElement, final JSONObject invJSON, final boolean isDiffData) throws Exception {
        final String sElementName = "BitLocker";
        final int noOfElements = getJSONElementCount(invJSON, 38, isDiffData);
        final boolean addUnderScore = true;
        final ArrayList bitLockerArrElementProperties = createBitLockerList();
        // Nothing is written when the class is absent. For diff data, the BitLocker wrapper holds
        // the change groups.
        if (noOfElements != 0) {
            final Element bitLockerElement = this.createElement(document, sElementName, parentElement);
            document = this.createElementJSON(document, sElementName, bitLockerElement, bitLockerArrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
        }
        return document;
    }

    private ArrayList createBitLockerList() {
        final ArrayList arrElementProperties = new ArrayList();
        final HashMap hm = null;
        final String bitLockerClassId = String.valueOf(38);
        // Seven status properties per volume, all written as stored.
        addPropstoArraylist(hm, arrElementProperties, "LogicalDrive", InvSecurityConstants.LOGICAL_DRIVE_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "EncryptionMethod", InvSecurityConstants.ENCRYPTION_METHOD_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "EncryptionStatus", InvSecurityConstants.ENCRYPTION_STATUS_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "ProtectionStatus", InvSecurityConstants.BITLOCKER_PROTECTION_STATUS_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "LockStatus", InvSecurityConstants.LOCK_STATUS_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "VolumeType", InvSecurityConstants.VOLUME_TYPE_PROPERTY.toString(), null, null, bitLockerClassId);
        addPropstoArraylist(hm, arrElementProperties, "RecoveryKeyStatus", InvSecurityConstants.RECOVERY_KEY_STATUS_PROPERTY.toString(), null, null, bitLockerClassId);
        return arrElementProperties;
    }

    private Document createAntiVirusElement(final Document document, final Element parentElement, final DataObject wmidataDO) {
        final String sElementName = "AntiVirus";
        // Antivirus products come from class 39 and are numbered inside an AntiVirus wrapper.
        final List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 39);
        final boolean addUnderScore = true;
        final Element antiVirusElement = this.createElement(document, sElementName, parentElement);
        final ArrayList antiVirusArrElementProperties = createAntiVirusList();
        final Document document2 = this.createElement(document, sElementName, antiVirusElement, antiVirusArrElementProperties, elementIndexes, wmidataDO, addUnderScore);
        return document2;
    }

    private Document createAntiVirusElement(Document document, final Element parentElement, final JSONObject invJSON, final boolean isDiffData) throws Exception {
        final String sElementName = "AntiVirus";
        final int noOfElements = getJSONElementCount(invJSON, 39, isDiffData);
        final boolean addUnderScore = true;
        final ArrayList antiVirusArrElementProperties = createAntiVirusList();
        // Same gate as BitLocker: an absent class writes nothing, and diff groups go inside the
        // AntiVirus wrapper.
        if (noOfElements != 0) {
            final Element antiVirusElement = this.createElement(document, sElementName, parentElement);
            document = this.createElementJSON(document, sElementName, antiVirusElement, antiVirusArrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
        }
        return document;
    }

    private ArrayList createAntiVirusList() {
        final ArrayList antiVirusProperties = new ArrayList();
        final HashMap antivirusPropertieHashMap = null;
        final String antiVirusClassId = String.valueOf(39);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "AntiVirusName", InvSecurityConstants.ANTIVIRUS_NAME_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "InstallationPath", InvSecurityConstants.ANTIVIRUS_INSTALLED_PATH_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "Version", InvSecurityConstants.ANTIVIRUS_VERSION_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "Manufacturer", InvSecurityConstants.ANTIVIRUS_MANUFACTURER_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "ProtectionStatus", InvSecurityConstants.ANTIVIRUS_PROTECTION_STATUS_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "LicenseStatus", InvSecurityConstants.ANTIVIRUS_LICENSE_STATUS_PROPERTY.toString(), null, null, antiVirusClassId);
        addPropstoArraylist(antivirusPropertieHashMap, antiVirusProperties, "LastAccessTime", InvSecurityConstants.ANTIVIRUS_LAST_ACCESS_TIME_PROPERTY.toString(), null, null, antiVirusClassId);
        return antiVirusProperties;
    }

    private Document createMotherBoardElement(final Document document, final Element parentElement, final DataObject wmidataDO) {
        final String sElementName = "MotherBoard";
        // Motherboard rows come from class 36 and are written unnumbered inside a MotherBoard
        // wrapper.
        final List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 36);
        final boolean addUnderScore = false;
        final Element motherBoardElement = this.createElement(document, sElementName, parentElement);
        final ArrayList arrElementProperties = createMotherBoardList();
        final Document document2 = this.createElement(document, sElementName, motherBoardElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);
        return document2;
    }

    private ArrayList createMotherBoardList() {
        final ArrayList arrElementProperties = new ArrayList();
        final HashMap hm = null;
        final String physicalMemoryClassId = String.valueOf(36);
        addPropstoArraylist(hm, arrElementProperties, "Model", "3603", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "Product", "3604", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "Version", "3607", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "InstalledDate", "3608", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "PartNumber", "3605", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "PrimaryBusType", "3610", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "SecondaryBusType", "3611", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "DeviceStatus", "3613", null, null, physicalMemoryClassId);
        addPropstoArraylist(hm, arrElementProperties, "Description", "3614", null, null, physicalMemoryClassId);
        return arrElementProperties;
    }

    // Joins the MAC address of every network adapter, each one followed by "###".
    public String getMACAddress(final DataObject wmidataDO) {
        // With adapters reporting "AA:BB" and "CC:DD", the result is "AA:BB###CC:DD###". No
        // adapters gives "", and a null value is concatenated as the text "null" followed by
        // "###".
        final List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 22);
        final Iterator iter = elementIndexes.iterator();
        String sMACAddress = "";
        while (iter.hasNext()) {
            final String sElementIndex = String.valueOf(iter.next());
            sMACAddress = sMACAddress + SDPWMIDataHandler.getPropertyValueFromWMIData(wmidataDO, 2202, Integer.valueOf(sElementIndex).intValue()) + "###";
        }
        return sMACAddress;
    }

    /**
     * Adds a WarrantyExpiry attribute to Resources_Info when the warranty lookup has a value other
     * than "0"; otherwise an empty Resources_Info is written. Exceptions are printed, and the
     * document is returned unchanged.
     */
    private Document createResourceElement(Document document, Element parentElement, DataObject wmidataDO, Long resourceID) {
        try {
            String sElementName = "Resources_Info";
            int iNoOfElements = 1;
            boolean addUnderScore = false;
            ArrayList arrElementProperties = new ArrayList<>();
            Hashtable detailHash = new Hashtable<>();
            // getComputerWarrantyInfo fills the passed Hashtable and returns it. The expiry date
            // key read below is the only value used.
            detailHash = new InvReportsUtil().getComputerWarrantyInfo(resourceID, detailHash);
            if (detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE") != null
                    && !String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")).equalsIgnoreCase("0")) {
                HashMap hm = new HashMap<>();
                hm.put("ElementName", "WarrantyExpiry");
                hm.put("DefaultValue", String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")));
                arrElementProperties.add(hm);
            }
            document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements, wmidataDO, addUnderScore);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    private Document createResourceElement(Document document, Element parentElement, JSONObject invJSON, Long resourceID, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) {
        try {
            String sElementName = "Resources_Info";
            int iNoOfElements = 1;
            boolean addUnderScore = false;
            ArrayList arrElementProperties = new ArrayList<>();
            Hashtable detailHash = new Hashtable<>();
            detailHash = new InvReportsUtil().getComputerWarrantyInfo(resourceID, detailHash);
            // Full data behaves like the DataObject form, while diff data under SDPOD writes
            // nothing here.
            if (!isDiffData) {
                if (detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE") != null
                        && !String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")).equalsIgnoreCase("0")) {
                    HashMap hm = new HashMap<>();
                    hm.put("ElementName", "WarrantyExpiry");
                    hm.put("DefaultValue", String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")));
                    arrElementProperties.add(hm);
                }
                document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements, invJSON, addUnderScore, isDiffData);
            }
            else if (!bSERVICEDESK_ODENABLED) {
                // Diff data outside SDPOD writes Resources_Info/UPDATED/Resources_Info with the
                // expiry date, provided the configured build number parses and is above 9423. A
                // non-numeric build number is logged and skipped.
                String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
                Long buildno = null;
                try {
                    buildno = Long.parseLong(sdpBuildNumber);
                    // warranty updates in diff data are sent only to SDP builds above 9423
                    if (buildno != null && buildno > 9423L
                            && detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE") != null
                            && !String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")).equalsIgnoreCase("0")) {
                        Element ResourceInfo = createElement(document, sElementName, parentElement);
                        Element resourceElement = document.createElement("UPDATED");
                        Element element = document.createElement(sElementName);
                        element.setAttribute("WarrantyExpiry", String.valueOf(detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE")));
                        resourceElement.appendChild(element);
                        ResourceInfo.appendChild(resourceElement);
                    }
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while posting the warranty details to SDP", e);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Builds the SDP XML from an agent inventory JSON and fills hsContentForPost. Queue data type
     * 3 is diff data, and anything else is full data. Nothing is returned. On failure it writes
     * access log action 8, and for diff data it also requests a full on-demand scan.
     */
    public void contentForSDPXMLforJSON(DCQueueData qData, JSONObject invJSON, HashMap hsContentForPost) {
        String sourceMethod = "contentForSDPXMLforJSON";
        int osTypeValue = 1;
        SDPInvDataPopulator sdpInvDataPopulator = SDPInvDataPopulator.getInstance();
        try {
            String compName = "";
            Long custID = null;
            String sServiceTag = "";
            boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
            String sDomain;
            // Full data reads names and addresses from the class arrays at position one; diff data
            // reads the computer and domain from AgentParams.
            if (qData.queueDataType != 3) {
                String sComputerName = getJSONValue(invJSON, 20, 2002, 1);
                // Full data lower-cases the computer name, while the diff branch keeps it as sent.
                compName = computerNameUtil(sComputerName);
                getJSONValue(invJSON, 1, 101, 1);
                String sMacAddress = getJSONValue(invJSON, 22, 2202, 1);
                String sIPAddress = getJSONValue(invJSON, 22, 2209, 1);
                sDomain = getJSONValue(invJSON, 20, 2004, 1);
                sServiceTag = getJSONValue(invJSON, 2, 206, 1);
                hsContentForPost.put("servicetag",sServiceTag);
                hsContentForPost.put("macaddress",sMacAddress);
                hsContentForPost.put("ipaddress",sIPAddress);
            }
            else {
                String sComputerName = getDiffJSONValue(invJSON, "AgentParams", "COMPUTER_NAME", 1);
                compName = sComputerName;
                sDomain = getDiffJSONValue(invJSON, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
         }
          if(sServiceTag == null || sServiceTag.isEmpty() || sServiceTag.equalsIgnoreCase("Not Specified")){
              sServiceTag = getJSONValue(invJSON, 20, 2018, 1);
              SyMLogger.debug(logger, sourceClass, sourceMethod,
                      "Replacing the UUID value as Service Tag since 'Not Specified' = {0}", sServiceTag);
          }
            Long customerID = qData.customerID;
            // getDiffJSONValue returns "" unless the value is a JSON string. An empty OS_PLATFORM
            // leaves osPlatForm null, which sends printers to the writer for other systems.
            String uniqueValue = getDiffJSONValue(invJSON, "AgentParams", "UNIQUE_VALUE", 1);
            String osPlatFormStr = sdpInvDataPopulator.getDiffJSONValue(invJSON, "AgentParams", "OS_PLATFORM", 1);
            Integer osPlatForm = (!osPlatFormStr.equalsIgnoreCase("")) ? (Integer.parseInt(osPlatFormStr)) : null;
            hsContentForPost.put("computername", compName);
            hsContentForPost.put("domain", sDomain);
            hsContentForPost.put("UNIQUE_VALUE", uniqueValue);
            hsContentForPost.put("OS_PLATFORM", osPlatForm);
            // The resource ID is resolved from name, domain and the queue's customer and stored as
            // text, so a null ID becomes "null".
            Long resourceID = SDPInvDataProcessor.getResourceID(compName, sDomain, customerID, invJSON);
            hsContentForPost.put("resourceid", String.valueOf(resourceID));
            DocumentBuilder db = XMLUtils.getDocumentBuilderInstance();
            Document dom = db.newDocument();
            Element rootEle = null;
            Element hardwareElement = null;
            Element SoftwareInfoElement = null;
            Element nodeElement = null;
            boolean isDiffdata = false;
            // Unlike the DataObject path, customer and branch names are stored for every setup,
            // not only MSP.
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            Long cusID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            Long branchId = WANHandler.getInstance().getBranchID(resourceID);
            String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(cusID);
            hsContentForPost.put("customername", customerName);
            String branchOfficeName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);
            hsContentForPost.put("remoteofficename", branchOfficeName);
            String opAppName = SolutionUtil.getInstance().getIntegrationParamsValue("ONPREM_APPNAME");
            boolean opMspAppIntegrated = opAppName != null && !opAppName.isEmpty() && (opAppName.contains("msp") || opAppName.contains("MSP"));
            if (opMspAppIntegrated) {
                getOnPremAccountInfoDetails(hsContentForPost, resourceID);
            }
            // Full data builds DocRoot, Node, an optional Account_Info, scriptVersion and
            // Hardware_Info, with isDiffdata left false.
            if (qData.queueDataType != 3) {    //!isDiffData
                rootEle = createRoot(dom, bSERVICEDESK_ODENABLED);
                dom.appendChild(rootEle);
                dom = createNodeElement(dom, rootEle, invJSON, isDiffdata);
                nodeElement = getNodeElement(dom, "Node");
                if (isMSP || opMspAppIntegrated) {
                    dom = createAccountInfoElement(dom, rootEle, invJSON, hsContentForPost);
                }
                dom = createScriptVersionElement(dom, nodeElement, invJSON, isDiffdata);
                hardwareElement = createElement(dom, "Hardware_Info", nodeElement);
            }
            else {
                // Diff data outside SDPOD uses a DELTASCAN element as the document root, and every
                // section goes directly into it. Under SDPOD the Diff_Data element from createNode
                // takes that place.
                if(!bSERVICEDESK_ODENABLED) {
                    hardwareElement = dom.createElement("DELTASCAN");
                    dom.appendChild(hardwareElement);
                    isDiffdata = true;
                }
                else {
                    hardwareElement = createNode(dom,compName,resourceID,(Long)hsContentForPost.get("RemoteOfficeID"));
                    dom.appendChild(hardwareElement);
                    isDiffdata = true;
                }
            }
            // All section writers receive the same parent, so the hardware sections become
            // siblings, in call order, under Hardware_Info, DELTASCAN or Diff_Data.
            dom = createComputerElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED, resourceID);
            dom = createOperatingSystemElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createCPUElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createMemoryModuleElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createHardDiskElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createLogicDriveElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createPhysicalDriveElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createKeyBoardElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createMouseElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createMonitorElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createNetworkElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createSoundCardElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            dom = createVideoCardElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            // Diff data under SDPOD merges serial and parallel ports into PortInfo; every other
            // case writes them separately.
            if (bSERVICEDESK_ODENABLED && isDiffdata) {
                dom = createPortElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            }
            else {
                dom = createSerialPortElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createParallelPortElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            }
            dom = createUSBElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            // OS type 1 uses the SID-keyed printer writer; other or unknown OS types use the plain
            // one.
            if (osPlatForm != null && osPlatForm == 1) {
                dom = createPrinterElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            }
            else {
                dom = createPrinterElementNonWindows(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            }
            dom = createHotFixElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
            if(!bSERVICEDESK_ODENABLED){
                dom = createUserElement(dom, hardwareElement, invJSON, isDiffdata);
            }
            if(!bSERVICEDESK_ODENABLED){
                dom = createMotherBoardElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                // Outside SDPOD, Security_Info sits under Node for full data and under DELTASCAN
                // for diff data.
                Element securityInfoElement = createElement(dom, "Security_Info", (isDiffdata) ? (hardwareElement) : (nodeElement));
                dom = createBitLockerElement(dom, securityInfoElement, invJSON, isDiffdata);
                dom = createAntiVirusElement(dom, securityInfoElement, invJSON, isDiffdata);
            }
            if (!isDiffdata) {
                // Full data opens Software_Info under Node, while Resources_Info is still placed
                // under Hardware_Info.
                SoftwareInfoElement = createElement(dom, "Software_Info", nodeElement);
                dom = createResourceElement(dom, hardwareElement, invJSON, resourceID, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createInstalledProgramsListElement(dom, SoftwareInfoElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createMicrosoftOfficeKeysElement(dom, SoftwareInfoElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createWindowsKeyElement(dom, SoftwareInfoElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                dom = createOracleInfoElement(dom, SoftwareInfoElement, invJSON, isDiffdata);
            }
            else {
                // Diff data under SDPOD sends only the software changes among the software
                // sections.
                if (bSERVICEDESK_ODENABLED && isDiffdata) {
                    dom = createInstalledProgramsListElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                }
                else {
                    // Diff data outside SDPOD puts warranty, software, office keys and Windows key
                    // straight under DELTASCAN.
                    dom = createResourceElement(dom, hardwareElement, invJSON, resourceID, isDiffdata, bSERVICEDESK_ODENABLED);
                    dom = createInstalledProgramsListElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                    dom = createMicrosoftOfficeKeysElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                    dom = createWindowsKeyElement(dom, hardwareElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                }
            }
            if(!bSERVICEDESK_ODENABLED){
                // Scan times and the audit ID come from AgentParams as strings, and are "" when
                // absent.
                String currentScanTime = getDiffJSONValue(invJSON, "AgentParams", "currScanTime", 1);
                String previousScanTime = getDiffJSONValue(invJSON, "AgentParams", "prevScanTime", 1);
                String auditID = getDiffJSONValue(invJSON, "AgentParams", "AUDIT_ID", 1);
                // Diff documents outside SDPOD always end with Computer_Info, ScanAgentInfo and
                // Account_Info, whether or not the setup is MSP.
                if (isDiffdata) {
                    Element ComputerInfoElement = createElement(dom, "Computer_Info", hardwareElement);
                    dom = createComputerInfoElementForDiff(dom, ComputerInfoElement, invJSON, compName);
                    dom = createAgent(dom, hardwareElement, resourceID, bSERVICEDESK_ODENABLED, previousScanTime,
                                                                                         currentScanTime, auditID);

                    dom = createAccountInfoElement(dom, hardwareElement, invJSON, hsContentForPost);
                }
                else {
                    Element ComputerInfoElement = createElement(dom, "Computer_Info", nodeElement);
                    if (!isMSP && !bSERVICEDESK_ODENABLED) {
                 	   // VirtualMachine data goes under Node, and only for non-MSP setups.
                 	   dom = createVirtualMachine(dom, nodeElement, invJSON, isDiffdata, bSERVICEDESK_ODENABLED);
                    }
                                    dom = createComputerInfoElement(dom, ComputerInfoElement, invJSON, isDiffdata);
                    dom = createAgent(dom, nodeElement, resourceID, bSERVICEDESK_ODENABLED, previousScanTime, currentScanTime, auditID);
                }
                // Metering is skipped for MSP setups. Its failures are logged at debug level and
                // do not stop the document.
                if (!isMSP) {
                    try {
                        if (isDiffdata) {
                            dom = createMeteringSWElement(dom, hardwareElement, resourceID);
                        }
                        else {
                            dom = createMeteringSWElement(dom, nodeElement, resourceID);
                        }
                    }
                    catch (Exception e) {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Exception while constructing metered SW element");
                    }
                }
            }
            // The first child is DocRoot, DELTASCAN or Diff_Data, depending on the branch taken
            // above.
            String sXMLContent = DocToString(dom.getFirstChild());
            SyMLogger.info(logger, sourceClass, sourceMethod, "##########  SDP XML Content ########### {0}", hsContentForPost);
            hsContentForPost.put("xmlcontent", sXMLContent);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "##########  SDP XML Content ########### {0}", sXMLContent);
        }
        catch (Exception e) {
            JSONObject scanDetails = new JSONObject();
            scanDetails.put("JSON_PARSE_ERROR", e.getMessage());
            // Same access-log entry as the DataObject path, except that JSON_PARSE_ERROR holds the
            // message.
            sdpInvDataPopulator.setSdpAccessLog(0x08, String.valueOf( hsContentForPost.getOrDefault("computername", "") + "." + String.valueOf(hsContentForPost.getOrDefault("domain", ""))),
                                String.valueOf( hsContentForPost.getOrDefault("auditId", "") ),((qData.queueDataType == 3) ? "DIFF_DATA" : "FULL_DATA"), scanDetails.toString());
            // diff data could not be processed, so a full on-demand scan is requested
            if(qData.queueDataType == 3) {
                try {
                    Long customerID = qData.customerID;
                    String invJSONStr = (String) qData.queueData;
                    // Recomputes the resource ID from the JSON and reads the audit ID from a fresh
                    // parse of the raw queue string; the new scan is requested for that resource,
                    // audit and technician.
                    String compName = getDiffJSONValue(invJSON, "AgentParams", "COMPUTER_NAME", 1);
                    String sDomain = getDiffJSONValue(invJSON, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
                    JSONObject invJSON1 = new JSONObject(invJSONStr);
                    Long resourceID = SDPInvDataProcessor.getResourceID(compName,sDomain,customerID, invJSON);
                    Long auditID = InventoryDataPopulator.getAuditID(resourceID, invJSON1,false);
                    String domainName =  sdpInvDataPopulator.getDiffJSONValue(invJSON1, "AgentParams", "DOMAIN_NETBIOS_NAME", 1);
                    Long technicianID = InvUtil.getTechIDForAudit(auditID, customerID);
                    initiateOndemandScan(resourceID, auditID, domainName, technicianID,customerID);
                } catch (Exception ex) {
                    // initiateOndemandScan handles its own errors, so only failures before that
                    // call end up logged here.
                    logger.log(Level.SEVERE, "Exception while forming the diff data xml for servicedesk p", ex);
                }
            }
        }
    }

    /**
     * JSON motherboard: MotherBoardInfo groups for diff data under SDPOD, otherwise a MotherBoard
     * wrapper. Nothing is written when class 36 is absent.
     */
    private Document createMotherBoardElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED) throws Exception {
        String sElementName = "MotherBoard";
        int noOfElements = getJSONElementCount(invJSON, 36, isDiffdata);
        boolean addUnderScore = false;
        if(noOfElements != 0) {
            if(bSERVICEDESK_ODENABLED && isDiffdata) {
                ArrayList arrElementProperties = createMotherBoardList();
                document = createElementJSON(document, "MotherBoardInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
            } else {
                    Element motherBoardElement = createElement(document, sElementName, parentElement);
                    ArrayList arrElementProperties = createMotherBoardList();
                    document = createElementJSON(document, sElementName, motherBoardElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
		}
            }
        return document;
    }

    private Document createAccountInfoElement(Document document, Element parentElement,JSONObject invJSON,HashMap hsContentForPost) throws Exception
    {
        String sElementName = "Account_Info";
        int iNoOfElements = 1;
        boolean addUnderScore = false;
        ArrayList arrElementProperties = createAccountInfoList(hsContentForPost);
        // Always passes false for diff, so Account_Info is written by the full-data writer even
        // inside a diff document. The entries have no PropertyID, so only their DefaultValues
        // matter, and blank ones are left out.
        document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements, invJSON, addUnderScore, false);
        return document;
    }

	/**
	 * Writes the added ("0") changes of the first entry's class as a single group, tagged UPDATE
	 * under SDPOD and ADDED otherwise. Errors from createDiffElement are swallowed, and the group
	 * is appended with whatever it holds.
	 */
	private Document createElementJSONformonitor( Document document, String sElementName, Element parentElement, 
            ArrayList arrElementProperties, int iNoOfElements, JSONObject invJSON, boolean addUnderScore, boolean isDiffData ) throws Exception
    {
    	boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
    	Iterator iElementProperties= arrElementProperties.iterator();
    	if( iElementProperties.hasNext() ){
    		HashMap hsElementProperty =(HashMap)iElementProperties.next();
    		int classID = Integer.valueOf((String)hsElementProperty.get("ClassID"));
    		JSONObject invClassdata = JSONUtil.getJSONObject(invJSON,Integer.toString(classID),null); 
    		int lengthJSON=0;
    		if(invClassdata!=null && invClassdata.has("0")){
    			JSONArray addedDataArray = JSONUtil.getJSONArray(invClassdata,"0",new JSONArray());
       			lengthJSON=addedDataArray.length();
    			if(addedDataArray!=null && lengthJSON>0){
    				Element addedElem = null;
    				if(bSERVICEDESK_ODENABLED){
    					addedElem = document.createElement("UPDATE");
    				}
    				else{
    					addedElem = document.createElement("ADDED");
    				}
    				try{
    				document = createDiffElement(document,sElementName,addedElem,arrElementProperties,classID,addedDataArray,true,invJSON);
    				}catch(Exception e){
    				    
    				}
    				parentElement.appendChild( addedElem );
    			}
    		}
    		
    	}
    	
    	return document;
    }		

	/**
	 * Generic JSON writer. For diff data it takes the class from the first entry and writes up to
	 * three groups, added ("0"), deleted ("1") and updated ("2"), each filled by
	 * createDiffElement. When that class is absent, it handles only the SystemInfo owner and
	 * Computer agent-detail cases. For full data it writes elements numbered 1 to iNoOfElements,
	 * each reading position n of the class arrays.
	 */
	private Document createElementJSON( Document document, String sElementName, Element parentElement, 
            ArrayList arrElementProperties, int iNoOfElements, JSONObject invJSON, boolean addUnderScore, boolean isDiffData ) throws Exception
    {
			
		// AgentParams with an integer OS_PLATFORM must be present; without them this throws to the
		// section builder and on to the content builder's catch.
		JSONObject agentParam = (JSONObject)invJSON.get("AgentParams");
	   	int osTypeValue = agentParam.getInt("OS_PLATFORM");   
		
		Element element = null;
		if(isDiffData){
			element = addUnderScore ? document.createElement(sElementName+"_"+String.valueOf( 1)) : document.createElement( sElementName );
			Iterator iElementProperties= arrElementProperties.iterator();
	    	boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
	    	// Only the first entry is inspected for the class; later entries are read from the
	    	// records of that same class.
	    	if(iElementProperties.hasNext() ){
	    		HashMap hsElementProperty =(HashMap)iElementProperties.next();
	    		int classID = Integer.valueOf((String)hsElementProperty.get("ClassID"));
	    		JSONObject invClassdata = invJSON.has(String.valueOf(classID)) ? JSONUtil.getJSONObject(invJSON,Integer.toString(classID),null) : null; 
	    		int lengthJSON=0;
	    		if(invClassdata!=null){
	    			if(invClassdata.has("0")){
	    				JSONArray addedDataArray = JSONUtil.getJSONArray(invClassdata,"0",new JSONArray());
	    				lengthJSON=addedDataArray.length();
			    		// Software changes are grouped by SID. Every SID with a non-empty array
			    		// adds its records to one shared group created on first use, tagged ADD
			    		// under SDPOD and ADDED otherwise. Appending the same group again only
			    		// keeps it as the last child.
			    		if(classID==18){
			    			JSONObject addedJSON = JSONUtil.getJSONObject(invClassdata,"0",null);
			    			boolean isElementCreated = false;
			    			Iterator<String> sidIte = addedJSON.keys();
			    			Element addedElem = null;
			    			while(sidIte.hasNext()){
			    				String sid=sidIte.next();
			    				JSONArray softwaresForSID=JSONUtil.getJSONArray(addedJSON,sid,null);
			    				if(softwaresForSID!=null && softwaresForSID.length()>0){
			    					if(isElementCreated == false){
			    						if(bSERVICEDESK_ODENABLED){
			    							addedElem = document.createElement("ADD");
			    						}
			    						else{
			    							addedElem = document.createElement("ADDED");
			    						}
			    						isElementCreated = true;
			    					}
			    					try{
			    					document = createDiffElement(document,sElementName,addedElem,arrElementProperties,classID,softwaresForSID,true,invJSON);
			    					}catch(Exception e){
			    						
			    					}
			    					parentElement.appendChild(addedElem);
			    				}
			    			}
							}
						else if( classID == 25 && osTypeValue == 1){
							// For OS type 1, printers are keyed by SID as well, and only the two
							// listed SIDs are read.
							JSONObject addedJSON = JSONUtil.getJSONObject(invClassdata,"0",null);
			    			boolean isElementCreated = false;
							Iterator sidIte = addedJSON.keys();
							Element addedElem = null;
							while(sidIte.hasNext()){
			    				String sid=sidIte.next().toString();
			    				// only the Everyone and Local System SIDs are taken
			    				if(sid.equalsIgnoreCase("S-1-1-0") || sid.equalsIgnoreCase("S-1-5-18")){
			    					JSONArray softwaresForSID=JSONUtil.getJSONArray(addedJSON,sid,null);
			    					if(softwaresForSID!=null && softwaresForSID.length()>0){
			    						if(isElementCreated ==false){
			    							if(bSERVICEDESK_ODENABLED){
			    								addedElem = document.createElement("ADD");
			    							}
			    							else{
			    								addedElem = document.createElement("ADDED");
			    							}
			    							isElementCreated = true;
			    						}
			    						try{
			    							document = createDiffElement(document,sElementName,addedElem,arrElementProperties,classID,softwaresForSID,true,invJSON);
			    						}catch(Exception e){
			    							
			    						}
			    						parentElement.appendChild(addedElem);
			    					}
			    				}
							}
						}
			    		else if(addedDataArray!=null && lengthJSON>0){
			    			// Other classes keep a plain array of changed records, written as one
			    			// group when the array is non-empty.
			    			Element addedElem = null;
			    			if(bSERVICEDESK_ODENABLED){
			    				addedElem = document.createElement("ADD");
			    			}
			    			else{
			    				addedElem = document.createElement("ADDED");
			    			}
			    			try{
			    			// Exceptions from the record writer are ignored, and the group is
			    			// appended with the records written before the failure.
			    			document = createDiffElement(document,sElementName,addedElem,arrElementProperties,classID,addedDataArray,true,invJSON);
			    			}catch(Exception e){
			    				
			    			}
			    			parentElement.appendChild(addedElem);
			    		}
	    			}
	    			// Deleted records follow the same three cases, tagged DELETE or DELETED.
	    			if(invClassdata.has("1")){
	    				JSONArray deletedDataArray = JSONUtil.getJSONArray(invClassdata,"1",new JSONArray());
	    				lengthJSON=deletedDataArray.length();
	    				if(classID==18){
				    			JSONObject deletedJSON = JSONUtil.getJSONObject(invClassdata,"1",null);
				    			boolean isElementCreated = false;
				    			Iterator<String> sidIte =  deletedJSON.keys();
				    			Element removedElem = null;
				    			while(sidIte.hasNext()){
				    				String sid=sidIte.next();
				    				JSONArray softwaresForSID=JSONUtil.getJSONArray(deletedJSON,sid,null);
				    				if(softwaresForSID!=null && softwaresForSID.length()>0){
				    					if(isElementCreated == false){
				    						if(bSERVICEDESK_ODENABLED){
				    							removedElem = document.createElement("DELETE");
				    						}
				    						else{
				    							removedElem = document.createElement("DELETED");
				    						}
				    						isElementCreated = true;
				    					}
				    					try{
				    					document = createDiffElement(document,sElementName,removedElem,arrElementProperties,classID,softwaresForSID,true,invJSON);
				    					}catch(Exception e){
				    						
				    					}
				    					parentElement.appendChild(removedElem);
				    				}
				    			}
	    				}
	    				else if(classID==25 && osTypeValue == 1){
	    					JSONObject deletedJSON = JSONUtil.getJSONObject(invClassdata,"1",null);
			    			boolean isElementCreated = false;
			    			Iterator sidIte =  deletedJSON.keys();
			    			Element removedElem = null;
			    			while(sidIte.hasNext()){
			    				String sid=sidIte.next().toString();
			    				if(sid.equalsIgnoreCase("S-1-1-0") || sid.equalsIgnoreCase("S-1-5-18")){
				    				JSONArray softwaresForSID=JSONUtil.getJSONArray(deletedJSON,sid,null);
				    				if(softwaresForSID!=null && softwaresForSID.length()>0){
				    					if(isElementCreated == false){
				    						if(bSERVICEDESK_ODENABLED){
				    							removedElem = document.createElement("DELETE");
				    						}
				    						else{
				    							removedElem = document.createElement("DELETED");
				    						}
				    						isElementCreated = true;
				    					}
				    					try{
				    						document = createDiffElement(document,sElementName,removedElem,arrElementProperties,classID,softwaresForSID,true,invJSON);
				    					}catch(Exception e){
				    						
				    					}
				    					parentElement.appendChild(removedElem);
				    				}
			    				}	
			    		}
	    				}
	    				else if(deletedDataArray!=null && lengthJSON>0){
	    					Element removedElem = null;
	    					if(bSERVICEDESK_ODENABLED){
	    						removedElem = document.createElement("DELETE");
	    					}
	    					else{
	    						removedElem = document.createElement("DELETED");
	    					}
	    					try{
	    					document = createDiffElement(document,sElementName,removedElem,arrElementProperties,classID,deletedDataArray,true,invJSON);
	    					}catch(Exception e){
	    						
	    					}
	    					parentElement.appendChild(removedElem);
	    				}
	    			}
	    			// Updated records follow the same three cases, tagged UPDATE or UPDATED.
	    			if(invClassdata.has("2")){
	    				JSONArray updatedDataArray = JSONUtil.getJSONArray(invClassdata,"2",new JSONArray());
	    				lengthJSON=updatedDataArray.length();
	    				if(classID==18){
	    					JSONObject updatedJSON = JSONUtil.getJSONObject(invClassdata,"2",null);
					    	boolean isElementCreated = false;
					    	Iterator<String> sidIte = updatedJSON.keys();
					    	Element updatedElem = null;
					    	while(sidIte.hasNext()){
					    		String sid=sidIte.next();
					    		JSONArray softwaresForSID=JSONUtil.getJSONArray(updatedJSON,sid,null);
					    		if(softwaresForSID!=null && softwaresForSID.length()>0){
					    			if(isElementCreated == false){
					    				if(bSERVICEDESK_ODENABLED){
					    					updatedElem = document.createElement("UPDATE");
					    				}
					    				else{
					    					updatedElem = document.createElement("UPDATED");
					    				}
					    				isElementCreated = true;
					    			}
					    			try{
					    			document = createDiffElement(document,sElementName,updatedElem,arrElementProperties,Integer.valueOf((String)hsElementProperty.get("ClassID")),softwaresForSID,true,invJSON);
					    			}catch(Exception e){
					    				
					    			}
					    			parentElement.appendChild(updatedElem);
					    		}
					    	}
	    				}
	    				else if(classID==25  && osTypeValue == 1){
	    					JSONObject updatedJSON = JSONUtil.getJSONObject(invClassdata,"2",null);
					    	boolean isElementCreated = false;
					    	Iterator sidIte = updatedJSON.keys();
					    	Element updatedElem = null;
					    	while(sidIte.hasNext()){
					    		String sid=sidIte.next().toString();
					    		if(sid.equalsIgnoreCase("S-1-1-0") || sid.equalsIgnoreCase("S-1-5-18")){
						    		JSONArray softwaresForSID=JSONUtil.getJSONArray(updatedJSON,sid,null);
						    		if(softwaresForSID!=null && softwaresForSID.length()>0){
						    			if(isElementCreated == false){
						    				if(bSERVICEDESK_ODENABLED){
						    					updatedElem = document.createElement("UPDATE");
						    				}
						    				else{
						    					updatedElem = document.createElement("UPDATED");
						    				}
						    				isElementCreated = true;
						    			}
						    			try{
						    			document = createDiffElement(document,sElementName,updatedElem,arrElementProperties,Integer.valueOf((String)hsElementProperty.get("ClassID")),softwaresForSID,true,invJSON);
						    			}catch(Exception e){
						    				
						    			}
						    			parentElement.appendChild(updatedElem);
						    		}
					    		}
					    	}
	    				}
	    				else if(updatedDataArray!=null && lengthJSON>0){
	    					Element updatedElem = null;
	    					if(bSERVICEDESK_ODENABLED){
	    						updatedElem = document.createElement("UPDATE");
	    					}
	    					else{
	    						updatedElem = document.createElement("UPDATED");
	    					}
	    					try{
	    					document = createDiffElement(document,sElementName,updatedElem,arrElementProperties,Integer.valueOf((String)hsElementProperty.get("ClassID")),updatedDataArray,true,invJSON);
	    					}catch(Exception e){
	    						
	    					}
	    					parentElement.appendChild(updatedElem);
	    				}
	    			}
	    		}	
	    		else{
	    			// With class 20 absent, SystemInfo still gets an UPDATE group when the first
	    			// entry is a SUGGESTEDOWNER or ASSIGNTOUSER default. An owner value is
	    			// therefore sent even when no hardware changed.
	    			if(sElementName.equalsIgnoreCase("systeminfo")){
	    				Element updatedElem = null;
						updatedElem = document.createElement("UPDATE");
						Element ele=null;
						ele = document.createElement( sElementName );
	    				if(hsElementProperty.get("ElementName")!=null && 
	    						(hsElementProperty.get("ElementName").equals("SUGGESTEDOWNER") || hsElementProperty.get("ElementName").equals("ASSIGNTOUSER")) 
	    							&& hsElementProperty.get("DefaultValue") != null ){
	    					
	    					String sPropertyValue = (String)hsElementProperty.get("DefaultValue");
		    				ele.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
		    				updatedElem.appendChild(ele);
		    				parentElement.appendChild(updatedElem);
	    				}
	    			}
	    		// For Computer with class 20 absent, one Computer element gathers the agent
	    		// details from the getSOMData defaults and the primary IP from the class 22
	    		// changes. The UPDATE or UPDATED group is appended even if it ends up empty.
	    		if(sElementName.equalsIgnoreCase("Computer")){
	    				Element updatedElem = null;
	    				if(bSERVICEDESK_ODENABLED){
    						updatedElem = document.createElement("UPDATE");
    					}
    					else{
    						updatedElem = document.createElement("UPDATED");
	    		}
	    					Element ele=null;
	    					ele = document.createElement( sElementName );
	    					Iterator iElementPropertiesComp= arrElementProperties.iterator();
	    					while( iElementPropertiesComp.hasNext() ){
	    						HashMap hsElementPropertyComp =(HashMap)iElementPropertiesComp.next();
	    						if(sElementName.equalsIgnoreCase("Computer") ){
		    						if(hsElementPropertyComp.get("DefaultValue")!=null && 
		    								(hsElementPropertyComp.get("ElementName").equals("LastBootTime") || hsElementPropertyComp.get("ElementName").equals("LastContactTime")||
		    										hsElementPropertyComp.get("ElementName").equals("AgentInstallDate") || hsElementPropertyComp.get("ElementName").equals("AgentVersion")
		    										|| hsElementPropertyComp.get("ElementName").equals("LoggedOnUser") || hsElementPropertyComp.get("ElementName").equals("RemoteOffice") )){
		    							String sPropertyValue = (String)hsElementPropertyComp.get("DefaultValue");
		    							ele.setAttribute((String)hsElementPropertyComp.get("ElementName"), sPropertyValue);
		    							updatedElem.appendChild(ele);
		    						}
		    						// The primary IP is the 2209 value of the first class 22
		    						// change record whose 2219 flag is "true".
		    						if(String.valueOf(hsElementPropertyComp.get("PropertyID")).equalsIgnoreCase("2219")){
		    	    					String sPropertyValue = getPrimaryIpaddress(invJSON,Integer.valueOf("22"),Integer.valueOf("2219"),0,true);
		    	    					if(sPropertyValue!=null && !sPropertyValue.isEmpty() && !"".equals(sPropertyValue.trim())
		    	    							&&!sPropertyValue.equalsIgnoreCase("-")){
		    	    							ele.setAttribute("primaryIPAddress", sPropertyValue);
		    	    							updatedElem.appendChild(ele);
		    	    					}
		    	    				}
	    					}
	    				}
	    			
	    				parentElement.appendChild(updatedElem);
	    			}
	    		}
	    	}
		}
		else{
		try{
			// For full data the system SID is S-1-1-0 on OS type 2 and S-1-5-18 otherwise. It
			// selects the software array read for Software elements.
			JSONObject agentParams = (JSONObject)invJSON.get("AgentParams");
        	int osType = agentParams.getInt("OS_PLATFORM");
        	String SYSTEM_SID = "";
        	if (osType ==  2) {
        	    SYSTEM_SID = "S-1-1-0";
        	}
        	 else {
        	    SYSTEM_SID = "S-1-5-18";
        	 }
			// Elements are numbered 1 to iNoOfElements, and element n reads position n of each
			// class array. A class shorter than that yields "" after a logged warning.
			for( int iElementIndex = 1; iElementIndex <= iNoOfElements; iElementIndex++ ){
				element = addUnderScore ? document.createElement(sElementName+"_"+String.valueOf( iElementIndex)) : document.createElement( sElementName );
				Iterator iElementProperties= arrElementProperties.iterator();
				try{
				while( iElementProperties.hasNext() ){
					HashMap hsElementProperty =(HashMap)iElementProperties.next();
					String sPropertyValue = "";
					if(hsElementProperty.get("PropertyID")!=null){
						if(sElementName.equalsIgnoreCase("Software")){
							sPropertyValue = getJSONValue(invJSON,Integer.valueOf((String)hsElementProperty.get("ClassID")).intValue(),Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue(),SYSTEM_SID,iElementIndex);
    					}
    					else if(sElementName.equalsIgnoreCase("Computer") && Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue()==2219){
		           			sPropertyValue = getPrimaryIpaddress(invJSON,Integer.valueOf((String)hsElementProperty.get("ClassID")),Integer.valueOf((String)hsElementProperty.get("PropertyID")),iElementIndex,isDiffData);
    					}
    					else{
    						sPropertyValue = getJSONValue(invJSON,Integer.valueOf((String)hsElementProperty.get("ClassID")).intValue(),Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue(),iElementIndex);
    					}
						// An empty or "Not Specified" service tag from property 206 is replaced by
						// property 2018 of the first class 20 entry.
						if(Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue() == 206 && (sPropertyValue == null || "".equals(sPropertyValue) || sPropertyValue.equalsIgnoreCase("Not Specified"))){
							sPropertyValue=  getJSONValue(invJSON,20,2018,1);
						}
						
						if( hsElementProperty.get("MethodName" ) != null ) {
							sPropertyValue = (String)invoke( "com.adventnet.sym.server.inventory.SDPInvDataPopulator", (String)hsElementProperty.get("MethodName"), new Class[] {
	             		             JSONObject.class, String.class, String.class
	             		         }, new Object[] {
	             		        	invJSON, sPropertyValue, String.valueOf( iElementIndex)
	             		         });
						}
					}
					// Under SDPOD, the Node's ResourceID, InstanceID and RemoteOfficeID come from
					// AgentParams and the branch table, mirroring the DataObject writer.
					if(SolutionUtil.getInstance().isSDPODIntegrationMode()){
						if(hsElementProperty.containsKey("PropertyID") && (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("ResourceID") && sElementName.equalsIgnoreCase("Node")){
							sPropertyValue = String.valueOf(agentParams.get("RESOURCE_ID"));
						}
						if(hsElementProperty.containsKey("PropertyID") && (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("InstanceID") && sElementName.equalsIgnoreCase("Node")){
							sPropertyValue = String.valueOf(SolutionUtil.getInstance().getECInstanceID());
						}
						if(hsElementProperty.containsKey("PropertyID") && (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("RemoteOfficeID") && sElementName.equalsIgnoreCase("Node")){
							// RESOURCE_ID must be stored as a string here; a number makes the cast
							// fail, and the catch below drops the element.
							long resID = Long.parseLong((String) agentParams.get("RESOURCE_ID"));
							sPropertyValue = String.valueOf(getBranchOfficeID(resID));
						}
					}
					if( hsElementProperty.get("DefaultValue") != null ){
						sPropertyValue = (String)hsElementProperty.get("DefaultValue");
					}
					if( hsElementProperty.get("IfNULLRemoveAttribute")!=null && 
							(sPropertyValue == null ||  "".equals(sPropertyValue.trim()) || 
									sPropertyValue.equalsIgnoreCase("-"))){
						continue;
					}
					// Blank and "-" values are never written, whatever the entry says. A null
					// value reaching this test throws, and the per-element catch then drops the
					// whole element. That is how a normaliser returning null removes an element in
					// this writer.
					if((sPropertyValue.equalsIgnoreCase("-")  || "".equals(sPropertyValue.trim())|| sPropertyValue == null || sPropertyValue.equalsIgnoreCase("") )){
						continue;
					}
					if(hsElementProperty.get("PropertyID")!=null && Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue()==403){
						if(sPropertyValue!=null && !sPropertyValue.isEmpty()){
						sPropertyValue = logicalDriverType(Integer.parseInt(sPropertyValue));
						}
					}
					// Blank values were already skipped above. A non-numeric status code throws
					// here and drops the element.
					if(hsElementProperty.get("PropertyID")!=null && Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue()==121){
						sPropertyValue = osLicensStatus(Integer.parseInt(sPropertyValue));
					}
					if( sPropertyValue != null &&  !sPropertyValue.equalsIgnoreCase("")){
						element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
					}
					
				}
				// The element is appended only when every attribute was processed without an
				// exception.
				parentElement.appendChild(element);	
				}
				catch (Exception e) {
					   logger.log(Level.INFO,"Exception while creating JSON element:"+e);
					   }
			}
       }
		catch (Exception e) {
			    StringWriter sw = new StringWriter();
		     	e.printStackTrace(new PrintWriter(sw));
		     	String stacktrace = sw.toString();
		     	logger.log(Level.INFO,"Exception while creating JSON element:"+stacktrace);
			   }
		}
       return document;
    }		

    /**
     * Outside SDPOD, maps a license status code to a word: 1 gives "Licensed", 5 gives
     * "Notification", and any code outside 0 to 6 gives "Unknown".
     */
    private String osLicensStatus(int osType) {
        boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
        if (!bserviceDeskODEnabled) {
            String osStatusStr = "Unknown";
            if (osType == 0) {
                osStatusStr = "Unlicensed";
            } else if (osType == 1) {
                osStatusStr = "Licensed";
            } else if (osType == 2) {
                osStatusStr = "OOBGrace";
            } else if (osType == 3) {
                osStatusStr = "OOTGrace";
            } else if (osType == 4) {
                osStatusStr = "NonGenuineGrace";
            } else if (osType == 5) {
                osStatusStr = "Notification";
            } else if (osType == 6) {
                osStatusStr = "ExtendedGrace";
            }
            return osStatusStr;
        }
        // On-demand integration expects the raw status code
        return String.valueOf(osType);
    }

    /**
     * Full-data printer writer for OS type 1. It reads each printer from the system SID array,
     * S-1-1-0 on OS type 2 and S-1-5-18 otherwise, and numbers them Printer_1 onwards. Blank and
     * "-" values are left out. A null value without IfNULLRemoveAttribute makes the test throw,
     * and the inner catch then drops that printer.
     */
    private Document createElementJSONPrinter(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, int iNoOfElements, JSONObject invJSON, boolean addUnderScore, boolean isDiffData) throws Exception {
        Element element = null;
        int iElementIndex = 0;
        try{
            JSONObject agentParams = (JSONObject) invJSON.get("AgentParams");
            int osType = agentParams.getInt("OS_PLATFORM");
            String SYSTEM_SID;
            if (osType == 2) {
                SYSTEM_SID = "S-1-1-0";	
	    } else {
                SYSTEM_SID = "S-1-5-18";
	    }
            for (iElementIndex = 1; iElementIndex <= iNoOfElements; iElementIndex++) {
                if (addUnderScore) {
                    element = document.createElement(sElementName + "_" + String.valueOf(iElementIndex));
                } else {
                    element = document.createElement(sElementName);
                }
                Iterator iElementProperties = arrElementProperties.iterator();
                try{
                while (iElementProperties.hasNext()) {
                    HashMap hsElementProperty = (HashMap) iElementProperties.next();
                    String sPropertyValue = "";
                    if (hsElementProperty.get("PropertyID") != null) {
                        sPropertyValue = getJSONValue(invJSON, Integer.valueOf((String) hsElementProperty.get("ClassID")).intValue(), Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue(), SYSTEM_SID, iElementIndex);
                        if (hsElementProperty.get("MethodName") != null) {
                            sPropertyValue = (String) invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator", (String) hsElementProperty.get("MethodName"),
                            new Class[]{JSONObject.class, String.class, String.class}, new Object[]{invJSON, sPropertyValue, String.valueOf(iElementIndex)});
                        }
                    }
                    if (hsElementProperty.get("DefaultValue") != null) {
                        sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                    }
                    // The combined test skips blank or "-" values even when IfNULLRemoveAttribute
                    // is absent.
                    if (hsElementProperty.get("IfNULLRemoveAttribute") != null && (sPropertyValue == null || "".equals(sPropertyValue.trim()) || sPropertyValue.equalsIgnoreCase("-")) //No I18N
                            || sPropertyValue.equalsIgnoreCase("-") || "".equals(sPropertyValue.trim()) //No I18N
                            || sPropertyValue == null || sPropertyValue.equalsIgnoreCase("")
                            || (sPropertyValue == null || sPropertyValue.equalsIgnoreCase(""))) {
                        continue;
                    }
                    element.setAttribute((String) hsElementProperty.get("ElementName"), sPropertyValue);
                }
                parentElement.appendChild(element);
             }catch(Exception e){
                 logger.log(Level.INFO,"Exception while creating JSON element:"+e);
             }

        }
        }catch(Exception e){
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String stacktrace = sw.toString();
            logger.log(Level.INFO,"Exception while creating JSON element:"+stacktrace);
	}
        return document;
    }

    /**
     * Writes one element per change record in invJSONArray. Both branches use sElementName, so
     * records are never numbered. Each attribute is read from the record by its property ID key.
     * Normalisers receive the record itself as their JSON, with a position counted from 1.
     */
    private Document createDiffElement(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, int classID, JSONArray invJSONArray, boolean addUnderScore, JSONObject invJSON) throws JSONException {
        JSONObject jsonElement;
        Element element = null;
        Iterator iElementProperties;
        int iElementIndex = 1; 
        int lengthJSON=invJSONArray.length();
        for (int i=0 ; i < lengthJSON ; i++) {
            jsonElement = invJSONArray.getJSONObject(i);
            if (addUnderScore) {
                element = document.createElement(sElementName);
            } else {
                element = document.createElement(sElementName);
            }
            iElementProperties = arrElementProperties.iterator();
            while (iElementProperties.hasNext()) {
                HashMap hsElementProperty = (HashMap) iElementProperties.next();
                String sPropertyValue = "";
                if (hsElementProperty.get("PropertyID") != null) {
                    String propValue = String.valueOf(hsElementProperty.get("PropertyID"));
                    Object obj = null;
                    if (sElementName.equalsIgnoreCase("Computer") && (Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() ==2219)){
                       sPropertyValue = getPrimaryIpaddress(jsonElement,Integer.valueOf((String) hsElementProperty.get("ClassID")),Integer.valueOf((String) hsElementProperty.get("PropertyID")),iElementIndex, true);        
                    }else {
                        // The cast expects string values. Any other type throws out of this
                        // method, and the callers' catch keeps only the records already written.
                        sPropertyValue = (String) JSONUtil.getJSONValue(jsonElement,propValue,obj);
                    }  
                    if (hsElementProperty.get("MethodName") != null) {
                        sPropertyValue = (String) invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator",
                        (String) hsElementProperty.get("MethodName"), new Class[]{JSONObject.class, String.class, String.class},
                                                     new Object[]{jsonElement, sPropertyValue, String.valueOf(iElementIndex)});
                    }
                }
                if (hsElementProperty.get("DefaultValue") != null) {
                    sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                }
                if(hsElementProperty.get("IfNULLRemoveAttribute") != null){
		    if(sPropertyValue == null || "".equals(sPropertyValue.trim())){
                        continue;
                    }                   
                }
                // As in the DataObject writer, an entry without a PropertyID makes Integer.valueOf
                // throw, and the catch skips that attribute, so DefaultValue-only entries are not
                // written by this method.
                try{
                    // Property 1804 milliseconds become yyyyMMdd in the default time zone, while
                    // 403 and 121 are converted as in the other writers.
                    if(Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 1804 && sPropertyValue != null && !sPropertyValue.isEmpty()){
                        Date date=new Date(Long.parseLong(sPropertyValue));
                        SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");
                        String dateText = df2.format(date);
                        sPropertyValue = dateText;
                    }
                    if(Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 403 && sPropertyValue != null && !sPropertyValue.isEmpty()){
                        sPropertyValue =logicalDriverType( Integer.parseInt(sPropertyValue));
                    }
                    if(hsElementProperty.get("PropertyID") != null && Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 121 && sPropertyValue != null && !sPropertyValue.isEmpty()){
                        sPropertyValue =osLicensStatus( Integer.parseInt(sPropertyValue));
                    }
                     // A non-empty property 2002 is replaced by COMPUTER_NAME from AgentParams in
                     // the whole diff JSON, so the name matches the agent's own value.
                     if(hsElementProperty.containsKey("PropertyID") && ((String) hsElementProperty.get("PropertyID"))!=null && Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 2002 && sPropertyValue != null && !sPropertyValue.isEmpty()) {
                         sPropertyValue = SDPInvDataPopulator.getInstance().getDiffJSONValue(invJSON, "AgentParams", "COMPUTER_NAME",1);
                     }
                }catch(Exception e){
                    continue;
                }
                element.setAttribute((String) hsElementProperty.get("ElementName"), sPropertyValue);
            }
            // Every record element is appended, even if all its attributes were skipped.
            parentElement.appendChild(element);
            iElementIndex++;
        }
        return document;
    }

    /**
     * Index-list writer. For each 0-based position in indexList it writes one element, numbered
     * from 1 in list order, and reads entry position plus one. Software and Key elements read the
     * system SID array; others read the plain class arrays. Any exception ends the whole loop and
     * keeps the elements already written.
     */
    private Document createElementJSON(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, List indexList, JSONObject invJSON, boolean addUnderScore) {
        Element element = null;
        try{
            JSONObject agentParams = (JSONObject) invJSON.get("AgentParams");
            int osType = agentParams.getInt("OS_PLATFORM");
            String SYSTEM_SID;
            if (osType == 2) {
                SYSTEM_SID = "S-1-1-0";	
	    } else {
                SYSTEM_SID = "S-1-5-18";
	    }
            elements:
            for (int i = 1; i <= indexList.size(); i++) {
                // Positions from getJSONIndexSearch are 0-based, while getJSONValue expects
                // 1-based indexes, hence the plus one: positions [0, 3] read entries 1 and 4.
                int iElementIndex = (Integer) indexList.get(i - 1) + 1;
                if (addUnderScore) {
                    element = document.createElement(sElementName + "_" + String.valueOf(i));
                } else {
                    element = document.createElement(sElementName);
                }
                Iterator iElementProperties = arrElementProperties.iterator();
                while (iElementProperties.hasNext()) {
                    HashMap hsElementProperty = (HashMap) iElementProperties.next();
                    String sPropertyValue = "";
                    if (hsElementProperty.get("PropertyID") != null) {
                        if(sElementName.equalsIgnoreCase("Software")){
                            sPropertyValue = getJSONValue(invJSON, Integer.valueOf((String) hsElementProperty.get("ClassID")).intValue(), Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue(), SYSTEM_SID, iElementIndex);
                        }else{
                            if(sElementName.equalsIgnoreCase("Key")){
                                sPropertyValue = getJSONValue(invJSON, Integer.valueOf((String) hsElementProperty.get("ClassID")).intValue(), Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue(), SYSTEM_SID, iElementIndex);
                            } else {
                                sPropertyValue = getJSONValue(invJSON, Integer.valueOf((String) hsElementProperty.get("ClassID")).intValue(), Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue(), iElementIndex);
                            }
                        }
                        if(Integer.valueOf((String) hsElementProperty.get("PropertyID")).intValue() == 206 && (sPropertyValue == null || "".equals(sPropertyValue) || sPropertyValue.equalsIgnoreCase("Not Specified"))){
                            sPropertyValue = getJSONValue(invJSON , 20, 2018, 1);
                        }
                        if (hsElementProperty.get("MethodName") != null) {
                            sPropertyValue = (String) invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator", (String) hsElementProperty.get("MethodName"), new Class[]{JSONObject.class, String.class, String.class}, new Object[]{invJSON, sPropertyValue, String.valueOf(iElementIndex)});
                            if (sPropertyValue == null) {
                                // A null normaliser result drops this element and moves on to the
                                // next position.
                                continue elements;
                            }
                        }
                    }
                    if (hsElementProperty.get("DefaultValue") != null) {
                        sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                    }
                    // An empty value is skipped even without IfNULLRemoveAttribute, and a null
                    // value is skipped when that key is set.
                    if (hsElementProperty.get("IfNULLRemoveAttribute") != null&&(sPropertyValue == null || "".equals(sPropertyValue.trim())) || sPropertyValue.equalsIgnoreCase(""))
                    {
                        continue;
                    }
                    element.setAttribute((String) hsElementProperty.get("ElementName"), sPropertyValue);
                }
                parentElement.appendChild(element);
            }
            
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while creating JSON element:"+e.getMessage());
        }
       
        return document;
    }

    /**
     * OS type 2 is what every method here treats as Mac.
     */
    private boolean isMac(DataObject wmidataDO) {
        int osPlatform = InvDBUtil.getOSTypeForComputerTable(wmidataDO);
        if (osPlatform == 2) {
            return true;
        }
        return false;
    }

     /**
      * Reads a string property from a JSON object nested under classID, such as COMPUTER_NAME
      * under AgentParams. A missing object, missing key or non-string value is logged as a
      * warning, and "" is returned.
      */
     public String getDiffJSONValue(JSONObject invJSON, String classID, String properID, int index) {
         String propValue ="";
        try{
              JSONObject propJSON = (JSONObject) invJSON.get(classID);
              propValue=(String) propJSON.get(properID);
        }catch(Exception e){  
            logger.log(Level.WARNING,"Exception while getting data for classId: "+classID);
        }
        return propValue; 
    }

    /**
     * Reads property propKey from entry index, counted from 1, of the class array; index 2 reads
     * the second object. A missing class or empty array gives "", and a missing key gives ""
     * through optString. An index past the end throws, is logged, and gives "".
     */
    private String getJSONValue(JSONObject invJSON,int classID,int propKey,int index) {
        String sourceMethod = "getJSONValue";
        String propValue = "";
        try{
            if (invJSON.has(String.valueOf(classID))) {
                JSONArray propArrJSON = (JSONArray) invJSON.get(String.valueOf(classID));
                if(propArrJSON.length() > 0) {
                    JSONObject propJSON = (JSONObject) propArrJSON.get(index - 1);
                    propValue = propJSON.optString(String.valueOf(propKey));
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"No value found in " + sourceMethod + "; classID - " + classID + ", propKey - " + propKey + ", index - " + index + "\t", e);
        } 
        return propValue;
    }

    /**
     * Finds the primary IP, which is the 2209 value of the first record whose propKey value reads
     * "true" in any case. Full data scans the class array. Diff data scans only the first bucket
     * present, in the order added, deleted, updated. Returns "" when no record qualifies.
     */
    private String getPrimaryIpaddress(JSONObject invJSON,int classID,int propKey,int index,boolean isDiff ) {
        String sourceMethod = "getJSONValue";
        String propValue = "";
        String propBValue = "";
        try{
            if(!isDiff){
                if (invJSON.has(String.valueOf(classID))) {
                    JSONArray propArrJSON = (JSONArray) invJSON.get(String.valueOf(classID));
                    for (int i =0; i<propArrJSON.length();i++){
                    JSONObject propJSON = (JSONObject) propArrJSON.get(i);
                    propBValue = propJSON.optString(String.valueOf(propKey));
                    // optString turns a JSON boolean true into "true", so boolean and string flags
                    // both match.
                    if(propBValue !=null && propBValue.equalsIgnoreCase("true")){
                      propValue = propJSON.optString(String.valueOf("2209"));
                      return propValue;
                    } 
                    }
                }                
            }else {
                if (invJSON.has(String.valueOf(classID))) { 
                    JSONObject invClassdata = JSONUtil.getJSONObject(invJSON, Integer.toString(classID), null);
                    if (invClassdata != null) {
                        JSONArray addedDataArray = new JSONArray();
                        if (invClassdata.has("0")) {
                            addedDataArray = JSONUtil.getJSONArray(invClassdata, "0", new JSONArray());
                        } else if (invClassdata.has("1")) {
                            addedDataArray = JSONUtil.getJSONArray(invClassdata, "1", new JSONArray());
                        } else if (invClassdata.has("2")) {
                            addedDataArray = JSONUtil.getJSONArray(invClassdata, "2", new JSONArray());
                        }
                        for (int i = 0; i < addedDataArray.length(); i++) {
                            JSONObject propJSON = (JSONObject) addedDataArray.get(i);
                            propBValue = propJSON.optString(String.valueOf(propKey));
                            if (propBValue != null && propBValue.equalsIgnoreCase("true")) {
                                propValue = propJSON.optString(String.valueOf("2209"));
                                return propValue;
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.WARNING,"No value found in " + sourceMethod + "; classID - " + classID + ", propKey - " + propKey + ", index - " + index + "\t", e);
        }
        return propValue;
    }

    /**
     * SID-keyed read: it takes the class object, then the array for the given SID, then the entry
     * at index counted from 1, then the property as a string. Any failure, a non-string value
     * included, silently yields "".
     */
    private String getJSONValue(JSONObject invJSON,int classID,int propKey,String propertyValue,int index) {
        String sourceMethod = "getJSONValue";
        String propValue = "";
        try{
            JSONObject propArrJSON = (JSONObject) invJSON.get(String.valueOf(classID));
            JSONArray propJSON = (JSONArray) propArrJSON.get(propertyValue);
            propValue = (String) ((JSONObject) propJSON.get(index - 1)).get(String.valueOf(propKey));
        }catch(Exception e){
        } 
        return propValue;
    }

    /**
     * Adds one attribute description. The hm argument is replaced at once, so callers pass null
     * and every entry gets its own map. ElementName, PropertyID and ClassID are always stored,
     * even when null, and the writers' containsKey("PropertyID") tests rely on that. MethodName
     * and DefaultValue are stored only when given, so get() returning null means absent.
     */
    private void addPropstoArraylist(HashMap hm, ArrayList arrElementProperties, String elementName, String propertyID, String methodName, String defaultValue,String classID) {
    
        hm = new HashMap();
        hm.put("ElementName", elementName);
        hm.put("PropertyID", propertyID);
        hm.put("ClassID",classID);
        if (methodName != null) {
            hm.put("MethodName", methodName);
        }
        if (defaultValue != null) {
            hm.put("DefaultValue", defaultValue);
        }
        arrElementProperties.add(hm);
    }

    /**
     * Returns the 0-based positions of matching entries. For classes 18 and 25 the system SID
     * array is searched, S-1-1-0 on OS type 2 and S-1-5-18 otherwise, and a missing array counts
     * as empty. With isSearchWithKey an entry matches when it has the key; otherwise it matches
     * when any property value contains the text, and an entry matching in two properties is listed
     * twice. A non-string value ends the search, keeping the positions found so far.
     */
    private List getJSONIndexSearch(JSONObject invJSON,int classId, String searchProp,boolean isSearchWithKey) {
        String sourceMethod = "getJSONIndexSearch";
        List indexList = new ArrayList();
        try {
            JSONObject agentParams = (JSONObject) invJSON.get("AgentParams");
            int osType = agentParams.getInt("OS_PLATFORM");
            String SYSTEM_SID;
            if (osType == 2) {
                SYSTEM_SID = "S-1-1-0";	
	    } else {
                SYSTEM_SID = "S-1-5-18";
	    }
            JSONArray invJSONArray;
             if (classId == 18 || classId == 25) {
                try { 
                    invJSONArray = (JSONArray) ((JSONObject) invJSON.get(String.valueOf(classId))).get(SYSTEM_SID);
                }
                catch(Exception e){
                    logger.log(Level.INFO, "Exception in getting JSON Object for SYSTEM_SID");
                    invJSONArray = new JSONArray();
                }
            }else{
                  invJSONArray = (JSONArray) invJSON.get(String.valueOf(classId));
            }
            for (int i = 0; i < invJSONArray.length(); i++) {
                JSONObject inv = (JSONObject) invJSONArray.get(i);
                if (isSearchWithKey) {
                    if(inv.has(searchProp)) {
                        indexList.add(i);
                    }
                } else {
                    Iterator<String> propKeys = inv.keys();
                    while(propKeys.hasNext()) {
                        String propKey = propKeys.next();
                        if (((String) inv.get(propKey)).contains(searchProp)) {
                            indexList.add(i);
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO,"No value found in " + sourceMethod + "; classID - " + classId + ", searchProp - " + searchProp,e);
        }
        return indexList;
    }

    /**
     * Counts entries for a class. Full data returns the array length, or 0 when the class is
     * missing or not an array. Diff data returns -1 when the class key holds an object and 0
     * otherwise; callers only test for non-zero, and the diff writer ignores the count.
     */
    private int getJSONElementCount(JSONObject invJSON, int classId, boolean isDiffData) {
        JSONObject json = invJSON;
        String sourceMethod = "getJSONElementCount";
        int noOfElements = 0;
        JSONArray invJSONArray;
        if(isDiffData){
            try {
                if(invJSON.has(Integer.toString(classId))) {
                    invJSON.getJSONObject(Integer.toString(classId));
                    noOfElements = -1;
                } 
            } catch (Exception e) {
            }
        } else {
        try{
             invJSONArray = (JSONArray) invJSON.get(String.valueOf(classId));
            noOfElements = invJSONArray.length();           
        }catch(Exception e){
        } 
        }
        return noOfElements;
    }

    /**
     * Count for the SID-keyed classes. Full data returns the length of the system SID array. Diff
     * data returns the size of the first non-empty SID array among added, then updated, then
     * deleted changes, so two updated entries and no additions give 2. Failures are logged and
     * give 0.
     */
    private int getJSONIndexForInstalledSoftware(JSONObject invJSON,int classId, boolean isDiffData) {
        String sourceMethod = "getJSONIndexForInstalledSoftware";
        int softwareChanges = 0;
        if (!isDiffData) {
            try {
                JSONObject agentParams = (JSONObject) invJSON.get("AgentParams");
                int osType = agentParams.getInt("OS_PLATFORM");
                String SYSTEM_SID;
                if (osType == 2) {
                    SYSTEM_SID = "S-1-1-0";
                } else {
                    SYSTEM_SID = "S-1-5-18";
                }
                JSONObject softwareJSON = (JSONObject) invJSON.get(String.valueOf(classId));
                JSONArray propJSON = (JSONArray) softwareJSON.get(SYSTEM_SID);
                softwareChanges = propJSON.length();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in " + sourceMethod + " for classID - " + classId);
            }
        } else {
            try {
                if(invJSON.has(Integer.toString(classId))) {
                    JSONObject softwareData = invJSON.getJSONObject(Integer.toString(classId));
                    softwareChanges = getSoftwareScannedCount(softwareData, "0");
                    if (softwareChanges == 0) {
                        softwareChanges = getSoftwareScannedCount(softwareData, "2");
                    }
                    if (softwareChanges == 0) {
                        softwareChanges = getSoftwareScannedCount(softwareData, "1");
                    }
                } 
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception in " + sourceMethod + " for classID - " + classId);
            }
             
        }
        return softwareChanges;
    }

    /**
     * Returns the length of the first non-empty SID array under the given action key, in key
     * iteration order. It returns 0 when the action is absent or every array is empty, and the
     * count covers that one SID only.
     */
    public int getSoftwareScannedCount(JSONObject softwareData, String action) {
        int softwareChanges = 0;
        if (softwareData.has(action)) {
            JSONObject softwares = softwareData.getJSONObject(action);
            for( Iterator<String> sysIds = softwares.keys(); sysIds.hasNext(); ) {
                String sysId = sysIds.next();
                JSONArray softwareItemsForSysId = softwares.getJSONArray(sysId);
                if(softwareItemsForSysId != null && !(softwareItemsForSysId.isEmpty()) ) {
                    return softwareItemsForSysId.length();
                }
            }
        }
        return softwareChanges;
    }

	/**
	 * SoftWare Metering
	 *
	 */
	private Document createMeteringSWElement(Document document, Element parentElement, Long resourceID)
	{
		// Runs only outside SDPOD. A MeteredSW element is appended to the parent and filled from
		// getSWMeteringDetails under class 98; errors are logged and leave what was already built.
		try
		{
			boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
			if(!bSERVICEDESK_ODENABLED) //SDPOD-Integration
                		{		
				String sElementName = "MeteredSW";
				Element meteredSWElement = createElement(document, sElementName, parentElement);
				JSONObject meterJSON = SDPWMIDataHandler.getSWMeteringDetails(resourceID);
				document = createElementJSON(document,meterJSON,meteredSWElement, 98,parentElement);
                		}
        	}
		catch (Exception ex)
        	{
            		logger.log(Level.WARNING, "Exception in getting metering data to post SDP", ex);
        	}
		return document;
	}

	/**
	 * SoftWare Metering
	 *
	* It is to populate metering data.
	 */
	private Document createElementJSON(Document document,JSONObject meterJson, Element meteredSWElement, int classId, Element parentElement)
	{
		// Groups consecutive records by software name, property 9807, compared without regard to
		// case. Each new name opens MeterSoftware_n and restarts the MeterUser numbering. Names A,
		// A, B give MeterSoftware_1 with MeterUser_1 and MeterUser_2, then MeterSoftware_2 with
		// MeterUser_1. Records for one name that are not adjacent open a second block for that
		// name.
		try
		{
			JSONArray invJSONArray = (JSONArray)meterJson.get(String.valueOf(classId));
			int noOfElements = invJSONArray.length();
			Element meterSWElement = createElement(document, "MeterSoftware", meteredSWElement);
			String softwareName = null;
			Element softwareElement = null;
			int userCount = 1;
			int count = 1;
			for (int iElementIndex = 1; iElementIndex <= noOfElements; iElementIndex++)
			{
				JSONObject softwareJSON = (JSONObject) invJSONArray.get(iElementIndex-1);
				if(softwareName == null || !softwareName.equalsIgnoreCase( softwareJSON.get("9807").toString()) ){
					softwareName =softwareJSON.get("9807").toString();
					softwareElement = createElement(document, "MeterSoftware_"+count, meterSWElement);
					softwareElement.setAttribute("Name", softwareName);
					userCount = 1;
					count++;
				}
				Element userElement  = createElement(document, "MeterUser_"+(userCount), softwareElement);
				// Last used, run count, run time and start time must be stored as Long values and
				// the SID as a string. A different type throws, and the catch keeps the elements
				// already added.
				Long lastUsed =(Long) softwareJSON.get("9804");
				userElement.setAttribute("LastUsed", lastUsed.toString());
				userElement.setAttribute("RunCount", ((Long)softwareJSON.get("9802")).toString());
				userElement.setAttribute("RunTime", ((Long)softwareJSON.get("9803")).toString());
				userElement.setAttribute("SID", (String)softwareJSON.get("9810"));
				userElement.setAttribute("StartTime", ((Long)softwareJSON.get("9809")).toString());
                userCount++;
  			}
			// The element is already a child of the parent, so this append only moves it to the
			// last position.
			parentElement.appendChild(meteredSWElement);

		}
		catch(Exception e)
		{
			logger.log( Level.WARNING,"Exception while posting metering data to SDP",e);
		}
			return document;
	}

	/**
	 * Requests an immediate full inventory scan for one resource. It first removes any queued scan
	 * task for that resource, then passes the resource, its domain, scan type 1 and the audit ID
	 * to InvScanTaskExecutor. In integration mode it also records access-log action 3. On failure
	 * the current user transaction is rolled back, and a failing rollback is only logged.
	 */
	public void initiateOndemandScan(Long resourceID,Long auditID,String domainName,Long technicianID, Long customerID)
		{
                try
                {
			InvScanTaskExecutor.removeFromTaskList(resourceID);
                        Hashtable clientsHash = new Hashtable();
                        ArrayList domainsList = new ArrayList();
                        domainsList.add(domainName);
                        HashMap resourceMap = new HashMap();
                        resourceMap.put(resourceID, 1);
                        clientsHash.put("CLIENTS", resourceMap);
                        clientsHash.put("DOMAINS", domainsList);
                        clientsHash.put("SCAN_TYPE", 1);
                        clientsHash.put("AUDIT_ID", auditID);
                        // The inventory scan status flag is set to false before the scan is
                        // queued.
                        RemoteResourceUtil.getInstance().setInvetoryScanStatus(Boolean.FALSE);
                        logger.log( Level.INFO, "Inventory Management : going to initiate scan for clients "+resourceMap+" under domains "+domainsList);
			InvScanTaskExecutor.executeTaskNow(clientsHash,customerID,technicianID);
			if(SolutionUtil.getInstance().isInvIntegrationMode())
                   	{
				JSONObject scanDetails = new JSONObject();
				scanDetails.put("RESOURCE_ID",resourceID);
                               getInstance().setSdpAccessLog(3, String.valueOf(resourceID),String.valueOf(auditID), "FULL_DATA",scanDetails.toString());
                   	}
                        logger.log( Level.INFO, "Inventory Management : Inventory Data Fetching for"+resourceMap+" successfully initiated!!!");
                }catch(Exception ex){
                        logger.log( Level.SEVERE, "Exception in initiate ondemandscan", ex);
                        try{
                        SyMUtil.getUserTransaction().rollback();
                        }catch(Exception e){
                        logger.log( Level.INFO, "Exception in initiate ondemandscan");
                        }
                }

                }

	// Adds agent contact, managed computer and remote office details to the element properties
	public ArrayList getSOMData(Long resourceId,HashMap hm,ArrayList arrElementProperties){
		try{
			Row acRow = getAgentContactRow(resourceId);
			if(acRow!=null){
			// The agent contact times and logged-on users become DefaultValue-only class 20
			// entries, and a missing time turns into the text "null". These entries feed the
			// Computer diff group when class 20 itself has no changes.
			Long lastContactTime = (Long)acRow.get("LAST_CONTACT_TIME");
			Long lastBootTime = (Long)acRow.get("LAST_BOOTUP_TIME");
			String loggedonusers = (String)acRow.get("LOGGED_ON_USERS");
			addPropstoArraylist(hm, arrElementProperties,"LastBootTime", null, null, String.valueOf(lastBootTime), "20");
			addPropstoArraylist(hm, arrElementProperties,"LastContactTime", null, null, String.valueOf(lastContactTime), "20");
			addPropstoArraylist(hm, arrElementProperties,"LoggedOnUser", null, null, loggedonusers, "20");
			}

			// ManagedComputer supplies the agent install time and version. The remote office name
			// is added whether or not either row exists.
			Row mcRow = getManagedcomputerRow(resourceId);
			if(mcRow!=null){
			Long agentinstalledtime = (Long)mcRow.get("AGENT_INSTALLED_ON");
			String agentVersion = (String)mcRow.get("AGENT_VERSION");
			addPropstoArraylist(hm, arrElementProperties,"AgentInstallDate", null, null, String.valueOf(agentinstalledtime), "20");
			addPropstoArraylist(hm, arrElementProperties,"AgentVersion", null, null, agentVersion, "20");
			}
			
			String remoteOffcieName =SoMUtil.getInstance().getRemoteOfficeName(resourceId);
			addPropstoArraylist(hm, arrElementProperties,"RemoteOffice", null, null,remoteOffcieName, "20");
		}catch(Exception e){
			// Errors are logged, and the list is returned with whatever entries were already
			// added.
			logger.log(Level.INFO, "Exception while getting som data",e);
		}
		return arrElementProperties;
	}

	/**
	 * Reads the AgentContact row for a resource. Only DataAccessException is caught and logged,
	 * leaving null; other exceptions reach the caller.
	 */
	public Row getAgentContactRow(Long resourceId){ 
 	Row acRow=null; 
 	try{ 
 		Criteria crit = new Criteria(new Column("AgentContact","RESOURCE_ID"),resourceId,0); 
 		DataObject resultDO = SyMUtil.getPersistence().get("AgentContact", crit); 
 		acRow=resultDO.getRow("AgentContact"); 
 	}catch(DataAccessException ex) { 
             logger.log(Level.WARNING,"--> Exception while adding crit in agentcontact",ex); 
 	} 
 	return acRow;
 }

 /**
  * Same lookup for the ManagedComputer row, with the same exception handling.
  */
 public Row getManagedcomputerRow(Long resourceId){ 
 	Row acRow=null; 
 	try{ 
 		Criteria crit = new Criteria(new Column("ManagedComputer","RESOURCE_ID"),resourceId,0); 
 		DataObject resultDO = SyMUtil.getPersistence().get("ManagedComputer", crit); 
 		acRow=resultDO.getRow("ManagedComputer"); 
 	}catch(DataAccessException ex) { 
             logger.log(Level.WARNING,"--> Exception while adding crit in managed computer ",ex); 
 	} 
 	return acRow;
 }

	//SDP-OD Integration -SDP Access Log Entries
 public void setSdpAccessLog(int action, String resourceName,String auditId, String dataType,
                                         String remarks){
                // The shared map is filled on the first call only, while it is still empty.
                if(sdpAccessLogEntries.length() == 0){
                        populateSdpAccessLogEntries();
                }
         JSONObject scanDetails = new JSONObject();
         // Remarks that start with "{" are parsed as a JSON object and extended; other remarks are
         // wrapped under MSG. Malformed JSON text throws out of this method.
         if(remarks != null && remarks.startsWith("{")) {
            scanDetails = new JSONObject(remarks);
         } else {
            scanDetails.put("MSG", remarks);
         }
                if(resourceName != null){
                                // Names beginning with "null", as produced when the computer name
                                // was stored as null, are not logged at all, and neither is a null
                                // name.
                                if(resourceName.startsWith("null")){
                                        return;
                                }
                                scanDetails.put("ASSET_NAME", resourceName);
                                // An all-digit name is taken as a resource ID, and the asset name
                                // is later replaced by the computer name looked up for it.
                                if(resourceName.matches("[0-9]+")){
                                        scanDetails.put("RESOURCE_ID",Long.valueOf(resourceName));
                                }
                                scanDetails.put("AUDIT_ID",String.valueOf(auditId));
                                scanDetails.put("SCAN_DATA_TYPE", String.valueOf(dataType));
                                try{
                                        // Action 10 records an invalid resource. Every other
                                        // action starts as SCAN_INIT, and its own case below may
                                        // change that.
                                        if(action == 10){ // For invalid resource
                                                scanDetails.put("ACTION", "INIT_FAIL");
                                                scanDetails.put("RESULT", "--");
                                                SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"INVALID_RESOURCE_ID");
                                        }
                                        else{
                                                scanDetails.put("ACTION", "SCAN_INIT");
                                                if(scanDetails.has("RESOURCE_ID")){
                                                        try{
                                                                String assetName = SoMUtil.getInstance().
                                                                                                getComputerName((Long) scanDetails.get("RESOURCE_ID"));
                                                                scanDetails.put("ASSET_NAME",assetName);
                                                        }catch(Exception exp){
                                                                logger.log(Level.WARNING,"--> Exception while populating SDP Access logs ",exp);
                                                        }
                                                }
										if(action == 1){// Scan initiated
											// SCAN_DATA_TYPE holds the dataType text. optInt reads
											// "1" as 1, a full scan; any other text, such as
											// "FULL_DATA", counts as a diff scan.
											int scanType = scanDetails.optInt("SCAN_DATA_TYPE");
												if(scanType == 1){
													scanDetails.put("SCAN_DATA_TYPE", "FULL_SCAN");
												}
												else{
													scanDetails.put("SCAN_DATA_TYPE", "DIFF_SCAN");
												}
											 SolutionUtil.getInstance().doAccessLogEntries(scanDetails, "SUCCESS_SCAN_INITIATED");
										}
                                                else if(action == 2){
                                                        scanDetails.put("RESULT", false);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails, "SCAN_ALREADY_INITIATED");
                                                }
                                                else if(action == 3){
                                                        // Actions 2 and 3 record unsuccessful outcomes with
                                                        // RESULT false under different messages.
                                                        scanDetails.put("RESULT", false);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"FULL_SCAN_NEEDED/INITIATED");
                                                }
                                                else if(action == 4){// Exception while scan initiation
                                                        scanDetails.put("ACTION", "INIT_FAIL");
                                                        scanDetails.put("RESULT", "--");
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"EXCEPTION OCCURED");
                                                }
                                                else if(action == 5){
                                                        scanDetails.put("RESULT", true);
                                                        scanDetails.put("ACTION", "DC_RECEIVING");
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"SCAN_DATA_RECEIVED");
                                                }
                                                else if(action == 6){//success data post to sdp
                                                        scanDetails.put("ACTION", "SDP_POSTING");
                                                        scanDetails.put("RESULT", true);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"SCAN_DATA_POSTED");
                                                }
                                                else if(action == 7){// Data post to sdp failure case
                                                        scanDetails.put("ACTION", "SDP_POSTING");
                                                        scanDetails.put("RESULT", false);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"DATA_POST_FAILED");
                                                }
                                                else if(action == 8){// Data post to sdp failure case
                                                        // Actions 7 and 8 write identical entries, and an
                                                        // action number without a case, such as 9, logs
                                                        // nothing.
                                                        scanDetails.put("ACTION", "SDP_POSTING");
                                                        scanDetails.put("RESULT", false);
                                                        SolutionUtil.getInstance().doAccessLogEntries(scanDetails,"DATA_POST_FAILED");
                                                }
                                        }
                                }
                                catch(Exception exp){
                                        logger.log(Level.WARNING,"--> Exception while populating SDP Access logs ",exp);
                                }
                }
        
        }

        /**
         * Writes six fixed key-number pairs into the shared static map; calling it again only
         * rewrites the same values.
         */
        public void populateSdpAccessLogEntries(){
                sdpAccessLogEntries.put("ACTION", 20);
                sdpAccessLogEntries.put("ASSET_NAME", 25);
                sdpAccessLogEntries.put("AUDIT_ID", 15);
                sdpAccessLogEntries.put("SCAN_DATA_TYPE",18);
                sdpAccessLogEntries.put("RESULT", 8);
                sdpAccessLogEntries.put("REMARKS", 10);
        }

        //Sets the account name and remote office name to be sent to SDP
        private void getOnPremAccountInfoDetails(HashMap hsContentForPost, Long resourceID) {
                try{
                        // A configured SDP account name replaces the customer name gathered
                        // earlier.
                        String sdpAccountName = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_ACCOUNT_NAME");
                        if (sdpAccountName != null && !sdpAccountName.isEmpty())
                        {
                                hsContentForPost.put("customername", sdpAccountName);
                        }
                        String sdpSiteName = (String)hsContentForPost.get("remoteofficename");

                        // The site name is looked up from the branch only when the content builder
                        // has not already stored one.
                        if(sdpSiteName == null || sdpSiteName.isEmpty()) {
                                Long branchId = WANHandler.getInstance().getBranchID(resourceID);
                                sdpSiteName = BranchOfficeUtil.getBranchNameFromBranchId(branchId);
                                hsContentForPost.put("remoteofficename", sdpSiteName);
                        }
                }catch(Exception ex){
                        // Failures are logged, and the map is left as it was at that point.
                        logger.log(Level.SEVERE, "Exception while forming OnPremMSP Application Account Info ", ex);
                }
        }

    
}

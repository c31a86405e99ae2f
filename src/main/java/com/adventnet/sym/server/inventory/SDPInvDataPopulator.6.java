package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the SDP inventory XML from either a WMI DataObject (full data) or an inventory JSON (full
 * or diff). Each section maps property IDs to element names. Sections that repeat per item pass
 * addUnderScore true; single-instance sections (WindowsKey, Computer) pass false.
 */
public class SDPInvDataPopulator
{
	private Logger logger = Logger.getLogger("SDPIntegrationLog");
	
	
	private ArrayList createPrinterList(boolean isDiffData)
	{
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm=null;
		// The class ID is used as a string, and the property IDs share it as a prefix: class 25
		// gives 2501 to 2516, just as 35 gives 35xx, 29 gives 29xx, 18 gives 18xx and 1 gives 109
		// and 110.
		String printerClassId = String.valueOf(25);
		boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
		// Both branches map the same property IDs (2501, 2502, 2506, 2513, 2515, 2510). Only the
		// element names differ, and the full list adds 2503, 2514 and 2516.
		if(isDiffData && bSERVICEDESK_ODENABLED){
			addPropstoArraylist(hm, arrElementProperties, "PRINTERNAME_PK","2501", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "PRINTERMODEL","2502", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "PRINTERLOCATION","2506", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "ISDEFAULTPRINTER","2513", null, null, printerClassId);
			addPropstoArraylist(hm, arrElementProperties, "PRINTERTYPE","2515", null, null, printerClassId);
			// The server name entry is built by hand so it can carry IfNULLRemoveAttribute, which
			// lets a null value drop the attribute instead of writing it.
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
			hm.put("ClassID", printerClassId);
			arrElementProperties.add(hm);
		}
		return arrElementProperties;
	}
	
	private Document createHotFixElement(Document document,Element parentElement, DataObject wmidataDO)
	{
		
		String sElementName = "HotFix";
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
		int iNoOfElements = getJSONElementCount(invJSON,29,isDiffData);
		boolean addUnderScore=true;
		// A zero count skips the UsersAccount element entirely. The DataObject overload always
		// writes the wrapper, even when no users are found.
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
			// In an OD diff, hotfix entries go under HotFixList directly in parentElement with no
			// HotFix wrapper. In every other case they are nested inside a HotFix element.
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
		// repeatedOSProperties must be non-null, and PROPERTY_VALUE must be a String or null; a
		// null value leaves the index list untouched.
		String repeatedOSPropertyValue = (String)repeatedOSProperties.get("PROPERTY_VALUE");
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 18);
		elementIndexes = SDPWMIDataHandler.excludeMetroApp(wmidataDO, elementIndexes);
		
		if(repeatedOSPropertyValue != null)
		{
			// The value is boxed so that List.remove(Object) drops the matching index value rather
			// than removing by position. A non-numeric PROPERTY_VALUE throws NumberFormatException
			// here.
			elementIndexes.remove(new Integer(repeatedOSPropertyValue.trim()));
		}
		
		boolean addUnderScore=true;
							
		Element InstalledProgramsListElement = createElement(document,sElementName,parentElement);
				
		ArrayList arrElementProperties = createInstalledProgramsList(false);
		
		SolutionUtil.getInstance().isSDPODIntegrationMode();
		document = createElement(document,"Software",InstalledProgramsListElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		
		return document;
		
	}

	/**
	 * MachineID is written only outside OD mode, and resourceID must then be non-null. A null scan
	 * time or auditID just omits that attribute.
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
	
	private Element createRoot(Document dom, boolean bSERVICEDESK_ODENABLED)
	{
		String sElementName = "DocRoot";
		Element element = dom.createElement(sElementName);
		// If reading the EC source fails, the error is logged and the root is still returned,
		// without a Source attribute.
		try{
			if(bSERVICEDESK_ODENABLED){
			element.setAttribute("Source", SolutionUtil.getInstance().getECSource());
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while forming the full data xml for servicedesk p", e);
		}
		return element;
	}
	
	private Element createNode(Document dom, String compName, Long resourceID, Long remoteOfficeID)
	{
		String sElementName = "Diff_Data";
		Element element = dom.createElement(sElementName);
		try{
			// If no InvComputer row matches, the Diff_Data element is returned with no attributes.
			Criteria crit = new Criteria(Column.getColumn("InvComputer","COMPUTER_ID"),resourceID,0);
			DataObject dataObject = DataAccess.get("InvComputer",crit);		
			if(dataObject != null && !dataObject.isEmpty())
			{		
				Iterator iter = dataObject.getRows("InvComputer");			
				// Attributes are set once per row, so with several rows the last one wins.
				while (iter.hasNext()) 
				{
					Row computerRow = (Row)iter.next();
					String serviceTag = (String)computerRow.get("SERVICETAG");
					String intsanceID =  SolutionUtil.getInstance().getECInstanceID();
					element.setAttribute("name", compName);
					element.setAttribute("serviceTag", serviceTag);
					element.setAttribute("ResourceID", String.valueOf(resourceID));
					element.setAttribute("InstanceID", intsanceID );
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
		int noOfElements = getJSONIndexForInstalledSoftware(invJSON, 18,isDiffData);
		// When there are no software entries, no InstalledProgramsList element is written at all.
		if(noOfElements != 0){
			ArrayList arrElementProperties;
			arrElementProperties = createInstalledProgramsList(isDiffData);
			if(isDiffData) {
				if(bSERVICEDESK_ODENABLED) {
					// Three output shapes: an OD diff goes under SoftwareList directly in
					// parentElement, a non-OD diff goes under installedProgramList inside an
					// InstalledProgramsList wrapper, and full data goes under Software inside the
					// wrapper.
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
		
		// Only the OD diff uses upper-case names with a _PK key, and it omits InstallDate. In OD
		// mode, version, vendor and location go through the trim utilities in both diff and full
		// output; outside OD mode they do not. The name always uses removeSoftwareNameNullEle.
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
		// The indexes are chosen by the content of property 1811 (the Key field) rather than by
		// class ID.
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
			// This searches by value (isSearchUsingKey false) for "Microsoft Office" within class
			// 18.
			List noOfElements = getJSONIndexSearch(invJSON,18, searchElement,isSearchUsingKey);
			
			if(noOfElements.size() != 0){
				boolean addUnderScore=true;
				
				Element MicrosoftOfficeKeysElement = createElement(document,sElementName,parentElement);
				ArrayList arrElementProperties = createMicrosoftOfficeKeysList();
				// In an OD diff, Key entries go straight into parentElement instead of into the
				// MicrosoftOfficeKeys element.
				if(bSERVICEDESK_ODENABLED && isDiffData) {
					document = createElementJSON(document,"Key",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore);
				} else {
					document = createElementJSON(document,"Key",MicrosoftOfficeKeysElement,arrElementProperties,noOfElements,invJSON,addUnderScore);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while searching microsoftOfficeKeys for SDP", e);
		}
		return document;
		
	}
	
	private ArrayList createMicrosoftOfficeKeysList()
	{
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm=null;
		String softwareClassId = String.valueOf(18);
		
		addPropstoArraylist(hm, arrElementProperties, "Key","1811", null, null, softwareClassId);
				
		// ProductID uses removeProductIDNullEle; Key and ProductKey are written with no util.
		addPropstoArraylist(hm, arrElementProperties, "ProductID","1810", "removeProductIDNullEle", null, softwareClassId);
		
		addPropstoArraylist(hm, arrElementProperties, "ProductKey","1807", null, null, softwareClassId);
		
		return arrElementProperties;
	}
	
	private Document createWindowsKeyElement(Document document,Element parentElement, DataObject wmidataDO)
	{

		String sElementName = "WindowsKey";
		// There is a single Windows key section, so the count is fixed at 1.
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
		// A diff adds a WindowsKey wrapper. In OD mode the entries still go to parentElement;
		// otherwise they go inside the wrapper. Full data never creates the wrapper.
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
		document = createElement(document,sElementName,parentElement,arrElementProperties,iNoOfElements,wmidataDO,addUnderScore);

		return document;
		
	}
	
	private Document createComputerInfoElement(Document document,Element parentElement, JSONObject invJSON,boolean isDiffdata) throws Exception
	{
		String sElementName = "Computer";
		boolean isSearchWithKey = true;
		// Computer indexes come from class 20 entries found by property key 2002, not from a
		// count.
		List indexList = getJSONIndexSearch(invJSON,20,"2002",isSearchWithKey);
		boolean addUnderScore=false;
		
		ArrayList arrElementProperties = createComputerInfoList();
		document = createElementJSON(document,sElementName,parentElement,arrElementProperties,indexList,invJSON,addUnderScore);
	
		return document;
		
	}
	
	/**
	 * A diff computer node carries only the Name attribute taken from cmpName.
	 */
	private Document createComputerInfoElementForDiff(Document document,Element parentElement, JSONObject invJSON,String cmpName)
	{
		String sElementName = "Computer";
		
		Element element = document.createElement(sElementName);
		element.setAttribute("Name", cmpName);
		parentElement.appendChild(element);
		
		return document;
		
	}
}

package com.adventnet.sym.server.inventory;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SDPInvDataPopulator {

	/**
	 * The wrapper element is created even when no indexes are found for class 13. The property
	 * list is always the full set because isDiffData is fixed to false.
	 */
	private Document createHardDiskElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName="HardDisk";
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 13);
		boolean addUnderScore = true;
		Element HardDiskElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createHardDiskList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document,sElementName,HardDiskElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}
	
	/**
	 * This adds nothing and returns the document unchanged when the JSON count for class 13 is 0.
	 * The DataObject overload, by contrast, always adds a "HardDisk" wrapper.
	 */
	private Document createHardDiskElement(Document document,Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName="HardDisk";
		int noOfElements = getJSONElementCount(invJSON, 13, isDiffData);
		if(noOfElements!=0){
			boolean addUnderScore = true;
			// Diff data in OD mode places "HardDiskInfo" items directly under parentElement with
			// no "HardDisk" wrapper. Every other case nests them inside a new "HardDisk" element.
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
	
	/**
	 * Both branches use the same attribute ids under different names. Only the full set carries
	 * 1307 to 1309. The diff set in OD mode is used only when both flags are true.
	 */
	private ArrayList createHardDiskList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		String hardDiskClassId = String.valueOf(13);
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			// Every attribute id here starts with its class id, so 1310 belongs to class 13 and
			// 401 belongs to class 4. New entries follow the same pattern.
			addPropstoArraylist(hm, arrElementProperties, "DRIVENAME_PK", "1310", null, null, hardDiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "MODELNUMBER_PK", "1301", null, null, hardDiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "CAPACITY", "1306", null, null, hardDiskClassId);
			// Serial number is the only hard disk entry with a fifth argument, and manufacturer is
			// the only one with a sixth. Both branches keep these on the same ids.
			addPropstoArraylist(hm, arrElementProperties, "SERIALNUMBER", "1311", "defaultHDSerialNumber", null, hardDiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "MANUFACTURER", "1302", null, "", hardDiskClassId);
			addPropstoArraylist(hm, arrElementProperties, "DESCRIPTION", "1303", null, null, hardDiskClassId);
		} else {
			addPropstoArraylist(hm,arrElementProperties, "HDName", "1310", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDModel", "1301", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDSize", "1306", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDSerialNumber", "1311", "defaultHDSerialNumber", null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDDescription", "1303", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "HDManufacturer", "1302", null, "", hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "TotalCylinders", "1307", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "BytesPerSector", "1308", null, null, hardDiskClassId);
			addPropstoArraylist(hm,arrElementProperties, "SectorsPerTrack", "1309", null, null, hardDiskClassId);
		}
		return arrElementProperties;
	}

	/**
	 * The wrapper is always created, and the list is always the full set for class 4.
	 */
	private Document createLogicDriveElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "LogicDrive";
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 4);
		boolean addUnderScore = true;
		Element LogicDriveElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createLogicDriveList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document,sElementName,LogicDriveElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

	/**
	 * Returns the document unchanged when the JSON count for class 4 is 0. Diff data in OD mode
	 * writes "DriveInfo" items under parentElement with no "LogicDrive" wrapper.
	 */
	private Document createLogicDriveElement(Document document ,Element parentElement,JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "LogicDrive";
		int noOfElements = getJSONElementCount(invJSON, 4, isDiffdata);
		boolean addUnderScore = true;
		if(noOfElements!=0){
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
	
	/**
	 * In service-desk OD mode the raw code is returned as text (3 gives "3"); otherwise it becomes
	 * a label (3 gives "Local Disk"). Any code outside 1 to 6, including 0 and negatives, maps to
	 * "Unknown".
	 */
	private String logicalDriverType(int type){
		// Drive type codes: 0 unknown, 1 no root directory, 2 removable,
		// 3 fixed, 4 remote, 5 CD-ROM, 6 RAM disk
		boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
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
	
	/**
	 * The diff set in OD mode drops Description (402). Neither branch uses id 404.
	 */
	private ArrayList createLogicDriveList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		String logdiskClassId = String.valueOf(4);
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
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 33);
		boolean addUnderScore = true;
		Element PhysicalDriveElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createPhysicalDriveList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document,sElementName,PhysicalDriveElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

	/**
	 * Class 33 follows the same rules. "PhysicalDriveInfo" items go directly under parentElement
	 * only for diff data in OD mode.
	 */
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
	
	/**
	 * The class id is passed as the literal "33" here, not through String.valueOf, but it yields
	 * the same string.
	 */
	private ArrayList createPhysicalDriveList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			addPropstoArraylist(hm, arrElementProperties, "DRIVENAME_PK", "3302", null, null, "33");
			addPropstoArraylist(hm, arrElementProperties, "DESCRIPTION", "3301", null, null, "33");
		} else {
			addPropstoArraylist(hm,arrElementProperties, "Name", "3302", null, null, "33");
			addPropstoArraylist(hm,arrElementProperties, "Description", "3301", null, null, "33");
		}
		return arrElementProperties;
	}

	/**
	 * Keyboard and mouse use getFinalIterationClassIDIndex instead of getClassIDIndexes. They add
	 * items straight under parentElement with the flag off and no "KeyBoard" wrapper.
	 */
	private Document createKeyBoardElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "KeyBoard";
		List elementIndexes=SDPWMIDataHandler.getFinalIterationClassIDIndex(wmidataDO,5);
		boolean addUnderScore = false;
		ArrayList arrElementProperties = createKeyBoardList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document, sElementName, parentElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);
		return document;
	}

	/**
	 * There are three layouts. Diff data in OD mode gives "KeyboardInfo" items directly under
	 * parentElement. Diff data outside OD mode gives a "KeyBoard" wrapper holding "KeyBoard"
	 * items. Full data gives "KeyBoard" items directly under parentElement with no wrapper.
	 */
	private Document createKeyBoardElement(Document document ,Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "KeyBoard";
		int noOfElements = getJSONElementCount(invJSON, 5, isDiffData);
		if(noOfElements!=0){
			boolean addUnderScore = false;
			ArrayList arrElementProperties = createKeyBoardList(isDiffData,bSERVICEDESK_ODENABLED);
			if(isDiffData) {
				if(bSERVICEDESK_ODENABLED) {
					document = createElementJSON(document, "KeyboardInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffData);
				} else {
					Element keyboardElement = createElement(document,sElementName,parentElement);
					document = createElementJSON(document,sElementName,keyboardElement,arrElementProperties,noOfElements,invJSON,addUnderScore, isDiffData);
				}
			}
			else {
				// Full data adds no wrapper here, which matches the DataObject overload.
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

	/**
	 * The shape matches the keyboard: final-iteration indexes, no wrapper, and the flag off.
	 */
	private Document createMouseElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "Mouse";
		List elementIndexes=SDPWMIDataHandler.getFinalIterationClassIDIndex(wmidataDO,8);
		boolean addUnderScore = false;
		ArrayList arrElementProperties = createMouseList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document, sElementName, parentElement, arrElementProperties, elementIndexes, wmidataDO, addUnderScore);
		return document;
	}

	/**
	 * The branches mirror the keyboard's JSON overload. "MouseInfo" is used for diff data in OD
	 * mode, a "Mouse" wrapper for diff data otherwise, and no wrapper for full data.
	 */
	private Document createMouseElement(Document document ,Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "Mouse";
		int noOfElements = getJSONElementCount(invJSON, 8, isDiffData);
		if(noOfElements!=0){
			boolean addUnderScore = false;
			ArrayList arrElementProperties = createMouseList(isDiffData,bSERVICEDESK_ODENABLED);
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

	/**
	 * The wrapper name depends on the mode, but the inner items are always named "Monitor". OD
	 * mode gives Monitors/Monitor and other modes give Monitor/Monitor.
	 */
	private Document createMonitorElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = createMonitorList(false, bSERVICEDESK_ODENABLED);
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO,17);
		boolean addUnderScore = true;
		String sElementName = !bSERVICEDESK_ODENABLED ? "Monitor":"Monitors";
		Element monitorElement = createElement(document,sElementName,parentElement);
		String innerMonitorElementName = "Monitor";
		document = createElement(document,innerMonitorElementName,monitorElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

	/**
	 * The count is taken before the mode check, so both branches skip all output when it is 0.
	 */
	private Document createMonitorElement(Document document ,Element parentElement,JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED)throws Exception{
		String sElementName = "Monitor";
		int noOfElements = getJSONElementCount(invJSON, 17, isDiffdata);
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
				if(isDiffdata) {
					// This is the only JSON path in this class where monitor items are built with
					// the flag turned off.
					addUnderScore = false;
					document = createElementJSON(document, "MonitorInfo", parentElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);

				} else {
					// This keeps the OD full-data wrapper name in line with the DataObject
					// overload, which also uses "Monitors" in OD mode.
					String monitorElementNameSDPOD = "Monitors";
					Element monitorElement = createElement(document, monitorElementNameSDPOD, parentElement);
					document = createElementJSON(document, sElementName, monitorElement, arrElementProperties, noOfElements, invJSON, addUnderScore, isDiffdata);
				}
			}
		}
		return document;
	}
	
	/**
	 * Only the full set includes Name, with a fifth argument, plus the size and pixel fields 1704,
	 * 1705, 1708 and 1709. The diff set in OD mode keeps type, manufacturer and serial number.
	 */
	private ArrayList createMonitorList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED){
		ArrayList arrElementProperties = new ArrayList();
		HashMap hm = null;
		String monitorClassId = String.valueOf(17);
		if(isDiffData && bSERVICEDESK_ODENABLED) {
			addPropstoArraylist(hm, arrElementProperties, "MONITORTYPE", "1702", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "MANUFACTURER", "1703", null, null, monitorClassId);
			addPropstoArraylist(hm, arrElementProperties, "SERIALNUMBER_PK", "1711", null, null, monitorClassId);
		} else {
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

	/**
	 * Class 22 uses the same layout as the other DataObject overloads: a wrapper that is always
	 * created, holding items from the full property list.
	 */
	private Document createNetworkElement(Document document ,Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){
		String sElementName = "Network";
		List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 22);
		boolean addUnderScore = true;
		Element NetworkElement = createElement(document,sElementName,parentElement);
		ArrayList arrElementProperties = createNetworkList(false, bSERVICEDESK_ODENABLED);
		document = createElement(document,sElementName,NetworkElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
		return document;
	}

}

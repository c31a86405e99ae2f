package com.adventnet.sym.server.inventory;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds inventory XML elements from WMI data objects or inventory JSON. Each element is described
 * by a list of HashMaps that are read by key: ElementName, PropertyID, MethodName, DefaultValue,
 * IfNULLRemoveAttribute and ClassID.
 */
public class SDPInvDataPopulator {
    private  Logger logger = Logger.getLogger("SDPIntegrationLog");
    private  String sourceClass="SDPInvDataPopulator";

    /**
     * Builds one element per entry in indexes, and each entry is a WMI row index. The index goes
     * through Integer.valueOf, so a non-numeric entry throws NumberFormatException. The document
     * is changed in place and then returned.
     */
    public Document  createMicroSoftElement(Document document, String sElementName, Element parentElement, ArrayList arrElementProperties, List indexes, DataObject wmidataDO, boolean addUnderScore ) {
    	Element element = null;
        Iterator iter = indexes.iterator();
        int iElementIndex=1;
        // This counts appended elements only, so suffixes have no gaps. With three indexes where
        // the second row is dropped, the first and third become X_1 and X_2.
        int index=1;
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
                    // containsValue looks at every value in the map, not just PropertyID, so any
                    // entry holding "1807" anywhere triggers this check. Blank, whitespace-only
                    // and "-" values all count as missing.
                    if (hsElementProperty.containsValue("1807") && (sPropertyValue == null || "".equals(sPropertyValue.trim()) || "-".equals(sPropertyValue))) {
                    	is1811Needed = false;
                    }
                	// The method runs only for entries that also carry a PropertyID. It gets the
                	// raw WMI value and the row index, and its result replaces the value. A failed
                	// call yields null through invoke.
                	if (hsElementProperty.get("MethodName") != null) {
                    sPropertyValue = (String)invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator",(String)hsElementProperty.get("MethodName"), new Class[] {DataObject.class, String.class, String.class},new Object[] { wmidataDO, sPropertyValue, sElementIndex});
                    if (sPropertyValue == null || "".equals(sPropertyValue.trim()) || "-".equals(sPropertyValue)) {
                    	is1810Needed = false;
                    }
                    }
                    }
                    // A DefaultValue overrides both the WMI value and the method result.
                    if(hsElementProperty.get("DefaultValue") != null) {
                        sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                    }                                  
                    // Null, blank and "-" values leave the attribute out instead of writing an
                    // empty one.
                    if( hsElementProperty.get("IfNULLRemoveAttribute") != null && (sPropertyValue == null || "".equals(sPropertyValue.trim()) || "-".equals(sPropertyValue)) ) { 
                        continue; 
                    }
                    element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
                }
                // Both flags start true for each row and are reset after it. A row is skipped only
                // when the 1807 entry and a method entry both came back empty.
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
     * Same loop as createMicroSoftElement, but a printer is dropped by the user check or by a
     * method that returns null. Here "-" is kept as a real value.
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
                    if(hsElementProperty.get("ClassID") != null && ((String)hsElementProperty.get("ClassID")).equalsIgnoreCase(String.valueOf(25))){
                    	sPropertyValue = SDPWMIDataHandler.getUserIDFromWMIData(wmidataDO, Integer.valueOf((String) hsElementProperty.get("PropertyID")), Integer.valueOf(sElementIndex));
                    	// only printers without a user or tied to the Everyone / LocalSystem SIDs are kept
                    	if (sPropertyValue != null && !sPropertyValue.equalsIgnoreCase("S-1-1-0") && !sPropertyValue.equalsIgnoreCase("S-1-5-18")){
                    		element = null;
                    		break;
                    	}
                    }
                    // For class 25 entries this fetch replaces the user ID read above, so the
                    // attribute holds the property value, not the SID.
                    if(hsElementProperty.get("PropertyID") != null) {
                    sPropertyValue = SDPWMIDataHandler.getPropertyValueFromWMIData(wmidataDO, Integer.valueOf((String) hsElementProperty.get("PropertyID")), Integer.valueOf(sElementIndex) );
                	if (hsElementProperty.get("MethodName") != null) {
                		sPropertyValue = (String)invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator",(String)hsElementProperty.get("MethodName"), new Class[] {DataObject.class, String.class, String.class},new Object[] { wmidataDO, sPropertyValue, sElementIndex});
                		// invoke also returns null when the reflective call throws, so a method
                		// failure removes the printer instead of writing an empty attribute.
                		if (sPropertyValue == null) {
                			element = null;
                			break;
                		}
                	}
                    }
                    if(hsElementProperty.get("DefaultValue") != null) {
                        sPropertyValue = (String) hsElementProperty.get("DefaultValue");
                    }                                  
                    if( hsElementProperty.get("IfNULLRemoveAttribute") != null && (sPropertyValue == null || "".equals(sPropertyValue.trim())) ) { 
                        continue; 
                    }
                    element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
                }
                // elementIndex moves only for kept printers, so suffix numbers have no gaps.
                if (element != null ) {
                	elementIndex++;
                	parentElement.appendChild( element );
                }
            iElementIndex++;
        }      
        return document;
    }  
    /**
     * Appends the new element right away and returns that element, not the document, so callers
     * can nest children under it.
     */
    public Element createElement( Document document, String sElementName, Element parentElement ) {
        Element element = document.createElement(sElementName);
        parentElement.appendChild( element );
        return element;
    }

    /**
     * getDeclaredMethod looks up the method on the named class with exactly these parameter types,
     * so inherited methods are not found. A new instance is made through the no-argument
     * constructor on every call. Any exception is logged and becomes a null return, which callers
     * treat as a missing value.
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

    /**
     * Returns the last matching descendant of the root in document order, or null when none match.
     * The root itself is never matched because getElementsByTagName searches only descendants.
     */
    private Element getNodeElement( Document document, String elementName){
        Element docElement = document.getDocumentElement();
        Element nodeElement=null;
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
        if (SolutionUtil.getInstance().isSDPODIntegrationMode()) {
        // In OD integration mode the node gets ResourceID, InstanceID and RemoteOfficeID entries
        // that carry only a name.
        addPropstoArraylist(hm, arrElementProperties,"ResourceID",null, null, null, null);
        addPropstoArraylist(hm, arrElementProperties,"InstanceID",null, null, null, null);
        addPropstoArraylist(hm, arrElementProperties,"RemoteOfficeID",null, null, null, null);
        }
        addPropstoArraylist(hm, arrElementProperties,"ComputerName","2002", null, null,String.valueOf(20));
        // Mac nodes read the service tag from property 109 of class 1; other nodes use property
        // 206 of class 2. Every property ID in this file starts with the class ID passed last, for
        // example 4804 with 48 and 5203 with 52.
        if(isMac(wmidataDO)){
        addPropstoArraylist(hm, arrElementProperties,"ServiceTag","109","computerNameUtil", null,String.valueOf(1));
        }else{
        addPropstoArraylist(hm, arrElementProperties,"ServiceTag","206","computerNameUtil",null,String.valueOf(2));
        }
        addPropstoArraylist(hm, arrElementProperties,"MacAddress","2202","computerNameUtil", null,String.valueOf(22));
        document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements,wmidataDO,addUnderScore);
        return document;
    }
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
        // The JSON path has no Mac branch and always uses property 206.
        addPropstoArraylist(hm, arrElementProperties,"ServiceTag","206","computerNameUtil",null,String.valueOf(2));
        addPropstoArraylist(hm, arrElementProperties,"MacAddress","2202","computerNameUtil",null,String.valueOf(22));
        document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements,invJSON,addUnderScore,isDiffData);
        return document;
    }
    //AccountInfo
        private Document createAccountInfoElement(Document document, Element parentElement, DataObject wmidataDO, HashMap hsContentForPost) {        
        String sElementName="Account_Info";
        int iNoOfElements=1;
        boolean addUnderScore = false;
        ArrayList arrElementProperties = createAccountInfoList(hsContentForPost); 
        document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements,wmidataDO,addUnderScore);
        return document;
    }

	/**
	 * These entries carry only a DefaultValue, so their values come straight from
	 * hsContentForPost, and a missing key gives a null DefaultValue. For MSP bundled integration,
	 * the CustomerID and RemoteOfficeID entries come before AccountName and SiteName.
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
        addPropstoArraylist(hm, arrElementProperties,"Version",null, null,"5101","51");
        document = createElementJSON(document, sElementName, parentElement, arrElementProperties, iNoOfElements,invJSON,addUnderScore,isDiffData);
        return document;
    }

//Computer
    private Document createComputerElement(Document document, Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED, Long resourceId) {
        String sElementName="Computer";
        int iNoOfElements=1;
        boolean addUnderScore = false;
        boolean isMac = isMac(wmidataDO);
        int osPlatform = InvDBUtil.getOSTypeForComputerTable( wmidataDO );
        // The computer-table OS type overrides the isMac result above, and type 2 selects the Mac
        // property list.
        isMac = (osPlatform == 2) ;
        ArrayList arrElementProperties = createComputerList(isMac,false, bSERVICEDESK_ODENABLED, resourceId);
        document = createElement(document, sElementName, parentElement, arrElementProperties, iNoOfElements,wmidataDO,addUnderScore);
        return document;
    }    

    private Document createComputerElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffdata, boolean bSERVICEDESK_ODENABLED, Long resourceId) throws Exception {        
        String sElementName="Computer";
        int iNoOfElements=1;
        boolean addUnderScore = false;

        // JSON data always takes the non-Mac property list.
        ArrayList arrElementProperties = createComputerList(false,isDiffdata, bSERVICEDESK_ODENABLED, resourceId);
        if(isDiffdata){
        	// For diff data in OD mode, the list is written under the name SystemInfo directly
        	// below parentElement. Otherwise an empty Computer element is appended first and used
        	// as the parent.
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
     * HyperV is always created. The VirtualMachines wrapper is added only outside OD mode, and one
     * VirtualMachine per class 48 row goes under the innermost wrapper.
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

    private Document createVirtualMachine(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception {
    	String sElementName="VirtualMachines";
    	String sElementNameHyperV="HyperV";
    	// Both wrappers are appended even for diff data, where they stay empty because no
    	// VirtualMachine elements are written.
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
	 * OD mode uses the names CPULimit and CPUReservation. Otherwise properties 5004 and 5005 get
	 * an InPercentage suffix, and the class 52 entries Name, VMIPAddress and OperatingSystem are
	 * added. The entries from VMElementId on are shared by both lists.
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
}

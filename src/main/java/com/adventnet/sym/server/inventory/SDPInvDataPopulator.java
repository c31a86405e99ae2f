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

/**
 * Builds SDP inventory XML from WMI and JSON inventory data, normalising
 * the property values on the way.
 */
public class SDPInvDataPopulator
{
	
    private Logger logger = Logger.getLogger("SDPIntegrationLog");
    private String sourceClass = "SDPInvDataPopulator";
	
    public static JSONObject sdpAccessLogEntries = new JSONObject();

    private static final String UNKNOWN = "Unknown";
    private static final String NO_ROOT_DIRECTORY = "No Root Directory";
    private static final String REMOVABLE_DISK = "Removable Disk";
    private static final String LOCAL_DISK = "Local Disk";
    private static final String NETWORK_DRIVE = "Network Drive";
    private static final String COMPACT_DISC = "Compact Disc";
    private static final String RAM_DISK = "RAM Disk";
    private static final String UPDATE="UPDATE";
    private static final String UPDATED="UPDATED";
    private static final String ADD="ADD";
    private static final String ADDED="ADDED";
    private static final String DELETE="DELETE";
    private static final String DELETED="DELETED";

    private static final String VIRTUALMACHINE = "VirtualMachine";

    /**
     * Each call returns a new instance, and the instance holds no per-call state.
     */
    public static SDPInvDataPopulator getInstance()
    {
        return new SDPInvDataPopulator();
    }

    private final String hardwareInfo = "Hardware_Info";

    /**
     * Returns null if the transform fails. The failure is logged, not thrown.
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
     * Maps the codes "0" to "6" to drive labels. Null or any other code gives Unknown.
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
    
    private String changeDelimiter(JSONObject invJSON, String sDNSServerValue, String sElementIndex)
    {
    	if (sDNSServerValue.contains(", "))
    	{
    		return sDNSServerValue.replace(", ", "-");
    	}
    	return sDNSServerValue;
    }
    
    /**
     * Kept with the reflective (DataObject, String, String) signature. The unused parameters must
     * stay so the method can be found by name.
     */
    private String computerNameUtil(DataObject wmidataDO, String sComputerName, String sElementIndex)
    {
		return sComputerName.toLowerCase();
    }
    
    private String computerNameUtil(JSONObject invJSON, String sComputerName, String sElementIndex)
    {
		return sComputerName.toLowerCase();
    }
    
    private String computerNameUtil(String sComputerName)
    {
		return sComputerName.toLowerCase();
    }
    
    /**
     * The cut keeps the first space, so "Local Area Connection" becomes " Area Connection". A name
     * without a space is returned unchanged.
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
     * Values longer than 100 characters are cut to 95, so a 101-character value becomes 95. A
     * value of exactly 100 is kept.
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
     * Values longer than 30 characters are cut to 28. A value of 31 becomes 28, and one of 30 is
     * kept.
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
     * Returns null when property 1710 at the same index is missing or blank. That null makes the
     * caller drop the whole element. sElementIndex must be numeric.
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
    
    private String removePNPDeviceIDNullEle(JSONObject invJSON, String sMonitorName,
			String sElementIndex)
    {
		final int PNP_DEVICE_PROPERTY_ID = 1710;
		int iElementIndex = Integer.valueOf(sElementIndex);
		// The JSON lookup reads property 1710 from class 17 at the same index.
		String sPNPDeviceID = getJSONValue(
				invJSON, 17, PNP_DEVICE_PROPERTY_ID, Integer.valueOf(sElementIndex));// No I18N
		if (sPNPDeviceID == null || "".equals(sPNPDeviceID.trim())) {
			sMonitorName = null;
		}
		return sMonitorName;
    }
    
    /**
     * Blank or null becomes null, which drops the whole element in createElement.
     */
    private String removeProductIDNullEle(DataObject wmidataDO, String sProductID, String sElementIndex)
    {
		if (sProductID == null || "".equals(sProductID.trim())) 
		{
			sProductID = null;
		}
		return sProductID;
    }
    
    private String removeProductIDNullEle(JSONObject invJSON, String sProductID, String sElementIndex)
    {
		if (sProductID == null || "".equals(sProductID.trim())) 
		{
			sProductID = null;
		}
		return sProductID;
    }
    
    private String removeSoftwareNameNullEle(DataObject wmidataDO, String sSoftwareName, String sElementIndex)
    {
		if (sSoftwareName == null || "".equals(sSoftwareName.trim())) 
		{
			sSoftwareName = null;
		}
		return sSoftwareName;
    }
    
    private String removeSoftwareNameNullEle(JSONObject invJSON, String sSoftwareName, String sElementIndex)
    {
		if (sSoftwareName == null || "".equals(sSoftwareName.trim())) 
		{
			sSoftwareName = null;
		}
		return sSoftwareName;
    }
  
    /**
     * A missing or blank serial number is replaced with a localized default, so this never returns
     * null and never drops the element.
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
        elements:
        for (int iElementIndex = 1; iElementIndex <= iNoOfElements; iElementIndex++)
        {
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
                if (hsElementProperty.get("PropertyID") != null)
                {
                    sPropertyValue = SDPWMIDataHandler.getPropertyValueFromWMIData(wmidataDO, Integer.valueOf((String)hsElementProperty.get("PropertyID")), iElementIndex);
                    
                    if(hsElementProperty.get("MethodName")!=null)
                    {
                        // MethodName names a method of this class that is called reflectively with
                        // (DataObject, String, String). A null result drops the whole element: it
                        // is built but never appended.
                        sPropertyValue =(String)invoke("com.adventnet.sym.server.inventory.SDPInvDataPopulator",(String)hsElementProperty.get("MethodName"),new Class[]{DataObject.class, String.class, String.class},new Object[]{wmidataDO, sPropertyValue, String.valueOf(iElementIndex)});
                        if(sPropertyValue == null)
                            continue elements;
                    }
                }
                // DefaultValue replaces any fetched or method-computed value, and it is applied
                // before the blank check below.
                if (hsElementProperty.get("DefaultValue") != null)
                {
                    sPropertyValue = (String)hsElementProperty.get("DefaultValue");
                }
                // A blank value removes only this attribute, not the whole element.
                if (hsElementProperty.get("IfNULLRemoveAttribute") != null)
                {
                    if (sPropertyValue == null || "".equals(sPropertyValue.trim()))
                    {
                        continue;
                    }
                }
                
                // These substitutions run after the DefaultValue and blank checks, so their
                // results are never removed for being empty. Any exception here leaves the
                // attribute out.
                try {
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
                		// getBranchOfficeID returns null when there is no branch row.
                		// String.valueOf then receives a Long and yields the text "null".
                		sPropertyValue = String.valueOf(getBranchOfficeID(resID));
                	}
                	} catch (Exception e) {
					continue;
				}
                
                element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
            }
            parentElement.appendChild(element);
        }
        return document;
    }
    /**
     * Returns null when no member row matches resID. If several rows match, only the first
     * BRANCH_OFFICE_ID is returned.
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
            if (dataObject.isEmpty() || !dataObject.containsTable("BranchMemberResourceRel")) {
                return null;
            }
            officeID = (Long) dataObject.getFirstValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID"); // No I18N
        } catch (Exception ex) {
          throw ex;
        }
        return officeID;
    }

	/**
	 * Collects every property of the VM computer system, memory, processor and OS rows that carry
	 * the same VM GUID as the row at index. Keys are property IDs as strings. A property present
	 * in more than one class keeps the value read last. An exception is logged, and the entries
	 * gathered so far are returned.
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
			Row row = wmidataDO.getRow(wmiFetchTableStr, criteria);
			// String.valueOf never yields null, so only the isEmpty check below can reject the
			// GUID. A missing row makes row.get throw, and the map comes back empty.
			String guid = String.valueOf(row.get(propertyValStr));

			if (guid != null && !guid.isEmpty()) {
				Integer[] classes = {
						InvSecurityConstants.VM_COMPUTER_SYSTEM_CLASS_ID,
						InvSecurityConstants.VM_MEMORY_CLASS_ID,
						InvSecurityConstants.VM_PROCESSOR_CLASS_ID,
						InvSecurityConstants.VM_OS_CLASS_ID };
				criteria = new Criteria(Column.getColumn(wmiFetchTableStr,
						propertyValStr), guid, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(
						wmiFetchTableStr, classIDStr), classes,
						QueryConstants.IN));
				Iterator<Row> classViceIndex = wmidataDO.getRows(wmiFetchTableStr, criteria);

				if (classViceIndex != null) {
					while (classViceIndex.hasNext()) {
						row = classViceIndex.next();
						criteria = new Criteria(Column.getColumn(wmiFetchTableStr, classIDStr), row.get(classIDStr), QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn(wmiFetchTableStr, indexStr), row.get(indexStr), QueryConstants.EQUAL));
						Iterator<Row> vmdata = wmidataDO.getRows(wmiFetchTableStr, criteria);

						if (vmdata != null) {
							while(vmdata.hasNext()) {
								row = vmdata.next();
								String propId = String.valueOf(row.get(propertyIDStr));
								String propValue = String.valueOf(row.get(propertyValStr));

								if (propId != null) {
									if (propId.equalsIgnoreCase(InvSecurityConstants.VM_DEVICE_NAME.toString())) {
										// A device name of "-" is stored as "".
										propValue = ((propValue != null) && !propValue.equals("-")) ? propValue : "";

										if (isSDPOD && !propValue.isEmpty()) {
											// For SDPOD the device name is also used as the VM name
											hyperVmData.put(InvSecurityConstants.VM_NAME.toString(), propValue);
										}
									}
									hyperVmData.put(propId, propValue);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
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
        Iterator iter = indexes.iterator();
        int iElementIndex = 1;
		boolean isHyperVVM = ((sElementName != null) && (sElementName.equals(VIRTUALMACHINE)));

        elements:
        while (iter.hasNext())
        {
            // When the value method drops an element, the jump back skips iElementIndex++, so
            // suffixes stay contiguous. For indexes [3, 7, 9] with 7 dropped, the output is Name_1
            // and Name_2.
            String sElementIndex = String.valueOf(iter.next());

            if (addUnderScore)
            {
                element = document.createElement(sElementName + "_" + String.valueOf(iElementIndex));
            }
            else
            {
                element = document.createElement(sElementName);
            }

			HashMap<String, String> hyperVmData = null;
            Iterator iElementProperties = arrElementProperties.iterator();

            while (iElementProperties.hasNext())
            {
                HashMap hsElementProperty = (HashMap)(iElementProperties.next());
				String sPropertyValue = "";

                if (hsElementProperty.get("PropertyID") != null)
                {
					// Hyper-V values come from a map keyed by property ID, so MethodName is not
					// applied. A property the map lacks becomes "".
					if (isHyperVVM) {
						if (hyperVmData == null) {
							// The map is built once per element. The SDPOD flag is true when the
							// grandparent node is named Hardware_Info, ignoring case.
							hyperVmData = getHyperVmData(wmidataDO,
											sElementIndex, parentElement.getParentNode().getNodeName()
											.equalsIgnoreCase(hardwareInfo));
						}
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
                	// Integer.valueOf throws on a missing PropertyID, so in this overload such a
                	// property is skipped by the catch and never set.
                	if(Integer.valueOf((String)hsElementProperty.get("PropertyID")) == 1804 && (sPropertyValue!=null && !sPropertyValue.isEmpty()))
                	{
                		// Property 1804 holds epoch milliseconds, formatted in the JVM default
                		// time zone. In UTC, 86400000 becomes 19700102. A non-numeric value
                		// throws, and the attribute is left out.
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
                if(Integer.valueOf((String)hsElementProperty.get("PropertyID")) == 403 && (sPropertyValue!=null && !sPropertyValue.isEmpty()))
                {
                    sPropertyValue = logicalDriverType(Integer.parseInt(sPropertyValue));
                }
                if(hsElementProperty.get("PropertyID")!=null && 
                		Integer.valueOf((String)hsElementProperty.get("PropertyID")) == 121 && (sPropertyValue!=null && !sPropertyValue.isEmpty()))
                {
                    sPropertyValue = osLicensStatus(Integer.parseInt(sPropertyValue));
                }
                element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
            }
            parentElement.appendChild(element);
            iElementIndex++;
        }
        return document;
    }

    
}

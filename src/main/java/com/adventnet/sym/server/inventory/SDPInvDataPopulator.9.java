package com.adventnet.sym.server.inventory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns agent inventory JSON into SDP XML under a caller-supplied parent. Each method appends to
 * the parent and returns the document, which may be a different instance returned by
 * createDiffElement.
 */
public class SDPInvDataPopulator 
{
	private Logger logger = Logger.getLogger("SDPIntegrationLog");

	/**
	 * Emits only the added rows (key "0") for the class of the first property map. The other
	 * property maps are not consulted here, and an empty property list leaves the document
	 * unchanged.
	 */
	private Document createElementJSONformonitor( Document document, String sElementName, Element parentElement, 
            ArrayList arrElementProperties, int iNoOfElements, JSONObject invJSON, boolean addUnderScore, boolean isDiffData ) throws Exception
    {
    	// In OD mode the added rows are wrapped in "UPDATE" here, not "ADD" as in
    	// createElementJSON, so the receiver treats them as updates.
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
    				// A failure inside createDiffElement is swallowed. The wrapper is still
    				// appended and may hold some rows or none.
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
	 * Two modes. Diff mode writes ADD/DELETE/UPDATE groups (OD) or ADDED/DELETED/UPDATED groups
	 * from keys "0", "1" and "2". Full mode writes iNoOfElements elements with one attribute per
	 * property map.
	 */
	private Document createElementJSON( Document document, String sElementName, Element parentElement, 
            ArrayList arrElementProperties, int iNoOfElements, JSONObject invJSON, boolean addUnderScore, boolean isDiffData ) throws Exception
    {
			
		// Read outside any try, so a missing "AgentParams" or "OS_PLATFORM" key throws
		// JSONException out of this method in both modes.
		JSONObject agentParam = (JSONObject)invJSON.get("AgentParams");
	   	int osTypeValue = agentParam.getInt("OS_PLATFORM");   
		
		Element element = null;
		if(isDiffData){
			element = addUnderScore ? document.createElement(sElementName+"_"+String.valueOf( 1)) : document.createElement( sElementName );
			Iterator iElementProperties= arrElementProperties.iterator();
	    	boolean bSERVICEDESK_ODENABLED = SolutionUtil.getInstance().isSDPODIntegrationMode();
	    	if(iElementProperties.hasNext() ){
	    		HashMap hsElementProperty =(HashMap)iElementProperties.next();
	    		// Diff mode takes ClassID from the first property map only, so every map in the
	    		// list is assumed to belong to that class.
	    		int classID = Integer.valueOf((String)hsElementProperty.get("ClassID"));
	    		JSONObject invClassdata = invJSON.has(String.valueOf(classID)) ? JSONUtil.getJSONObject(invJSON,Integer.toString(classID),null) : null; 
	    		int lengthJSON=0;
	    		if(invClassdata!=null){
	    			if(invClassdata.has("0")){
	    				JSONArray addedDataArray = JSONUtil.getJSONArray(invClassdata,"0",new JSONArray());
	    				lengthJSON=addedDataArray.length();
			    		// For class 18, "0" is an object keyed by SID, each value an array of
			    		// rows. The rows of all SIDs go into a single ADD/ADDED element.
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
			    					// Repeated appendChild of the same node moves it to the end
			    					// under the same parent (DOM semantics), so the parent still
			    					// holds one wrapper per change kind.
			    					parentElement.appendChild(addedElem);
			    				}
			    			}
							}
						else if( classID == 25 && osTypeValue == 1){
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
			    			Element addedElem = null;
			    			if(bSERVICEDESK_ODENABLED){
			    				addedElem = document.createElement("ADD");
			    			}
			    			else{
			    				addedElem = document.createElement("ADDED");
			    			}
			    			try{
			    			document = createDiffElement(document,sElementName,addedElem,arrElementProperties,classID,addedDataArray,true,invJSON);
			    			}catch(Exception e){
			    				
			    			}
			    			parentElement.appendChild(addedElem);
			    		}
	    			}
	    			// Key "1" holds deleted rows and follows the same class 18 and class 25 rules
	    			// as the added rows.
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
	    			// Key "2" holds updated rows and follows the same class 18 and class 25 rules.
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
	    			// With no diff data for the class, systeminfo emits an "UPDATE" in both modes.
	    			// It only does so when the first property map is SUGGESTEDOWNER or
	    			// ASSIGNTOUSER and has a DefaultValue.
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
	    		// Computer gets an UPDATE/UPDATED wrapper even when nothing changed. It is
	    		// appended even if no attribute is set, so the receiver can get an empty update.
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
		    						// Only these names are copied, and only from DefaultValue; any
		    						// other Computer property is left out here.
		    						if(hsElementPropertyComp.get("DefaultValue")!=null && 
		    								(hsElementPropertyComp.get("ElementName").equals("LastBootTime") || hsElementPropertyComp.get("ElementName").equals("LastContactTime")||
		    										hsElementPropertyComp.get("ElementName").equals("AgentInstallDate") || hsElementPropertyComp.get("ElementName").equals("AgentVersion")
		    										|| hsElementPropertyComp.get("ElementName").equals("LoggedOnUser") || hsElementPropertyComp.get("ElementName").equals("RemoteOffice") )){
		    							String sPropertyValue = (String)hsElementPropertyComp.get("DefaultValue");
		    							ele.setAttribute((String)hsElementPropertyComp.get("ElementName"), sPropertyValue);
		    							updatedElem.appendChild(ele);
		    						}
		    						if(String.valueOf(hsElementPropertyComp.get("PropertyID")).equalsIgnoreCase("2219")){
		    	    					// The primary IP comes from class 22, property 2219, at
		    	    					// index 0 with diff lookup on, whatever the property map
		    	    					// says.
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
			JSONObject agentParams = (JSONObject)invJSON.get("AgentParams");
        	int osType = agentParams.getInt("OS_PLATFORM");
        	String SYSTEM_SID = "";
        	// Software values are looked up under one SID: "S-1-1-0" when OS_PLATFORM is 2,
        	// otherwise "S-1-5-18".
        	if (osType ==  2) {
        	    SYSTEM_SID = "S-1-1-0";
        	}
        	 else {
        	    SYSTEM_SID = "S-1-5-18";
        	 }
			// Indexes are 1-based and inclusive. With addUnderScore, names become e.g.
			// "Software_1" and "Software_2" for iNoOfElements = 2. Zero or a negative count
			// appends nothing.
			for( int iElementIndex = 1; iElementIndex <= iNoOfElements; iElementIndex++ ){
				element = addUnderScore ? document.createElement(sElementName+"_"+String.valueOf( iElementIndex)) : document.createElement( sElementName );
				Iterator iElementProperties= arrElementProperties.iterator();
				try{
				while( iElementProperties.hasNext() ){
					HashMap hsElementProperty =(HashMap)iElementProperties.next();
					String sPropertyValue = "";
					if(hsElementProperty.get("PropertyID")!=null){
						if(sElementName.equalsIgnoreCase("Software")){
							// Only Software passes the SID to the lookup. Other elements use the
							// SID-less overload.
							sPropertyValue = getJSONValue(invJSON,Integer.valueOf((String)hsElementProperty.get("ClassID")).intValue(),Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue(),SYSTEM_SID,iElementIndex);
    					}
    					else if(sElementName.equalsIgnoreCase("Computer") && Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue()==2219){
		           			sPropertyValue = getPrimaryIpaddress(invJSON,Integer.valueOf((String)hsElementProperty.get("ClassID")),Integer.valueOf((String)hsElementProperty.get("PropertyID")),iElementIndex,isDiffData);
    					}
    					else{
    						sPropertyValue = getJSONValue(invJSON,Integer.valueOf((String)hsElementProperty.get("ClassID")).intValue(),Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue(),iElementIndex);
    					}
						// If property 206 is empty or "Not Specified", it takes the value of class
						// 20, property 2018, row 1 instead.
						if(Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue() == 206 && (sPropertyValue == null || sPropertyValue == "" || sPropertyValue.equalsIgnoreCase("Not Specified"))){
							sPropertyValue=  getJSONValue(invJSON,20,2018,1);
						}
						
						// MethodName names a method of this class taking (JSONObject, String,
						// String). It gets the value found so far and the index as text, and its
						// result replaces that value.
						if( hsElementProperty.get("MethodName" ) != null ) {
							sPropertyValue = (String)invoke( "com.adventnet.sym.server.inventory.SDPInvDataPopulator", (String)hsElementProperty.get("MethodName"), new Class[] {
	             		             JSONObject.class, String.class, String.class
	             		         }, new Object[] {
	             		        	invJSON, sPropertyValue, String.valueOf( iElementIndex)
	             		         });
						}
					}
					// These Node fields have a PropertyID key whose value is null, so the lookups
					// above were skipped and their values come from agent params or server
					// settings.
					if(SolutionUtil.getInstance().isSDPODIntegrationMode()){
						if(hsElementProperty.containsKey("PropertyID") && (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("ResourceID") && sElementName.equalsIgnoreCase("Node")){
							sPropertyValue = String.valueOf(agentParams.get("RESOURCE_ID"));
						}
						if(hsElementProperty.containsKey("PropertyID") && (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("InstanceID") && sElementName.equalsIgnoreCase("Node")){
							sPropertyValue = String.valueOf(SolutionUtil.getInstance().getECInstanceID());
						}
						if(hsElementProperty.containsKey("PropertyID") && (String)hsElementProperty.get("PropertyID") == null && hsElementProperty.get("ElementName").equals("RemoteOfficeID") && sElementName.equalsIgnoreCase("Node")){
							long resID = Long.parseLong((String) agentParams.get("RESOURCE_ID"));
							sPropertyValue = String.valueOf(getBranchOfficeID(resID));
						}
					}
					// DefaultValue wins over everything above, including values computed by the
					// invoked method.
					if( hsElementProperty.get("DefaultValue") != null ){
						sPropertyValue = (String)hsElementProperty.get("DefaultValue");
					}
					// Whether or not IfNULLRemoveAttribute is set, a blank value or "-" never
					// becomes an attribute.
					if( hsElementProperty.get("IfNULLRemoveAttribute")!=null && 
							(sPropertyValue == null ||  "".equals(sPropertyValue.trim()) || 
									sPropertyValue.equalsIgnoreCase("-"))){
						continue;
					}
					if((sPropertyValue.equalsIgnoreCase("-")  || "".equals(sPropertyValue.trim())|| sPropertyValue == null || sPropertyValue.equalsIgnoreCase("") )){
						continue;
					}
					// The numeric codes of properties 403 and 121 are turned into display text. A
					// non-numeric value throws, which drops the whole current element.
					if(hsElementProperty.get("PropertyID")!=null && Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue()==403){
						if(sPropertyValue!=null && !sPropertyValue.isEmpty()){
						sPropertyValue = logicalDriverType(Integer.parseInt(sPropertyValue));
						}
					}
					if(hsElementProperty.get("PropertyID")!=null && Integer.valueOf((String)hsElementProperty.get("PropertyID")).intValue()==121){
						sPropertyValue = osLicensStatus(Integer.parseInt(sPropertyValue));
					}
					if( sPropertyValue != null &&  !sPropertyValue.equalsIgnoreCase("")){
						element.setAttribute((String)hsElementProperty.get("ElementName"), sPropertyValue);
					}
					
				}
				// Reached only if every property was processed without an exception. Otherwise the
				// element is logged at INFO level and skipped, and the loop goes on with the next
				// index.
				parentElement.appendChild(element);	
				}
				catch (Exception e) {
					   logger.log(Level.INFO,"Exception while creating JSON element:"+e);
					   }
			}
       }
		catch (Exception e) {
			    // The outer catch records the full stack trace. Anything thrown before the loop,
			    // such as a missing AgentParams field, ends full mode with the document returned
			    // as is.
			    StringWriter sw = new StringWriter();
		     	e.printStackTrace(new PrintWriter(sw));
		     	String stacktrace = sw.toString();
		     	logger.log(Level.INFO,"Exception while creating JSON element:"+stacktrace);
			   }
		}
       return document;
    }		
	
	
	
}

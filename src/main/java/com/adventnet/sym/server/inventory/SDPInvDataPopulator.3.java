package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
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
 * Builds service desk inventory XML from either WMI data objects or inventory JSON. Element names
 * and property keys depend on whether the data is a diff and whether the service desk flag is on.
 */
public class SDPInvDataPopulator {

    private Logger logger = Logger.getLogger("SDPIntegrationLog");

    //Populates Computer Related data
    private ArrayList createComputerList(boolean isMac, boolean isDiffData, boolean bSERVICEDESK_ODENABLED, Long resourceId) {
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String biosClassId = String.valueOf(2);
        String computerClassId = String.valueOf(20);
        String networkClassId = String.valueOf(22);
        String phyMemClassId = String.valueOf(28);
        String SysEncClassId = String.valueOf(24);
        
        // This is queried before the branch, so every call costs a database round trip even when
        // the owner setting leaves the address unused.
        String loggedonUser = getLastLoggedOnEmail(resourceId);
        String postOwner=SolutionUtil.getInstance().getPostOwner();
        
        if(isDiffData && bSERVICEDESK_ODENABLED){
            // "post" suggests the logged-on user as owner, and "autoassign" assigns the computer
            // to them. Any other setting, or no resolved address, adds neither key.
            if(postOwner!=null && !postOwner.isEmpty() && (postOwner.equalsIgnoreCase("post")||postOwner.equalsIgnoreCase("autoassign")) && loggedonUser!=null && !loggedonUser.equalsIgnoreCase("")) {
                if(postOwner.equalsIgnoreCase("post")) {
                    addPropstoArraylist(hm,arrElementProperties,"SUGGESTEDOWNER",null,null,loggedonUser,computerClassId);
                } else {
                    addPropstoArraylist(hm,arrElementProperties,"ASSIGNTOUSER",null,null,loggedonUser,computerClassId);
                }
            }
            addPropstoArraylist(hm, arrElementProperties, "WORKSTATIONNAME_PK", "2002","computerNameUtil",null,computerClassId);
            addPropstoArraylist(hm, arrElementProperties, "MODEL", "2016",null,null,computerClassId);
            addPropstoArraylist(hm, arrElementProperties, "BIOSVERSION", "203",null,null,biosClassId);
            addPropstoArraylist(hm, arrElementProperties, "BIOSDATE", "207",null,null,biosClassId);
            // Mac machines take the service tag from property 109, others from 206, both under the
            // BIOS class.
            if(isMac) {
                addPropstoArraylist(hm, arrElementProperties, "SERVICETAG", "109",null,null,biosClassId);
            } else {
                addPropstoArraylist(hm, arrElementProperties, "SERVICETAG", "206",null,null,biosClassId);
            }
            // The slot count comes from class 28, which is distinct from the per-module class 27
            // used by createMemoryModuleList.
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
           if(!bSERVICEDESK_ODENABLED){
           addPropstoArraylist(hm, arrElementProperties, "SMBiosVersion", "208",null,null,biosClassId);
           addPropstoArraylist(hm, arrElementProperties, "BiosManufacturer", "202",null,null,biosClassId);
           addPropstoArraylist(hm, arrElementProperties, "primaryIPAddress", "2219",null,null,networkClassId);
           
           // The list returned by getSOMData is the one extended from here on.
           arrElementProperties = getSOMData(resourceId, hm, arrElementProperties);
           }
           if(isMac) {
           addPropstoArraylist(hm, arrElementProperties, "ServiceTag", "109",null,null,biosClassId);
           } else {
           addPropstoArraylist(hm, arrElementProperties, "ServiceTag", "206",null,null,biosClassId);
           }
           // This is the same owner rule as the diff branch, but it applies only when the service
           // desk flag is on. An empty setting fails both comparisons.
           if(postOwner!=null && (postOwner.equalsIgnoreCase("post")||postOwner.equalsIgnoreCase("autoassign")) && bSERVICEDESK_ODENABLED && loggedonUser!=null && !loggedonUser.equalsIgnoreCase("")) {
            if(postOwner.equalsIgnoreCase("post")){
             addPropstoArraylist(hm, arrElementProperties, "LastLoggedEmail", null,null,loggedonUser,biosClassId);
            } else {
             addPropstoArraylist(hm, arrElementProperties, "AssignToUser", null,null,loggedonUser,computerClassId);
            }
           }
           addPropstoArraylist(hm, arrElementProperties, "DNSHostName", "2204",null,null,networkClassId);// Host Name for Computer
           addPropstoArraylist(hm, arrElementProperties, "MemorySlotsCount", "2804",null,null,phyMemClassId);//Physical Memory count
           addPropstoArraylist(hm, arrElementProperties, "isLaptop", "2401",null,null,SysEncClassId);//For Laptop and computer
        }
        return arrElementProperties;
    }

    //Looks up the e-mail address of the single user logged on to the given resource
    public String getLastLoggedOnEmail(Long resourceID) {
        String loggedOnEmail = "";
        try {
            String tableName = "AgentContact";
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
                while(agentContact.hasNext()) {
                    try {
                        Row agentContactRow = (Row) agentContact.next();
                        String activeLoggedOnUser = (String) agentContactRow.get("ACTIVE_LOGGED_ON_USERS");
                        // The Resource iterator is advanced once per AgentContact row, so the two
                        // row sets are read in step. A later pair overwrites the result of an
                        // earlier one.
                        Row row = (Row) resource.next();
                        String domainName = (String) row.get("DOMAIN_NETBIOS_NAME");
                        //Only a single logged on user is resolved
                        if(activeLoggedOnUser != null && !activeLoggedOnUser.contains(",") && domainName != null) {
                            // "-" becomes the result, but the lookup below still runs and replaces
                            // it whenever a matching directory user is found.
                            if(activeLoggedOnUser.equalsIgnoreCase("-")) {
                                loggedOnEmail = activeLoggedOnUser;
                            }
                            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                            Long resID = ResourceDataProvider.getResourceIdFromDB(activeLoggedOnUser, domainName, 2, customerID, null);
                            if(resID != null) {
                                // This may yield null, which the owner checks in
                                // createComputerList treat the same as no logged-on user.
                                loggedOnEmail = (String) DBUtil.getValueFromDB("ADUser", "RESOURCE_ID", resID, "EMAIL_ADDR");
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one row is logged and the loop moves on to the next row.
                        logger.log(Level.SEVERE, "Exception while getting last logged on email for user", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting last logged on email for user", e);
        }
        // This is an empty string when no row resolves, and may be null from the address lookup.
        return loggedOnEmail;
    }
    
        /**
         * Builds the OperatingSystem element from WMI data, always in full (non-diff) form,
         * skipping the entry already reported as the repeated OS.
         */
        private Document createOperatingSystemElement(Document document, Element parentElement, DataObject wmidataDO,HashMap repeatedOSProperties, boolean bSERVICEDESK_ODENABLED) {
        String sElementName = "OperatingSystem";
        // repeatedOSProperties must not be null, and its "INDEX" entry must hold an Integer or
        // this cast fails.
        Integer repeatedOSIndex = (Integer)repeatedOSProperties.get("INDEX");
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 1);
        // The cast to Integer makes this List.remove(Object), which drops the repeated OS entry by
        // value rather than by position. A null index removes a null entry if there is one,
        // otherwise nothing.
        elementIndexes.remove(repeatedOSIndex);
        boolean addUnderScore = false;

        // This is false because WMI data is always sent as full data here.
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

        int noOfProperties = getJSONElementCount(invJSON, 1, isDiffData);
        // With no matching entries the document is returned untouched and no wrapper element is
        // created.
        if(noOfProperties!=0) {
        // Diff data with the service desk flag goes straight under the parent as "OsInfo". Diff
        // data without the flag gets an OperatingSystem wrapper. Full data is written under the
        // parent with no wrapper, unlike CPU and MemoryModule.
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
       /**
        * Diff data with the service desk flag gets the short upper-case key set. All other cases
        * get the full key set, with extra fields when the flag is off.
        */
       private ArrayList createOperatingSystemList(boolean isDiffData, boolean bSERVICEDESK_ODENABLED) {
        ArrayList arrElementProperties = new ArrayList();
        String osClassId = String.valueOf(1);

        HashMap hm = null;
        //OperatingSystem Properties
        if(isDiffData && bSERVICEDESK_ODENABLED){
            addPropstoArraylist(hm, arrElementProperties, "OSNAME_PK", "101","computerNameUtil",null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "VERSION", "102","versionTrimUtil",null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "BUILDNUMBER", "113",null,null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "SERVICEPACK", "103",null,null,osClassId);
        }
        else{
            addPropstoArraylist(hm, arrElementProperties, "Name", "101","computerNameUtil",null,osClassId);
            // With the service desk flag the version passes through versionTrimUtil. Without it
            // the raw version is sent, along with license and system drive fields.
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
            addPropstoArraylist(hm, arrElementProperties, "SerialNumber", "109",null,null,osClassId);
            //To be used to find % Memory free
            addPropstoArraylist(hm, arrElementProperties, "TotalVisibleMemorySize", "107",null,null,osClassId);// for % Memory free
            // Free memory is read against the total above; e.g. 2097152 free of 8388608 is 25%
            // free.
            addPropstoArraylist(hm, arrElementProperties, "FreePhysicalMemory", "108",null,null,osClassId);// for % Memory free
            addPropstoArraylist(hm, arrElementProperties, "TotalVirtualMemorySize", "105",null,null,osClassId);
            addPropstoArraylist(hm, arrElementProperties, "FreeVirtualMemory", "106",null,null,osClassId);
        }
        return arrElementProperties;
    }
       
    //Populates CPU or Processor related information     
    private Document createCPUElement(Document document, Element parentElement, DataObject wmidataDO,boolean bSERVICEDESK_ODENABLED) {
        String sElementName = "CPU";
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 3);
        boolean addUnderScore = true;

        // The CPU wrapper is always created here, even when the WMI data holds no processor
        // entries.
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
        // A zero count adds nothing, not even the CPU wrapper.
        if(noOfElements!=0) {
        // Diff data with the service desk flag emits "ProcessorInfo" rows directly. Every other
        // case nests them under a CPU element.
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
        // The core count is only sent in the full list; the diff list has no counterpart.
        addPropstoArraylist(hm, arrElementProperties, "NumberOfCores", "313",null,null,processorClassID);
        addPropstoArraylist(hm, arrElementProperties, "DeviceID", "312",null,null,processorClassID);
        }

        return arrElementProperties;
    }
    private Document createMemoryModuleElement(Document document, Element parentElement, DataObject wmidataDO,boolean bSERVICEDESK_ODENABLED) {
        String sElementName = "MemoryModule";
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 27);
        boolean addUnderScore = true;

        // The MemoryModule wrapper is always created here, even when the WMI data holds no module
        // entries.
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
        // A zero count adds nothing, not even the MemoryModule wrapper.
        if(noOfElements!=0) {
        // Diff data with the flag emits "MemoryModuleInfo" rows directly. Otherwise rows nest
        // under a MemoryModule element.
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
            // SOCKETLABEL reads 2704, the same property the full list names DeviceLocator.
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
            addPropstoArraylist(hm, arrElementProperties, "Speed", "2705",null,null,phyMemClassId);
            }
            addPropstoArraylist(hm, arrElementProperties, "MemoryType", "2703",null,null,phyMemClassId);
            addPropstoArraylist(hm, arrElementProperties, "TypeDetail", "2710",null,null,phyMemClassId);
        }
        return arrElementProperties;
    }
    
}

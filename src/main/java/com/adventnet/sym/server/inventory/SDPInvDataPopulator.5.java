package com.adventnet.sym.server.inventory;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds inventory XML from either a WMI DataObject or an inventory JSON. Each hardware type has a
 * class id: network 22, sound card 6, video card 7, serial port 16, parallel port 34, USB 14,
 * printer 25. Each property id starts with its class id, e.g. 2209 is property 09 of class 22. In
 * OD mode with diff data, entries use an "...Info" name directly under the parent, with upper-case
 * field names. Otherwise a wrapper named after the type holds them.
 */
public class SDPInvDataPopulator {
    private Logger logger = Logger.getLogger("SDPIntegrationLog");

    private Document createNetworkElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{ //Network details
        String sElementName = "Network"; 
        // A zero count adds nothing, not even the Network wrapper.
        int noOfElements = getJSONElementCount(invJSON,22,isDiffData);
        boolean addUnderScore = true;
        if(noOfElements != 0){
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
        // The OD diff list reuses ids from the full list (2201, 2202, 2205, 2209, 2210, 2212)
        // under upper-case names. It adds 2208 as DHCPSERVER and leaves out the index, DNS, lease
        // and DNS server fields.
        if(isDiffData && bSERVICEDESK_ODENABLED){
            addPropstoArraylist(hm,arrElementProperties,"IPADDRESS","2209","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"GATEWAY","2210","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"MACADDRESS_PK","2202",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"ISDHCP","2205",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"IPNETMASK","2212","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"NICNAME","2201","networkNameUtil",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DHCPSERVER","2208","networkNameUtil",null,networkClassId);
        }else{
            addPropstoArraylist(hm,arrElementProperties,"Name","2201","networkNameUtil",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"Index","2214",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"MACAddress","2202",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DNSDomain","2203",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DNSHostName","2204",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DHCPEnabled","2205",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DHCPLeaseObtained","2216",null,null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DHCPLeaseExpires","2217",null,null,networkClassId);
            // The fourth argument names per-field handling. Addresses, gateway, DNS server and
            // subnet use "changeDelimiter"; the adapter name uses "networkNameUtil".
            addPropstoArraylist(hm,arrElementProperties,"IpAddress","2209","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"Gateway","2210","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"DnsServer","2215","changeDelimiter",null,networkClassId);
            addPropstoArraylist(hm,arrElementProperties,"Subnet","2212","changeDelimiter",null,networkClassId);
        }
        return arrElementProperties;
    }

    private Document createSoundCardElement(Document document, Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){//SoundCard details
        String sElementName = "SoundCard";
        // Sound card indexes come from getFinalIterationClassIDIndex, not getClassIDIndexes as for
        // the other classes. No SoundCard wrapper is created here; entries go straight under the
        // parent.
        List elementIndexes = SDPWMIDataHandler.getFinalIterationClassIDIndex(wmidataDO, 6);
        // addUnderScore is false only for sound cards; every other type passes true.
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
            if(isDiffData){
                if(bSERVICEDESK_ODENABLED){
                    document = createElementJSON(document,"SoundCardInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                }else{
                    Element soundElement = createElement(document,sElementName,parentElement);
                    document = createElementJSON(document,sElementName,soundElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                }
            }else{
                // Full (non-diff) sound card data also goes straight under the parent. Only diff
                // data outside OD mode gets a SoundCard wrapper, the reverse of the other types.
                document = createElementJSON(document,sElementName,parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
            }
        }
        return document;
    }

    private ArrayList createSoundCardList(boolean isDiffdata, boolean bSERVICEDESK_ODENABLED){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
        String soundCardClassId = String.valueOf(6);
        if(isDiffdata && bSERVICEDESK_ODENABLED){
            // OD diff data carries only the sound card name (601). The manufacturer (602) is sent
            // only in the other modes.
            addPropstoArraylist(hm, arrElementProperties,"SOUNDCARDNAME_PK","601",null,null,soundCardClassId);
        }else{
            addPropstoArraylist(hm, arrElementProperties,"SoundCardName","601",null,null,soundCardClassId);
            addPropstoArraylist(hm, arrElementProperties,"SoundCardManufacturer","602",null,null,soundCardClassId);
        }
        return arrElementProperties;
    }

    private Document createVideoCardElement(Document document, Element parentElement, DataObject wmidataDO, boolean bSERVICEDESK_ODENABLED){ //VideoCard details
        String sElementName = "VideoCard";
        List elementIndexes = SDPWMIDataHandler.getClassIDIndexes(wmidataDO, 7);
        boolean addUnderScore = true;
        // The DataObject overload always creates the VideoCard wrapper, even when elementIndexes
        // is empty.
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
            if(bSERVICEDESK_ODENABLED && isDiffData){
                ArrayList arrElementProperties = createVideoCardList(isDiffData,bSERVICEDESK_ODENABLED);
                // OD diff video card entries are named MultiMediaInfo, not VideoCardInfo.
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
            // With no serial ports, a bare SerialPort element is still created under the parent.
            // Most other types add nothing for a zero count.
            createElement(document,sElementName,parentElement);
        }
        return document;
    }
    
    /**
     * Serial ports (class 16) and parallel ports (class 34) share one PortInfo element. It is
     * built when either count is non-zero, and bSERVICEDESK_ODENABLED is not consulted here.
     */
    private Document createPortElement(Document document, Element parentElement, JSONObject invJSON, boolean isDiffData, boolean bSERVICEDESK_ODENABLED) throws Exception{//SerialPort/Port details 
        int noOfElements = getJSONElementCount(invJSON,16,isDiffData);
        int noOfElementsforParallelPort = getJSONElementCount(invJSON,34,isDiffData);
        boolean addUnderScore = true;
        if((noOfElements != 0) || (noOfElementsforParallelPort != 0)){
               ArrayList arrElementProperties = createPortList(noOfElements,noOfElementsforParallelPort);
               document = createElementJSON(document,"PortInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
        }
        return document;
        
    }
    
    /**
     * Each list is built only for a port class with a non-zero count. With both counts zero the
     * list is empty, though createPortElement never calls it then.
     */
    private ArrayList createPortList(int noOfElements, int noOfElementsforParallelPort){
        ArrayList arrElementProperties = new ArrayList();
        HashMap hm = null;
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

    /**
     * The same three fields serve every mode, so serial port output names do not change with OD or
     * diff mode.
     */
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
            // As for serial ports, a zero count still creates a bare ParallelPort element.
            createElement(document,sElementName,parentElement);
        }
        return document;
    }

    /**
     * Like createSerialPortList, this list is the same in every mode.
     */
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
        // The mode is read from SolutionUtil rather than taken from the caller. USB field names
        // therefore follow the current integration mode even when the caller's flag differs.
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
        int osPlatform = InvDBUtil.getOSTypeForComputerTable(wmidataDO);
        // OS type 1 is Windows
        Boolean isWindows=osPlatform == 1;
        // Windows machines go through the printer-specific overload; other platforms use the
        // generic createElement.
        if(isWindows){
            document = createPrinterElement(document,sElementName,PrinterElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        }else{
            document = createElement(document,sElementName,PrinterElement,arrElementProperties,elementIndexes,wmidataDO,addUnderScore);
        }
        return document;
    }
    
    /**
     * Same layout as the JSON createPrinterElement, but counts with getJSONElementCount and lets
     * exceptions propagate to the caller.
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
        // Any exception is logged and swallowed, so this overload never throws despite its throws
        // clause. It returns the document with whatever was added before the failure.
        try{
            String sElementName = "Printer";
            // Counted with getJSONIndexForInstalledSoftware, not getJSONElementCount as in
            // createPrinterElementNonWindows.
            int noOfElements = getJSONIndexForInstalledSoftware(invJSON,25,isDiffData);
            if(noOfElements != 0){
                boolean addUnderScore = true;
                if(bSERVICEDESK_ODENABLED && isDiffData){
                    ArrayList arrElementProperties = createPrinterList(isDiffData);
                    document = createElementJSON(document,"PrinterInfo",parentElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                }else{
                    Element PrinterElement = createElement(document,sElementName,parentElement);
                    ArrayList arrElementProperties = createPrinterList(isDiffData);
                    // Diff data uses the generic builder; full data goes through
                    // createElementJSONPrinter.
                    if(isDiffData){
                        document = createElementJSON(document,sElementName,PrinterElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                    }else{
                        document = createElementJSONPrinter(document,sElementName,PrinterElement,arrElementProperties,noOfElements,invJSON,addUnderScore,isDiffData);
                    }
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while forming the printer element data xml for servicedesk p", ex);
        }
        return document;
    }
}

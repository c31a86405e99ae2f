package com.adventnet.sym.webclient.inventory;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvScanSettingsUtil;
import com.adventnet.sym.webclient.reports.PDFUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.me.dc.inventory.core.pdf.FontProperties;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the hardware and system sections of a computer-details PDF. Public methods log failures
 * and return normally, so a broken section leaves whatever was already added to the document in
 * place.
 */
public class InvPDFUtil {

    static Logger out = Logger.getLogger(InvPDFUtil.className);

    private  final FontProperties fontProperties = new FontProperties();

    /**
     * Retrieves the hardware info from the database and adds the value to the passed document.
     * @param document the document to which the hardware data is to be added.<br>
     * <p>
     * @param resourceID the resource ID of the managed computer.<br>
     * <p>
     */
    public  void setHardwareData(Document document,Long resourceID, String redactStr) {
        try{
            addHeading(document, I18N.getMsg("dc.wc.inv.common.hardware",new Object[0]));
            // Each entry carries hwName, used for the query and type dispatch, and realHWName,
            // used as the section title.
            List hwTypeList = new InvReportsUtil().getHardwareTypes(resourceID);
            Iterator iterator = hwTypeList.iterator();
            InvHardwareDetails hwDetail = new InvHardwareDetails();
            while(iterator.hasNext()){
                Hashtable hwTypeHash = (Hashtable)iterator.next();
                String hwName = (String)hwTypeHash.get("hwName");
                String realHWName = (String)hwTypeHash.get("realHWName");
                hwDetail.constructPrimaryTNHash();
                SelectQuery query = hwDetail.getHardwareDetailsQuery(resourceID,hwName);
                DataObject dataObject = SyMUtil.getPersistence().get(query);
                out.log(Level.FINE,"Inventory Management : Computer Details Export PDF : Data Object : "+dataObject);
                String tableName = hwDetail.getPrimaryTableName(hwName);
                int rowcount = dataObject.size(tableName);
                // At least 1 is shown, so a type with no rows in its primary table still gets the
                // title "X (1)" rather than "X (0)".
                if(rowcount < 1){
                    rowcount = 1;
                }
                setHardwareTitle(realHWName,rowcount,document);
                // Collects COMPONENT_ID/HW_ID pairs, one per InvHWComponent row, for
                // getHashFromDoMultipleRows to group the detail rows.
                Iterator iter = dataObject.getRows("InvHWComponent");
                List inventoryID = new ArrayList();
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    // Unboxing a null COMPONENT_ID or HW_ID throws. The catch below then skips
                    // every remaining hardware type.
                    long componentID = (Long)row.get("COMPONENT_ID");
                    long hwID = (Long)row.get("HW_ID");
                    Hashtable hwIDHash = new Hashtable();
                    hwIDHash.put("COMPONENT_ID",componentID);
                    hwIDHash.put("HW_ID",hwID);
                    inventoryID.add(hwIDHash);
                }
                out.log(Level.FINE,"Inventory Management : Computer Details Export PDF : inventoryID : "+inventoryID);
                List detailHash = hwDetail.getHashFromDoMultipleRows(dataObject,inventoryID);
                out.log(Level.FINE,"Inventory Management : Computer Details Export PDF : Detail Hash List : "+detailHash);
                List hdHash = new ArrayList();
                // hdHash stays empty for every type except harddisk. It is only read for harddisk,
                // where logical drives are appended after the disk table.
                if(hwName.equals("harddisk")){
                    hdHash = hwDetail.getLogicalDiskHash(resourceID);
                    out.log(Level.FINE,"Logical Partion : "+hdHash);
                }
                setHardwareDetails(hwName,detailHash,hdHash,document,resourceID, redactStr);
            }
        }catch(DataAccessException ex2){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex2);
        }catch(SyMException ex3){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex3);
        }catch(Exception ex3){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex3);
        }
    }

    /**
     * Retrieves the system info from the database and adds it to the passed document.
     * @param document to which the system data is to be added.<br>
     * <p>
     * @param resourceID the resource ID of the managed computer.<br>
     * <p>
     * @param osType the OS type of the resource.<br>
     * <p>
     */
    public  void setSystemData(Document document, Long resourceID,int osType, String redactStr) {
        try{
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            ArrayList<Integer> excludedClassList = InvScanSettingsUtil.getExcludedClassList(customerID);
            addHeading(document,I18N.getMsg("dc.wc.inv.common.system",new Object[0]));
            // Section order in the PDF follows the call order. Services are skipped when class 31
            // is excluded or osType is 2.
            if(!(excludedClassList.contains(31) || osType == 2)){
                setSystemServicesData(document,resourceID, redactStr);
            }
            if(osType != 2){
                setSystemGroupsData(document,resourceID, redactStr);
            }
            // Users are the only section written for every osType and exclusion list.
            setSystemUsersData(document,resourceID, redactStr);
            if(!(excludedClassList.contains(30) || osType == 2)){
                // Shares are skipped when class 30 is excluded or osType is 2. The third argument
                // is passed as null.
                setSystemSharesData(document,resourceID,null, redactStr);
            }
            // Drivers are written only for osType 1, and only when class 42 is not excluded.
            if(!excludedClassList.contains(42) && osType == 1){
                setSystemDriversData(document,resourceID);
            }
        }catch(Exception ex){
            out.log(Level.SEVERE,"Inventory Management : Exception occured :",ex);
        }
    }

    /**
     * Adds a borderless full-width one-cell table with "title (count)"; for example, "X" and 3
     * gives "X (3)". Errors are logged and nothing is added.
     */
    private  void setHardwareTitle(String title,int count, Document document){
        try{
            PdfPTable pTable = new PdfPTable(1);
            String tabName = title+" ("+count+")";
            PdfPCell cell = new PdfPCell(new Paragraph(tabName,fontProperties.black_text_bold));
            cell.setColspan(1);
            cell.setBorder(Rectangle.NO_BORDER);
            pTable.addCell(cell);
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(5f);
            pTable.setSpacingBefore(5f);
            document.add(pTable);
        }catch(DocumentException ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware title",ex);
        }catch(Exception ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware title",ex);
        }
    }

    private  void setHardwareDetails(String hwType, List detailHash, List hdHash, Document document, Long resourceID, String redactStr){
        // These types share the generic column table built by iterateAndAddHWDetail.
        // physicalmemory has its own slot layout, and all other types go to addHardwareDetail.
        if("modem".equals(hwType) || "monitor".equals(hwType) || "pointingdevice".equals(hwType) || "printer".equals(hwType) || "serialport".equals(hwType) || "parallelport".equals(hwType) || "usb".equals(hwType) || "usbcontroller".equals(hwType) || "tpm".equals(hwType)) {

            List hwDetailList = getHwDetailList(hwType,detailHash, redactStr);
            iterateAndAddHWDetail(hwDetailList,document);
        } else if("physicalmemory".equals(hwType)){
            try{
                ArrayList memoryInfo = new InvHardwareDetails().getMemoryInfoHash(resourceID,detailHash);
                setPhysicalMemoryInfo(memoryInfo,detailHash,document);
            }catch(SyMException ex){
                out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting physical memory details",ex);
            }
        } else {
            addHardwareDetail(hwType,detailHash,document, redactStr);
        }
        // harddisk reaches the else branch above for its main table, then gets the logical drive
        // table after it.
        if("harddisk".equals(hwType)){
            addLogicalDriveDetails(hdHash,document);
        }
    }

    private  void setPhysicalMemoryInfo( ArrayList memoryInfo, List detailHash, Document document){
        // Only the first entry of memoryInfo is read. This line is outside the try, so an empty
        // list throws to setHardwareDetails, which catches only SyMException, and ends the whole
        // hardware loop in setHardwareData.
        Hashtable memoryInfoHash = (Hashtable)memoryInfo.get(0);
        try{
            PdfPTable pTable;
            PdfPTable innerTable;
            PdfPCell cell;
            PdfPCell innerCell;
            int i=0;
            {
                // The outer table is two columns with a 35:65 width ratio. The header cell below
                // spans both columns.
                float[] widths = {35f,65f};
                pTable = new PdfPTable(2);
                pTable.setWidths(widths);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.PHYSICAL_MEMORY",new Object[0]), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setBorderColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                cell.setColspan(2);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.TOTAL_AVAILABLE_RAM", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                // Summary rows are shaded by hand: the first and third rows use oddrowcolor, the
                // second and fourth stay unshaded.
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTable.addCell(cell);
                // Concatenating with "" prints a missing value as the text "null".
                cell = new PdfPCell(new Paragraph(memoryInfoHash.get("TOTAL_RAM_MEMORY")+"", PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.LOCATION", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(memoryInfoHash.get("LOCATION")+"", PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);

                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.wc.inv.common.No_ofSlotsAvailable", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(memoryInfoHash.get("NO_OF_SLOTS")+"", PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setBackgroundColor(PDFUtil.oddrowcolor);
                pTable.addCell(cell);

                // This label fills the left column; the nested slot table added below fills the
                // right column of the same row. Adding any other outer cell in between would
                // misalign every later cell.
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SLOTS_USED", new Object[0]), PDFUtil.black_text_small));
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
            }
            {
                // Five equal columns match the five header cells. Each detail row must add exactly
                // five cells to keep the grid aligned.
                innerTable = new PdfPTable(5);
                float[] innerWidths = {20f,20f,20f,20f,20f};
                innerTable.setWidths(innerWidths);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SLOT", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MEMORY_TYPE", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.hw.AVAILABLE_MEM", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.SPEED", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);
                innerCell = new PdfPCell(new Paragraph(I18N.getMsg("dc.inv.hw.BANK_LABEL", new Object[0]), fontProperties.white_text_small));
                innerCell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                innerCell.setColspan(1);
                innerTable.addCell(innerCell);

                Iterator iterator = detailHash.iterator();
                while(iterator.hasNext()){
                    // i starts at 1, so the first slot row is white and even rows are shaded.
                    i++;
                    Color colour = PDFUtil.WHITE;
                    if(i%2 == 0){
                        colour = PDFUtil.oddrowcolor;
                    }

                    Hashtable memoryDetailHash = (Hashtable)iterator.next();
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__DEVICE_LOCATOR")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__MEMORY_TYPE")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__CAPACITY")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__SPEED")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                    innerCell = new PdfPCell(new Paragraph(memoryDetailHash.get("InvPhysicalMemory__BANK_LABEL")+"", PDFUtil.black_text_small));
                    innerCell.setBackgroundColor(colour);
                    innerCell.setBorderColor(fontProperties.BLUE_BORDER);
                    innerCell.setColspan(1);
                    innerTable.addCell(innerCell);
                }
                pTable.setWidthPercentage(95);
                pTable.setSpacingAfter(10f);
                cell = new PdfPCell(innerTable);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                pTable.addCell(cell);
            }
            // These values replace the 95% width set above, so the outer table is added at full
            // width with 10pt spacing after.
            pTable.setWidthPercentage(100);
            pTable.setSpacingAfter(10f);
            document.add(pTable);

        }catch(DocumentException ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }catch(Exception ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }
    }

    private  void iterateAndAddHWDetail( List hwDetailList, Document document){
        try{
            PdfPTable pTable;
            PdfPCell cell;
            // The column count comes from the first entry's non-empty keys. For example, the keys
            // "Hardware Name", "Manufacturer", "Speed" and "" give 3 columns. An empty list throws
            // here and is logged, and no table is added.
            Hashtable detailHash = (Hashtable)hwDetailList.get(0);
            Enumeration keys = detailHash.keys();
            String header = "";
            int count = 0;
            while(keys.hasMoreElements()){
                header = (String)keys.nextElement();
                if(!"".equals(header)){
                    count++;
                }
            }
            {
                keys = detailHash.keys();
                // Hardware Name and Manufacturer are always the first two columns. The remaining
                // headers follow in the first entry's key order, skipping those two and the empty
                // key.
                pTable = new PdfPTable(count);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.HARDWARE_NAME", new Object[0]), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);
                cell = new PdfPCell(new Paragraph(I18N.getMsg("dc.common.MANUFACTURER", new Object[0]), fontProperties.white_text_small));
                cell.setBackgroundColor(PDFUtil.rowheadercolor);
                cell.setPaddingBottom(5);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                while(keys.hasMoreElements()){
                    header = (String)keys.nextElement();
                    if("Hardware Name".equals(header) || "Manufacturer".equals(header) || "".equals(header)){
                        continue;
                    }
                    cell = new PdfPCell(new Paragraph(header, fontProperties.white_text_small));
                    cell.setBackgroundColor(PDFUtil.rowheadercolor);
                    cell.setPaddingBottom(5);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            String value = "";
            // count is reused as a row counter for striping. Row 1 is white and row 2 is shaded.
            count =0;
            Iterator iterator = hwDetailList.iterator();
            while(iterator.hasNext()){
                count++;
                Color colour = PDFUtil.WHITE;
                if(count%2 == 0){
                    colour = PDFUtil.oddrowcolor;
                }
                detailHash = (Hashtable)iterator.next();
                String hwName = (String)detailHash.get("Hardware Name");
                cell = new PdfPCell(new Paragraph(hwName, PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                String manufacturer = (String)detailHash.get("Manufacturer");
                cell = new PdfPCell(new Paragraph(manufacturer, PDFUtil.black_text_small));
                cell.setBackgroundColor(colour);
                cell.setBorderColor(fontProperties.BLUE_BORDER);
                cell.setColspan(1);
                pTable.addCell(cell);

                // Value cells follow this row's own key enumeration. They line up with the headers
                // only if every hashtable enumerates its keys in the same order as the first one,
                // since Hashtable order is not sorted.
                keys = detailHash.keys();
                while(keys.hasMoreElements()){
                    String key = (String)keys.nextElement();
                    // Every value is cast to String. A value of any other type throws and is
                    // logged, and the table is not added.
                    value = (String)detailHash.get(key);
                    if("Hardware Name".equals(key) || "Manufacturer".equals(key) || "".equals(key)){
                        continue;
                    }
                    cell = new PdfPCell(new Paragraph(value, PDFUtil.black_text_small));
                    cell.setBackgroundColor(colour);
                    cell.setBorderColor(fontProperties.BLUE_BORDER);
                    cell.setColspan(1);
                    pTable.addCell(cell);
                }
            }
            pTable.setWidthPercentage(100);
            document.add(pTable);
        }catch(DocumentException ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }catch(Exception ex){
            out.log(Level.SEVERE,"Inventory Management : Computer Details Export PDF : Exception occured while setting hardware info",ex);
        }
    }
}

/*
 * Turns a configuration data object into a macOS web clip payload, reading the label, URL and icon
 * from each "Webclips_OSX" row. The icon name starts as a default for operation type 1 and is
 * replaced by a file name looked up through the "ConfigDataDCFilesMapping" row of the same config
 * data ID. Each row builds a fresh payload that overwrites the previous one. The method returns
 * null for a null data object, no rows, or an exception thrown before any payload was built.
 */
package com.adventnet.sym.server.osx.payload.transform;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.osx.payload.OSXPayload;
import com.adventnet.sym.server.osx.payload.OSXWebClipsPayload;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.util.Iterator;

public class OSXDO2WebClipsPayload implements OSXDO2Payload
{
    public OSXPayload createPayload(final DataObject dataObject)
    {
        OSXPayload payloadInstance=null;
        final FileAccess dcFileAccess = new FileAccess();
        try
        {
            if(dataObject != null)
            {
                final Iterator iterator = dataObject.getRows("Webclips_OSX");
                // The customer ID from the first customer relation row is shared by every web clip
                // and is used only to resolve the icon's file name.
                final Row cusToColRow=dataObject.getFirstRow("CollnToCustomerRel");
                final Long customerID=(Long)cusToColRow.get("CUSTOMER_ID");
                while(iterator.hasNext())
                {
                    final Row payloadRow  = (Row) iterator.next();
                    final String labelName = (String) payloadRow.get("WEBCLIP_LABEL");
                    final String url = (String) payloadRow.get("WEBCLIP_URL");
                    String iconFileName = "";
                    final Integer operation=(Integer)payloadRow.get("OPERATION_TYPE");
                    // Operation type 1 gets "default.png", which a mapped icon file further down
                    // takes precedence over.
                    if(operation==1)
                    {
                        iconFileName="default.png";
                    }
                    final Long configDataId = (Long) payloadRow.get("CONFIG_DATA_ID");
                    final Criteria dcFileTypeCriteria = new Criteria(Column.getColumn("ConfigDataDCFilesMapping", "CONFIG_DATA_ID"), configDataId, QueryConstants.EQUAL);
                    // When no mapping row matches, fileId stays 0 and is still passed to the
                    // folder-path lookup if a default icon name is set.
                    Long fileId = 0L;
                    if(dataObject.containsTable("ConfigDataDCFilesMapping"))
                    {
                        final Row dcFileDetailsRow = dataObject.getRow("ConfigDataDCFilesMapping", dcFileTypeCriteria);
                        if(dcFileDetailsRow!=null){
                            fileId = (Long)dcFileDetailsRow.get("FILE_ID");
                            iconFileName = dcFileAccess.getFileName(fileId, customerID, "Configurations"); 
                        }
                    }
                    
                    OSXWebClipsPayload webclipsPayload=null;
                    webclipsPayload = new OSXWebClipsPayload(1, "DESKTOPCENTRAL", "com.dc.osx.webclips", "WebClips Profile Configuration");
                    // A "--" value, compared without case, is treated as not set and leaves the
                    // label or URL unassigned.
                    if(labelName != null && !labelName.equalsIgnoreCase("--")){ 
                        webclipsPayload.setLabel(labelName);}
                    if(url != null && !url.equalsIgnoreCase("--")){
                        webclipsPayload.setURL(url);}
                    // An empty icon name means no icon is attached; otherwise the stored name is
                    // prefixed with the web clips folder for this file ID.
                    if(iconFileName != null && !iconFileName.equalsIgnoreCase("")){
                        iconFileName=DCMetaDataUtil.getProfileWebClipsFolderPath(fileId)+File.separator+iconFileName;
                        webclipsPayload.setIcon(iconFileName);}
                    // Overwriting on each pass means the returned payload reflects only the last
                    // web clip row.
                    payloadInstance=webclipsPayload;
                }
            }
        }
        catch(final Exception exp) {
            // Any failure is only printed, and the last payload completed before the failure, or
            // null, is still returned.
            exp.printStackTrace();
        }
        return payloadInstance;
    }
}

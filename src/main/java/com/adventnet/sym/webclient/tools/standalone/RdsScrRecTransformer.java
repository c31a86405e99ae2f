/*
 * Renders the cells of a recorded-session history table and decides which of its columns appear.
 * Column visibility depends on the user's screen-recording role and on the CustomerInfoUtil RAP
 * and isSAS settings. When rendering, the parent fills the cell first, and then each branch here
 * overwrites entries in that cell's rendered-attribute map for its column. The file-size cell
 * turns the recording's status, path and byte count into a localized label and a JSON payload. The
 * duration cell is rewritten as hh:mm:ss from the start and end times.
 */
package com.adventnet.sym.webclient.tools.standalone;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.tools.ToolsTransformer;
import com.adventnet.sym.webclient.tools.factory.RdsScrRecTransformerInterface;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This class is used to render View Recorded videos option in the UI
 */
public class RdsScrRecTransformer extends ToolsTransformer implements RdsScrRecTransformerInterface{

    /**
     * Logger object to print the details
     */
    protected static Logger logger = Logger.getLogger("RDSLogger");

    /**
     * Hides the file size column from users without the screen recording role
     * and the branch office column in RAP on-premise setups.
     */
    @Override
    public boolean checkIfColumnRendererable(com.adventnet.client.components.web.TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String columnalais = tableContext.getPropertyName();
        Boolean isUserInScrRecRole = request.isUserInRole("RDSScrRec_Epr");
        if ((isUserInScrRecRole != null) && (!isUserInScrRecRole) && (columnalais.equalsIgnoreCase("RCHistoryConnection.FILE_SIZE"))) {
            return false;
        }
        if(CustomerInfoUtil.getInstance().isRAP() && !CustomerInfoUtil.isSAS){
        	if(columnalais.equalsIgnoreCase("BranchOfficeDetails.BRANCH_OFFICE_NAME")){
        		return false;
        	}
        }
        // Any column not hidden above is still subject to the parent's visibility rules.
        return super.checkIfColumnRendererable(tableContext);
    }

    @Override
    public void renderCell(com.adventnet.client.components.web.TransformerContext tableContext) {
        try {
            // The parent renders the cell first, so the puts below replace its VALUE and related
            // entries rather than being overwritten by it.
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            String uniqueId = viewContext.getUniqueId();
            logger.log( Level.FINE,"RdsScrRecTransformer : The View Name is : {0}", uniqueId);
            // Entries put into this map are the cell's rendered attributes.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalais = tableContext.getPropertyName();
            com.adventnet.client.view.web.ViewContext vc = tableContext.getViewContext();
            javax.servlet.http.HttpServletRequest request = vc.getRequest();
            // A non-null isExport parameter, whatever its value, marks an export request, which
            // gets plain values instead of UI labels.
            String isExport = request.getParameter("isExport");
            logger.log(Level.FINE,"RdsScrRecTransformer : Columnalais : {0}", isExport);
            if (columnalais.equals("RCHistoryConnection.FILE_SIZE")) {
                // This "not available" label stays unless the recording is usable or its status is
                // one of the special codes below.
                String link = I18N.getMsg("dc.common.NOT_AVAILABLE", new Object[0]);
                String videoPath = (String)tableContext.getAssociatedPropertyValue("RCHistoryConnection.FILE_PATH");
                Integer videoStatus = (Integer)tableContext.getAssociatedPropertyValue("RCHistoryConnection.FILE_STATUS");
                Long fileSize = (Long)tableContext.getAssociatedPropertyValue("RCHistoryConnection.FILE_SIZE");
                // These stay empty, and canonicalPath stays "--", unless the status-0 branch
                // computes them, so the payload always has all four keys.
                String filesize ="";
                String loginName = "";
                if(request.getUserPrincipal()!=null){
                	loginName = request.getUserPrincipal().getName();
                }
                logger.log( Level.FINE,"RdsScrRecTransformer : Branch Name Value is :{0}", videoStatus);
                String canonicalPath = "--";
                // A size is shown only for status 0 with a real path, where "--" means no file.
                if ((videoPath != null) && (!videoPath.equalsIgnoreCase("--")) && videoStatus == 0) {
                    logger.log(Level.FINE,"RdsScrRecTransformer : Branch Name Value is : {0}", videoPath);
                    // Bytes are divided by 1048576, so 1572864 bytes gives 1.5, which "#.##"
                    // formats as "1.5", and 5242880 gives "5".
                    double videoFileSize = (fileSize)/(1048576.00);
                    DecimalFormat df = new DecimalFormat("#.##");
                    filesize = df.format(videoFileSize);
                    if (isExport == null) {
                        // Only UI requests get the resolved, URL-encoded path and the localized
                        // download label; exports get just the size number.
                        canonicalPath = new File(videoPath).getCanonicalPath();
                        canonicalPath = java.net.URLEncoder.encode(canonicalPath);
                        link = I18N.getMsg("dc.rc.rdsScrRecTrans.download_mb", new Object[] { filesize});
                    } else {
                    	link = filesize;
                    }
                }
                // These status checks come after the status-0 branch and replace its label: 3010
                // shows a disk-space error link that opens in a new tab, and 3 shows
                // collecting-data text.
                if (videoStatus == 3010) {
                    link = "<a href=\" http://www.manageengine.com/products/desktop-central/video-recording-disk-space-error.html? \" target=\"_blank\">"
                            + "<font color=\"blue\">"+I18N.getMsg("dc.rc.rdsScrRecTrans.diskspace_err", new Object[0])+"</font>" + "</a>";
                }else if(videoStatus == 3){
                	link=I18N.getMsg("dc.rc.rdsScrRecTrans.collectingData", new Object[0]);
                }
                // The payload travels with the cell alongside its display value; loginName stays
                // empty when the request has no user principal.
                JSONObject payload = new JSONObject();
                payload.put("videoStatus",videoStatus);
                payload.put("canonicalPath", canonicalPath);
                payload.put("filesize", filesize);
                payload.put("loginName", loginName);
                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", link);
            } else if (columnalais.equals("RCHistoryResource.USER_CONFIRMATION_STATUS")) {
            	// The stored confirmation status is itself used as the I18N message key.
            	String confirmationStatus = (String)tableContext.getAssociatedPropertyValue("RCHistoryResource.USER_CONFIRMATION_STATUS");
            	columnProperties.put("VALUE", I18N.getMsg(confirmationStatus, new Object[0]));
            }else if (columnalais.equals("RCHistoryResource.LOGON_USER_NAME") && CustomerInfoUtil.isSAS) {
            	HashMap userMap = (HashMap) tableContext.getViewContext().getRequest().getAttribute("userMap"); 
            	String loginName = (String)tableContext.getAssociatedPropertyValue("RCHistoryResource.LOGON_USER_NAME");
        	    String userName = (String)userMap.get(loginName);
                columnProperties.put("VALUE", userName);
                columnProperties.put("ACTUAL_VALUE", userName);
                columnProperties.put("TRIMMED_VALUE", "");
            }
            // This is a separate if rather than part of the chain above, so it is checked for
            // every column.
            if (columnalais.equals("RCHistoryViewer.TIME_DURATION")) {
            	// colValue is overwritten below, so this read only requires the duration value to
            	// be non-null.
            	String colValue = tableContext.getAssociatedPropertyValue("RCHistoryViewer.TIME_DURATION").toString();
                Long startTime = (Long)tableContext.getAssociatedPropertyValue("RCHistoryViewer.START_TIME");
                Long endTime = (Long)tableContext.getAssociatedPropertyValue("RCHistoryViewer.END_TIME");
                Long timeDuration = 0L;
                Long timeDiff = endTime - startTime;
            	// A zero or negative span, such as an end time before the start, leaves the
            	// duration at 0, which shows as 00:00:00.
            	if(timeDiff > 0) {
            		timeDuration = timeDiff / 1000;
            	}	
        		Long value = timeDuration;
        		int hours = (int) (value/3600);
        		int remainder = (int) (value%3600);
        		int minutes = remainder/60;
        		int seconds = remainder%60;
        		// For example, start 0 and end 3725000 ms give 3725 s, which is 1 hour with 125 s
        		// left, or 2 minutes and 5 seconds, so the cell shows "01:02:05".
        		colValue = ""+String.format("%02d",hours)+":"+String.format("%02d",minutes)+":"+String.format("%02d",seconds);
        		columnProperties.put("VALUE", colValue);
        	}
        } catch (Exception ex) {
            // Failures are only logged, so the cell keeps whatever attributes were set before the
            // exception.
            logger.log(Level.WARNING,"RdsScrRecTransformer -> Exception occured while rendering cell value ..  {0}",ex);
        }
    }
}

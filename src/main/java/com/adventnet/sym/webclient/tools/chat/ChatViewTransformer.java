/*
 * Post-processes each cell of the chat computers table after the base ToolsTransformer has
 * rendered it, rewriting the VALUE attribute for specific column aliases. The name and
 * logged-in-computer columns take their associated values, the status column is blanked, the
 * contact time is formatted, and an empty branch name shows "--". The remarks column turns a bare
 * time-of-day argument into a localized time and marks certain status codes as errors before
 * SYMClientUtil renders it. Any exception during rendering is logged, and the cell shows "--".
 */
package com.adventnet.sym.webclient.tools.chat;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.tools.ToolsTransformer;
import com.me.devicemanagement.framework.server.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChatViewTransformer extends ToolsTransformer {

	private Logger logger = Logger.getLogger("ChatClientLogger");

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			String columnalais = tableContext.getPropertyName();
			ViewContext viewContext = tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
			if (columnalais.equals("userresource.NAME") && (data != null)) {
				String userName = ((String) tableContext.getAssociatedPropertyValue("userresource.NAME"));
				columnProperties.put("VALUE", userName);
			}
			if (columnalais.equals("sublogged_in_computers")) {
				String computerName = ((String) tableContext.getAssociatedPropertyValue("sublogged_in_computers"));
				columnProperties.put("VALUE", computerName);
			}
			// The status cell is emptied; chat_status is still read below as an associated value
			// to decide the error styling of remarks.
			if (columnalais.equals("chatlaststatusinfo.chat_status")) {
				columnProperties.put("VALUE", "");
			}
			if (columnalais.equals("agentcontact.last_contact_time")) {
				String agentContactTime = "";
				// A null contact time leaves the cell as an empty string and not "--".
				Long agentContact = ((Long) tableContext.getAssociatedPropertyValue("agentcontact.last_contact_time"));
				if (agentContact != null) {
					agentContactTime = getAgentContactTime(agentContact);
				}
				columnProperties.put("VALUE", agentContactTime);
			}
			if (columnalais.equals("branchofficedetails.branch_office_name")) {
				String remoteOffice = ((String) tableContext.getAssociatedPropertyValue("branchofficedetails.branch_office_name"));
				if (remoteOffice == null) {
					remoteOffice = "--";
				}
				columnProperties.put("VALUE", remoteOffice);
			}
			if (columnalais.equals("chatlaststatusinfo.remarks")) {
                if (data == null) {
                    data = "--";
                }
                int chatStatus = 0;
                boolean isErr = false, showErr = false;
                String remarksArgs = (String) tableContext.getAssociatedPropertyValue("chatlaststatusinfo.remarks_args");

                SimpleDateFormat f = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
                // remarksArgs is reformatted only when it looks like a plain time such as
                // "14:05:09": not null, no "@@@" separator and no letters. Anything else passes
                // through untouched.
                if((remarksArgs != null) && (!remarksArgs.contains("@@@")) && !(remarksArgs.matches(".*[a-zA-Z].*")))
                {
					SimpleDateFormat f1 = new SimpleDateFormat("dd:MM:yyyy");
                    // Today's date is prefixed so that the "dd:MM:yyyy HH:mm:ss" pattern can parse
                    // a bare time into epoch milliseconds; a malformed time makes parse throw, and
                    // the catch block shows "--".
                    String current_date = f1.format(System.currentTimeMillis());
                    Date d = f.parse(current_date + " " + remarksArgs);
                    long milliseconds = d.getTime();
                    String isExport = request.getParameter("isExport");
                    // Export and on-screen output use different Utils formatters; in each case the
                    // matching date text is removed, so only the time part remains.
                    if(isExport != null && isExport.equalsIgnoreCase("true"))
                    {
                    	remarksArgs = Utils.getTime(milliseconds);
                    	remarksArgs = remarksArgs.replace(Utils.getDate(milliseconds), "");
                    }
                    else
                    {
                    	remarksArgs = Utils.getEventTime(milliseconds);
                    	remarksArgs = remarksArgs.replace(Utils.getEventDate(milliseconds), "");
                    }
                }

                if ((tableContext.getAssociatedPropertyValue("chatlaststatusinfo.chat_status")) != null) {
                    chatStatus = (Integer) tableContext.getAssociatedPropertyValue("chatlaststatusinfo.chat_status");
                }

                // Only these three status values set both flags, and both are passed together to
                // the remarks renderer.
                if (chatStatus == 70001 || chatStatus == 70002 || chatStatus == 2) {
                    isErr = true;
                    showErr = true;
                }

                SYMClientUtil.emberRenderRemarksWithKB(tableContext, columnProperties, data, remarksArgs, isErr, showErr);
            }
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occured while rendering cell value chat Computers view..", ex);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
	}

	/**
	 * Formats epoch milliseconds with Utils.getEventTime, the same formatter that the remarks
	 * column uses outside exports.
	 */
	private String getAgentContactTime(Long agentContactTime) {
		return Utils.getEventTime(agentContactTime);
	}
}

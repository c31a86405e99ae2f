/*
 * Collects the status strings, queue name and data-type tag, request type, ticket field keys and
 * description templates used by the integrated ticket flow. IntegratedTicketHandler reads
 * TICKETING_QUEUE, HELPDESK_REQUEST, HELPDESK_REQUEST_QDATA, SUCCESS and FAILURE.
 */
package com.me.dc.integration.factory;

public class IntegratedTicketHandlerConstants {
	
	//status
	public static final String SUCCESS = "SUCCESS";
	public static final String DISABLED = "DISABLED";
	public static final String FAILURE = "FAILURE";
	public static final String PARTIAL_SUCCESS = "PARTIAL_SUCCESS";
	
	//Queue constants
	public static final String TICKETING_QUEUE = "integrated-ticket-data";
	/**
	 * Stored in DCQueueData.queueDataType only when requestType matches HELPDESK_REQUEST, ignoring
	 * case.
	 */
	public static final int HELPDESK_REQUEST_QDATA = 1;
	
	//Request Types
	public static final String HELPDESK_REQUEST = "HELPDESK_REQUEST";
	
	//Common Fields
	public static final String SUBJECT = "subject";
	public static final String DESCRIPTION = "description";
	public static final String CUSTOMER_ID = "customerID";
	public static final String RESOURCE_ID = "resourceID";
	public static final String COMPUTER_NAME = "computerName";
	public static final String USERNAME = "userName";
	public static final String DOMAIN_NAME = "domainName";
	public static final String IP_ADDRESS = "ipAddress";
	public static final String EMAIL_ADDRESS = "emailAddress";
	public static final String CC_ADDRESSES = "ccAddresses";
	public static final String FROM_NAME = "fromName";
	public static final String IMAGE_PATH = "imagePath";
	public static final String IMAGE_URL = "imageURL";
	public static final String VIDEO_URL = "videoURL";
	public static final String VIDEO_PATH = "videoPath";
	public static final String ATTACHMENT_TYPE = "attachmentType";
	/**
	 * ATTACH_LINK and ATTACH_FILE are string codes, not numbers, so they must be compared as
	 * strings with the attachmentType value.
	 */
	public static final String ATTACH_LINK = "1";
	public static final String ATTACH_FILE = "2";
	
	/**
	 * Takes the label first and the target second; formatting CLICK_HERE with "x" gives "[Click
	 * here](x)".
	 */
	public static final String MARKDOWN_LINK = "[%1$s](%2$s)";
	
	public static final String CLICK_HERE = "Click here";
	
	//Description template Fields
	public static final String DEFAULT_NOTE_TEMPLATE = "\n\nRequest sent by %1$s from %2$s/%3$s(%4$s)";
	public static final String SEPARATOR =  " | ";
	public static final String LAUNCH_SYM_MANAGER = "Launch System Manager";
	/**
	 * The screenshot and video templates each take one %s argument and also begin with a blank
	 * line.
	 */
	public static final String DEFAULT_SCREENSHOT_TEMPLATE = "\n\nAttached Screenshot : %s";
	public static final String DEFAULT_VIDEO_TEMPLATE = "\n\nAttached Video Link : %s";
	public static final String PRE_TAG = "<pre>";
	public static final String PRE_CLOSE_TAG = "</pre>";
	
	public static final String CW_MANAGE_TICKET_HANDLER_CLASS = "CW_MANAGE_TICKET_HANDLER_CLASS";

}

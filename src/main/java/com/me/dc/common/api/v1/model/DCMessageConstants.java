/*
 * String constants: four message-kind values plus isSecure and tab.
 */
package com.me.dc.common.api.v1.model;

public class DCMessageConstants {
	public static final String ALERT_MESSAGE="alerts"; 
	public static final String INFO_MESSAGE="informations";
	public static final String INPROGRESS_MESSAGE="inprogress";
	public static final String VIDEO_MESSAGE="videos";
	
	public static final String IS_SECURE = "isSecure";
	public static final String Tab = "tab";

}

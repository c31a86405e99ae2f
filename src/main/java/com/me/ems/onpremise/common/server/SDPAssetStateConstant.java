package com.me.ems.onpremise.common.server;

/**
 * Fixed application names and a default disposed label, marked to stay untranslated.
 */
public class SDPAssetStateConstant {
	public static final String APPNAME 					= "HelpDesk";//No I18N
	public static final String APPNAME_AE 				= "AssetExplorer";//No I18N
	public static final String DISPOSED_DEFAULT_VALUE 	= "Disposed";//No I18N
}

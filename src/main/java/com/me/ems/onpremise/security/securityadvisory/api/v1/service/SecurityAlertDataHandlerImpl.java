/*
 * Supplies the security alert module with its shared data, its update permission and its proxy
 * settings. The shared data carries the product display name read from ProductUrlLoader.
 */
package com.me.ems.onpremise.security.securityadvisory.api.v1.service;

import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.creator.CreatorDataPost;
import com.zoho.me.security.alert.bean.ECSecurityAlertDataHandler;
import com.zoho.me.security.alert.common.ec.AlertCommonECData;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class SecurityAlertDataHandlerImpl implements ECSecurityAlertDataHandler {

	
	@Override
	public AlertCommonECData getCommanData() {
		String product = ProductUrlLoader.getInstance().getValue("displayname");
		return new AlertCommonECData(product);
	}

	/**
	 * Grants update permission to every request without looking at it.
	 */
	public boolean allowUserToUpdate(HttpServletRequest request) {
		return true;
	}

	/**
	 * Proxy settings are looked up for the security contact host.
	 */
	public Properties getProxy() {
		return CreatorDataPost.getProxyProps("https://securitycontact.vendor.example");
	}

}

/*
 * Contract with one no-argument callback for adding or updating an API key.
 */
package com.me.devicemanagement.framework.server.admin;

public interface APIKeyGeneratorListener {
	public void addOrUpdateAPIKey();
}

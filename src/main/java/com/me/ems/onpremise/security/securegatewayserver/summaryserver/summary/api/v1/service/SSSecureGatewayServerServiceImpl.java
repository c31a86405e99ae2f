/*
 * Declares a service class in the summary package that adds nothing, so all behaviour comes from
 * SecureGatewayServerServiceImpl and its SecureGatewayServerService contract.
 */
package com.me.ems.onpremise.security.securegatewayserver.summaryserver.summary.api.v1.service;

import com.me.ems.onpremise.security.securegatewayserver.api.v1.factory.SecureGatewayServerService;
import com.me.ems.onpremise.security.securegatewayserver.api.v1.service.SecureGatewayServerServiceImpl;

public class SSSecureGatewayServerServiceImpl extends SecureGatewayServerServiceImpl implements SecureGatewayServerService {
}

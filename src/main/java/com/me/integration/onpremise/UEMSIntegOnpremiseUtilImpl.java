package com.me.integration.onpremise;

import com.me.integration.common.AbstractIntegrationUtil;

/**
 * This class is responsible for carrying out the on-premise specific integration
 * operations
 */
public class UEMSIntegOnpremiseUtilImpl extends AbstractIntegrationUtil {

}

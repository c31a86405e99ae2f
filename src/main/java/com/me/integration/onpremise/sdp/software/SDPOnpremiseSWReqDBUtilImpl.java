package com.me.integration.onpremise.sdp.software;

import com.me.integration.common.sdp.software.AbstractSDPSoftwareReqDBUtil;

/**
 * This class is responsible for DB Operations in On-Premise
 */
public class SDPOnpremiseSWReqDBUtilImpl extends AbstractSDPSoftwareReqDBUtil {

}

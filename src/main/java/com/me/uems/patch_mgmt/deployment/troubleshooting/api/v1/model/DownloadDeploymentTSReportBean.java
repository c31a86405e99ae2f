/*
 * Download form of the report request: Jackson reads and writes it wrapped in an object keyed
 * "deploymentTSReportDetails".
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("deploymentTSReportDetails")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class DownloadDeploymentTSReportBean extends DeploymentTSReportDetails {

}

/*
 * Request model for a deployment troubleshooting report: the ids of the reports wanted, an int
 * format code, and the collection and task the reports belong to.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model;

import java.util.List;

public class DeploymentTSReportDetails {
       private List<Long> reportIds;
       /**
        * A primitive int, so it is 0 when never set; the Long fields stay null instead.
        */
       private int reportFormat;
       private Long collectionID;
       private Long taskID;

       public List<Long> getReportIds() {
              return reportIds;
       }
       public void setReportIds(List<Long> reportIds) {
              this.reportIds = reportIds;
       }
       public int getReportFormat() {
              return reportFormat;
       }
       public void setReportFormat(int reportFormat) {
              this.reportFormat = reportFormat;
       }
	public Long getCollectionID() {
		return collectionID;
	}
	public void setCollectionID(Long collectionID) {
		this.collectionID = collectionID;
	}
	public Long getTaskID() {
		return taskID;
	}
	public void setTaskID(Long taskID) {
		this.taskID = taskID;
	}
       
}

/*
 * Keeps per-status device counts for one group action and, after each count update, derives a new
 * group action status code and a remarks key from those counts and the status the action was
 * created with. Callers feed (status, count) pairs through setStatusValues, which writes or adds
 * to one counter and then runs updateGroupActionRemarks, so the outputs after the last call
 * reflect every count fed so far. Equality and hashing use only actionId, which lets
 * getObjectInList find an existing summary for the same action in a list.
 */
package com.me.mdm.server.model;

import com.me.mdm.api.command.schedule.GroupActionScheduleUtils;

import java.util.List;
import java.util.Objects;

/**
 * Model class holding the status counts of each action id.
 */
public class ActionStatusSummaryModel {
	
	/*values of status*/
	private int inProcess = 0;
	private int success = 0;
	private int scheduled = 0;
	private int failed = 0;
	private int timeOut = 0;
	private int suspended = 0;
	/**
	 * Input status given at construction, read by the first two rules; newActionStatus and remarks
	 * are outputs rewritten on every setStatusValues call.
	 */
	private int currentActionStatus;
	private int newActionStatus;
	private String remarks;
	private Long actionId;

	public ActionStatusSummaryModel(Long actionId, int groupActionStatus) {
		this.actionId = actionId;
		this.currentActionStatus = groupActionStatus;
	}

	public int getInProcess() {
		return inProcess;
	}

	public void setInProcess(int inProcess) {
		this.inProcess = inProcess;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getScheduled() {
		return scheduled;
	}

	public void setScheduled(int scheduled) {
		this.scheduled = scheduled;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getSuspended() {
		return suspended;
	}

	public void setSuspended(int suspended) {
		this.suspended = suspended;
	}

	public int getCurrentActionStatus() {
		return currentActionStatus;
	}

	public void setCurrentActionStatus(int currentActionStatus) {
		this.currentActionStatus = currentActionStatus;
	}

	public int getNewActionStatus() {
		return newActionStatus;
	}

	public void setNewActionStatus(int newActionStatus) {
		this.newActionStatus = newActionStatus;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public Long getActionId() {
		return actionId;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}
	
	/***
	 * sets the count of the given status and updates the resulting status and remarks
	 * @param statusType - status value
	 * @param statusCount - count of that status
	 */
	public void setStatusValues(Integer statusType, Integer statusCount) {

		// statusType is unboxed here, so a null code throws NullPointerException; a code with no
		// case changes no counter but still triggers the recompute below.
		switch (statusType) {

		case -1:
			setTimeOut(statusCount);
			break;

		case 0:
			setFailed(statusCount);
			break;

		// Codes 1 and 4 share the in-process counter and are added rather than assigned, so
		// feeding 1 with 3 and then 4 with 2 gives inProcess 5; every other code overwrites its
		// counter, so repeating it keeps only the last count.
		case 1:
		case 4:
			setInProcess(getInProcess() + statusCount);
			break;

		case 2:
			setSuccess(statusCount);
			break;

		case 6:
			setSuspended(statusCount);
			break;

		case 7:
			setScheduled(statusCount);
			break;

		default:
		}
		
		// Runs even for unmatched codes, so the derived status and remarks always match the
		// current counters.
		updateGroupActionRemarks();

	}
	
	// derives the new group action status and remarks from the current counts
	private void updateGroupActionRemarks() {
		// The first matching branch wins, so order matters: a suspended action (status 6) with no
		// timeouts stays 6, whatever the other counts.
		if(currentActionStatus == 6 && getTimeOut()<=0){
			setNewActionStatus(6);
			setRemarks("mdm.bulkaction.device.manual_suspend");
		}else if(currentActionStatus == 6 && getTimeOut()>=0 && getSuccess()>0){
			setNewActionStatus(6);
			setRemarks("mdm.bulkaction.timeOut_failure_remarks");
		}else if (getScheduled() > 0 && getInProcess()<=0 && (getFailed() + getTimeOut())<=0) {
			setNewActionStatus(7);
			setRemarks("mdm.bulkaction.device_schedule_remarks");
		} else if (getInProcess() > 0 && (getFailed() + getTimeOut())>0){
			setNewActionStatus(4);
			setRemarks("mdm.bulkaction.inProgress_failure_remarks");
		}
		else if (getInProcess() > 0) {
			setNewActionStatus(4);
			setRemarks("mdm.bulkaction.inProgress_remarks");
		} else if ((getFailed() + getTimeOut())>0) {
			setNewActionStatus(0);
			setRemarks("mdm.bulkaction.failure_remarks");

		} else if (getSuccess()>0) {
			setNewActionStatus(2);
			setRemarks("mdm.bulkaction.successful_remarks");
		}
		else if(GroupActionScheduleUtils.isGroupActionScheduled(actionId)){
			setNewActionStatus(7);
			setRemarks("mdm.bulkaction.device_schedule_remarks");
		}
		else {
			// No count and no schedule applies, so the action gets 1000 with the not-applicable
			// remark.
			setNewActionStatus(1000);
			setRemarks("mdm.bulkaction.notApplicable_group_remarks");
		}
		
	}
	
	/**
	 * Hashes only actionId, matching equals, so two summaries for the same action with different
	 * counts are treated as the same entry.
	 */
	@Override
    public int hashCode() {
        return Objects.hash(this.actionId);
    }
 
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ActionStatusSummaryModel other = (ActionStatusSummaryModel) obj;
        return (Objects.equals(this.actionId, other.actionId)) ;
    }
    
    /**
     * indexOf relies on equals, so this returns the first list element with the same actionId, or
     * this object when none matches; the list itself is not changed.
     */
    public ActionStatusSummaryModel getObjectInList(List<ActionStatusSummaryModel> actionStatusSummaryModelsList) {
    	int indexOfRL = actionStatusSummaryModelsList.indexOf(this);
		if (indexOfRL != -1){
			return actionStatusSummaryModelsList.get(indexOfRL);
		}
		return this;
    }

}

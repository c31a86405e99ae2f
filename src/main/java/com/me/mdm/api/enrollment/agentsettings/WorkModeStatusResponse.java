/*
 * Forms the JSON body of a status response, with four counts for the set written under snake_case
 * names. The fields have @JsonProperty, so Jackson writes these private fields even though there
 * are no getters. Because they are primitive ints, NON_NULL never drops them. A count that is
 * never set is written as 0.
 */
package com.me.mdm.api.enrollment.agentsettings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkModeStatusResponse
{

    @JsonProperty("yet_to_apply_count")
    private int yetToApplyCount = 0;

    @JsonProperty("in_progress_count")
    private int inProgressCount = 0;

    @JsonProperty("success_count")
    private int successCount = 0;

    @JsonProperty("failed_count")
    private int failedCount = 0;

    public void setYetToApplyCount(int yetToApplyCount) {this.yetToApplyCount = yetToApplyCount;}

    public void setInProgressCount(int inProgressCount) {this.inProgressCount = inProgressCount;}

    public void setSuccessCount(int successCount) {this.successCount = successCount;}

    public void setFailedCount(int failedCount) {this.failedCount = failedCount;}
}

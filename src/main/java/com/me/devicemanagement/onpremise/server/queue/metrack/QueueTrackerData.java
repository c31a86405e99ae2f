/*
 * Holds four TimeValueTrackers for one queue: current size, peak size, blocked count and
 * slow-addition count, and reports them as a JSON object. The current size moves by single steps,
 * while the other counters are set to absolute values. getJSONObject emits only the fields that
 * are non-zero (for the peak, only when it is at least maximumQueueThreshold) and adds the queue
 * name only when some field is present.
 */
package com.me.devicemanagement.onpremise.server.queue.metrack;

import org.json.JSONObject;

public class QueueTrackerData {

    private final TimeValueTracker currentQueueCount;
    private final TimeValueTracker maximumReachedValue;
    private final TimeValueTracker blockedCount;
    private final TimeValueTracker timeExceedQueueCount;

    /**
     * Peak reporting limit set by the constructor; a peak below it is left out of the JSON.
     */
    int maximumQueueThreshold;


    private static final String CURRENT_COUNT= "current_count";
    private static final String MAXIMUM_COUNT= "maximum_count";
    private static final String BLOCKED_COUNT = "blocked_count";
    private static final String QUEUE_NAME= "queue_name";
    private static final String TIME_EXCEED_QUEUE_COUNT = "addition_time_exceed_count";

    public QueueTrackerData(int maximumQueueThreshold) {
        this.maximumQueueThreshold  = maximumQueueThreshold;
        blockedCount = new TimeValueTracker();
        maximumReachedValue = new TimeValueTracker();
        currentQueueCount = new TimeValueTracker();
        timeExceedQueueCount= new TimeValueTracker();
    }


    public void addCurrentQueueCount(){
        currentQueueCount.addCurrentCount();
    }

    public long getCurrentCount() {
        return currentQueueCount.getCurrentValue();
    }

    public void reduceCurrentQueueCount() {
        currentQueueCount.decreaseCurrentCount();
    }

    public void addMaximumReachedValue(long value){
        long currentValue = maximumReachedValue.getCurrentValue();
        // Keeps the larger of the stored peak and the value; a stored 50 with value 30 stays 50,
        // value 70 becomes 70, and a stored 0 is always replaced.
        if(currentValue > value && maximumReachedValue.getCurrentValue() != 0) {
            return;
        }
        maximumReachedValue.setCurrentValue(value);
    }

    /**
     * Sets current and peak together, so re-seeding can lower the peak.
     */
    public void assignCurrentQueueCount(long value){
        currentQueueCount.setCurrentValue(value);
        maximumReachedValue.setCurrentValue(value);
    }

    public void addBlockedCount(long value) {
        blockedCount.setCurrentValue(value);
    }

    public void addLongQueueAddingCount(long value) {
        timeExceedQueueCount.setCurrentValue(value);
    }
    public TimeValueTracker getCurrentQueueCount() {
        return currentQueueCount;
    }

    public TimeValueTracker getMaximumReachedValue() {
        return maximumReachedValue;
    }

    public TimeValueTracker getBlockedCount() {
        return blockedCount;
    }

    public TimeValueTracker getTimeExceedQueueCount() {
        return timeExceedQueueCount;
    }

    @Override
    public String toString() {
        return currentQueueCount +  "," + maximumReachedValue + "," + blockedCount + "," + timeExceedQueueCount;
    }

    public JSONObject getJSONObject(String queueName) {
        JSONObject jsonObject = new JSONObject();
        long currentQueue = currentQueueCount.getCurrentValue();
        long blockedCount = this.blockedCount.getCurrentValue();
        long maximumQueue = maximumReachedValue.getCurrentValue();
        long longRunningCount = timeExceedQueueCount.getCurrentValue();
        // With threshold 10000, current 0, peak 12000 and blocked 3 give maximum_count,
        // blocked_count and queue_name; all counters at zero with peak 500 give an empty object.
        if(currentQueue != 0) {
            jsonObject.put(CURRENT_COUNT, currentQueue);
        }
        if(maximumQueue >= maximumQueueThreshold) {
            jsonObject.put(MAXIMUM_COUNT, maximumQueue);
        }
        if(blockedCount != 0)  {
            jsonObject.put(BLOCKED_COUNT, blockedCount);
        }
        if(longRunningCount != 0)  {
            jsonObject.put(TIME_EXCEED_QUEUE_COUNT, longRunningCount);
        }
        if (jsonObject.length() > 0) {
            jsonObject.put(QUEUE_NAME, queueName);
        }
        return jsonObject;
    }
}

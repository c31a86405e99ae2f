/*
 * Accumulates agent counts per office, split by the isDS flag into a DS group and a
 * direct-communication group; addAgentDetails feeds both a running total and a per-office map, and
 * the fetch and lookup methods read them back.
 */
package com.me.devicemanagement.framework.server.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class AgentsStatsHolder {

    long dsAgentsCount = 0;
    long directCommunicationCount = 0;
    Map<Long,Long> dsOfficeAgentsCount = new HashMap<>();
    Map<Long,Long> nonDSOfficeAgentsCount = new HashMap<>();

    /**
     * For a repeated officeID the total grows by both counts while the map keeps only the last,
     * e.g. 5 then 3 gives a total of 8 but an office entry of 3.
     */
    public void addAgentDetails(boolean isDS, long officeID, long agentsCount){
        if(isDS){
            dsAgentsCount += agentsCount;
            dsOfficeAgentsCount.put(officeID, agentsCount);
        }else {
            directCommunicationCount += agentsCount;
            nonDSOfficeAgentsCount.put(officeID, agentsCount);
        }
    }
    public long fetchDSOfficeCount(){
        return CollectionUtils.size(dsOfficeAgentsCount);
    }

    public long fetchDSAgentsCount(){
        return dsAgentsCount;
    }

    public long fetchDirectCommunicationCount(){
        return directCommunicationCount;
    }

    public long fetchNonDSOfficeCount(){
        return CollectionUtils.size(nonDSOfficeAgentsCount);
    }

    /**
     * The DS map is checked first when an office is in both, and an unknown office returns 0.
     */
    public long getAgentsCountByOfficeID(long officeID){
        long agentsCount = 0;
        if(dsOfficeAgentsCount.containsKey(officeID)){
            agentsCount = dsOfficeAgentsCount.get(officeID);
        }else if(nonDSOfficeAgentsCount.containsKey(officeID)){
            agentsCount = nonDSOfficeAgentsCount.get(officeID);
        }
        return agentsCount;
    }

    /**
     * An office added under both flags is counted twice.
     */
    public long getRemoteOfficesCount(){
        return (fetchDSOfficeCount() + fetchNonDSOfficeCount());
    }

}

/*
 * Holds one support-type detection record and converts it to and from a flat map of string
 * parameters. constructAsParamsMap writes fields under "st_" keys, and constructSupportTypeDetails
 * reads the same keys back, parsing numbers and booleans. getSupportTypeDetailsParamList lists
 * those keys. Update times are kept per support-type code in a map, so one record can hold times
 * for several types.
 */
package com.me.devicemanagement.framework.server.customersupport.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportTypeDetails {
  /**
   * Maps a support-type code to its update time. Entries are only added or replaced, never
   * removed.
   */
  private final Map<Integer, String> updatedTimeMap = new HashMap<Integer, String>();
  /**
   * -1 matches UNKNOWN's code and stays until a type is set. The reason code's -1 likewise matches
   * no SupportTypeReason code.
   */
  private int st_supportType = -1;
  private int st_updateMode = 1;
  private int st_reasonCode = -1;
  private String st_updatedTech = null;
  private boolean st_forceUpdate = false;
  private String st_otherReason = null;
  private String st_lastRunTime = null;

  public int getSupportType() {
    return st_supportType;
  }

  public void setSupportType(int st_supportType) {
    this.st_supportType = st_supportType;
  }

  public int getUpdateMode() {
    return st_updateMode;
  }

  public void setUpdateMode(int st_updateMode) {
    this.st_updateMode = st_updateMode;
  }

  public int getReasonCode() {
    return st_reasonCode;
  }

  public void setReasonCode(int reasonCode) {
    this.st_reasonCode = reasonCode;
  }

  public String getUpdatedTech() {
    return st_updatedTech;
  }

  public void setUpdatedTech(String st_updatedTech) {
    this.st_updatedTech = st_updatedTech;
  }

  /**
   * Keys the time by the current st_supportType, so call setSupportType first; before that, the
   * time is stored under -1.
   */
  public void setUpdatedTime(String updatedTime) {
    setUpdatedTime(st_supportType, updatedTime);
  }
  
  /**
   * Merges into the existing map, so codes absent from the argument keep their old times.
   */
  public void setUpdatedTime(Map<Integer, String> updatedTimeMap) {
    this.updatedTimeMap.putAll(updatedTimeMap);
  }
  
  /**
   * Returns null when no time is stored for that code.
   */
  public String getUpdateTime(int supportType) {
    return this.updatedTimeMap.get(supportType);
  }
  
  public void setUpdatedTime(int supportType, String updateTime) {
    this.updatedTimeMap.put(supportType, updateTime);
  }

  public boolean checkIfForceUpdate() {
    return st_forceUpdate;
  }

  public void setForceUpdate(boolean st_forceUpdate) {
    this.st_forceUpdate = st_forceUpdate;
  }

  public String getOtherReason() {
    return st_otherReason;
  }

  public void setOtherReason(String otherReason) {
    this.st_otherReason = otherReason;
  }

  public String getLastRunTime() {
    return st_lastRunTime;
  }
  
  public void setLastRunTime(String lastRunTime) {
    this.st_lastRunTime = lastRunTime; 
  }
  
  /**
   * Null optional fields and null times are left out, so the map's size varies. For example,
   * supportType 4 with a time stored for code 4 yields the key "st_updatedTimeType4".
   */
  public Map<String, String> constructAsParamsMap() {
    Map<String, String> uniqueParamsMap = new HashMap<String, String>();
    uniqueParamsMap.put("st_supportType", String.valueOf(this.st_supportType));
    uniqueParamsMap.put("st_updateMode", String.valueOf(this.st_updateMode));
    uniqueParamsMap.put("st_reasonCode", String.valueOf(this.st_reasonCode));
    if(this.st_updatedTech != null) {
      uniqueParamsMap.put("st_updatedTech", this.st_updatedTech);
    }
    // Times stored under any integer code are written, even codes that SupportType does not
    // define.
    for(Map.Entry<Integer, String> entry : updatedTimeMap.entrySet()) {
      int code = entry.getKey();
      String updateTime = entry.getValue();
      if(updateTime != null) {
          String keyName = "st_updatedTimeType" + code;
          uniqueParamsMap.put(keyName, updateTime);
      }
    }
    uniqueParamsMap.put("st_forceUpdate", String.valueOf(this.st_forceUpdate));
    if(this.st_otherReason != null) {
      uniqueParamsMap.put("st_otherReason", this.st_otherReason);
    }
    if(this.st_lastRunTime != null) {
      uniqueParamsMap.put("st_lastRunTime", this.st_lastRunTime);
    }
    return uniqueParamsMap;
}

  /**
   * Only keys present in the map overwrite fields, so absent keys leave current or default values
   * in place. A non-numeric number field makes Integer.parseInt throw NumberFormatException, and
   * any fields parsed before it stay set.
   */
  public void constructSupportTypeDetails(Map<String, String> serverParams) {
    String supportType = serverParams.get("st_supportType");
    if(supportType != null){
      this.st_supportType = Integer.parseInt(supportType);
    }
    String updateMode = serverParams.get("st_updateMode");
    if(updateMode != null){
      this.st_updateMode = Integer.parseInt(updateMode);
    }
    String reasonCode = serverParams.get("st_reasonCode");
    if(reasonCode != null){
      this.st_reasonCode = Integer.parseInt(reasonCode);
    }
    String updatedTech = serverParams.get("st_updatedTech");
    if(updatedTech != null){
      this.st_updatedTech = updatedTech;
    }
    String forceUpdate = serverParams.get("st_forceUpdate");
    if(forceUpdate != null){
      // Boolean.parseBoolean gives false for any text other than a case-insensitive "true".
      this.st_forceUpdate = Boolean.parseBoolean(forceUpdate);
    }
    String otherReason = serverParams.get("st_otherReason");
    if(otherReason != null){
      this.st_otherReason = otherReason;
    }
    String lastRunTime = serverParams.get("st_lastRunTime");
    if(lastRunTime != null){
      this.st_lastRunTime = lastRunTime;
    }
    // Reads times only for codes defined in SupportType, including -1 for UNKNOWN, so times
    // written under other codes are not read back.
    for (SupportType supportType1 : SupportType.values()){
      int code = supportType1.getCode();
      String key = "st_updatedTimeType" + code;
      String updatedTimeValue = serverParams.get(key);
      if(updatedTimeValue != null) {
        this.updatedTimeMap.put(code,updatedTimeValue);
      }
    }
  }

  /**
   * Lists every key the two conversion methods use, with one update-time key per SupportType
   * constant: "st_updatedTimeType1" through "st_updatedTimeType4" plus "st_updatedTimeType-1".
   */
  public static List<String> getSupportTypeDetailsParamList(){
    List<String> paramNameList = new ArrayList<>();
    paramNameList.add("st_supportType");
    paramNameList.add("st_updateMode");
    paramNameList.add("st_reasonCode");
    paramNameList.add("st_updatedTech");
    for (SupportType supportType1 : SupportType.values()){
      int code = supportType1.getCode();
      String key = "st_updatedTimeType" + code;
      paramNameList.add(key);
    }
    paramNameList.add("st_forceUpdate");
    paramNameList.add("st_otherReason");
    paramNameList.add("st_lastRunTime");
    return paramNameList;
  }
  
  @Override
  public String toString() {
    // Leaves out the update times and the last run time.
    return new StringBuilder().append("\n*******************************************\n")
    .append("supportType : ").append(this.st_supportType).append("\n")
    .append("updateMode : ").append(this.st_updateMode).append("\n")
    .append("reasonCode : ").append(this.st_reasonCode).append("\n")
    .append("updatedTech : ").append(this.st_updatedTech).append("\n")
    .append("forceUpdate : ").append(this.st_forceUpdate).append("\n")
    .append("otherReason : ").append(this.st_otherReason).append("\n")
    .append("*******************************************").toString();
  }
}

/*
 * Enumerates support types with numeric codes and builds a code-to-constant lookup once at class
 * load. Each constant also carries a mutable reason and API object, which are shared across the
 * JVM because each enum constant is a single instance.
 */
package com.me.devicemanagement.framework.server.customersupport.bean;

import com.me.devicemanagement.framework.server.customersupport.SupportTypeAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum SupportType {
  EBS(1, "EBS"),
  POTENTIAL_EBS(2, "POTENTIAL_EBS"),
  PLAUSIBLE_EBS(3, "PLAUSIBLE_EBS"),
  SMB(4, "SMB"),
  UNKNOWN(-1, "UNKNOWN");

  private int code;
  private String name;
  /**
   * Stays null until setReason is called.
   */
  private SupportTypeReason reason;
  private SupportTypeAPI supportTypeAPI;

  //@formatter:off
  private static final Map<Integer, SupportType> SUPPORT_TYPE_MAP = new HashMap<>();
  static {
      // UNKNOWN is left out of the map, so getSupportTypeByCode(-1) returns null rather than
      // UNKNOWN. The map is filled only once, so a later setCode does not change its keys.
      for (SupportType myEnum : SupportType.values()) {
        if(myEnum != UNKNOWN){
          SUPPORT_TYPE_MAP.put(myEnum.getCode(), myEnum);
        }
      }
  }
  //@formatter:on

  SupportType(final int code, String name) {
    this.code = code;
    this.name = name;
  }

  /**
   * @param code
   *          the code to set
   */
  public void setCode(int code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getCode() {
    return code;
  }

  public SupportTypeReason getReason() {
    return reason;
  }
  
  public void setReason(SupportTypeReason reason) {
    this.reason = reason;
  }
  
  /**
   * This method returns the Support Type API object
   */
  public SupportTypeAPI getSupportTypeAPI(){
    return supportTypeAPI;
  }
  
  public void setSupportTypeAPI(SupportTypeAPI supportTypeAPI) {
    this.supportTypeAPI = supportTypeAPI;
  }

  /**
   * Returns null for any code not in the map.
   */
  public static SupportType getSupportTypeByCode(int code) {
    return SUPPORT_TYPE_MAP.get(code);
  }

  /**
   * Gives codes as strings in declaration order, ["1","2","3","4"], skipping UNKNOWN.
   */
  public static List<String> getSupportTypes(){
    List<String> supportTypes = new ArrayList<String>();
    for (SupportType myEnum : SupportType.values()) {
      if(myEnum != UNKNOWN){
        supportTypes.add(String.valueOf(myEnum.code));
      }
    }
    return supportTypes;
  }
}

/*
 * Enumerates reasons for a support type, each with a numeric code and a display text, and looks
 * them up by code through a map built once at class load.
 */
package com.me.devicemanagement.framework.server.customersupport.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum SupportTypeReason {

  LICENSE_CRITERIA(1,"License computer count criteria"),
  AD_CRITERIA(2,"Active Directory computer count criteria"),
  MULTIPLE_ME_PRODUCTS(101,"Having Multiple ME Products"),
  MULTIPLE_UNMANAGED_OFFICE(102,"Having Multiple unmanaged branch offices"),
  RESELLER(103,"Reseller"),
  OTHERS(201,"Others");


  /**
   * Both fields can be changed through setters, and the change is seen across the JVM because each
   * constant is a single instance.
   */
  private int code;
  private String reason;
  
//@formatter:off
private static final Map<Integer, SupportTypeReason> REASONS_MAP = new HashMap<>();

  static {
      // Every constant is mapped, unlike in SupportType. A later setCode does not change the map's
      // keys.
      for (SupportTypeReason myEnum : SupportTypeReason.values()) {
          REASONS_MAP.put(myEnum.getCode(), myEnum);
      }
  }
//@formatter:on
    
  SupportTypeReason(final int code, String reason) {
    this.code = code;
    this.reason = reason;
  }
  
  public int getCode () {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }
  
  public String getReason () {
    return reason;
  }
  
  public void setReason(String reason) {
    this.reason = reason;
  }
  
  /**
   * Returns null for a code that is not listed, such as 0.
   */
  public static SupportTypeReason getReasonByCode(int code) {
    return REASONS_MAP.get(code);
  }
  
  /**
   * Gives codes as strings in declaration order: ["1","2","101","102","103","201"].
   */
  public static List<String> getSupportTypeReasons() {
    List<String> supportTypeReasons = new ArrayList<String>();
    for (SupportTypeReason myEnum : SupportTypeReason.values()) {
      supportTypeReasons.add(String.valueOf(myEnum.code));
    }
    return supportTypeReasons;
  }

}

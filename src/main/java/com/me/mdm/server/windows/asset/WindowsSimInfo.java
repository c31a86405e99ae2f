/*
 * Holds one SIM's identifiers and status as a Jackson-annotated bean, and turns one or many of
 * them into plain maps. Each field and its getter share the same upper-case JSON name, so
 * getSimInfoMap converts a bean into a HashMap keyed by those names, such as SLOT or PHONE_NUMBER.
 * getSimInfoMapArray does the same for each element of a list.
 */
package com.me.mdm.server.windows.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WindowsSimInfo {

  @JsonProperty("IMEI")
  private String IMEI;

  @JsonProperty("IMSI")
  private String IMSI;

  @JsonProperty("ICCID")
  private String ICCID;

  @JsonProperty("PHONE_NUMBER")
  private String PhoneNumber;

  /**
   * Roaming is kept as text, so IS_ROAMING carries whatever string was set rather than a boolean.
   */
  @JsonProperty("IS_ROAMING")
  private String RoamingStatus;

  /**
   * An int defaults to 0, so SLOT always has a number even if never set; unset string fields come
   * out as null values.
   */
  @JsonProperty("SLOT")
  private int SlotNumber;

  @JsonProperty("CURRENT_CARRIER_NETWORK")
  private String CommercializationOperator;

  /**
   * The field and getter carry the same JSON name, so Jackson merges them into one property and
   * the map gets a single IMEI key.
   */
  @JsonProperty("IMEI")
  public String getIMEI() {
     return IMEI;
 }

 public void setIMEI(String iMEI) {
     this.IMEI = iMEI;
 }

 @JsonProperty("IMSI")
 public String getIMSI() {
  return IMSI;
}

public void setIMSI(String imsi) {
  this.IMSI = imsi;
}

@JsonProperty("ICCID")
public String getICCID() {
  return ICCID;
}

public void setICCID(String iccid) {
  this.ICCID = iccid;
}

@JsonProperty("PHONE_NUMBER")
public String getPhoneNumber() {
  return PhoneNumber;
}

public void setPhoneNumber(String phoneNumber) {
  this.PhoneNumber = phoneNumber;
}

@JsonProperty("IS_ROAMING")
public String getRoamingStatus() {
   return RoamingStatus;
 }

 public void setRoamingStatus(String roamingStatus) {
     this.RoamingStatus = roamingStatus;
 }
 
 @JsonProperty("SLOT")
 public int getSlotNumber() {
   return SlotNumber;
 }

 public void setSlotNumber(int slotNumber) {
   this.SlotNumber = slotNumber;
 }

 @JsonProperty("CURRENT_CARRIER_NETWORK")
public String getCommercializationOperator() {
  return CommercializationOperator;
}

public void setCommercializationOperator(String commercializationOperator) {
  this.CommercializationOperator = commercializationOperator;
}

	/**
	 * convertValue serializes the bean and reads it back as a HashMap, so string fields map to
	 * String values and SLOT to an Integer.
	 */
	public static HashMap getSimInfoMap(WindowsSimInfo windowsSimInfo) {
		ObjectMapper oMapper = new ObjectMapper();
		HashMap hashMapForSimInfo = oMapper.convertValue(windowsSimInfo, HashMap.class);
		return hashMapForSimInfo;
	}

	/**
	 * An empty list yields an empty ArrayList. For two SIMs in slots 0 and 1, the result is two
	 * maps in list order.
	 */
	public static ArrayList getSimInfoMapArray(List<WindowsSimInfo> windowsSimInfoList) {
		ArrayList simArray = new ArrayList();
		for (WindowsSimInfo w : windowsSimInfoList) {
			simArray.add(getSimInfoMap(w));
		}
		return simArray;
	}

}

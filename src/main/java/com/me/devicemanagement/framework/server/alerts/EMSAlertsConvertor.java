/*
 * Renames alert placeholder keys to device event variable names. getEventVariables matches five
 * known placeholders regardless of case and passes any other name through unchanged.
 * convertAlertsToEventVariables applies it to every key of a Properties and copies each value as
 * text into a new Properties. getEventCode returns -1 for every id.
 */
package com.me.devicemanagement.framework.server.alerts;

import java.util.Enumeration;
import java.util.Properties;

public class EMSAlertsConvertor {
  static Long defaultValue = -1L;
  
  public static EMSAlertsConvertor newInstance() {
    return new EMSAlertsConvertor();
  }
  
  public Long getEventCode(Long alertConstantId) {
    return defaultValue;
  }
  
  public String getEventVariables(Long alertType, String variableName) {
    // alertType is not used. A null variableName throws NullPointerException on this first
    // comparison.
    if (variableName.equalsIgnoreCase("$computer_name$")) {
      return "$device.name$";
    }
    if (variableName.equalsIgnoreCase("$domain_name$")) {
      return "$device.domainname$";
    }
    if (variableName.equalsIgnoreCase("$users_logged_on$")) {
      return "$device.userloggedon$";
    }
    if (variableName.equalsIgnoreCase("$remote_office$")) {
      return "$device.remoteoffice$";
    }
    if (variableName.equalsIgnoreCase("$customerName$")) {
      return "$device.customername$";
    }
    
    return variableName;
  }
  
  public Properties convertAlertsToEventVariables(
      Long alertType, Properties alertProps) {
    Properties modifiedAlertProps = new Properties();
    Enumeration<Object> enums = (Enumeration<Object>) alertProps.propertyNames();
    while (enums.hasMoreElements()) {
      String key = (String) enums.nextElement();
      String modifiedKey = this.getEventVariables(alertType, key);
      // String.valueOf turns non-string values into text, so a Long 5 becomes "5".
      String value = String.valueOf(alertProps.get(key));
       // Keys that differ only in case, such as "$computer_name$" and "$COMPUTER_NAME$", map to
       // the same target, and the one enumerated later overwrites the other.
       modifiedAlertProps.put(modifiedKey, value);     
    }
    return modifiedAlertProps;
  }
}

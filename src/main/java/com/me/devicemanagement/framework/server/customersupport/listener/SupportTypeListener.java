package com.me.devicemanagement.framework.server.customersupport.listener;

/**
 * Callback raised after the support type changes.
 */
public interface SupportTypeListener {
  /**
   * supportTypeChanged - Executes this method whenever Support Type changes
   *
   **/
  void supportTypeChanged();
}

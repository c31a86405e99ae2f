/*
 * Base class for support-type API implementations: subclasses share one support-details logger
 * taken from the detection helper. Unless a subclass overrides it, getApplicableFeatures returns
 * the features the helper lists for EBS's code, 1.
 */
package com.me.devicemanagement.framework.server.customersupport.bean;

import com.me.devicemanagement.framework.server.customersupport.SupportTypeAPI;
import com.me.devicemanagement.framework.server.customersupport.util.SupportTypeDetectionHelper;

import java.util.Set;
import java.util.logging.Logger;

public abstract class AbstractSupportType implements SupportTypeAPI {
  protected static final Logger supportDetailsLogger =  SupportTypeDetectionHelper.getSupportDetailsLogger();
  
  @Override
  public Set<String> getApplicableFeatures() {
    return SupportTypeDetectionHelper.getApplicableFeatures(SupportType.EBS.getCode());
  }
}

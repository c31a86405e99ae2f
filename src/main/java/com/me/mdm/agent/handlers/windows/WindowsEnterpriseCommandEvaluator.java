/*
 * Supplies a fixed removal list holding one SyncML Item that targets the device guard LsaCfgFlags
 * policy path; the item carries only a target location, with no data or meta.
 */
package com.me.mdm.agent.handlers.windows;

import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.core.data.Location;

import java.util.ArrayList;
import java.util.List;

public class WindowsEnterpriseCommandEvaluator implements CommandApplicableInterface{

  @Override
  public List getRemovalList() {
     List<Item> list = new ArrayList<>();
    list.add(this.createTargetItemTagElement("./Device/Vendor/MSFT/Policy/Config/DeviceGuard/LsaCfgFlags"));
    return list;
  }

  /**
   * Builds an Item whose only field set is its target Location.
   */
  private Item createTargetItemTagElement(String locationUri) {
    Item replaceItem = new Item();
    Location targetLocation = new Location(locationUri);
    replaceItem.setTarget(targetLocation);
    return replaceItem;
  }
  
}

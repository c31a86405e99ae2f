/*
 * Supplies a fixed removal list holding one SyncML Item that targets the system telemetry policy
 * path; the item carries only a target location, with no data or meta.
 */
package com.me.mdm.agent.handlers.windows;

import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.core.data.Location;

import java.util.ArrayList;
import java.util.List;

public class Windows11CommandEvaluator implements CommandApplicableInterface{

  @Override
  public List getRemovalList() {
     List<Item> list = new ArrayList<>();
    list.add(this.createTargetItemTagElement("./Vendor/MSFT/Policy/Config/System/AllowTelemetry"));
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

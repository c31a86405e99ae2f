package com.me.devicemanagement.onpremise.server.settings.nat;

import java.util.HashMap;

/**
 * A part of the product that the NAT settings concern (conf/nat-listeners.conf names them).
 */
public interface NATListener {

    void natModified(NATObject natObject);

    /** "update_safe" when the address asked for can be taken, else why not. */
    String isNATUpdateSafe(NATObject natObject);

    HashMap setValuesInNATForm(HashMap dynaForm);

    NATObject getNATports();
}

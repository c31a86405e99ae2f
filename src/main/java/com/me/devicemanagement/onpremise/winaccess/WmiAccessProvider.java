package com.me.devicemanagement.onpremise.winaccess;

/**
 * The on-premise server's WMI access; the work is done by the server's WMI access provider.
 */
public class WmiAccessProvider extends com.adventnet.sym.winaccess.WmiAccessProvider {
}

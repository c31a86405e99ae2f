package com.me.devicemanagement.onpremise.winaccess;

/**
 * The on-premise server's access to Active Directory domains; the work is done by the server's AD
 * access provider.
 */
public class ADAccessProvider extends com.adventnet.sym.winaccess.ADAccessProvider {
}

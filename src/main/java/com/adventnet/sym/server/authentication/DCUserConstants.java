package com.adventnet.sym.server.authentication;

/**
 * Constants of the product's users: the framework's DCUserConstants with the scope of a user whose
 * computers come from remote offices.
 */
public class DCUserConstants extends com.me.devicemanagement.framework.server.authentication.DCUserConstants {

    /** Login scope of a user mapped to remote offices (0 all computers, 1 custom groups, 2 remote offices). */
    public static final Long RO_MAPPED_USER = 2L;
}

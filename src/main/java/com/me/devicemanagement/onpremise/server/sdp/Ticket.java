package com.me.devicemanagement.onpremise.server.sdp;

/**
 * The sign-in ticket of a user that an integrated server (such as the issue tracker) hands in: the ticket, the
 * user (principal) and domain it stands for, the user's roles joined by ";", and the address it came from.
 */
public class Ticket {

    public String ticket;

    public String principal;

    public String domainName;

    public String roles;

    public String ipaddress;
}

/*
 * Names the user the running request or task acts for, and that user's locale, time zone and
 * formats; an identity set by setUserCredential holds for the thread until flushCredentials drops
 * it.
 */
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.SelectQuery;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The user the running request or task acts for, and the settings that go with that user.
 */
public interface AuthUtilAccessAPI {

    void setUserCredential(String loginName, String serviceName, String domainName, Long userID);

    void flushCredentials();

    Long getUserID();

    Long getLoginID();

    Long getAccountID();

    String getLoginName();

    String getDomainName();

    List<String> getRoles();

    Locale getUserLocale();

    TimeZone getUserTimeZone();

    String getUserTimeZoneID();

    String getUserTimeFormat();

    String getUserNameForEventLog(String userName);

    String getUsernameFromEmail(String email);

    Boolean isSuperAdminVerified();

    /**
     * Adds an active-status filter to the given query and returns that same query, not a copy.
     */
    SelectQuery getActiveUsersCriteria(SelectQuery selectQuery);
}

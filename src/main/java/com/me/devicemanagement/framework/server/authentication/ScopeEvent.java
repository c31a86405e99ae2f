/*
 * Mutable holder of login ids, cg and ro ids, and flags marking which scopes changed.
 */
package com.me.devicemanagement.framework.server.authentication;

import java.util.ArrayList;

public class ScopeEvent
{
    public ArrayList<Long> loginIds = null;
    public Long cgId = null;
    public Long roId = null;
    public boolean isCGScopeChanged;
    public boolean isROScopeChanged;
    public boolean isUserScopeChanged;
}

/*
 * An empty class with no members; it only declares the type in the featureflags package.
 */
package com.me.ems.framework.featureflags;

public class SecurityMgmtFlags {
}

/*
 * Empty extension of Map, used as the common type of the immutable maps here.
 */
package com.me.devicemanagement.framework.utility.collections.map.immutable;

import java.util.Map;

public interface ImmutableMap<K,V> extends Map<K,V>
{
}

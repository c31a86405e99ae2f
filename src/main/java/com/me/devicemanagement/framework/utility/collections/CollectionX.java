/*
 * Joins Collection with IterableX, so implementations also get forEachX.
 */
package com.me.devicemanagement.framework.utility.collections;

import java.util.Collection;

public interface CollectionX<T> extends Collection<T>, IterableX<T> {

}

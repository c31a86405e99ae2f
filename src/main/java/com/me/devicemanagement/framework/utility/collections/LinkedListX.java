/*
 * A LinkedList that also offers forEachX. Both constructors pass straight through to LinkedList.
 */
package com.me.devicemanagement.framework.utility.collections;

import java.util.Collection;
import java.util.LinkedList;

public class LinkedListX<E> extends LinkedList<E> implements CollectionX<E>{

    public LinkedListX() {
        super();
    }

    public LinkedListX(Collection<? extends E> c) {
        super(c);
    }
}

/*
 * Insertion-ordered set that fails loudly on duplicates: add throws IllegalArgumentException
 * instead of returning false.
 */
package com.me.devicemanagement.framework.utility.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class StrictSet<E> extends LinkedHashSet<E> implements CollectionX<E> {

    public StrictSet() {
        super();
    }

    /**
     * HashSet's copying constructor adds each element through add, so a source collection that
     * holds duplicates throws here too.
     */
    public StrictSet(Collection<? extends E> c) {
        super(c);
    }

    public StrictSet(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public StrictSet(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public boolean add(E e) {
        // Equality follows equals and hashCode, so two equal but distinct objects also count as
        // duplicates, and null can be added only once.
        if(super.contains(e)){
            throw new IllegalArgumentException("["+e+"] is already present");
        } else{
            return super.add(e);
        }
    }

    @SafeVarargs
    public static <E> StrictSet<E> asSet(E... a){
        StrictSet<E> strictSet = new StrictSet<>();
        Collections.addAll(strictSet,a);
        return strictSet;
    }
}

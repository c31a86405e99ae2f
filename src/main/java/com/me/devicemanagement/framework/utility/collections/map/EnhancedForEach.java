/*
 * Loops over a map's entries with a callback that can end the loop early through a shared
 * ForEachController. It also adapts callbacks that throw checked exceptions to that loop.
 */
package com.me.devicemanagement.framework.utility.collections.map;

import com.me.devicemanagement.framework.utility.datatype.Wrapper;
import com.me.devicemanagement.framework.utility.function.ThrowableBiConsumer;
import com.me.devicemanagement.framework.utility.function.ThrowableTriConsumer;
import com.me.devicemanagement.framework.utility.function.TriConsumer;

import java.util.Map;

public class EnhancedForEach<M extends Map<K, V>, K, V> {

    private final M map;

    public EnhancedForEach(M map) {
        this.map = map;
    }

    public <X extends Exception> void forEachx(ThrowableBiConsumer<K, V, X> consumer) throws X {
        // The controller is ignored here, so the loop ends early only when a checked exception
        // occurs.
        enhancedForEachx((k, o, c) -> consumer.accept(k, o));
    }

    /**
     * A checked exception is stored in the Wrapper and BREAK stops the loop. It is then rethrown
     * as X after iteration. RuntimeExceptions propagate at once. The loop keeps one exception at
     * most, since it ends on the first.
     */
    public <X extends Exception> void enhancedForEachx(ThrowableTriConsumer<K, V, ForEachController, X> consumer) throws X {
        Wrapper<Exception> ex = new Wrapper<>();

        enhancedForEach((k, o, c) -> {
            try {
                consumer.accept(k, o, c);
            }
            catch (RuntimeException e){
                throw e;
            }
            catch (Exception e) {
                ex.val = e;
                c.BREAK();
            }
        });

        if (ex.val != null) {
            throw (X) ex.val;
        }
    }


    public void enhancedForEach(TriConsumer<K, V, ForEachController> consumer) {
        // One controller serves every entry; once a callback calls BREAK, the loop exits after
        // that callback returns, and later entries are not visited.
        ForEachController fec = new ForEachController();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            consumer.accept(entry.getKey(), entry.getValue(), fec);
            if (fec.isBreak) {
                break;
            }
        }
    }


}

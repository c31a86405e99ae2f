// Stand-in for the maker's platform security library: a thread local that the registry can reset when
// a request ends.
package com.zoho.security.threadlocal;

public class ZSecThreadLocal<T> extends ThreadLocal<T> {

    public ZSecThreadLocal() {
        ZSecThreadLocalRegistry.register(this);
    }
}

/*
 * Wraps a per-thread value held in the security library's thread local and records each wrapper
 * set on the current thread in a per-thread registry, so clearAllThreadLocals can log what is
 * still held before resetting everything. When the name is not allowed multiple sets, set logs a
 * mismatch and a stack trace if it would replace an unequal value, but stores the new value
 * anyway.
 */
package com.me.devicemanagement.framework.server.security;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.zoho.security.threadlocal.ZSecThreadLocal;
import com.zoho.security.threadlocal.ZSecThreadLocalRegistry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DMSecThreadLocalWrapper<T> {
	private static final Logger LOGGER = Logger.getLogger(DMSecThreadLocalWrapper.class.getName());
	private final String name;
	/**
	 * Shared by all threads and never reset, so once any thread calls get, remove stops logging
	 * the unused warning.
	 */
	private boolean accessed;

	ZSecThreadLocal<T> zSecThreadLocal;

	public DMSecThreadLocalWrapper(String name) {
		this.name = name;
		this.zSecThreadLocal = new ZSecThreadLocal<>();
	}

	private static final ThreadLocal<Set<DMSecThreadLocalWrapper<?>>> internalThreadLocalRegistry = ThreadLocal
			.withInitial(HashSet::new);

	public static void clearAllThreadLocals(){
		internalThreadLocalRegistry.get().forEach(threadLocal -> LOGGER.log(Level.SEVERE, "Thread Local to be Cleared in Final Via Registry {0}", threadLocal.name));
		internalThreadLocalRegistry.remove();
		ZSecThreadLocalRegistry.resetThreadLocals();
	}

	public void set(T value) {
		internalThreadLocalRegistry.get().add(this);
		Optional<T> currentValueOpt = Optional.ofNullable(zSecThreadLocal.get());
		Boolean isMultiSetAllowed = ApiFactoryProvider.getUtilAccessAPI().isMultiSetAllowed(name);
		if (!isMultiSetAllowed) {
			currentValueOpt.ifPresent(currentValue -> {
				// checking OBJ equalities
				if (!Objects.equals(currentValue, value)) {
					LOGGER.log(Level.SEVERE, "Thread Mis Match Set for {0}, Previous:{1}, Current{2}",
							new Object[] { name, currentValue, value });
					printStack();
				}
			});
		}
		zSecThreadLocal.set(value);
	}

	public T get() {
		accessed = true;
		return zSecThreadLocal.get();
	}

	public void remove() {
		internalThreadLocalRegistry.get().remove(this);
		if (!accessed) {
			LOGGER.log(Level.FINE, "Thread Local Set and cleared without usage {0}", new Object[] { name });
		}
		zSecThreadLocal.remove();
	}

	private void printStack(){
		// skip(2) drops the frames of getStackTrace and printStack so the trace starts at the
		// calling chain.
		String stackTrace = Arrays.stream(Thread.currentThread().getStackTrace()).skip(2).map(st -> "\tat " + st.getClassName() + ":" + st.getMethodName() + ":" + st.getLineNumber())
				.collect(Collectors.joining("\n\t"));
		LOGGER.log(Level.SEVERE, "Wrong thread local Set:\n\t{0}", new Object[] { stackTrace });
	}
	/**
	 * Drops only the registry, leaving values in the library thread locals untouched.
	 */
	public static void clearThreadLocalRegistry() {
		internalThreadLocalRegistry.remove();
	}
}

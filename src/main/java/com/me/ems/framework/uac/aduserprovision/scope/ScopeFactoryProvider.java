/*
 * Keeps a single process-wide registry of Scope implementations, at most one instance per concrete
 * class. Callers add instances to it and remove them from it, and ScopeUtil iterates it to build
 * scope details.
 */
package com.me.ems.framework.uac.aduserprovision.scope;

import com.me.ems.framework.uac.aduserprovision.model.Scope;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum ScopeFactoryProvider {
	INSTANCE;

	private final Set<Scope> scopeImplClassesSet = new HashSet<>();
	private final Logger LOGGER = Logger.getLogger("UserManagementLogger");

	/**
	 * Duplicates are detected by runtime class, not by equals, so a second instance of an already
	 * registered class is logged and ignored.
	 */
	public void registerScopeImpl(final Scope implClass) {
		for (final Scope scope : scopeImplClassesSet) {
			if (scope.getClass().equals(implClass.getClass())) {
				LOGGER.log(Level.INFO, "ScopeFactoryProvider.registerScopeImpl implClass: {0} already exist", new Object[] { implClass.getClass().getName() });
				return;
			}
		}
		LOGGER.log(Level.INFO, "ScopeFactoryProvider.registerScopeImpl RegisteredClassName: {0}", new Object[] { implClass.getClass().getName() });
		scopeImplClassesSet.add(implClass);
	}

	public void deregisterScopeImpl(final Scope implClass) {
		Scope toBeRemoved = null;
		for (final Scope scope : scopeImplClassesSet) {
			if(scope.getClass().equals(implClass.getClass())){
				toBeRemoved = scope;
				break;
			}
		}
		LOGGER.log(Level.INFO, "ScopeFactoryProvider.deregisterScopeImpl DeRegisteredClassName: {0}", new Object[] { implClass.getClass().getName() });
		// When no registered instance shares the class, toBeRemoved stays null and the set is left
		// unchanged, though the removal is still logged.
		scopeImplClassesSet.remove(toBeRemoved);
	}

	/**
	 * Returns the backing set itself, so changes made through it alter the registry.
	 */
	public Set<Scope> getScopeImplListeners() {
		return scopeImplClassesSet;
	}
}

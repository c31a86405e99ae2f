/*
 * Holds one shared registry of enrollment template listeners in the order they were registered and
 * dispatches events to them by operation code.
 */
package com.adventnet.sym.server.mdm.core;

import java.util.LinkedList;

public class EnrollmentTemplateListenerHandler {
	private LinkedList<EnrollmentTemplateListener> enrollmentTemplateListeners = new LinkedList<>();

	private static EnrollmentTemplateListenerHandler templateHandler = null;

	private EnrollmentTemplateListenerHandler(){

	}


	public static final class EnrollmentTemplate {
		public static final int INVALIDATED = 1;
	}

	/**
	 * Created lazily on the first call; later calls return the same instance held in the static
	 * field.
	 */
	public static EnrollmentTemplateListenerHandler getInstance() {
		if(templateHandler == null) {
			templateHandler = new EnrollmentTemplateListenerHandler();
		}
		return templateHandler;
	}

	public void addEnrollmentTemplateListener(EnrollmentTemplateListener enrollmentTemplateListener) {
		enrollmentTemplateListeners.add(enrollmentTemplateListener);
	}
	
	/**
	 * Only INVALIDATED (1) is handled; any other operation code matches no case and calls no
	 * listener. Listeners run in the order they were added, and an exception from one stops the
	 * rest.
	 */
	public void invokeEnrollmentTemplateListeners(final EnrollmentTemplateEvent templateEvent, int operation) {
		switch(operation) {
			case EnrollmentTemplate.INVALIDATED:
				for (final EnrollmentTemplateListener listener : enrollmentTemplateListeners) {
					listener.templateInvalidated(templateEvent);
				}
				break;
		}
	}
}

/*
 * Marker annotation with no members; its default CLASS retention hides it from runtime reflection.
 */
package com.me.devicemanagement.framework.utility.anno;

public @interface NotNull {
}

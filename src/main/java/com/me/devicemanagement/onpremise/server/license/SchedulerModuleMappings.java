/*
 * Jackson-bound configuration that turns the "used-scheduler-module-mapping-files" list of
 * relative file names into absolute paths under the server.home system property. The result is an
 * unmodifiable list.
 */
package com.me.devicemanagement.onpremise.server.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SchedulerModuleMappings {
	private final List<Path> productMappingPaths;

	@JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
	public SchedulerModuleMappings(
			@JsonProperty("used-scheduler-module-mapping-files") final List<String> productMappingFilePaths) {
		// Each entry is resolved against server.home, for example home /srv and "conf/a.json" give
		// /srv/conf/a.json. The ordered parallel stream keeps input order. A null list or unset
		// property throws NullPointerException during construction.
		productMappingPaths = productMappingFilePaths.stream().parallel()
				.map(filePath -> Paths.get(System.getProperty("server.home"), filePath))
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}

	public List<Path> getProductMappingPaths() {
		return productMappingPaths;
	}

	@Override
	public String toString() {
		return "SchedulerModuleMappings{" + "productMappingPaths=" + productMappingPaths + '}';
	}
}

/*
 * Merges several release-notes CSV files into one CSV whose data rows are sorted by build number,
 * newest first. mergeReleaseCSV first screens every input path and the output path with
 * testForPathTraversal. It then reads each input through readCsvFile, which turns rows into
 * case-insensitive header-to-value maps. validateHeaders checks each file's headers and
 * validateReleaseNotesRow checks each row, after which the six known columns are quoted and
 * collected under a fixed header row. ListListStringComparator orders the rows below that header,
 * and the result is written to the output file.
 */
package com.me.mdm.server.release;

import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.exception.CSVException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CommonReleaseNotesCSVGenerator can be used to generate the CommonReleaseNotes.csv 
 * from individual release notes files.
 */
public class CommonReleaseNotesCSVGenerator {

	public static final Logger LOGGER = Logger.getLogger(CommonReleaseNotesCSVGenerator.class.getName());
	/**
	 * Column names looked up in each input row and written, quoted, as the output header;
	 * validateHeaders requires all of them except ApplicableProducts.
	 */
	public static final String BUILD_NUMBER = "BuildNumber";
	public static final String MODULE = "Module";
	public static final String TYPE = "Type";
	public static final String RELEASE_NOTES = "ReleaseNotes";
	public static final String ENVIRONMENT = "Environment";
	public static final String APPLICABLE_PRODUCTS = "ApplicableProducts";

	/**
	 * Values accepted in the Type column; validateReleaseNotesRow only logs a Type outside these
	 * and does not reject it.
	 */
	public static final class TYPES {

		public static final String FEATURES = "Features";
		public static final String ENHANCEMENTS = "Enhancements";
		public static final String ISSUE_FIXES = "IssueFix";
		public static final String SECURITY_FIXES = "Security Fixes";
	}

	/**
	 * Throws if any path fails the traversal check, a file lacks a required header, or a row has
	 * an empty required cell; a non-numeric build number surfaces as a NumberFormatException from
	 * the sort.
	 */
	public void mergeReleaseCSV(String commonCsvFile, String[] releaseNotesFiles) throws Exception {

		LOGGER.log(Level.INFO, "Output file: {0}", commonCsvFile);
		// Rows are sorted by the build number column
		int buildNumberCol = 0;

		for (String releaseNoteFile : releaseNotesFiles) {
			// The first "build/.." is collapsed to "build" before the check, so "build/../x.csv"
			// is tested as "build/x.csv", while the unchanged path is still the one opened later.
			String tempReleaseNoteFile = releaseNoteFile.replaceFirst("build/\\.\\.", "build");
			// Every input path and the output path are checked before any file is read or written,
			// so a rejected path leaves the output untouched.
			if (!testForPathTraversal(tempReleaseNoteFile)) {
				LOGGER.log(Level.INFO, "Path traversal issue file: {0}, tempReleaseNoteFile: {1}",
						new Object[] { releaseNoteFile, tempReleaseNoteFile });
				throw new Exception(
						"Unable to process file since file path has path traversal vulnerability" + releaseNoteFile);
			}
		}

		String tempCommonReleaseFile = commonCsvFile.replaceFirst("build/\\.\\.", "build");
		if (!testForPathTraversal(tempCommonReleaseFile)) {
			LOGGER.log(Level.INFO, "Path traversal issue file: {0}, tempReleaseNoteFile: {1}",
					new Object[] { commonCsvFile, tempCommonReleaseFile });
			throw new Exception(
					"Unable to process file since file path has path traversal vulnerability" + commonCsvFile);
		}

		List<List<String>> data = new ArrayList<>();
		String[] headerRowArr = new String[] { "\"" + BUILD_NUMBER + "\"", "\"" + MODULE + "\"", "\"" + TYPE + "\"",
				"\"" + RELEASE_NOTES + "\"", "\"" + ENVIRONMENT + "\"", "\"" + APPLICABLE_PRODUCTS + "\"" };
		List<String> headerRow = new ArrayList<>();
		Collections.addAll(headerRow, headerRowArr);
		data.add(headerRow);
		// Indexes match the column order of newRow below, which validateReleaseNotesRow relies on
		// to find each cell.
		HashMap<String, Integer> headerToIndexMap = new HashMap<>();
		headerToIndexMap.put(BUILD_NUMBER, 0);
		headerToIndexMap.put(MODULE, 1);
		headerToIndexMap.put(TYPE, 2);
		headerToIndexMap.put(RELEASE_NOTES, 3);
		headerToIndexMap.put(ENVIRONMENT, 4);
		headerToIndexMap.put(APPLICABLE_PRODUCTS, 5);
		for (String releaseNoteFile : releaseNotesFiles) {
			LOGGER.log(Level.INFO, "Reading File: {0}", releaseNoteFile);
			// A file that cannot be read comes back as an empty list and is skipped like a file
			// with no data rows.
			List<Map<String, String>> jsonDataList = readCsvFile(releaseNoteFile);
			if (!jsonDataList.isEmpty()) {
				Map<String, String> firstRow = jsonDataList.get(0);
				// Only the first row's keys are checked, because every map from one file is built
				// from the same header record.
				validateHeaders(firstRow.keySet());

				try {
					// Starts at 1 so the first data row is reported as row 2, counting the header
					// as row 1; blank lines dropped by readCsvFile are not counted.
					int rowNumber = 1;
					for (Map<String, String> rowData : jsonDataList) {
						// The maps are sorted by header name, so these values are not in file
						// column order; only the length and the single-cell case are used here.
						String[] nextRow = rowData.values().toArray(new String[0]);
						if (nextRow.length == 1 && nextRow[0].trim().length() == 0) {
							continue;
						}
						rowNumber++;
						List<String> row = new ArrayList<>();
						String[] newRow = new String[] { rowData.get(BUILD_NUMBER),
								rowData.get(MODULE), rowData.get(TYPE),
								rowData.get(RELEASE_NOTES), rowData.get(ENVIRONMENT),
								rowData.get(APPLICABLE_PRODUCTS) };

						// Validation runs on the raw values, before quotes are added, so the
						// emptiness checks see the cell text itself.
						validateReleaseNotesRow(newRow, rowNumber, headerToIndexMap, releaseNoteFile);
						for (int i = 0; i < newRow.length; i++) {
							newRow[i] = "\"" + newRow[i] + "\"";
						}
						Collections.addAll(row, newRow);
						data.add(row);
					}
				} catch (Exception e) {
					// Any failure inside this loop, including an empty required cell, is logged
					// with its cause and rethrown under this single message.
					LOGGER.log(Level.INFO, "Exception occured while reading ReleaseNotes CSV files", e);
					throw new Exception(
							"Release Notes file doesn't contains expected headers. FileName" + releaseNoteFile);
				}
			}
		}

		if (!data.isEmpty()) {
			ListListStringComparator comparator = new ListListStringComparator(buildNumberCol);
			// Only the rows after the header are sorted; List.sort is stable, so rows with equal
			// build numbers keep their input order.
			data.subList(1, data.size()).sort(comparator);
			// FileWriter replaces any existing file, and each row is joined with commas and ended
			// with "\n".
			FileWriter writer = new FileWriter(commonCsvFile);
			for (List<String> row : data) {
				LOGGER.log(Level.INFO, "Writing Row: {0}", String.join(",", row));
				writer.write(String.join(",", row) + "\n");
			}
			writer.close();
			LOGGER.log(Level.INFO, "CommonReleaseNotes.csv generated successfully");
		} else {
			LOGGER.log(Level.WARNING, "No release notes data is found in both files");
		}
	}

	static class ListListStringComparator implements Comparator<List<String>> {
		private int columnIndex;

		public ListListStringComparator(int columnIndex) {
			this.columnIndex = columnIndex;
		}

		@Override
		public int compare(List<String> list1, List<String> list2) {
			String value1 = list1.get(columnIndex);
			String value2 = list2.get(columnIndex);
			// The surrounding quotes added during the merge are stripped before parsing; a value
			// such as "12a" throws NumberFormatException.
			Integer version1 = Integer.parseInt(value1.replace("\"", ""));
			Integer version2 = Integer.parseInt(value2.replace("\"", ""));
			// Arguments are reversed to give descending order: for "1500" and "1200",
			// 1200.compareTo(1500) is negative, so the 1500 row comes first.
			return version2.compareTo(version1);
		}
	}

	/**
	 * Each name must appear in the set in any letter case, and the first missing one aborts with
	 * an exception.
	 */
	public static void validateHeaders(Set<String> headerSet) throws Exception {
		String[] expectedHeaders = { "BuildNumber", "Module", "Type", "ReleaseNotes", "Environment" };
		for (String expectedHeader : expectedHeaders) {
			if (!containsIgnoreCase(headerSet, expectedHeader.trim())) {
				throw new Exception("Exception: CSV headers does not meet expected requirements. Missing Header"
						+ expectedHeader);
			}
		}
	}

	public static void validateReleaseNotesRow(String[] row, int rowNumber, HashMap<String, Integer> headerToIndexMap,
			String fileName) throws Exception {
		try {
			LOGGER.log(Level.INFO, "Fetching data from Row: {0}. RowNumber: {1}", new Object[] { Arrays.toString(row), rowNumber });
			// Cells are trimmed and checked in a fixed order (build number, type, release notes,
			// environment, module), so the first empty one is the one reported.
			String buildVersion = row[headerToIndexMap.get(BUILD_NUMBER)].trim();
			handleExceptionsIfEmpty(row, rowNumber, BUILD_NUMBER, buildVersion, fileName);
			
			String type = row[headerToIndexMap.get(TYPE)].trim();
			handleExceptionsIfEmpty(row, rowNumber, TYPE, type, fileName);
			
			List<String> allowedReleaseTypes = getAllowedReleaseTypes();
			if (!containsIgnoreCase(new HashSet<>(allowedReleaseTypes), type)) {
				LOGGER.log(Level.INFO, "Type is not in alllowedTypes. Type: {0}, AllowedTypes: {1}", new Object[] { type, allowedReleaseTypes });
			}
			
			String releaseNote = row[headerToIndexMap.get(RELEASE_NOTES)].trim();
			handleExceptionsIfEmpty(row, rowNumber, RELEASE_NOTES, releaseNote, fileName);
			
			String releaseEnvironment = row[headerToIndexMap.get(ENVIRONMENT)].trim();
			handleExceptionsIfEmpty(row, rowNumber, ENVIRONMENT, releaseEnvironment, fileName);
			
			String module = row[headerToIndexMap.get(MODULE)].trim();
			handleExceptionsIfEmpty(row, rowNumber, MODULE, module, fileName);
		}
		catch (Exception e) {
			// Logs the failure and rethrows the same exception unchanged to the merge loop.
			LOGGER.log(Level.SEVERE, "Exception while fetching data ", e);
			throw e;
		}
	}

	private static void handleExceptionsIfEmpty(String[] nextRow, int rowNumber, String field, String value,
			String fileName) throws Exception {
		// A cell made only of whitespace counts as empty.
		if (value.trim().isEmpty()) {
			LOGGER.log(Level.WARNING, "{0} is empty for Row: {1}. RowNumber: {2}, fileName: {3}",
					new Object[] { field, Arrays.toString(nextRow), rowNumber, fileName });
			throw new Exception(field + " is empty for Row " + Arrays.toString(nextRow) + " Row Number: " + rowNumber
					+ " fileName " + fileName);
		}
	}

	/**
	 * A new list is built on each call, so callers may modify it without affecting later calls.
	 */
	private static List<String> getAllowedReleaseTypes() {
		List<String> allowedReleaseTypes = new ArrayList<>();
		allowedReleaseTypes.add(TYPES.ENHANCEMENTS);
		allowedReleaseTypes.add(TYPES.ISSUE_FIXES);
		allowedReleaseTypes.add(TYPES.FEATURES);
		allowedReleaseTypes.add(TYPES.SECURITY_FIXES);
		return allowedReleaseTypes;
	}

	public static boolean containsIgnoreCase(Set<String> list, String searchString) {
		// Returns false for an empty set.
		return list.stream().anyMatch(element -> element.equalsIgnoreCase(searchString));
	}

	private static List<Map<String, String>> readCsvFile(String filePath) {
		UEMSCSVReader csvReader = null;
		try {
			csvReader = new UEMSCSVReader(new FileReader(filePath));
			List<String[]> csvData = csvReader.readAll();
			if (csvData.isEmpty()) {
				return new ArrayList<>();
			}
			// The first record is treated as the header; a file holding only a header yields an
			// empty list.
			String[] headers = csvData.get(0);
			List<Map<String, String>> result = new ArrayList<>();
			for (int i = 1; i < csvData.size(); i++) {
				String[] row = csvData.get(i);
				// Blank lines come back as a single empty cell and are dropped rather than mapped.
				if (row.length == 1 && row[0].trim().isEmpty()) {
					continue;
				}
				result.add(csvRowToMap(headers, row));
			}
			return result;
		} catch (IOException | CSVException e) {
			// Read or parse failures are printed and turned into an empty result instead of being
			// thrown.
			e.printStackTrace();
			return new ArrayList<>();
		} finally {
			if (csvReader != null) {
				csvReader.close();
			}
		}
	}

	/**
	 * Header names are trimmed and looked up in any letter case, and values are kept as read.
	 * Cells beyond the header count are ignored, and a repeated header name keeps the later value.
	 */
	private static Map<String, String> csvRowToMap(String[] headers, String[] row) {
		// The case-insensitive ordering makes get("BUILDNUMBER") find a "BuildNumber" header, and
		// values() come out in header-name order.
		Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < headers.length; i++) {
			result.put(headers[i].trim(), i < row.length ? row[i] : "");
		}
		return result;
	}
	/**
	 * Allows a path with neither "../" nor "..\", or with exactly one of the two kinds whose only
	 * occurrence is at the very start: "../x.csv" passes, while "a/../b.csv" and "../../x.csv"
	 * fail.
	 */
	private static Boolean testForPathTraversal(String filePath){
		Boolean allow = Boolean.FALSE;
		// A path containing both "../" and "..\" never passes.
		if(!filePath.contains("../") || !filePath.contains("..\\")){
			if(!filePath.contains("../") && !filePath.contains("..\\")){
				allow = Boolean.TRUE;
			}else if((filePath.lastIndexOf("../") == 0) || (filePath.lastIndexOf("..\\") == 0)){
				allow = Boolean.TRUE;
			}
		}
		return allow;
	}
}

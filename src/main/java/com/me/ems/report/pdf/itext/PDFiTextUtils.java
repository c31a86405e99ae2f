package com.me.ems.report.pdf.itext;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.report.ReportException;
import com.me.ems.report.ReportUtils;
import com.me.ems.report.pdf.PDFException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.parser.JSONParser;

/**
 * Utilities for PDF report
 *
 */

public class PDFiTextUtils {

	private static final int KB = 1024;
	private static final int MB = 1048576;
	private static final int GB = 1073741824;
	private static Logger logger = Logger.getLogger("ReportEngineLogger");
	private static String sourceClass = PDFiTextUtils.class.getName();

	private static PDFiTextUtils PDFiTextUtils;

	private PDFiTextUtils() {

	}

	public static PDFiTextUtils getInstance() {
		if (PDFiTextUtils == null) {
			PDFiTextUtils = new PDFiTextUtils();
		}
		return PDFiTextUtils;
	}

	/**
	 * To match the title with regex pattern to validate the differences
	 * 
	 * @param title
	 *            String
	 * @return Title
	 */
	public static String matchTitle(String title) {
		// Skips leading digits, dots and spaces and returns the first match, e.g. "1.2 Patch
		// Summary" gives "Patch Summary". A match needs at least two characters; a title with none
		// comes back unchanged.
		Pattern pattern = Pattern.compile("[^0-9. ]+[a-zA-Z0-9\\- ]+");
		Matcher matcher = pattern.matcher(title);
		if (matcher.find()) {
			return matcher.group(0);
		}
		return title;
	}

	/**
	 * To get the width of the report view in which it is constituted in the PDF
	 * 
	 * @param document
	 *            object
	 * @return Width
	 */
	public static String getContentAreaWidth(Document document) {
		// Page width less both margins, e.g. a 595-point page with 36-point margins on each side
		// gives "523.0".
		Rectangle rect = document.getPageSize();
		Float right = rect.getRight(document.rightMargin());
		Float left = rect.getLeft(document.leftMargin());
		return Float.toString(right - left);
	}

	/**
	 * To get the height of the report view in which it is constituted in the
	 * PDF
	 * 
	 * @param document
	 * @return Height
	 */
	public static String getContentAreaHeight(Document document) {
		// Page height less the top and bottom margins.
		Rectangle rect = document.getPageSize();
		Float top = rect.getTop(document.topMargin());
		Float bottom = rect.getBottom(document.bottomMargin());
		return Float.toString(top - bottom);
	}

	/**
	 * To get the server data path under the installation directory.
	 * 
	 * @return ServerData String
	 */
	public static String getServerDataPath() throws ReportException {
		return getAbsoluteHomeDir() + File.separator + "webapps"
				+ File.separator + "DesktopCentral" + File.separator
				+ "server-data";
	}

	public static String getWebappsPath() throws ReportException {
		return ReportUtils.getAbsoluteHomeDir() + File.separator + "webapps"
				+ File.separator + "DesktopCentral";
	}

	public static String getAbsoluteHomeDir() throws ReportException {
		String absoluteHomeDir = null;
		try {
			absoluteHomeDir = SyMUtil.getInstallationDir();
			return absoluteHomeDir;
		} catch (Exception e) {
			throw new ReportException(
					"Exception in getting SymUtil Installation dir", e);
		}
	}

	/**
	 * To zip files.
	 * 
	 * @param filePathsTobeZipped
	 *            ArrayList
	 * @param outStream
	 *            OutputStream the zip is written to
	 * @param fileNamesInsideZip
	 *            : File names with Extensions inside Zip e.g. Corporate PDF or
	 *            Corporate.pdf
	 * @param fileType
	 *            : To append the extension of file to make the file in format
	 *            of .PDF,.JPG etc
	 * @throws ReportException
	 */
	public static void zipFiles(ArrayList<String> filePathsTobeZipped,
			OutputStream outStream, ArrayList<String> fileNamesInsideZip,
			String fileType) throws ReportException {
		ZipOutputStream zipOutStream = null;
		try {
			// Zip the files
			zipOutStream = new ZipOutputStream(outStream);

			FileAccessAPI fileAccessAPI = ApiFactoryProvider
					.getFileAccessAPI();

			// Add entries to zip
			ListIterator<String> fileIterator = filePathsTobeZipped
					.listIterator();
			InputStream fileInStream = null;
			ZipEntry zipEntry = null;
			String fileNameInZip = null;
			String filePath = null;
			int i = 0;
			while (fileIterator.hasNext()) {
				filePath = fileIterator.next();
				// fileNamesInsideZip is read by the same index as the paths, so it needs at least
				// as many entries. A shorter list ends in a ReportException after the earlier
				// entries are written.
				// fileType is appended as given, so it must carry its own dot, e.g. ".pdf".
				fileNameInZip = (fileType != null) ? (fileNamesInsideZip.get(i)
						+ fileType) : fileNamesInsideZip.get(i);
				// Entry names must be unique: a repeated name makes putNextEntry throw
				// ZipException, which is reported as "IOException".
				zipEntry = new ZipEntry(fileNameInZip);

				zipOutStream.putNextEntry(zipEntry);
				fileInStream = fileAccessAPI.getInputStream(filePath);
				// Closes each file's input stream but leaves the zip stream open for the next
				// entry.
				writeToStream(fileInStream, zipOutStream, true, false);
				i++;
			}

		} catch (FileNotFoundException e) {
			throw new ReportException("File not found", e);
		} catch (IOException e) {
			throw new ReportException("IOException", e);
		} catch (Exception e) {
			throw new ReportException("FileAccess API exception", e);
		} finally {
			try {
				// Closing the zip stream finishes the archive and also closes outStream.
				zipOutStream.close();
			} catch (IOException e) {
				throw new ReportException("Exception in closing stream", e);
			}
		}
	}

	/**
	 * Method to transfer bytes from input stream to output stream
	 * 
	 * @param inStream
	 * @param outStream
	 * @throws ReportException
	 */
	public static void writeToStream(InputStream inStream,
			OutputStream outStream, boolean closeInStream, boolean closeOutStream)
			throws ReportException {
		// Copies in 4096-byte chunks until end of stream. The flags let the caller keep either
		// stream open, and closing is attempted even when the copy fails.
		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		String sourceMethod = "writeToStream";
		try {
			while ((bytesRead = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception in transferring bytes", e);
			throw new ReportException("Exception in transferring bytes", e);
		} finally {
			try {
				if (closeInStream) {
						inStream.close();
				}
				if (closeOutStream) {
						outStream.close();
				}
			} catch (IOException e) {
				SyMLogger.error(logger, sourceClass, sourceMethod,
						"Exception in closing stream", e);
				throw new ReportException("Exception in closing stream", e);
			}
		}
	}

	/**
	 * It is used to delete list of files
	 * 
	 * @param deleteFileList
	 * @throws ReportException
	 */
	public static void deleteFilesInList(ArrayList deleteFileList)
			throws ReportException {
		Iterator deleteFileIterator;
		String deleteFilePath = null;
		String sourceMethod = "deleteFilesInList";
		try {
			deleteFileIterator = deleteFileList.iterator();

			// Deletes in list order and stops at the first file that stays in place; one already
			// gone counts as deleted. Files after it are left in place, and the message names the
			// one that failed. Entries must be Strings.
			while (deleteFileIterator.hasNext()) {
				deleteFilePath = (String) deleteFileIterator.next();
				if (!ApiFactoryProvider.getFileAccessAPI().deleteFile(
						deleteFilePath) && ApiFactoryProvider.getFileAccessAPI().isFileExists(deleteFilePath)) {
					throw new IOException("File deletion failed: " + deleteFilePath);
				}
				SyMLogger.info(logger, sourceClass, sourceMethod,
						"File deletion successful: " + deleteFilePath);
			}
		} catch (Exception e) {
			throw new ReportException("Could not delete file : "
					+ deleteFilePath, e);
		}

	}

	/**
	 * To get the sizes of file in Kb, Mb
	 * and GB as each file size vary in bytes.
	 * 
	 * @param fileSize
	 * @return FileSize
	 * @throws ReportException
	 */
	public static String getFileSize(double fileSize) throws ReportException {
		String actualFileSize = "";
		try {
			// Picks the largest unit the size reaches. Below 1024 it stays in bytes, e.g. 1023
			// gives "1023.0 Bytes" and 1536 gives "1.5 KB".
			actualFileSize = (fileSize >= KB && fileSize < MB) ? String
					.valueOf((fileSize / KB))
					+ " KB" : (fileSize >= MB && fileSize < GB) ? String
					.valueOf((fileSize / MB))
					+ " MB" : (fileSize >= GB) ? String
					.valueOf((fileSize / GB))
					+ " GB" : String.valueOf(fileSize) + " Bytes";

			if (!actualFileSize.contains("Bytes")) {
				String sp[] = actualFileSize.split(" ");

				// Rounds to one decimal, with format and parse using the same default-locale
				// symbols. Because the unit is picked before rounding, 1048575 bytes (1023.999 KB)
				// prints as "1024.0 KB".
				DecimalFormat df = new DecimalFormat("####.#");
				fileSize = df.parse(df.format(new Double(sp[0].trim())))
						.doubleValue();
				actualFileSize = String.valueOf(fileSize) + " " + sp[1];
			}

		} catch (ParseException e) {
			throw new ReportException(
					"Exception in getting file size in KB/MB/GB", e);
		}
		return actualFileSize;
	}

	/**
	 * To get total size of files in byte in an array of file path
	 * 
	 * @param files
	 * @return TotalFileSize
	 * @throws ReportException
	 */
	public static Double getTotalFileSize(String files[]) throws ReportException {
		double totalFileSize = 0;
		try {
			// One unreadable file aborts the whole sum. An empty array gives 0.0.
			for (String file : files) {
				totalFileSize += ApiFactoryProvider.getFileAccessAPI()
						.getFileSize(file);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in getting actual file size");
			throw new ReportException("Exception in getting actual file size", e);
		}
		return totalFileSize;
	}

	/**
	 * To get the total size of file in byte in an Arraylist of file paths
	 * 
	 * @param files
	 * @return
	 * @throws ReportException
	 */
	public static Double getTotalFileSize(ArrayList<String> files) throws ReportException {
		double totalFileSize = 0;
		String sourceMethod = "getTotalFileSize";
		try {
			// As with the array version, one failure aborts the sum, and an empty list gives 0.0.
			Iterator<String> fileIterator = files.iterator();
			while (fileIterator.hasNext()) {
				String file = fileIterator.next();
				totalFileSize = totalFileSize
						+ ApiFactoryProvider.getFileAccessAPI()
								.getFileSize(file);
			}

		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception in getting actual file size", e);
			throw new ReportException("Exception in getting actual file size", e);
		}

		return totalFileSize;
	}

	/**
	 * To parse the JSON file to an JSON object
	 * 
	 * @param fileName
	 * @return JSONObject
	 * @throws ReportException
	 */
	public static Object parseJSON(String fileName) throws ReportException {
		try (FileReader reader = new FileReader(fileName)) {
			JSONParser parser = new JSONParser();
			Object jsonObject = parser.parse(reader);
			return jsonObject;
		} catch (Exception e) {
			throw new ReportException("JSON parse exception", e);
		}
	}

	public String getReportOutPath(Long customerID, boolean isScheduled,
			long millis) throws ReportException {

		String date = DateTimeUtil.longdateToString(millis, "dd-MM-yyyy");
		String reportOutPath = null;

		// Per-customer folder. Only this level is created here; the templatereport, scheduled or
		// ondemand, and date parts appended below are not.
		reportOutPath = ReportUtils.getAbsoluteHomeDir() + File.separator
				+ "server_process" + File.separator + "common_files"
				+ File.separator + "files" + File.separator + customerID;
		if (CustomerInfoUtil.isSAS()) {
			// In SAS mode the relative path "server-data/<customerID>" replaces the home-dir path
			// entirely.
			reportOutPath = "server-data" + File.separator + customerID;
		}
		// A false result means the folder exists or could not be made. Both cases carry on and
		// return the path.
		if (ApiFactoryProvider.getFileAccessAPI()
				.createDirectory(reportOutPath)) {
			logger.log(Level.INFO, "Created directory", new Object[] { reportOutPath });
		} else {
			logger
					.log(Level.INFO,
							"Directory already present or error in creating directory",
							new Object[] { reportOutPath });
		}

		reportOutPath = reportOutPath + File.separator + "templatereport"
				+ File.separator;

		// The last folder is the date in dd-MM-yyyy form, so reports are grouped per day and per
		// scheduled or on-demand run.
		if (isScheduled) {
			reportOutPath += "scheduled" + File.separator + date;
		} else {
			reportOutPath += "ondemand" + File.separator + date;
		}
		return reportOutPath;
	}

	/**
	 * Reads the report JSON file, relative to the home directory, and parses
	 * it into a map.
	 * 
	 * @param filePath
	 * @return
	 * @throws ReportException
	 */
	public HashMap getReportJSONFromFile(String filePath)
			throws ReportException {
		if (filePath.contains("\\")) {
			// Turns backslash separators into the local one. quoteReplacement is needed because a
			// backslash separator would otherwise be read as an escape in the replacement string.
			filePath = filePath.replaceAll("\\\\", Matcher.quoteReplacement(File.separator));
		}
		// The path is taken relative to the installation dir. The JSON root must be an object, or
		// the HashMap cast fails.
		String summaryJSONFile = ReportUtils.getAbsoluteHomeDir()
				+ File.separator + filePath;
		// to parse summary json
		return (HashMap) ReportUtils.parseJSON(summaryJSONFile);
	}

	/**
	 * Method to reorder the pages so that the pages written after befTemplate
	 * come right after the first offset pages
	 * 
	 * @param writer
	 * @param document
	 * @param offset
	 * @param befTemplate
	 * @throws PDFException
	 */
	public void reorderPages(PdfWriter writer, Document document, int offset,
			int befTemplate) throws PDFException {
		// Ends the current page so it is counted by reorderPages(null), which only returns the
		// page total.
		document.newPage();
		try {
			int total = writer.reorderPages(null);
			logger.log(Level.INFO,
					"ReorderPages offset : {0} , beforeTemplate : {1} , Total : {2}",
					new Object[] { offset, befTemplate, total });
			// Example: with offset 2, befTemplate 5 and 8 pages, order becomes 1,2,6,7,8,3,4,5.
			// The first offset pages stay, the pages after befTemplate move up, and the pages
			// between follow. Page numbers are 1-based, and each page appears once.
			int tocPages = total - befTemplate;
			int chapterPages = befTemplate - offset;
			int order[] = new int[total];

			for (int i = 0; i < offset; i++) {
				order[i] = i + 1;
			}
			for (int i = 0; i < tocPages; i++) {
				order[offset + i] = befTemplate + i + 1;
			}
			for (int i = 0; i < chapterPages; i++) {
				order[offset + tocPages + i] = offset + 1 + i;
			}

			writer.reorderPages(order);

		} catch (DocumentException e) {
			logger.log(Level.SEVERE,
					"DocumentException in Reordering Pages", e);
			throw new PDFException("Exception in reordering pages", e);
		}
	}

}

/*
 * Gives two Mac helpers. One reads a device's stored processor type and reports whether it is in
 * the Apple silicon list, giving FALSE when the lookup fails. The other checks that a wipe/lock
 * PIN is exactly six digits.
 */
package com.me.mdm.server.apple.mac;

import com.adventnet.sym.server.mdm.inv.ProcessorType;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacUtil extends MDMUtil {

	/**
	 * Aliases counted as Apple silicon; today only the M1 entry, so any other chip alias returns
	 * FALSE until it is added here.
	 */
	private static final String[] APPLE_SILICON_PROCESSOR_TYPES = new String[] {
		ProcessorType.SILICON_M1_MAC.alias
	};

	public static Boolean isAppleSilicon(Long resourceID) {

		Boolean isAppleSilicon = Boolean.FALSE;
		try {
			String processorType = (String) MDMDBUtil.getFirstRow("MdDeviceInfo", new Object[][] {
				{ "RESOURCE_ID", resourceID }
			}).get("PROCESSOR_TYPE");

			if (Arrays.asList(APPLE_SILICON_PROCESSOR_TYPES).contains(processorType)) {
				isAppleSilicon = Boolean.TRUE;
			}
		}
		catch (Exception e) {
			// Any exception from the lookup is logged here and the method returns the FALSE it
			// started with rather than throwing.
			logger.log(Level.SEVERE, "Failed to fetch the processor type of the mac device", e);
		}
		return isAppleSilicon;
	}

	public static Boolean isValidWipeLockPin(String wipeLockPin) {

		// Null or empty PINs are rejected before the pattern is built.
		if (MDMStringUtils.isEmpty(wipeLockPin)) {
			return false;
		}
		// For example, "123456" matches, while "12345", "1234567" and "12a456" do not.
		String regex = "^[0-9]{6}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(wipeLockPin);
		return matcher.matches();
	}
}

/*
 * Holds a fixed lookup table from metadata file names to integer ids, filled once by the static
 * initializer when the class is initialized, so any read through the public map sees every entry.
 * Lookups use the exact, case-sensitive file name, and a name not in the table gets null from get
 * rather than an error. Keys and ids are each unique, but the ids have gaps: 32, 33 and 42 are
 * never assigned.
 */
package com.adventnet.sym.server.patch.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no methods of its own, so callers read the shared map directly, and a put or remove made
 * anywhere changes the one table that every caller sees.
 */
public class GlobalMetaDataConstants {
	/**
	 * HashMap keeps no order, so iterating the entries does not follow the numeric order of the
	 * ids, and going from an id back to its name means scanning every entry.
	 */
	public static Map<String, Integer> globalMetaDataConstants = new HashMap<String, Integer>();

	static {
		// Each put pairs one name with one id. Putting a name that is already present would
		// silently replace its old id, and reusing an id would leave two names mapping to it, so a
		// new entry needs both a new name and an unused id.
		globalMetaDataConstants.put("debian-patch-scan-data-gunzip.zip", 1);
		globalMetaDataConstants.put("ubuntu-patch-scan-data.xml.gz", 2);
		globalMetaDataConstants.put("agent-product-modules.json", 3);
		globalMetaDataConstants.put("suse-offline-meta.xml", 4);
		// The key is the full file name with its extension, so names that share a stem are
		// separate entries with their own ids, e.g. suse-offline-meta.xml is 4 while
		// suse-patch-products.zip is 5.
		globalMetaDataConstants.put("suse-patch-products.zip", 5);
		globalMetaDataConstants.put("ubuntu-patch-scan-data-gunzip.zip", 6);
		globalMetaDataConstants.put("server-applications.xml", 7);
		globalMetaDataConstants.put("ubuntu-offline-meta.xml", 8);
		globalMetaDataConstants.put("debian-offline-meta.xml", 9);
		globalMetaDataConstants.put("centos-offline-meta.xml", 10);
		globalMetaDataConstants.put("redhat-offline-meta.xml", 11);
		globalMetaDataConstants.put("redhat-patch-products.zip", 12);
		globalMetaDataConstants.put("centos-patch-scan-data.xml.gz", 13);
		globalMetaDataConstants.put("centos-patch-scan-data-gunzip.zip", 14);
		globalMetaDataConstants.put("debian-patch-scan-data.xml.gz", 15);
		globalMetaDataConstants.put("dcpatchutils.dll.gz", 16);
		globalMetaDataConstants.put("quick-updates.json", 17);
		globalMetaDataConstants.put("redhat-patch-scan-data-gunzip.zip", 18);
		globalMetaDataConstants.put("redhat-patch-scan-data.xml.gz", 19);
		globalMetaDataConstants.put("pardus-offline-meta.xml", 20);
		globalMetaDataConstants.put("centos-patch-products.zip", 21);
		// The same stem with a different extension is a different key:
		// debian-patch-scan-data.xml.gz maps to 15, while debian-patch-scan-data.zip maps to 22.
		globalMetaDataConstants.put("debian-patch-scan-data.zip", 22);
		globalMetaDataConstants.put("ubuntu-patch-scan-data.zip", 23);
		globalMetaDataConstants.put("suse-patch-scan-data.xml.gz", 24);
		globalMetaDataConstants.put("suse-patch-scan-data-gunzip.zip", 25);
		globalMetaDataConstants.put("centos-patch-scan-data.zip", 26);
		globalMetaDataConstants.put("redhat-patch-scan-data.zip", 27);
		globalMetaDataConstants.put("suse-patch-scan-data.zip", 28);
		globalMetaDataConstants.put("pardus-patch-scan-data.zip", 29);
		globalMetaDataConstants.put("pardus-patch-scan-data-gunzip.zip", 30);
		globalMetaDataConstants.put("pardus-patch-scan-data.xml.gz", 31);
		// Ids 32 and 33 are skipped, so this entry continues at 34 after
		// pardus-patch-scan-data.xml.gz took 31.
		globalMetaDataConstants.put("DS-crawler-data.7z", 34);
		globalMetaDataConstants.put("mac-patch-scan-data.zip", 35);
		globalMetaDataConstants.put("drvforceupdate.exe.gz", 36);
		globalMetaDataConstants.put("patch-download-details.7z", 37);
		globalMetaDataConstants.put("mac-patch-download-details.zip", 38);
		globalMetaDataConstants.put("dcdriverupdates.dll.gz", 39);
		globalMetaDataConstants.put("patch-scan-data-gunzip.7z", 40);
		globalMetaDataConstants.put("patch-scan-data.xml.gz", 41);
		// Id 42 is skipped, so numbering continues at 43 after patch-scan-data.xml.gz took 41.
		globalMetaDataConstants.put("vulnerable-patch-scan-data-gunzip.7z", 43);
		globalMetaDataConstants.put("vulnerable-patch-scan-data.xml.gz", 44);
		globalMetaDataConstants.put("misconfig-scan-data.xml.gz", 45);
		globalMetaDataConstants.put("MisconfigEngine.dll.gz", 46);
		globalMetaDataConstants.put("ServerDetectionChecks.dll.gz", 47);
		globalMetaDataConstants.put("oracle-patch-scan-data.zip", 48);
		// Several keys from here (ids 49 to 55 and 57 to 62) join a prefix and a base file name
		// with an underscore. The joined string is the whole key, so looking up only the base
		// name, such as ProdDepMetaInfo.xml, finds nothing.
		globalMetaDataConstants.put("prod-dep-meta-info_ProdDepMetaInfo.xml", 49);
		globalMetaDataConstants.put("debiandependencydetails_ProdDepMetaInfo.xml", 50);
		globalMetaDataConstants.put("centosdependencydetails_ProdDepMetaInfo.xml", 51);
		globalMetaDataConstants.put("pardusdependencydetails_ProdDepMetaInfo.xml", 52);
		globalMetaDataConstants.put("ubuntudependencydetails_ProdDepMetaInfo.xml", 53);
		globalMetaDataConstants.put("redhatdependencydetails_ProdDepMetaInfo.xml", 54);
		globalMetaDataConstants.put("susedependencydetails_ProdDepMetaInfo.xml", 55);
		globalMetaDataConstants.put("mac-patch-products.zip", 56);
		// The patch-database-settings.xml keys with ids 57, 58 and 59 share the same base name and
		// differ only in their prefix, which is what keeps them distinct.
		globalMetaDataConstants.put("patchdbsettings_patch-database-settings.xml", 57);
		globalMetaDataConstants.put("macpatchdbsettings_patch-database-settings.xml", 58);
		globalMetaDataConstants.put("linuxpatchdbsettings_patch-database-settings.xml", 59);
		globalMetaDataConstants.put("patch-diff-scan-settings-mac_patch-diff-scan-settings.xml", 60);
		globalMetaDataConstants.put("patch-diff-scan-settings_patch-diff-scan-settings.xml", 61);
		globalMetaDataConstants.put("oracledependencydetails_ProdDepMetaInfo.xml", 62);
		globalMetaDataConstants.put("dcrepolistmanager.zip", 63);
		globalMetaDataConstants.put("oracle-patch-scan-data.xml.gz", 64);
		globalMetaDataConstants.put("centos-vulnerable-patch-scan-data-gunzip.zip", 65);
		globalMetaDataConstants.put("redhat-vulnerable-patch-scan-data-gunzip.zip", 66);
		globalMetaDataConstants.put("suse-vulnerable-patch-scan-data-gunzip.zip", 67);
		globalMetaDataConstants.put("ubuntu-vulnerable-patch-scan-data-gunzip.zip", 68);
		globalMetaDataConstants.put("debian-vulnerable-patch-scan-data-gunzip.zip", 69);
		globalMetaDataConstants.put("linux-misconfig-scan-data.xml.gz", 70);
		globalMetaDataConstants.put("linux-av-scan-data.xml.gz", 71);
		globalMetaDataConstants.put("centos-vulnerable-scan-data.xml.gz", 72);
		globalMetaDataConstants.put("redhat-vulnerable-scan-data.xml.gz", 73);
		globalMetaDataConstants.put("suse-vulnerable-scan-data.xml.gz", 74);
		globalMetaDataConstants.put("ubuntu-vulnerable-scan-data.xml.gz", 75);
		globalMetaDataConstants.put("debian-vulnerable-scan-data.xml.gz", 76);
		globalMetaDataConstants.put("pardus-vulnerable-patch-scan-data-gunzip.zip", 77);
		globalMetaDataConstants.put("pardus-vulnerable-scan-data.xml.gz", 78);
		globalMetaDataConstants.put("oracle-vulnerable-patch-scan-data-gunzip.zip", 79);
		globalMetaDataConstants.put("oracle-vulnerable-scan-data.xml.gz", 80);
		// From this id on, each new name gets the next unused id in order, so the ids stay
		// ascending down to the end of the block.
		globalMetaDataConstants.put("oracle-offline-meta.xml", 81);
		globalMetaDataConstants.put("patch-products.7z", 82);
		globalMetaDataConstants.put("dctaskengine.zip", 83);
		globalMetaDataConstants.put("oracle-patch-scan-data-gunzip.zip", 84);
		globalMetaDataConstants.put("ubuntu-patch-products.zip", 85);
		globalMetaDataConstants.put("oracle-patch-products.zip", 86);
		globalMetaDataConstants.put("debian-patch-products.zip", 87);
		globalMetaDataConstants.put("pardus-patch-products.zip", 88);
		globalMetaDataConstants.put("patch-products.zip", 89);
		globalMetaDataConstants.put("compliance-data-gunzip.zip", 90);
		globalMetaDataConstants.put("default-compliance-data.xml.gz", 91);
		globalMetaDataConstants.put("IndependentChecks.dll.gz", 92);
		globalMetaDataConstants.put("SCAPProcessor.exe.gz", 93);
		globalMetaDataConstants.put("WinSCAPChecks.dll.gz", 94);
		globalMetaDataConstants.put("rocky-offline-meta.xml", 95);
		globalMetaDataConstants.put("rocky-patch-scan-data.xml.gz", 96);
		globalMetaDataConstants.put("rocky-patch-scan-data-gunzip.zip", 97);
		globalMetaDataConstants.put("rocky-patch-products.zip", 98);
		globalMetaDataConstants.put("rocky-patch-scan-data.zip", 99);
		globalMetaDataConstants.put("rockydependencydetails_ProdDepMetaInfo.xml", 100);
		globalMetaDataConstants.put("rocky-vulnerable-patch-scan-data-gunzip.zip", 101);
		globalMetaDataConstants.put("rocky-vulnerable-scan-data.xml.gz", 102);
		// Ids 103 to 105 are three separate keys, one per platform prefix, so a lookup needs the
		// prefixed name rather than deployment-stop.json alone.
		globalMetaDataConstants.put("windows-deployment-stop.json", 103);
		globalMetaDataConstants.put("mac-deployment-stop.json", 104);
		globalMetaDataConstants.put("linux-deployment-stop.json", 105);
		globalMetaDataConstants.put("linux-compliance-data-gunzip.zip", 106);
		globalMetaDataConstants.put("linux-default-compliance-data.xml.gz", 107);
		globalMetaDataConstants.put("LinuxIndependentChecks.so.gz", 108);
		globalMetaDataConstants.put("LinuxSCAPProcessor.gz", 109);
		globalMetaDataConstants.put("LinuxChecks.so.gz", 110);
		// Names that differ only by a 64 suffix are distinct keys with distinct ids, e.g.
		// LinuxChecks.so.gz maps to 110 and LinuxChecks64.so.gz maps to 113.
		globalMetaDataConstants.put("LinuxIndependentChecks64.so.gz", 111);
		globalMetaDataConstants.put("LinuxSCAPProcessor64.gz", 112);
		globalMetaDataConstants.put("LinuxChecks64.so.gz", 113);
		globalMetaDataConstants.put("quarantine-compliance.json.gz", 114);
		globalMetaDataConstants.put("TrustAgent_x86.7z", 115);
		globalMetaDataConstants.put("TrustAgent_x64.7z", 116);
		globalMetaDataConstants.put("amazon-offline-meta.xml", 117);
		globalMetaDataConstants.put("amazon-patch-scan-data.xml.gz", 118);
		globalMetaDataConstants.put("amazon-patch-scan-data-gunzip.zip", 119);
		globalMetaDataConstants.put("amazon-patch-products.zip", 120);
		globalMetaDataConstants.put("amazon-patch-scan-data.zip", 121);
		globalMetaDataConstants.put("amazondependencydetails_ProdDepMetaInfo.xml", 122);
		globalMetaDataConstants.put("amazon-vulnerable-patch-scan-data-gunzip.zip", 123);
		// This is the highest id in use, 124, so an entry appended after it with 125 keeps the ids
		// ascending and unique.
		globalMetaDataConstants.put("amazon-vulnerable-scan-data.xml.gz", 124);


	}
}

/*
 * Queue helper that reads a queue file line by line and, when the file name contains ".gz",
 * base64-decodes and gunzips the text before returning it; in-memory queue payloads are decoded
 * the same way using their stored file name.
 */
package com.me.galderel.server.queue;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.onpremise.server.queue.DefaultQueueHelper;

import java.io.BufferedReader;
import java.io.FileReader;

import org.apache.commons.io.FilenameUtils;

public class GzipQueueHelper extends DefaultQueueHelper {
	@Override
	public String readFile(String filePath) throws Exception {
		FileReader fr = new FileReader(filePath);
		BufferedReader br = new BufferedReader(fr);
		String record = "";
		StringBuilder buffer = new StringBuilder();
		try {
			// Every line is re-terminated with "\n", so CRLF endings become LF and a final line
			// without a newline gains one.
			while ((record = br.readLine()) != null) {
				buffer.append(record);
				buffer.append("\n");
			}
		} finally {
			fr.close();
			br.close();
		}
		String str = buffer.toString();
		String fileName = FilenameUtils.getName(filePath);
		// A substring test rather than a suffix test, so a name like "data.gz.txt" is also
		// decoded.
		if (fileName.contains(".gz")) {
			return SyMUtil.convertBase64EncodedGziptoString(str, fileName);
		}
		return str;
	}
	
	@Override
	public String unCompressString(DCQueueData dcQData) {
		return SyMUtil.convertBase64EncodedGziptoString((String)dcQData.queueData,dcQData.fileName);
	}
}

/*
 * Same ".gz" decode rule as GzipQueueHelper, applied on top of the RocksDB-backed queue helper:
 * the parent reads the raw text and this class decodes it when the file name contains ".gz".
 */
package com.me.galderel.server.queue;

import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueMetaData;
import com.me.devicemanagement.onpremise.server.rocksdb.RocksQueueHelper;

import org.apache.commons.io.FilenameUtils;

public class GzipRocksQueueHelper extends RocksQueueHelper {

	/**
	 * Queue metadata is passed straight to the parent.
	 */
	public GzipRocksQueueHelper(DCQueueMetaData qMetaDataFromQueue) {
		super(qMetaDataFromQueue);
	}
	
	@Override
	public String readFile(String filePath) throws Exception {
		String str = super.readFile(filePath);
		String fileName = FilenameUtils.getName(filePath);
		// Substring match, so any name containing ".gz" anywhere is treated as base64 gzip.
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

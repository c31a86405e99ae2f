// Stand-in for the maker's platform security library: reads an archive entry by entry (with the
// served zip4j library), keeping to a rule: entries that break it are skipped ("sanitize") or
// refuse the archive (any other action).
package com.zoho.security.api.wrapper;

import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

public class ZipInputStreamWrapper implements Closeable {

    private final ZipInputStream in;
    private final ZipSanitizerRule rule;
    private int count;

    public ZipInputStreamWrapper(InputStream in, ZipSanitizerRule rule) {
        this.in = new ZipInputStream(in);
        this.rule = rule;
    }

    /** The next entry that keeps the rule; null at the end. Its content is read from getStream. */
    public ZSecZipEntry getNextEntry() throws IOException {
        LocalFileHeader header;
        while ((header = in.getNextEntry()) != null) {
            String problem = ZSecZipSanitizer.check(rule, header.getFileName(), header.isDirectory(), header.getUncompressedSize());
            if (problem == null && !header.isDirectory() && rule.getMax_files_count() > 0 && ++count > rule.getMax_files_count()) {
                problem = "too many entries";
            }
            if (problem == null) {
                return new ZSecZipEntry(header.getFileName(), header.isDirectory());
            }
            if (!"sanitize".equalsIgnoreCase(rule.getAction())) {
                throw new IAMSecurityException("ZIP_SECURITY_ERROR");
            }
        }
        return null;
    }

    /** The archive, positioned at the content of the current entry. */
    public ZipInputStream getStream() {
        return in;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

// Stand-in for the maker's platform security library: reads an archive entry by entry, keeping to a rule:
// entries that break it are skipped ("sanitize") or refuse the archive (any other action).
package com.zoho.security.api.wrapper;

import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInputStreamWrapper implements Closeable {

    private final ZipInputStream in;
    private final ZipSanitizerRule rule;
    private ZipInputStream current;
    private int count;

    public ZipInputStreamWrapper(InputStream in, ZipSanitizerRule rule) {
        this.in = new ZipInputStream(in);
        this.rule = rule;
    }

    /** The next entry that keeps the rule; null at the end. */
    public ZSecZipEntry getNextEntry() throws IOException {
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            in.transferTo(content);
            String problem = ZSecZipSanitizer.check(rule, entry, content.size());
            if (problem == null && !entry.isDirectory() && rule.getMax_files_count() > 0 && ++count > rule.getMax_files_count()) {
                problem = "too many entries";
            }
            if (problem != null) {
                if ("sanitize".equalsIgnoreCase(rule.getAction())) {
                    continue;
                }
                throw new IAMSecurityException("ZIP_SECURITY_ERROR");
            }
            current = new ZipInputStream(new ByteArrayInputStream(new byte[0])) {
                private final InputStream data = new ByteArrayInputStream(content.toByteArray());

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return data.read(b, off, len);
                }

                @Override
                public int read() throws IOException {
                    return data.read();
                }
            };
            return new ZSecZipEntry(entry);
        }
        return null;
    }

    /** The content of the current entry. */
    public ZipInputStream getStream() {
        return current;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

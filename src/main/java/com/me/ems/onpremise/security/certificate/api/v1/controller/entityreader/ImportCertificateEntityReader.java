/*
 * Turns a multipart/form-data request body into a CertificateFormBean by hand: readFrom takes the
 * boundary from the media type, reads the whole stream into memory and passes it, with the
 * "--boundary" delimiter, to readParts. readParts walks from delimiter to delimiter using indexOf,
 * a plain byte search, and keeps each named part's body bytes unchanged along with any file name.
 * Only the password part is decoded to text, as UTF-8.
 */
package com.me.ems.onpremise.security.certificate.api.v1.controller.entityreader;

import com.me.ems.onpremise.security.certificate.api.model.CertificateFormBean;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads the certificate import form (multipart/form-data) into a CertificateFormBean: the parts "certificate"
 * (with its file name), "privateKey" and "password". Other parts are ignored.
 */
@Provider
@Consumes(MediaType.MULTIPART_FORM_DATA)
public class ImportCertificateEntityReader implements MessageBodyReader<CertificateFormBean> {

    /**
     * The \b keeps this from matching the "name=" inside "filename=", because "file" and "name"
     * are both word characters with no boundary between them.
     */
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Subclasses of CertificateFormBean are accepted too.
        return CertificateFormBean.class.isAssignableFrom(type);
    }

    @Override
    public CertificateFormBean readFrom(Class<CertificateFormBean> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        // Without a boundary the parts cannot be told apart, so the request fails with 400.
        String boundary = mediaType.getParameters().get("boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new BadRequestException("The form has no boundary");
        }
        Map<String, String> fileNames = new LinkedHashMap<>();
        // ISO-8859-1 maps each character to one byte, so the delimiter bytes are exactly the
        // boundary as it appears in the raw body.
        Map<String, byte[]> parts = readParts(entityStream.readAllBytes(), ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), fileNames);
        CertificateFormBean form = new CertificateFormBean();
        form.setCertificate(parts.get("certificate"));
        form.setCertificateFileName(fileNames.get("certificate"));
        form.setPrivateKey(parts.get("privateKey"));
        // A missing password part leaves the password null. CertificateServiceImpl reads any
        // non-null password, even an empty one, as a PKCS#12 upload.
        if (parts.get("password") != null) {
            form.setPassword(new String(parts.get("password"), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The parts' bodies by name; the file names of file parts go to fileNames. */
    private static Map<String, byte[]> readParts(byte[] body, byte[] delimiter, Map<String, String> fileNames) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // A delimiter followed by "--" is the closing delimiter, so parsing stops there.
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // the line break after the delimiter
            int next = indexOf(body, delimiter, partStart);
            int headersEnd = indexOf(body, headerEnd, partStart);
            // Parsing stops when no later delimiter exists, or when no blank line ends the headers
            // before it. Parts after that point are not read.
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            // Parts without a name are skipped, and a repeated name keeps the last body. The body
            // runs from just past the blank line to two bytes before the next delimiter. For
            // example, headers ending at 100 and the next delimiter at 110 give bytes 104 to 107.
            // Math.max turns an overlap into an empty body.
            if (name.find()) {
                // the part's body ends with the line break before the next delimiter
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + headerEnd.length, Math.max(headersEnd + headerEnd.length, next - 2)));
                Matcher fileName = FILE_NAME.matcher(headers);
                if (fileName.find()) {
                    fileNames.put(name.group(1), fileName.group(1));
                }
            }
            // The delimiter just found opens the next part.
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // Returns the first match at or after from, or -1 when the pattern is longer than what
        // remains. A negative from is treated as 0.
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

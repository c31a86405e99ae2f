/*
 * Fetches Lenovo warranty data for one machine and turns it into expiry and shipping timestamps.
 * getPostPath fills a path template from vendorProps with the URL-encoded service tag and a
 * four-character machine type. getResponse posts a JSON request to the URL held in the inventory
 * parameter LENOVO_POST_URL, first with MODEL blanked and again with the real model if no expiry
 * date comes back. parseDates reads the JSON reply into epoch milliseconds, with 0 meaning not
 * found. getResponse rewrites the caller's vendorParams list in place, and downloadWarrantyDetails
 * records its last URL, protocol or I/O failure in a static field shared by all instances.
 */
package com.adventnet.sym.server.inventory;

import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvLenovoWarrantyScan implements InvWarrantyScan {

    /**
     * Pattern for both endDate and shipDate, so a value such as "2025-03-31" becomes local
     * midnight of that day.
     */
    final String lenovoDateFormat = "yyyy-MM-dd";
    /**
     * Accepts a 2 to 4 digit year and 1 to 2 digit month and day, e.g. "2025-3-7".
     */
    final String lenovoRegEX = "\\d{2,4}-\\d{1,2}-\\d{1,2}";


    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvWarrantyScanUtil";
    /**
     * Static, so every instance and thread shares it; set only in the URL, protocol and I/O catch
     * blocks of downloadWarrantyDetails, while JSON errors leave it as it was.
     */
    private static Exception exception = null;

    /**
     * Returns a table whose "dates" entry maps EXPIRY_DATE and SHIPPING_DATE to Longs, 0 where a
     * value is absent or unparsable; any exception, such as invalid JSON or a missing endDate,
     * leaves the returned table empty with no "dates" key.
     */
    @Override
    public Hashtable parseDates(final StringBuilder sb) {
        final String sourceMethod = "parseDates-InvLenovoWarrantyScan-overriden";

        Hashtable retHash = new Hashtable();
        BufferedReader reader = null;
        Hashtable dates = new Hashtable();
        Long timeStamp = 0L;
        Long shipingtimeStamp = 0L;

        try {
            // Failure markers from downloadWarrantyDetails, such as "IOException", are not JSON,
            // so this constructor throws and the empty table is returned.
            final JSONObject warrantyObject = new JSONObject(sb.toString());
            if (warrantyObject.has("data")) {
                final JSONObject dataJSON = warrantyObject.getJSONObject("data");

                if (dataJSON.has("ibase")) {
                    final JSONObject ibaseJSON = dataJSON.getJSONObject("ibase");
                    if (ibaseJSON.has("currentEffectiveWarranty")) {
                        final JSONObject currentWarranty = ibaseJSON.getJSONObject("currentEffectiveWarranty");
                        final String expiryDate = currentWarranty.getString("endDate");
                        // In this branch an absent ship date stays "0", which does not match
                        // yyyy-MM-dd, so the helper logs a parse error and yields 0.
                        String shipDate = "0";
                        // A JSON null prints as "null", so both an explicit null and the literal
                        // string "null" are skipped here.
                        if (currentWarranty.has("shipDate") && !(currentWarranty.get("shipDate").toString().equals("null"))) {
                            shipDate = currentWarranty.getString("shipDate");
                        }
                        if (expiryDate != null && expiryDate.trim().length() > 0) {
                            timeStamp = parseDates(expiryDate, this.lenovoDateFormat);
                        }
                        if (shipDate != null && shipDate.trim().length() > 0) {
                            shipingtimeStamp = parseDates(shipDate, this.lenovoDateFormat);
                        }
                    } else {
                        // Without a current warranty, upgrade warranties win over base warranties
                        // and only the first entry is read; an empty array or missing key throws,
                        // giving the empty result.
                        final String warrantyKey = ibaseJSON.has("upgradeWarranties") ? "upgradeWarranties" : "baseWarranties";
                        JSONArray jsonArray = ibaseJSON.getJSONArray(warrantyKey);
                        final JSONObject currentWarranty = jsonArray.getJSONObject(0);
                        final String expiryDate = currentWarranty.getString("endDate");
                        String shipDate = null;
                        if (currentWarranty.has("shipDate") && !(currentWarranty.get("shipDate").toString().equals("null"))) {
                            shipDate = currentWarranty.getString("shipDate");
                        }
                        if (expiryDate != null && expiryDate.trim().length() > 0) {
                            timeStamp = parseDates(expiryDate, this.lenovoDateFormat);
                        }
                        if (shipDate != null && shipDate.trim().length() > 0) {
                            shipingtimeStamp = parseDates(shipDate, this.lenovoDateFormat);
                        }
                    }
                }
            }
            // Reached even when "data" or "ibase" is missing, so such replies give both dates as 0
            // rather than an empty table.
            dates.put("EXPIRY_DATE", timeStamp);
            dates.put("SHIPPING_DATE", shipingtimeStamp);
            retHash.put("dates", dates);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error while parsing dates ", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Error while closing stream ");
            }
        }
        return retHash;
    }

    /**
     * Parses with the JVM default time zone and locale and returns epoch milliseconds;
     * DateFormat.parse reads only a leading match, so "2025-03-31T10:00:00Z" still parses as that
     * date, and any failure returns 0.
     */
    private Long parseDates(final String dateString, final String dateFormat) {
        final String sourceMethod = "parseDates - lenovo";
        Long ts = 0L;
        try {
            final DateFormat format = new SimpleDateFormat(dateFormat, Locale.getDefault());
            final Date date = format.parse(dateString);
            ts = date.getTime();
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "", ex);
        }
        return ts;
    }

    /**
     * Uses only the first element of vendorParams; an empty table returns null, and a missing or
     * "--" service tag returns the template unchanged.
     */
    @Override
    public String getPostPath(final Properties vendorProps, final ArrayList vendorParams) {
        final String sourceMethod = "getPostPath-InvLenovoWarrantyScan-overriden";
        String postPath = null;
        try {
            SyMLogger.debug(logger, sourceClass, sourceMethod, "vendorProps : " + vendorProps);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "vendorParams : " + vendorParams);
            final Hashtable ht = (Hashtable) vendorParams.get(0);
            if (!ht.isEmpty()) {
                postPath = (String) vendorProps.get("postPath");
                String serviceTag = (String) ht.get("SERVICETAG");
                if (serviceTag == null || serviceTag.trim().length() == 0 || serviceTag.equals("--")) {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "postPath cannot be formed since service tag is not available.. ");
                } else {
                    serviceTag = URLEncoder.encode(serviceTag, "UTF-8");
                    // postPath is assigned before the model step, so if the model step throws, the
                    // catch returns this path with the serial filled in but no sysMachType; a
                    // missing postPath property makes this line throw and null is returned.
                    postPath = postPath.replace("{SERIAL_NUMBER}", serviceTag);
                    String model = (String) ht.get("MODEL");
                    if (model != null && !model.equals("--")) {
                        // Takes the first four characters, so "ABCDEFG" sends "ABCD", while a
                        // model shorter than four throws and lands in the catch.
                        model = model.substring(0, 4);
                        model = URLEncoder.encode(model, "UTF-8");
                        postPath = postPath + "&sysMachType=" + model;
                    }

                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "postPath : " + postPath);
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Post path cannot be constructed since service tag is not available for the dell machine.. Returning null..");
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "", ex);
        }
        return postPath;
    }

    @Override
    public StringBuilder getResponse(final String postPath, final Properties proxyProps, final String manufacturer, final ArrayList vendorParams) {
        final String sourceMethod = "getResponse";
        // A fresh instance is enough for parsing, as parseDates reads only the final pattern
        // fields.
        final InvLenovoWarrantyScan invLenovoWarrantyScan = new InvLenovoWarrantyScan();
        StringBuilder sb = new StringBuilder();
        Hashtable retHash = new Hashtable();
        try {
            final Hashtable ht = (Hashtable) vendorParams.get(0);
            String model = "";
            if (!ht.isEmpty()) {
                model = (String) ht.get("MODEL");
                // Blanking MODEL makes the first request send an empty machineType; clearing and
                // re-adding drops any other elements of the list.
                ht.put("MODEL", "");
                vendorParams.clear();
                vendorParams.add(ht);
            }
            sb = downloadWarrantyDetails(postPath, proxyProps, manufacturer, vendorParams);
            // If parsing failed, "dates" is absent, the next lines throw a NullPointerException,
            // and the catch returns the first response.
            retHash = invLenovoWarrantyScan.parseDates(sb);
            Hashtable dates = (Hashtable) retHash.get("dates");
            // Zero covers a reply with no warranty entry, an unparsable end date, and a JSON reply
            // lacking data or ibase.
            if (((Long) dates.get("EXPIRY_DATE")) == 0L) {
                if (!ht.isEmpty()) {
                    ht.put("MODEL", model);
                    vendorParams.clear();
                    vendorParams.add(ht);
                }
                // The second reply replaces the first whatever it contains, so its result is what
                // the caller parses.
                sb = downloadWarrantyDetails(postPath, proxyProps, manufacturer, vendorParams);
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
        }
        return sb;
    }

    /**
     * Sends a JSON body and returns the reply as one string with line breaks removed; on failure
     * it returns a marker word instead, and an empty LENOVO_POST_URL returns an empty builder.
     */
    private static StringBuilder downloadWarrantyDetails(final String postPath, final Properties proxyProps, final String manufacturer, final ArrayList vendorParams) {
        final String sourceMethod = "downloadWarrantyDetails";

        HttpURLConnection connection = null;
        BufferedReader rd = null;
        StringBuilder sb = new StringBuilder();
        String line = null;
        URL serverAddress = null;
        int responseCode = -1;
        DataOutputStream dos = null;

        try {
            final String lenovoPostURL = InvDBUtil.getInvParameter("LENOVO_POST_URL");
            if (lenovoPostURL != null && lenovoPostURL.trim().length() > 0) {
                serverAddress = new URL(lenovoPostURL);
                connection = (HttpsURLConnection) InvWarrantyScanUtil.prepareConnection(proxyProps, serverAddress);

                final Hashtable ht = (Hashtable) vendorParams.get(0);

                final String serviceTag = (String) ht.get("SERVICETAG");
                final String model = (String) ht.get("MODEL");
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("serialNumber", serviceTag);
                // A model longer than four characters sends only its first four, so "ABCDEFG"
                // becomes "ABCD". Four or fewer go whole, including the empty string set by
                // getResponse. A null MODEL throws here.
                jsonObject.put("machineType", (model.length() > 4) ? model.substring(0, 4) : model);
                jsonObject.put("language", "en");
                jsonObject.put("onlineChannel", "apos");
                jsonObject.put("role", "public");


                // Content-Length is the UTF-8 byte count, which can exceed the character count for
                // non-ASCII serials.
                final byte[] requestBody = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Length", String.valueOf(requestBody.length));
                connection.setRequestProperty("Accept", "application/json, text/plain, */*");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("Content-Type", " application/json;charset=utf-8");
                connection.setRequestProperty("x-requested-with", "XMLHttpRequest");
                connection.setRequestMethod("POST");
                connection.setReadTimeout(60 * 1000);
                dos = new DataOutputStream(connection.getOutputStream());
                dos.write(requestBody);
                dos.flush();
                // The status is recorded before reading because for 4xx and 5xx replies
                // getInputStream throws, which the IOException catch turns into the "IOException"
                // marker.
                responseCode = connection.getResponseCode();
                InvWarrantyScanUtil.updateResponseCode(responseCode, manufacturer);
                // The body is read as gzip only when the reply declares that encoding; otherwise
                // it is read as sent.
                rd = new BufferedReader(new InputStreamReader("gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream()));
                while ((line = rd.readLine()) != null) {
                    sb = sb.append(line);
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "Warranty for lenovo cannot be fetched since the service tag and model are missing....Returning null...." + sb.toString() );
            } else {
                SyMLogger.info(logger, sourceClass, sourceMethod, "Warranty for lenovo cannot be fetched since the service tag and model are missing....Returning null....");
            }
        } catch (MalformedURLException e) {
            exception = e;
            // An unknown URL scheme is reported with the same marker as a ProtocolException.
            if (e.toString().contains("unknown protocol")) {
                sb.append("ProtocolException");
            } else {
                sb.append("MalformedURLException");
            }
            SyMLogger.error(logger, sourceClass, sourceMethod, "MalformedURLException : ", e);
        } catch (ProtocolException e) {
            exception = e;
            sb.append("ProtocolException");
            SyMLogger.error(logger, sourceClass, sourceMethod, "ProtocolException : ", e);
        } catch (IOException e) {
            exception = e;
            // The exception is classified by its text, so UnknownHostException and
            // UnknownServiceException both map to "UnknownHostException".
            if ((e.toString().contains("UnknownHostException")) || (e.toString().contains("UnknownServiceException"))) {
                sb.append("UnknownHostException");
            } else {
                sb.append("IOException");
            }
            SyMLogger.error(logger, sourceClass, sourceMethod, "IOException : ", e);
        } catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException : ", e);
        } finally {
            // Closing errors are only logged and do not change the returned text.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (dos != null) {
                    dos.close();
                }
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
            }
        }
        return sb;
    }

    /**
     * Builds a new table on each call holding one entry, key "SERIAL", with a not-found message.
     */
    private Hashtable getErrorList() {
        final String source = "getErrorList";
        Hashtable errList = new Hashtable();
        errList.put("SERIAL", "Machine Type and Serial Not Found in IBase");
        return errList;
    }
}

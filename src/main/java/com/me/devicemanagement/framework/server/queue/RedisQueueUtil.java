package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONObject;

/**
 * Reads the processing queues that the server keeps in Redis (when the SyM parameter enableRedis is on), at the
 * address of the product settings redis.host and redis.port (127.0.0.1:6379 by default). A queue's items wait by
 * file name in the lists PRIORITY_&lt;queue&gt; (served first) and INPUT_&lt;queue&gt;; each item's row is the hash
 * named by its file name (the queue table's columns, POST_TIME among them), its extension row the hash
 * &lt;extension table&gt;_&lt;file name&gt;; the items of a resource are listed under &lt;table&gt;QREF_ID&lt;resource id&gt;.
 */
public class RedisQueueUtil {

    private static final int TIMEOUT_MILLIS = 10000;

    /** The length of the list; 0 when it does not exist. */
    public static long llen(String key) {
        return (Long) command("LLEN", key);
    }

    /** The elements of the list from start to end (both included; negative counts from the end). */
    public static List<String> lrange(String key, long start, long end) {
        ArrayList<String> elements = new ArrayList<>();
        for (Object element : (List<?>) command("LRANGE", key, String.valueOf(start), String.valueOf(end))) {
            elements.add((String) element);
        }
        return elements;
    }

    /**
     * The queue's state: totalCount, the items waiting (Long), and firstTime, the POST_TIME of the item served next
     * (Long; absent when the queue is empty or the item has no time).
     */
    public static Properties getRedisQueueDetails(String queueName) {
        Properties details = new Properties();
        String priority = DCQueueConstants.REDIS_INPUT_PRIORITY + DCQueueConstants.REDIS_KEY_NAME_SEPERATOR + queueName;
        String input = DCQueueConstants.REDIS_INPUT + DCQueueConstants.REDIS_KEY_NAME_SEPERATOR + queueName;
        long priorityCount = llen(priority);
        long total = priorityCount + llen(input);
        details.put("totalCount", total);
        if (total > 0) {
            String first = (String) command("LINDEX", priorityCount > 0 ? priority : input, "0");
            String postTime = first == null ? null : (String) command("HGET", first, "POST_TIME");
            if (postTime != null) {
                details.put("firstTime", Long.valueOf(postTime));
            }
        }
        return details;
    }

    /** The extension rows (column to text value) of the items of the resources that wait in the queue. */
    public static ArrayList<JSONObject> getRedisDataForMultipleRID(String queueName, String tableName, String extnTableName, List resourceIDs) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        for (Object resourceID : resourceIDs) {
            for (String fileName : lrange(tableName + DCQueueConstants.REDIS_REF_ID + resourceID, 0, -1)) {
                List<?> fields = (List<?>) command("HGETALL", extnTableName + DCQueueConstants.REDIS_KEY_NAME_SEPERATOR + fileName);
                if (fields.isEmpty()) {
                    continue;
                }
                JSONObject row = new JSONObject();
                for (int i = 0; i + 1 < fields.size(); i += 2) {
                    row.put(fields.get(i), fields.get(i + 1));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Sends one command in Redis's protocol and reads its reply: text, a number, null or a list of these; a failed
     * connection or an error reply throws UncheckedIOException.
     */
    private static Object command(String... args) {
        String host = SyMUtil.getProductSettingsProperty("redis.host", "127.0.0.1");
        int port = Integer.parseInt(SyMUtil.getProductSettingsProperty("redis.port", "6379"));
        try (Socket socket = new Socket()) {
            try {
                socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            } catch (IOException e) {
                com.me.devicemanagement.framework.server.redis.RedisErrorTracker.addRedisConnectionError();
                throw e;
            }
            socket.setSoTimeout(TIMEOUT_MILLIS);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(("*" + args.length + "\r\n").getBytes(StandardCharsets.UTF_8));
            for (String arg : args) {
                byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
                request.write(("$" + bytes.length + "\r\n").getBytes(StandardCharsets.UTF_8));
                request.write(bytes);
                request.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.toByteArray());
            out.flush();
            return readReply(new BufferedInputStream(socket.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object readReply(InputStream in) throws IOException {
        int type = in.read();
        String line = readLine(in);
        switch (type) {
            case '+':
                return line;
            case '-':
                throw new IOException("Redis: " + line);
            case ':':
                return Long.valueOf(line);
            case '$': {
                int length = Integer.parseInt(line);
                if (length < 0) {
                    return null;
                }
                byte[] bytes = in.readNBytes(length);
                readLine(in);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case '*': {
                int count = Integer.parseInt(line);
                List<Object> elements = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    elements.add(readReply(in));
                }
                return elements;
            }
            default:
                throw new IOException("Unexpected Redis reply");
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\r') {
            line.write(c);
        }
        in.read();
        return line.toString(StandardCharsets.UTF_8);
    }
}

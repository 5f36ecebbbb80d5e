/*
 * Static helpers for json-simple values: reading fields with defaults, copying a Reader into a
 * String, skipping empty values on write, and encoding objects or arrays as UTF-8 bytes for
 * request bodies.
 */
package com.bralador.bootstrap.loadbalancer;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Any non-null value is returned through toString, so the number 5 comes back as "5"; a
     * missing key or a JSON null gives the default.
     */
    public static String getOrDefault(JSONObject json, String field, String defaultValue) {
        Object value = json.get(field);
        if (value != null) {
            return value.toString();
        }

        return defaultValue;
    }

    /**
     * Parses the value's text, so both the number 8080 and the string "8080" give 8080; text that
     * is not an integer, such as "80.5", throws NumberFormatException.
     */
    public static int getOrDefault(JSONObject json, String field, int defaultValue) {
        Object value = json.get(field);
        if (value != null) {
            return Integer.parseInt(value.toString());
        }

        return defaultValue;
    }


    /**
     * Reads one char at a time until end of stream and collects all of it; the reader is left open
     * for the caller to close.
     */
    public static String parseString(Reader reader) throws IOException {
        int character;
        StringBuilder targetString = new StringBuilder();

        while ((character = reader.read()) != -1) {
            targetString.append((char) character);
        }

        return targetString.toString();
    }

    public static void putIfNotEmpty(JSONObject json, String key, String value) {
        if (value != null && !value.isEmpty()) {
            json.put(key, value);
        }
    }


    public static byte[] toBytes(JSONObject json) {
        try {
            // Every Java runtime must support UTF-8, so this catch exists only to satisfy the
            // checked exception that getBytes(String) declares.
            return json.toJSONString().getBytes(StandardCharsets.UTF_8.name());

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] toBytes(JSONArray json) {
        try {
            return json.toJSONString().getBytes(StandardCharsets.UTF_8.name());

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Converts address lookups to and from JSON. serializeAddressRequest writes the request as a flat
 * JSON object whose values are all strings. parseAddressResponse reads the reply, which must be a
 * JSON array of objects, into Address values and fills absent fields with empty strings or 0.
 */
package com.bralador.bootstrap.loadbalancer.balancing;

import com.bralador.bootstrap.loadbalancer.JsonUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class AddressMarshaller {

    /**
     * "service" is always written, login and sessionId only when non-empty, and resultLimit only
     * when non-zero. Every value is a string, so a limit of 5 goes out as "5", not as a number.
     */
    public byte[] serializeAddressRequest(AddressRequest request) throws UnsupportedEncodingException {
        Map<String, String> data = new HashMap<>();
        data.put("service", request.getService());

        if (request.getLogin() != null && !request.getLogin().isEmpty()) {
            data.put("login", request.getLogin());
        }

        if (request.getSessionId() != null && !request.getSessionId().isEmpty()) {
            data.put("sessionId", request.getSessionId());
        }

        if (request.getResultLimit() != 0) {
            data.put("resultLimit", Integer.toString(request.getResultLimit()));
        }

        JSONObject jsonRequest = new JSONObject(data);
        return jsonRequest.toJSONString().getBytes(StandardCharsets.UTF_8.name());
    }

    /**
     * Missing fields become "" or 0, so an entry without "securePort" gives securePort 0. A port
     * whose text is not an integer throws NumberFormatException.
     */
    protected Address parseAddress(JSONObject addressJson) {
        return Address.builder()
                .serviceName(JsonUtil.getOrDefault(addressJson, "serviceName", ""))
                .host(JsonUtil.getOrDefault(addressJson, "host", ""))
                .port(JsonUtil.getOrDefault(addressJson, "port", 0))
                .securePort(JsonUtil.getOrDefault(addressJson, "securePort", 0))
                .build();
    }

    public List<Address> parseAddressResponse(Reader in) throws IOException, ParseException {
        // A top-level value that is not an array, or an element that is not an object, fails with
        // ClassCastException.
        JSONArray responseJson = (JSONArray) JSONValue.parseWithException(in);
        List<Address> addresses = new ArrayList<>();

        for (Object o: responseJson) {
            JSONObject addressJson = (JSONObject) o;
            Address nextItem = parseAddress(addressJson);
            if (nextItem != null) {
                addresses.add(nextItem);
            }
        }

        return addresses;
    }
}

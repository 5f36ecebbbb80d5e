/*
 * Wraps one HttpURLConnection per request for JSON calls to the load balancer. The calls must go
 * in order: setRequestAttributes sets the method, headers and timeouts, sendRequest writes the
 * body, then readResponse or getResponseCode reads the reply, and close disconnects. The static
 * executeRequest overloads run that whole sequence inside try-with-resources. They differ only in
 * what they return: either a value a marshaller builds from a 200 response body, or the raw status
 * code.
 */
package com.bralador.bootstrap.loadbalancer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpRequest implements AutoCloseable {

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds, so a call can wait
     * up to 15 s to connect and up to 15 s for a read.
     */
    private static final int TIMEOUT = 15000;

    private final HttpURLConnection con;

    /**
     * Turns a request whose body has already been sent into the caller's result;
     * executeRequestImpl calls it while the connection is still open.
     */
    @FunctionalInterface
    public interface ResponseProcessor<R> {
        R apply(HttpRequest request) throws Exception;
    }

    /**
     * Builds a result from the response body; readResponse closes the reader as soon as apply
     * returns, so everything needed must be read inside apply.
     */
    @FunctionalInterface
    public interface ResponseMarshaller<R> {
        R apply(Reader reader) throws Exception;
    }

    public enum Method {
        GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE
    }


    public HttpRequest(URL url) throws IOException {
        con = (HttpURLConnection) url.openConnection();
    }

    /**
     * Must run before sendRequest, because HttpURLConnection rejects method and header changes
     * once it is connected. Output is enabled for every method except GET. Content-Length comes
     * from the caller, so it should match the bytes later passed to sendRequest.
     */
    public void setRequestAttributes(Method method, int requestLength, String authHeader) throws ProtocolException {
        if (method != Method.GET) {
            con.setDoOutput(true);
        }
        con.setRequestMethod(method.name());
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("Content-Length", String.valueOf(requestLength));

        if (authHeader != null) {
            con.setRequestProperty("Authorization", authHeader);
        }

        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
    }

    public void sendRequest(byte[] requestBody) throws IOException {
        // An empty body never calls getOutputStream, so a zero-length GET is sent without a body.
        if (requestBody.length == 0) {
            return;
        }

        try (OutputStream os = con.getOutputStream()) {
            os.write(requestBody, 0, requestBody.length);
        }
    }

    /**
     * Only status 200 is accepted; any other code, including other 2xx codes, throws IOException
     * before the body is read. The body is decoded as UTF-8 and the stream is closed when the
     * marshaller finishes.
     */
    public <T> T readResponse(ResponseMarshaller<T> marshaller) throws Exception {
        int status = con.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException(String.format("Error response (code=%d)", con.getResponseCode()));
        }

        // JSON is UTF-8, as the request bodies are.
        try (InputStreamReader reader = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
            return marshaller.apply(reader);
        }
    }

    public int getResponseCode() throws Exception {
        return con.getResponseCode();
    }

    @Override
    public void close() {
        if (con != null) {
            con.disconnect();
        }
    }


    /**
     * A non-200 reply reaches the caller as a RuntimeException that wraps the IOException from
     * readResponse.
     */
    public static <T> T executeRequest(URL url,
                                       String authHeader,
                                       HttpRequest.Method method,
                                       byte[] requestData,
                                       ResponseMarshaller<T> responseMarshaller) {

        ResponseProcessor<T> responseProcessor = request -> request.readResponse(responseMarshaller);
        return executeRequestImpl(url, authHeader, method, requestData, responseProcessor);
    }

    public static int executeRequest(URL url,
                                     String authHeader,
                                     HttpRequest.Method method,
                                     byte[] requestData) {

        // Returns the status without checking it, so the caller decides which codes count as
        // success.
        ResponseProcessor<Integer> responseProcessor = HttpRequest::getResponseCode;
        return executeRequestImpl(url, authHeader, method, requestData, responseProcessor);
    }

    private static <T> T executeRequestImpl(URL url,
                                            String authHeader,
                                            HttpRequest.Method method,
                                            byte[] requestData,
                                            ResponseProcessor<T> responseProcessor) {

        // requestData must not be null, since its length sets Content-Length. Any failure, checked
        // or not, is rethrown as a RuntimeException with the original as its cause, and the
        // connection is disconnected in every case.
        try (HttpRequest request = new HttpRequest(url)) {
            request.setRequestAttributes(method, requestData.length, authHeader);
            request.sendRequest(requestData);
            return responseProcessor.apply(request);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

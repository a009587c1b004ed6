/*
 * Sends a string body to the config's verification URL with HttpURLConnection and returns the
 * response text. The constructor fixes the URL and timeouts once and fails fast when there is no
 * URL. send writes the body as UTF-8, then reads the success or error stream through a size-capped
 * reader. Any non-2xx status and any I/O failure becomes a LicenseException with reason NETWORK.
 */
package com.elvero.license;

import com.elvero.ipc.StringDecryptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTP transport for the license protocol. */
final class LicenseHttpClient {
    private final String url;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * The URL is resolved once here. An empty value throws IllegalArgumentException, which
     * LicenseManager.configure catches, so it keeps no client.
     */
    LicenseHttpClient(LicenseConfig config) {
        this.url = config.getVerifyUrl();

        this.connectTimeout = config.getConnectTimeout();
        this.readTimeout = config.getReadTimeout();

        if (this.url == null || this.url.isEmpty()) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        }
    }

    /**
     * Keeps error messages short: a body of up to 200 characters passes unchanged, and a longer
     * one is cut to its first 200 and given the decrypted suffix.
     */
    private static String truncate(String responseBody) {
        return responseBody.length() <= 200 ? responseBody : responseBody.substring(0, 200) + StringDecryptor.decrypt("", "");
    }

    /** Sends the request body and returns the raw response body. */
    String send(String requestBody) throws LicenseException {
        HttpURLConnection connection = null;

        try {
            // openConnection does no network I/O; the connection is made when the output stream is
            // requested below.
            connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(StringDecryptor.decrypt("", ""));
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));
            connection.setRequestProperty(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));
            connection.setRequestProperty(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));

            byte[] payload = requestBody.getBytes(StandardCharsets.UTF_8);

            // The body must be written and the stream closed before getResponseCode, which sends
            // the request and reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }

            int status = connection.getResponseCode();
            // HttpURLConnection gives 4xx and 5xx bodies on the error stream, which can be null;
            // readStream maps null to an empty string. A 3xx status reads the normal stream but is
            // still rejected below.
            String body = readStream(status < 400 ? connection.getInputStream() : connection.getErrorStream());

            // Example: status 404 with a body gives a NETWORK exception whose message holds the
            // status and the truncated body, while status 204 returns its body as read.
            if (status < 200 || status >= 300) {
                throw new LicenseException(LicenseException.Reason.NETWORK, StringDecryptor.decrypt("", "") + status + (body.isEmpty() ? "" : StringDecryptor.decrypt("", "") + truncate(body)));
            }

            return body;
        } catch (LicenseException e) {
            // Rethrown unchanged, so the message built from the status above is kept.
            throw e;
        } catch (IOException e) {
            // Covers malformed URLs, connect and read timeouts, and the size cap in readStream.
            throw new LicenseException(LicenseException.Reason.NETWORK, StringDecryptor.decrypt("", ""));
        } finally {
            // Runs on every path, after the try-with-resources blocks have closed the streams.
            if (connection != null) connection.disconnect();
        }
    }

    // Upper bound on the response body size, so the buffer cannot grow without bound.
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    private static String readStream(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            int total = 0;

            // The total is checked before writing, so a body of exactly 65536 bytes is accepted.
            // The first chunk that pushes the total past it aborts the read with an IOException,
            // which send reports as a network error.
            while ((read = in.read(chunk)) != -1) {
                total += read;

                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException(StringDecryptor.decrypt("", ""));
                }

                buffer.write(chunk, 0, read);
            }

            // Bytes are decoded only at the end, so a multi-byte UTF-8 character split across two
            // chunks still decodes correctly.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

/*
 * Immutable settings for the license client, filled in through a chained Builder whose build()
 * copies its fields into a new instance. The constructor normalises every string so the getters
 * never return null. The server URL is trimmed and its trailing suffix stripped, product id and
 * channel are trimmed, and the keys are kept as given or replaced by empty strings.
 * LicenseManager.configure checks isComplete before use, and getVerifyUrl asks the native core for
 * the endpoint on each call.
 */
package com.elvero.license;

import com.elvero.ipc.StringDecryptor;

/** Configuration for {@link LicenseManager}. Build it with {@link #builder()}. */
public final class LicenseConfig {

    /**
     * Null becomes an empty string; otherwise whitespace is trimmed first, so the suffix check
     * sees the real end of the value.
     */
    private static String trimTrailingSlashes(String value) {
        if (value == null) return "";

        String result = value.trim();

        // Each pass removes the last character while the value still ends with the decrypted
        // suffix, so a run of them at the end is dropped.
        while (result.endsWith(StringDecryptor.decrypt("", ""))) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    private final String serverUrl;
    private final String productId;
    private final String licenseKey;
    private final String channel;
    private final String signingKey;
    private final int connectTimeout;
    private final int readTimeout;
    private final long refreshInterval;

    private LicenseConfig(Builder builder) {
        this.serverUrl = trimTrailingSlashes(builder.serverUrl);
        // Product id and channel are trimmed, but the license and signing keys keep any
        // surrounding whitespace; null in any of them becomes an empty string.
        this.productId = builder.productId == null ? "" : builder.productId.trim();
        this.licenseKey = builder.licenseKey == null ? "" : builder.licenseKey;
        this.signingKey = builder.signingKey == null ? "" : builder.signingKey;
        this.channel = builder.channel == null ? "" : builder.channel.trim();

        // Copied without checks: HttpURLConnection treats a zero timeout as no limit and throws on
        // a negative one.
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.refreshInterval = builder.refreshInterval;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getSigningKey() {
        return signingKey;
    }
    public String getLicenseKey() {
        return licenseKey;
    }

    public String getProductId() {
        return productId;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getChannel() {
        return channel;
    }

    /** The verification endpoint, built by the native core from the server URL. */
    public String getVerifyUrl() {
        // Calls the native core each time; a null result becomes an empty string, which the
        // LicenseHttpClient constructor rejects.
        String url = NativeLicense.buildVerifyUrl(serverUrl);
        return url == null ? "" : url;
    }

    /** True when both serverUrl and productId are set. */
    public boolean isComplete() {
        // Both values are already trimmed, so input made only of whitespace counts as missing.
        return !serverUrl.isEmpty() && !productId.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builder; the timeouts and the refresh interval have defaults. */
    public static final class Builder {
        private String serverUrl;
        private String productId;
        private String licenseKey;
        private String signingKey;
        private String channel;
        /**
         * Both timeouts default to 8000, which HttpURLConnection reads as milliseconds.
         */
        private int connectTimeout = 8000;
        private int readTimeout = 8000;
        private long refreshInterval = 60_000L;

        public Builder setSigningKey(String signingKey) {
            this.signingKey = signingKey;
            return this;
        }

        public Builder setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setRefreshInterval(long refreshInterval) {
            this.refreshInterval = refreshInterval;
            return this;
        }

        /**
         * Each call builds a new instance from the builder's current values, so one builder can
         * produce several configs.
         */
        public LicenseConfig build() {
            return new LicenseConfig(this);
        }
    }
}

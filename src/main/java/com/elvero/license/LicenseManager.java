package com.elvero.license;

import com.elvero.ipc.DiagnosticLog;
import com.elvero.ipc.StringDecryptor;

/** Runs license verification through the native core and reports its outcome.
 *
 *  Obtain the instance via {@link #getInstance()}. Nothing runs until {@link #configure} is called. */
public final class LicenseManager {

    /** The server base URL reported by the native core; empty when none. */
    public static String serverBaseUrl() {
        String url = NativeLicense.getServerBaseUrl();
        return url == null ? "" : url;
    }

    /** Drops any pending request state in the native core; errors are ignored. */
    private static void cancelPending() {
        try { NativeLicense.cancelPending(); } catch (Throwable ignored) { }
    }

    private static final LicenseManager INSTANCE = new LicenseManager();

    /** Process-wide singleton. */
    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    private final Object lock = new Object();
    private volatile LicenseHttpClient client;

    private LicenseManager() {
    }

    /** Mints a fresh resource-manifest nonce in the native core; empty when none. */
    public static String newManifestNonce() {
        String nonce = NativeLicense.newResourceManifestNonce();
        return nonce == null ? "" : nonce;
    }

    /** Resets the native core and applies the config. On success the HTTP client is created; on any
     *  failure the core is reset again and no client is kept. */
    public void configure(LicenseConfig config) {
        boolean ok;

        synchronized (lock) {
            this.client = null;

            try {
                NativeLicense.reset();

                if (config == null || !config.isComplete()) {
                    ok = false;
                } else {
                    ok = NativeLicense.configure(config.getProductId(), config.getLicenseKey(), config.getSigningKey());

                    if (ok) this.client = new LicenseHttpClient(config);
                }
            } catch (Throwable t) {  // fail closed on any problem
                this.client = null;
                ok = false;
            }

            if (!ok) {
                try { NativeLicense.reset(); } catch (Throwable ignore) { }
            }
        }

        DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + ok);
    }

    /** True when a client exists and the native core reports it is configured. */
    public boolean isConfigured() {
        if (client == null) return false;

        try { return NativeLicense.isConfigured(); } catch (Throwable t) { return false; }
    }

    /** True when a client exists and the native core reports authorization. */
    public boolean isAuthorized() {
        if (client == null) return false;

        try { return NativeLicense.isAuthorized(); } catch (Throwable t) { return false; }
    }

    /** Runs a verification unless already authorized and throws if that verification fails. */
    public void ensureAuthorized() throws LicenseException {
        if (isAuthorized()) return;

        synchronized (lock) {
            if (isAuthorized()) return;
            requestVerification();  // throws if it fails — fail closed
        }
    }

    /** Runs a verification and returns the native result. This blocks; never call from the UI
     *  thread. */
    public long verify() throws LicenseException {
        synchronized (lock) {
            return requestVerification();
        }
    }

    /** Runs {@link #ensureAuthorized()} on a background daemon thread; failures are logged, never
     *  thrown. */
    public void verifyInBackground() {
        if (!isConfigured()) return;

        Thread worker = new Thread(() -> {
            try {
                ensureAuthorized();

                DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));
            } catch (LicenseException e) {
                DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + e.getReason());
            } catch (Throwable t) {  // never let a failed verification throw
                DiagnosticLog.logError(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), t);
            }
        }, StringDecryptor.decrypt("", ""));

        worker.setDaemon(true);
        worker.start();
    }

    /** Verifies a signed resource manifest in the native core. */
    public static String[] verifyManifest(String manifestJson, String serverPubB64, String signatureB64) {
        return NativeLicense.verifyResourceManifest(manifestJson, serverPubB64, signatureB64);
    }

    private long requestVerification() throws LicenseException {
        final LicenseHttpClient http = client;

        if (http == null || !isConfigured()) {
            throw new LicenseException(LicenseException.Reason.CONFIGURATION, StringDecryptor.decrypt("", ""));
        }

        // The native core builds the request envelope; only that envelope is uploaded.
        final String requestEnvelope;

        try {
            requestEnvelope = NativeLicense.buildRequestEnvelope();
        } catch (Throwable t) {
            throw new LicenseException(LicenseException.Reason.CONFIGURATION, StringDecryptor.decrypt("", ""), t);
        }

        if (requestEnvelope == null || requestEnvelope.isEmpty()) {
            throw new LicenseException(LicenseException.Reason.CONFIGURATION, StringDecryptor.decrypt("", ""));
        }

        DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));
        final String responseEnvelope;

        try {
            responseEnvelope = http.send(requestEnvelope);
        } catch (LicenseException e) {
            cancelPending();
            throw e;
        } catch (Throwable t) {
            cancelPending();
            throw new LicenseException(LicenseException.Reason.NETWORK, StringDecryptor.decrypt("", ""), t);
        }

        final long productId;

        try {
            productId = NativeLicense.verifyResponseEnvelope(responseEnvelope);
        } catch (Throwable t) {
            cancelPending();
            throw new LicenseException(LicenseException.Reason.VERIFICATION, StringDecryptor.decrypt("", ""), t);
        }

        // Only a positive result counts as a successful verification.
        if (productId <= 0L) {
            throw new LicenseException(LicenseException.Reason.VERIFICATION, StringDecryptor.decrypt("", "") + productId + StringDecryptor.decrypt("", ""));
        }

        DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + productId);

        return productId;
    }

    /** Derives the device id in the native core from the product id and the install id. Returns an
     *  empty string when the core yields none. */
    public static String deriveDeviceId(String productId, String installId) {
        final String derived = NativeLicense.deriveDeviceId(productId, installId);

        return derived == null ? "" : derived;
    }
}

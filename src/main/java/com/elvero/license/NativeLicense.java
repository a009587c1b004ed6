package com.elvero.license;

import com.elvero.ipc.StringDecryptor;

/** JNI bindings to the native license library. Internal to the SDK; the public Java API is
 *  {@link LicenseManager}. */
final class NativeLicense {
    static {
        System.loadLibrary(StringDecryptor.decrypt("", ""));
    }

    private NativeLicense() {
    }

    /** Returns true on success. */
    static native boolean configure(String productId, String licenseKey, String signingKey);

    /** Returns the request envelope to upload, or null on failure. */
    static native String buildRequestEnvelope();
    static native long verifyResponseEnvelope(String responseEnvelopeJson);
    static native boolean isAuthorized();

    static native boolean isConfigured();

    static native byte[] buildRequest(String productId, String licenseKey, String deviceId);

    static native long verifyResponse(byte[] responseBody, byte[] serverPublicKey);

    static native void cancelPending();

    static native String newResourceManifestNonce();

    static native String[] verifyResourceManifest(String manifestJson, String serverPubB64, String signatureB64);

    static native String deriveDeviceId(String productId, String installId);

    static native String getServerBaseUrl();

    static native String buildVerifyUrl(String serverUrl);

    static native void reset();
}

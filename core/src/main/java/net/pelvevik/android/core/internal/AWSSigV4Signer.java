/*
 * Signs outgoing OkHttp requests with a chained-HMAC scheme. signRequest first adds the headers
 * that take part in the signature, then builds a canonical request from the method, path, sorted
 * query, sorted headers, signed-header list and payload digest. That text is digested into a
 * string to sign scoped by date, region and service. A signing key is derived by chaining HMACs
 * over the secret, date stamp, region, service and a fixed string, and the hex result goes into
 * one more header. Every helper reuses the one timestamp taken at the start, so headers, scope and
 * key agree on the date.
 */
package net.pelvevik.android.core.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.pelvevik.android.core.modules.Beacon;

import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

final class AWSSigV4Signer {
    private static final String EMPTY = "";

    /**
     * Credentials supply the access key id, the session token and the secret that seeds the key
     * derivation in signature.
     */
    private final AWSCredentials credentials;
    /**
     * Region and service feed both the credential scope and the HMAC key chain, so a wrong value
     * changes the signature and the scope alike.
     */
    private final String region;
    private final String service;

    /**
     * Region and service fall back to values from Constants when not given.
     */
    public AWSSigV4Signer(@NonNull AWSCredentials credentials) {
        this(credentials, Constants.decode(EMPTY), Constants.getDefaultService());
    }

    public AWSSigV4Signer(@NonNull AWSCredentials credentials, @NonNull String region) {
        this(credentials, region, Constants.getDefaultService());
    }

    public AWSSigV4Signer(@NonNull AWSCredentials credentials,
                          @NonNull String region, @NonNull String service) {
        this.credentials = credentials;
        this.region = region;
        this.service = service;
    }

    /**
     * Returns null instead of throwing when any step fails, so callers must check for null before
     * sending.
     */
    @Nullable
    public Request signRequest(@NonNull Request request) {
        try {
            // Taken once and passed to every later step; a second call could cross a second or day
            // boundary and make the header, scope and key disagree.
            String amzDate = timestamp();
            String hostName = request.url().host();

            // add the headers that take part in the signature
            Request.Builder builder = request.newBuilder()
                    .header(SDKStatus.decode(EMPTY), hostName)
                    .header(Beacon.decode(EMPTY), amzDate)
                    .header(SDKStatus.decode(EMPTY), credentials.getSessionToken());
            // An extra header is added only when the method matches a fixed value, a body is
            // present and the request does not already carry a given header.
            if (Beacon.decode(EMPTY).equals(request.method()) && request.body() != null
                    && request.header(SDKStatus.decode(EMPTY)) == null) {
                builder.header(Beacon.decode(EMPTY), SDKStatus.decode(EMPTY));
            }
            // The added headers must be in place before canonicalization, because canonicalHeaders
            // and signedHeaders read them from this request.
            Request unsigned = builder.build();

            String canonicalRequest = canonicalRequest(unsigned, amzDate);
            String stringToSign = stringToSign(amzDate, canonicalRequest);
            String signature = signature(amzDate, stringToSign);
            String signedHeaders = signedHeaders(unsigned);

            String authHeader = authorization(amzDate, signature, signedHeaders);

            // add the signature header
            Request signed = unsigned.newBuilder()
                    .header(Beacon.decode(EMPTY), authHeader)
                    .build();
            return signed;
        } catch (Exception e) {
            android.util.Log.e(EMPTY, SDKStatus.decode(EMPTY), e);
            return null;
        }
    }

    /** current time, formatted in the signing time zone */
    private String timestamp() {
        // Locale.US keeps the digits and field names independent of the device locale.
        SimpleDateFormat df = new SimpleDateFormat(Beacon.decode(EMPTY), Locale.US);
        df.setTimeZone(TimeZone.getTimeZone(SDKStatus.decode(EMPTY)));
        return df.format(new Date());
    }

    /** first eight characters of the timestamp */
    private String dateStamp(String amzDate) {
        // Relies on the timestamp format putting the date in its first eight characters; a shorter
        // string throws, and signRequest turns that into null.
        return amzDate.substring(0, 8);
    }

    /** canonical query: take the decoded pairs, re-encode each part and sort */
    private String canonicalQuery(Request req) {
        String rawQuery = req.url().query();
        // A URL with no query, or an empty one, gives an empty canonical query.
        if (rawQuery == null || rawQuery.isEmpty()) return EMPTY;

        // re-encode each pair as the URL parsed it, so an encoded separator inside a value stays in it
        List<String> encoded = new ArrayList<>();
        for (int i = 0; i < req.url().querySize(); i++) {
            String k = uriEncode(req.url().queryParameterName(i));
            // A parameter with no value, such as a bare key, becomes an empty value instead of
            // being dropped.
            String v = req.url().queryParameterValue(i) != null ? uriEncode(req.url().queryParameterValue(i)) : EMPTY;
            encoded.add(k + Beacon.decode(EMPTY) + v);
        }
        // Sorting the joined strings means duplicate keys end up ordered by their encoded values.
        Collections.sort(encoded);
        return String.join(SDKStatus.decode(EMPTY), encoded);
    }

    /** URL-encodes a query component for signing; returns it unchanged on failure */
    private String uriEncode(String s) {
        try {
            // Three replace passes post-process URLEncoder output; any exception, such as an
            // unknown charset name, returns the raw text unencoded.
            String enc = URLEncoder.encode(s, SDKStatus.decode(EMPTY));
            enc = enc.replace(Beacon.decode(EMPTY), SDKStatus.decode(EMPTY));
            enc = enc.replace(Beacon.decode(EMPTY), SDKStatus.decode(EMPTY));
            enc = enc.replace(Beacon.decode(EMPTY), SDKStatus.decode(EMPTY));
            return enc;
        } catch (Exception e) {
            return s;
        }
    }

    /** Canonical headers block: sorted names with trimmed values */
    private String canonicalHeaders(Request req, String amzDate) {
        // normalized map of header->value, sorted
        TreeMap<String, String> headers = new TreeMap<>();
        // The three fixed entries are seeded first; a request header with the same lowercased name
        // overwrites them, since TreeMap keeps one value per key.
        headers.put(Beacon.decode(EMPTY), req.url().host());
        headers.put(SDKStatus.decode(EMPTY), amzDate);
        headers.put(Beacon.decode(EMPTY), credentials.getSessionToken());

        for (String name : req.headers().names()) {
            // Lowercasing merges names that differ only in case, and the last one read wins.
            String lower = name.toLowerCase(Locale.US);
            if (lower.equals(SDKStatus.decode(EMPTY))) continue;
            headers.put(lower, req.header(name));
        }

        // build canonical block
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Values are trimmed of outer whitespace only; inner spacing is kept as sent.
            canonical.append(e.getKey()).append(Beacon.decode(EMPTY)).append(e.getValue().trim()).append(SDKStatus.decode(EMPTY));
        }
        return canonical.toString();
    }

    /**
     * Must name the same headers the canonical block covers, or the server computes a different
     * canonical request; the excluded names are skipped because three of them are already added
     * above.
     */
    private String signedHeaders(Request req) {
        List<String> names = new ArrayList<>();
        names.add(Beacon.decode(EMPTY));
        names.add(SDKStatus.decode(EMPTY));
        names.add(Beacon.decode(EMPTY));

        for (String h : req.headers().names()) {
            String lower = h.toLowerCase(Locale.US);
            if (lower.equals(SDKStatus.decode(EMPTY)) ||
                    lower.equals(Beacon.decode(EMPTY)) ||
                    lower.equals(SDKStatus.decode(EMPTY)) ||
                    lower.equals(Beacon.decode(EMPTY))) continue;
            names.add(lower);
        }
        Collections.sort(names);
        return String.join(SDKStatus.decode(EMPTY), names);
    }

    /** hex digest of the payload, or of an empty payload when there is no body */
    private String hashPayload(Request req) throws Exception {
        RequestBody body = req.body();
        if (body == null) {
            // No body gives the digest of zero bytes, not an empty string.
            return digestHex(new byte[0]);
        } else {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            return digestHex(buffer.readByteArray());
        }
    }

    private String canonicalRequest(Request req, String amzDate) throws Exception {
        String method = req.method();
        String canonicalUri = req.url().encodedPath();
        // An empty path is replaced by a fixed value so the canonical request never has a blank
        // path line.
        if (canonicalUri.isEmpty()) canonicalUri = Beacon.decode(EMPTY);
        String canonicalQueryString = canonicalQuery(req);

        String canonicalHeaders = canonicalHeaders(req, amzDate);
        String signedHeaders = signedHeaders(req);
        String hashedPayload = hashPayload(req);

        return method + SDKStatus.decode(EMPTY) +
                canonicalUri + Beacon.decode(EMPTY) +
                canonicalQueryString + SDKStatus.decode(EMPTY) +
                canonicalHeaders + Beacon.decode(EMPTY) +
                signedHeaders + SDKStatus.decode(EMPTY) +
                hashedPayload;
    }

    private String stringToSign(String amzDate, String canonicalRequest) throws Exception {
        String dateStamp = dateStamp(amzDate);
        // Must be built exactly as in authorization, since the server checks the scope in the
        // header against the one signed here.
        String scope = dateStamp + Beacon.decode(EMPTY) + region + SDKStatus.decode(EMPTY) + service + Beacon.decode(EMPTY);
        String canonicalRequestHash = digestHex(canonicalRequest.getBytes(StandardCharsets.UTF_8));
        return Constants.getAlgorithm() + SDKStatus.decode(EMPTY) + amzDate + Beacon.decode(EMPTY) + scope + SDKStatus.decode(EMPTY) + canonicalRequestHash;
    }

    private byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(Beacon.decode(EMPTY));
        mac.init(new SecretKeySpec(key, SDKStatus.decode(EMPTY)));
        return mac.doFinal(data);
    }

    private String digestHex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SDKStatus.decode(EMPTY));
        byte[] dig = md.digest(data);
        return toHex(dig);
    }

    private String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format(Beacon.decode(EMPTY), b));
        return sb.toString();
    }

    private String signature(String amzDate, String stringToSign) throws Exception {
        String dateStamp = dateStamp(amzDate);
        // Each HMAC output becomes the key of the next: secret with prefix, then date stamp,
        // region, service and a fixed string, and the final key signs stringToSign.
        byte[] kDate = hmac((Beacon.decode(EMPTY) + credentials.getSecretAccessKey()).getBytes(StandardCharsets.UTF_8), dateStamp.getBytes(StandardCharsets.UTF_8));
        byte[] kRegion = hmac(kDate, region.getBytes(StandardCharsets.UTF_8));
        byte[] kService = hmac(kRegion, service.getBytes(StandardCharsets.UTF_8));
        byte[] kSigning = hmac(kService, SDKStatus.decode(EMPTY).getBytes(StandardCharsets.UTF_8));
        byte[] sigBytes = hmac(kSigning, stringToSign.getBytes(StandardCharsets.UTF_8));
        return toHex(sigBytes);
    }

    private String authorization(String amzDate, String signature, String signedHeaders) {
        String dateStamp = dateStamp(amzDate);
        // Repeats the scope from stringToSign; both must change together.
        String scope = dateStamp + Beacon.decode(EMPTY) + region + SDKStatus.decode(EMPTY) + service + Beacon.decode(EMPTY);
        String cred = credentials.getAccessKeyId() + SDKStatus.decode(EMPTY) + scope;
        return Constants.getAlgorithm() + Beacon.decode(EMPTY) + cred + SDKStatus.decode(EMPTY) + signedHeaders + Beacon.decode(EMPTY) + signature;
    }

}

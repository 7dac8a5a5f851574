/*
 * Checks certificate revocation over OCSP on Android. verifyUrl2 opens a TLS connection to an
 * https URL to collect the server chain. verifyCertChain extends that chain up to a root from the
 * device trust store and checks each link with verifyCert2. verifyCert2 reads a cached result or
 * finds the responder URL in the certificate, posts an OCSP request and validates the signed
 * answer. Results are integers: 0 good or not checked, 1 revoked, 2 unknown status or no chain to
 * a trusted root, 3 pin mismatch. init2 must run first, since each public check throws
 * OcspInitException while OcspCache reports it is not available.
 */
package com.bratalia.client.core;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.support.annotation.NonNull;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import com.bratalia.client.core.exception.OcspInitException;
import com.bratalia.client.core.exception.OcspNetworkException;
import com.bratalia.client.core.exception.OcspVerifyException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class OcspUtil {
    /**
     * Built once at class load from the http.agent property, defaulting to "ocsp client", and
     * cleaned so it can go straight into a raw HTTP header line.
     */
    private static final String userAgent = sanitizeUserAgent(System.getProperty("http.agent", "ocsp client"));
    /**
     * Provider name used when building signature verifiers; set in the static block below, null
     * meaning the default provider lookup.
     */
    private static final String securityProvider;

    /**
     * Milliseconds, shared by every connection this class opens: the TLS probe, HttpURLConnection
     * OCSP posts and the raw socket path.
     */
    private static int connectTimeout = 5000;
    private static int readTimeout = 5000;
    private static final Object rootCertLock;
    private static final Object pinLock;
    /**
     * Maps a normalized root subject DN to its alias in keyStore; null until loadRootCertificates
     * succeeds, and reset to null on any load failure.
     */
    private static HashMap<String, String> rootCertAliases;
    private static KeyStore keyStore;

    /**
     * Optional pin checker; pin verification runs only while this is non-null.
     */
    private static com.bratalia.client.core.PinChecker certPinner;

    /**
     * Idempotent: once the cache reports available, later calls return at once. Initialization is
     * only pointing OcspCache at the context's cache directory, so a null context is the sole
     * failure path here.
     */
    public static void init2(Context paramContext) throws OcspInitException {
        Logger.log("init() start");
        if (isInitialized()) {
            Logger.log("Already initialized.");
            Logger.log("init() end");
            return;
        }

        if (paramContext == null) {
            Logger.log("Failed to initialize library.");
            throw new OcspInitException("Failed to initialize library.");

        }
        OcspCache.setCacheDir(paramContext.getCacheDir());

        Logger.log("init() end");
    }

    /**
     * Initialization state lives entirely in OcspCache; this class keeps no flag of its own.
     */
    static boolean isInitialized() {
        return OcspCache.isAvailable();
    }

    /**
     * Entry point for a URL: parses it, probes the server over TLS for its certificate chain and
     * passes that chain with the host name to verifyCertChain, returning that method's code.
     */
    public static int verifyUrl2(String url, boolean useCache)
            throws OcspInitException,
            OcspNetworkException,
            OcspVerifyException {

        Logger.log("verifyUrl() start");
        Logger.log("Target URL : " + url);
        Logger.log("useCache : " + useCache);

        if (!isInitialized()) {
            Logger.log("OcspUtil has not been initialized.");
            throw new OcspInitException("OcspUtil has not been initialized.");
        }

        URL connectedUrl;
        try {
            connectedUrl = new URL(url);
        } catch (MalformedURLException localMalformedURLException) {
            Logger.log("URL is malformed. " + localMalformedURLException.getMessage());
            throw new OcspInitException("URL is malformed.", localMalformedURLException);
        }

        // Anything but https, for example an http URL, has no server certificates to check and
        // counts as good (0).
        if (!connectedUrl.getProtocol().equals("https")) {
            Logger.log("Target protocol is " + connectedUrl.getProtocol() + ". Skip verify.");
            return 0;
        }

        Certificate[] certChain;
        try {
            certChain = fetchServerCertificates(connectedUrl);
        } catch (OcspNetworkException err) {
            // Below API 24 any connection failure propagates. From API 24 on, a failure whose
            // cause chain contains CertificateRevokedException means the platform TLS layer
            // already saw a revoked certificate, so it is reported as revoked (1) rather than as a
            // network error.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                throw err;
            }
            if (ThrowableCauses.hasCauseOfType(err, CertificateRevokedException.class)) {
                Logger.log("CertificateRevokedException. " + err.getMessage());
                return 1;
            }
            throw err;
        }

        if (certChain == null || certChain.length == 0) {
            Logger.log("Failed to get server certificates. (chain is null or length 0)");
            throw new OcspNetworkException("Failed to get server certificates. (chain is null or length 0)");
        }

        // Verify certChain
        int ret = verifyCertChain(certChain, connectedUrl.getHost(), useCache);

        Logger.log("verifyUrl() end");
        return ret;

    }

    /**
     * Connects once just to read the peer certificates; redirects are disabled so the certificates
     * belong to this host rather than a redirect target. The connection is always disconnected and
     * the traffic tag is cleared only if this call set it.
     */
    private static Certificate[] fetchServerCertificates(URL url) throws OcspNetworkException {

        boolean resetTrafficStats = enableTrafficStats();
        HttpsURLConnection localHttpsURLConnection = null;
        try {
            localHttpsURLConnection = (HttpsURLConnection) url.openConnection();
            localHttpsURLConnection.setInstanceFollowRedirects(false);
            localHttpsURLConnection.setConnectTimeout(connectTimeout);
            Logger.log("Get server certificates connect timeout : " + localHttpsURLConnection.getConnectTimeout());
            localHttpsURLConnection.setReadTimeout(readTimeout);
            Logger.log("Get server certificates read timeout : " + localHttpsURLConnection.getReadTimeout());

            Logger.log("Connect to server to get certificates. (HttpsURLConnection)");
            localHttpsURLConnection.connect();
            // On API 14 and 15 only, the response code is read before asking for the server
            // certificates; every other level reads them straight after connect().
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                localHttpsURLConnection.getResponseCode();
            }
            Certificate[] localObject = localHttpsURLConnection.getServerCertificates();

            return localObject;
        } catch (IOException localIOException) {
            Logger.log("Failed to get server certificates. " + localIOException.getMessage());
            throw new OcspNetworkException("Failed to get server certificates.", localIOException);
        } finally {
            if (localHttpsURLConnection != null) {
                localHttpsURLConnection.disconnect();
            }

            if (resetTrafficStats) {
                disableTrafficStats();
            }
        }
    }

    /**
     * Checks one certificate against its direct issuer. The cache is consulted first when allowed;
     * otherwise the responder URL comes from the target's AIA extension. The issuer's public key
     * validates the response signature, and the target's hex serial picks the matching single
     * response.
     */
    @Deprecated
    public static int verifyCert2(X509Certificate target, X509Certificate issuer, boolean useCache) throws OcspInitException,
            OcspNetworkException,
            OcspVerifyException {

        Logger.log("verifyCert() start");
        Logger.log("Issuer : " + issuer.getSubjectX500Principal().getName());
        Logger.log("Target : " + target.getSubjectX500Principal().getName());
        Logger.log("Target serial : " + target.getSerialNumber().toString(16));
        Logger.log("useCache : " + useCache);

        if (!isInitialized()) {
            Logger.log("OcspUtil has not been initialized.");
            throw new OcspInitException("OcspUtil has not been initialized.");
        }

        // A null key disables the cache lookup below; the same key is later handed to
        // validateOcspResponse for writing the result.
        String cacheFileId = OcspCache.buildCacheKey(target);

        // check cache
        if (useCache && cacheFileId != null) {
            // Only cached codes 0 and 1 are trusted; any other status means no usable entry, so
            // the code falls through to a live query.
            switch (OcspCache.getCacheStatus(cacheFileId)) {
                case 0:
                    Logger.log("verifyCert() end");
                    return 0;
                case 1:
                    Logger.log("verifyCert() end");
                    return 1;
                default:
                    Logger.log("No valid cache found.");
                    break;
            }
        }

        String ocspResponderUrl = getOcspResponderUrl(target);

        // Certificate doesn't have AuthorityInformationAccess.
        if (ocspResponderUrl == null) {
            Logger.log("No OCSP responder URL. Skip verify.");
            Logger.log("verifyCert() end");
            return 0;
        }

        Logger.log("OCSP responder URL : " + ocspResponderUrl);

        OCSPReq ocspRequest = buildOcspRequest(target, issuer);
        OCSPResp ocspResponse = sendOcspRequestFollowingRedirects(ocspRequest, ocspResponderUrl);
        int ret = validateOcspResponse(ocspResponse, issuer.getPublicKey(), target.getSerialNumber().toString(16), cacheFileId);

        Logger.log("verifyCert() end");
        return ret;

    }


    /**
     * Checks each link of the chain in order and stops at the first non-zero code. Example:
     * presented [leaf, intermediate] where the intermediate's issuer is a trusted root R becomes
     * [leaf, intermediate, R]. That gives two OCSP queries, leaf against intermediate, then
     * intermediate against R; the root itself is never queried.
     */
    public static int verifyCertChain(Certificate[] certChain, String tlsServerName, boolean useCache)
            throws OcspInitException,
            OcspNetworkException,
            OcspVerifyException {

        Logger.log("verifyCert(chain) start");
        Logger.log("useCache : " + useCache);


        if (!isInitialized()) {
            Logger.log("OcspUtil has not been initialized.");
            throw new OcspInitException("OcspUtil has not been initialized.");
        }

        if (certChain == null || certChain.length == 0) {
            Logger.log("Certificate chain is null or length 0.");
            throw new OcspInitException("Certificate chain is null or length 0.");
        }

        List<X509Certificate> chainWithRoot = buildCertChain(certChain);

        // No certificate in the presented chain was issued by a known root, so the result is 2
        // without any OCSP traffic.
        if (chainWithRoot == null) {
            Logger.log("Failed to generate certificate chain.");
            return 2;
        }

        // check each certificate against its issuer until one is not good
        int ret = 0;
        for (int i = 0; i < chainWithRoot.size() - 1; i++) {
            X509Certificate target = chainWithRoot.get(i);
            ret = verifyCert2(target, chainWithRoot.get(i + 1), useCache);

            if (ret != 0)
                break;
        }

        // Pinning is evaluated here only below API 24, only when every OCSP check returned 0 and a
        // host name and pinner exist. A failed pin turns the result into 3.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && tlsServerName != null && certPinner != null && ret == 0 && !checkPins(chainWithRoot, tlsServerName)) {
            Logger.log("Pin verification failed");
            ret = 3;
        }

        Logger.log("verifyCert(chain) end");
        return ret;
    }

    /**
     * Returns true, meaning no objection, when pinning cannot apply. Runtime failures inside the
     * pinner are rethrown as OcspInitException, so a pinner error stops verification rather than
     * yielding a code.
     */
    static boolean checkPins(List<X509Certificate> chainWithRoot, String tlsServerName) throws OcspInitException {
        Logger.log("checkPins start.");

        if (tlsServerName == null || certPinner == null) {
            Logger.log("Pinning certificates is disabled or no hostname found. Skip checkPins.");
            return true;
        }

        boolean ret = false;
        try {
            ret = certPinner.check(chainWithRoot, tlsServerName);
        } catch (RuntimeException e) {
            throw new OcspInitException(e.getMessage());
        }
        Logger.log("checkPins end. ret : " + ret);
        return ret;

    }

    /**
     * Loads the device trust store once under rootCertLock and indexes every root by its
     * normalized subject DN. Because a failure sets the map back to null, the next caller tries
     * the whole load again.
     */
    private static void loadRootCertificates() {
        synchronized (rootCertLock) {
            if (rootCertAliases == null) {
                rootCertAliases = new HashMap<>();

                try {
                    // API 14 and above reads the platform CA store; older levels load a BKS file
                    // from the javax.net.ssl.trustStore property or the system default path.
                    if (Build.VERSION.SDK_INT >= 14) {
                        keyStore = KeyStore.getInstance("AndroidCAStore");
                        keyStore.load(null, null);
                    } else {
                        keyStore = KeyStore.getInstance("BKS");
                        String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
                        if (trustStorePath == null) {
                            Logger.log("TrustStore path not found. set default.");
                            trustStorePath = "/system/etc/security/cacerts.bks";
                        }

                        Logger.log("TrustStore path : " + trustStorePath);

                        try (FileInputStream trustStoreStream = new FileInputStream(trustStorePath)) {
                            keyStore.load(trustStoreStream, null);
                        }
                    }


                    Enumeration<String> aliases = keyStore.aliases();
                    Logger.log("Load root certificate list ...");
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        X509Certificate root = (X509Certificate) keyStore.getCertificate(alias);

                        // Subject DNs are normalized with the same replaceAll that
                        // findRootCertificate applies to issuer DNs, so both sides of the lookup
                        // produce identical keys.
                        String subject = root.getSubjectX500Principal().getName().replaceAll("[^\\\\], +", ",");

                        // map the subject DN to its keystore alias
                        rootCertAliases.put(subject, alias);
                        Logger.log("  " + subject);
                    }
                } catch (KeyStoreException err) {
                    Logger.log("Failed to get root certificate. KeyStoreException : " + err.getMessage());
                    rootCertAliases = null;
                } catch (CertificateException err) {
                    Logger.log("Failed to get root certificate. CertificateException : " + err.getMessage());
                    rootCertAliases = null;
                } catch (NoSuchAlgorithmException err) {
                    Logger.log("Failed to get root certificate. NoSuchAlgorithmException : " + err.getMessage());
                    rootCertAliases = null;
                } catch (IOException err) {
                    Logger.log("Failed to get root certificate. IOException : " + err.getMessage());
                    rootCertAliases = null;
                }
            }
        }
    }

    /**
     * Copies the presented certificates in order and stops at the first one whose issuer is a
     * trusted root, appending that root as the last element. The result always has at least two
     * entries, or the method returns null when no root is found. Certificates after the matching
     * one are dropped.
     */
    static List<X509Certificate> buildCertChain(Certificate[] certChain) {
        List<X509Certificate> ret = new ArrayList<>();

        for (Certificate cert : certChain) {
            X509Certificate target = (X509Certificate) cert;
            ret.add(target);

            // Check if chains have root cert.
            X509Certificate rootCert = findRootCertificate(target);
            if (rootCert != null) {
                Logger.log("Root certificate found. DN : " + rootCert.getSubjectX500Principal().getName());

                // found the root cert...
                ret.add(rootCert);
                return ret;
            }
        }

        return null;

    }

    /**
     * Maps the target's normalized issuer DN to an alias, then fetches that root from the key
     * store. Returns null when roots failed to load, when no alias matches, or when the key store
     * lookup throws.
     */
    private static X509Certificate findRootCertificate(X509Certificate target) {
        String issuerDn = target.getIssuerX500Principal().getName().replaceAll("[^\\\\], +", ",");

        loadRootCertificates();

        if (rootCertAliases == null || keyStore == null) {
            return null;
        }

        String rootCertAlias;

        try {
            rootCertAlias = rootCertAliases.get(issuerDn);

            if (rootCertAlias != null) {
                return (X509Certificate) keyStore.getCertificate(rootCertAlias);
            }

            return null;
        } catch (KeyStoreException err) {
            Logger.log("Failed to get root certificate. KeyStoreException : " + err.getMessage());
            return null;
        }
    }

    /**
     * Builds a request for a single certificate identified by the issuer certificate and the
     * target serial, with a SHA-1 MessageDigest passed to the ID constructor. Any failure,
     * including a missing digest algorithm, surfaces as OcspNetworkException.
     */
    private static OCSPReq buildOcspRequest(X509Certificate target, X509Certificate issuer)
            throws OcspNetworkException {
        try {
            OCSPReqBuilder builder = new OCSPReqBuilder();

            CertificateID certId = new CertificateID(
                    new com.f.a.a.a.b.a.b_2(MessageDigest.getInstance("SHA1")),
                    new X509CertificateHolder(issuer.getEncoded()),
                    target.getSerialNumber());

            builder.addRequest(certId);

            return builder.build();
        } catch (Exception e) {
            Logger.log("Failed to generate OCSP request. " + e.getMessage());
            throw new OcspNetworkException("Failed to generate OCSP request. ", e);
        }
    }

    /**
     * Plain HTTP POST of the DER-encoded request through HttpURLConnection. Any status other than
     * 200 throws. The body is read in 4096-byte chunks until read returns -1 and then parsed as an
     * OCSP response. The connection is disconnected in every case.
     */
    private static OCSPResp sendOcspRequest(OCSPReq ocspRequest, String ocspResponderUrl)
            throws OcspNetworkException {

        HttpURLConnection localHttpURLConnection = null;
        boolean resetTrafficStats = enableTrafficStats();
        try {
            URL ocspUrl = new URL(ocspResponderUrl);
            localHttpURLConnection = (HttpURLConnection) ocspUrl.openConnection();
            localHttpURLConnection.setRequestProperty("Content-Type", "application/ocsp-request");
            localHttpURLConnection.setRequestProperty("Accept", "application/ocsp-response");
            localHttpURLConnection.setDoOutput(true);
            localHttpURLConnection.setConnectTimeout(connectTimeout);
            Logger.log("OCSP request connect timeout : " + localHttpURLConnection.getConnectTimeout());

            localHttpURLConnection.setReadTimeout(readTimeout);
            Logger.log("OCSP request read timeout : " + localHttpURLConnection.getReadTimeout());

            Logger.log("Send OCSP request.");

            DataOutputStream wr = new DataOutputStream(new BufferedOutputStream(localHttpURLConnection.getOutputStream()));

            wr.write(ocspRequest.getEncoded());
            wr.flush();
            // The request body must be fully written and closed before getResponseCode, which is
            // what sends the request and waits for the reply.
            wr.close();

            Logger.log("OCSP response responseCode : " + localHttpURLConnection.getResponseCode());
            Logger.log("OCSP response Content-Length : " + localHttpURLConnection.getContentLength());
            Logger.log("OCSP response Content-Type : " + localHttpURLConnection.getContentType());

            if (localHttpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("Failed to send OCSP request. response code : " + localHttpURLConnection.getResponseCode());
                throw new OcspNetworkException("Failed to send OCSP request. response code : " + localHttpURLConnection.getResponseCode());
            }

            InputStream inputStream = localHttpURLConnection.getInputStream();
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                byte[] dataChunk = new byte[4096];
                int sizeMax = inputStream.read(dataChunk);
                if (sizeMax < 0) {
                    inputStream.close();
                    OCSPResp ocspResponse = new OCSPResp(localByteArrayOutputStream.toByteArray());
                    Logger.log("OCSP response status : " + ocspResponse.getStatus());
                    return ocspResponse;
                }
                localByteArrayOutputStream.write(dataChunk, 0, sizeMax);
            }

        } catch (IOException localIOException) {
            Logger.log("Failed to send OCSP request. " + localIOException.getMessage());
            throw new OcspNetworkException("Failed to send OCSP request.", localIOException);
        } finally {
            if (localHttpURLConnection != null) {
                localHttpURLConnection.disconnect();
            }
            if (resetTrafficStats) {
                disableTrafficStats();
            }
        }
    }

    /**
     * Returns 0 for good, 1 for revoked and 2 for any other status; every other problem throws
     * OcspVerifyException. Only good and revoked answers are written to the cache under
     * cacheFileId.
     */
    private static int validateOcspResponse(OCSPResp ocspResponse, PublicKey issuerPublicKey, String target_sn, String cacheFileId)
            throws OcspVerifyException {

        // Any response status other than 0 carries no basic response to inspect, so it is rejected
        // before getResponseObject is called.
        if (ocspResponse.getStatus() != 0) {
            Logger.log("OCSP response exception found. Status : " + ocspResponse.getStatus());
            throw new OcspVerifyException("OCSP response exception found. Status : " + ocspResponse.getStatus());
        }
        try {
            BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();


            boolean valid = false;

            X509CertificateHolder[] certHolders = basicResponse.getCerts();

            // verify with the responder certificates authorized by the issuer, otherwise with the issuer key
            if (certHolders != null && certHolders.length != 0) {
                for (X509CertificateHolder certHolder : certHolders) {
                    if (!isAuthorizedResponder(certHolder, issuerPublicKey)) {
                        continue;
                    }

                    // Below API 28 the verifier is pinned to the "BC" provider; from API 28 on the
                    // default provider lookup is used.
                    JcaContentVerifierProviderBuilder cvp = securityProvider == null ? new JcaContentVerifierProviderBuilder() : new JcaContentVerifierProviderBuilder().setProvider(securityProvider);

                    if (basicResponse.isSignatureValid(cvp.build(certHolder))) {
                        valid = true;
                        break;
                    }
                }
            }

            if (!valid) {
                JcaContentVerifierProviderBuilder cvp = securityProvider == null ? new JcaContentVerifierProviderBuilder() : new JcaContentVerifierProviderBuilder().setProvider(securityProvider);
                valid = basicResponse.isSignatureValid(cvp.build(issuerPublicKey));
            }

            if (!valid) {
                Logger.log("OCSP response signature is incorrect.");
                throw new OcspVerifyException("OCSP response signature is incorrect.");
            }

            SingleResp[] singleResponses = basicResponse.getResponses();

            if (singleResponses == null || singleResponses.length == 0) {
                Logger.log("No OCSP response found.");
                throw new OcspVerifyException("No OCSP response found.");
            }

            SingleResp singleResponse = null;

            // Serials are compared as lowercase hex strings, e.g. serial 255 is "ff" on both
            // sides. With several single responses the first match is used; with exactly one, it
            // must match or the response is rejected.
            if (singleResponses.length != 1) {
                Logger.log("Number of OCSP responses : " + singleResponses.length);

                for (SingleResp sr : singleResponses) {
                    if (target_sn.equals(sr.getCertID().getSerialNumber().toString(16))) {
                        singleResponse = sr;
                        break;
                    }
                }

                if (singleResponse == null) {
                    Logger.log("No valid OCSP response found.");
                    throw new OcspVerifyException("No valid OCSP response found.");
                }

            } else {
                singleResponse = singleResponses[0];
                if (!target_sn.equals(singleResponse.getCertID().getSerialNumber().toString(16))) {
                    Logger.log("No valid OCSP response found.");
                    throw new OcspVerifyException("No valid OCSP response found.");
                }
            }

            Logger.log("OCSP response target certificate serial number : " + singleResponse.getCertID().getSerialNumber().toString(16));

            Date thisUpdate = singleResponse.getThisUpdate();

            Logger.log("thisUpdate : " + thisUpdate.toString());

            Date nextUpdate = singleResponse.getNextUpdate();
            if (nextUpdate != null)
                Logger.log("nextUpdate : " + nextUpdate.toString());
            else
                Logger.log("nextUpdate : not set");

            if (singleResponse.getCertStatus() == CertificateStatus.GOOD) {
                Logger.log("OCSP status : GOOD");
                // A good answer whose nextUpdate has already passed is rejected and not cached; a
                // good answer without nextUpdate never expires here.
                if (nextUpdate != null && nextUpdate.before(new Date())) {
                    Logger.log("OCSP response is expired.");
                    throw new OcspVerifyException("OCSP response is expired.");
                }

                OcspCache.createCacheFile(cacheFileId, 0, thisUpdate, nextUpdate);
                return 0;

            } else if (singleResponse.getCertStatus() instanceof RevokedStatus) {
                Logger.log("OCSP status : Revoked");

                // Revoked answers are cached and returned without the nextUpdate expiry check that
                // good answers get.
                OcspCache.createCacheFile(cacheFileId, 1, thisUpdate, nextUpdate);
                return 1;
            } else {
                Logger.log("OCSP status : " + singleResponse.getCertStatus());
                return 2;
            }
        } catch (CertificateException | OperatorCreationException localOperatorCreationException) {
            Logger.log("Failed to validate OCSP response signature. " + localOperatorCreationException.getMessage());
            throw new OcspVerifyException("Failed to validate OCSP response signature.", localOperatorCreationException);
        } catch (OCSPException localOCSPException) {
            Logger.log("OCSP response is not valid or signature validation failed. " + localOCSPException.getMessage());
            throw new OcspVerifyException("OCSP response is not valid or signature validation failed.", localOCSPException);
        }
    }

    /**
     * Accepts a responder certificate when its encoded public key equals the issuer's key.
     * Otherwise the certificate must carry a valid issuer signature and list the
     * "1.3.6.1.5.5.7.3.9" extended key usage. Any parsing or verification exception means not
     * authorized, never an error.
     */
    private static boolean isAuthorizedResponder(X509CertificateHolder certHolder, PublicKey issuerPublicKey) {
        try {
            X509Certificate responderCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certHolder.getEncoded()));
            if (Arrays.equals(responderCert.getPublicKey().getEncoded(), issuerPublicKey.getEncoded())) {
                return true;
            }
            responderCert.verify(issuerPublicKey);
            List<String> extendedKeyUsage = responderCert.getExtendedKeyUsage();
            return extendedKeyUsage != null && extendedKeyUsage.contains("1.3.6.1.5.5.7.3.9");
        } catch (GeneralSecurityException | IOException | RuntimeException err) {
            Logger.log("OCSP responder certificate is not authorized by the issuer. " + err.getMessage());
            return false;
        }
    }

    /**
     * getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the octets are
     * unwrapped first and then parsed as the AIA sequence. Returns the first access location with
     * tag 6 whose method is the OCSP access method, read as an IA5 string, or null.
     */
    private static String getOcspResponderUrl(X509Certificate target) {
        byte[] extensionValues = target
                .getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extensionValues == null) {
            Logger.log("Certificate doesn't have authority information access points.");
            return null;
        }

        AuthorityInformationAccess aia;
        try {
            aia = AuthorityInformationAccess
                    .getInstance(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(((DEROctetString) new ASN1InputStream(extensionValues).readObject()).getOctets())));
        } catch (IOException err) {
            Logger.log("Cannot read authority information access points.");

            // Failed to parse extension for AuthorityInformationAccess.
            return null;

        }

        GeneralName location;

        // Loop thru accessDescriptions to find OCSP url.
        for (AccessDescription accessDescription : aia.getAccessDescriptions()) {
            location = accessDescription.getAccessLocation();

            // Only tag 6 locations are considered; their name is read as an IA5 string below, and
            // other location forms are skipped.
            if (location.getTagNo() != 6)
                continue;

            if (X509ObjectIdentifiers.id_ad_ocsp.getId().equals(accessDescription.getAccessMethod().getId())) {
                return DERIA5String.getInstance(location.getName()).getString();
            }
        }

        // Hit no OCSP responder location.
        Logger.log("Cannot find OCSP responder URL from certificate.");
        return null;

    }


    /**
     * Sends the request and follows redirects. Each round, the URL goes to sendOcspRequest when
     * the API level is 22 or lower, when cleartext is permitted, or when the URL is https.
     * Otherwise the request is written by hand over a raw socket, because the platform HTTP stack
     * refuses cleartext under that policy. A Location header on a 300 to 303 answer replaces the
     * URL for the next round, for up to 20 rounds.
     */
    private static OCSPResp sendOcspRequestFollowingRedirects(OCSPReq ocspRequest, String ocspResponderUrl)
            throws OcspNetworkException {
        boolean resetTrafficStats = false;
        Socket ocspSocket = null;
        try {
            for (int i = 0; i < 20; i++) {  // OCSP Responder URLの Redirect回数が規定数を超えていないか
                try {
                    URL ocspUrl = new URL(ocspResponderUrl);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() || "https".equals(ocspUrl.getProtocol())) {
                        Logger.log("OCSP request send by HttpURLConnection");
                        return sendOcspRequest(ocspRequest, ocspResponderUrl);
                    }
                    Logger.log("OCSP request send by socket");

                    int port = ocspUrl.getPort();
                    String path = ocspUrl.getPath();

                    // Without an explicit port the socket path assumes 80, since it is only
                    // reached for non-https URLs. An empty path becomes "/" so the request line
                    // stays valid.
                    if (port == -1) {
                        port = 80;
                    }

                    if ((path == null) || (path.equals("")))
                        path = "/";

                    // OR-ing keeps the flag true once any round set the thread tag, so the finally
                    // block clears it exactly once.
                    resetTrafficStats |= enableTrafficStats();
                    InetSocketAddress localhostSocketAddress = new InetSocketAddress(ocspUrl.getHost(), port);

                    ocspSocket = new java.net.Socket();
                    ocspSocket.connect(localhostSocketAddress, connectTimeout);
                    ocspSocket.setSoTimeout(readTimeout);
                    DataOutputStream wr = new DataOutputStream(new BufferedOutputStream(ocspSocket.getOutputStream()));
                    DataInputStream ds = new DataInputStream(new BufferedInputStream(ocspSocket.getInputStream()));

                    // write http request headers
                    wr.writeBytes("POST " + path + " HTTP/1.1\r\n");
                    wr.writeBytes("Content-Type: application/ocsp-request\r\n");
                    wr.writeBytes("Accept: application/ocsp-response\r\n");
                    // Content-Length must equal the DER body length written below; the body goes
                    // out right after the blank line ending the headers.
                    wr.writeBytes("Content-Length: " + ocspRequest.getEncoded().length + "\r\n");
                    wr.writeBytes("User-Agent: " + userAgent + "\r\n");
                    wr.writeBytes("Host: " + ocspUrl.getHost() + "\r\n");
                    wr.writeBytes("\r\n");

                    // write OCSP request.
                    wr.write(ocspRequest.getEncoded());
                    wr.flush();

                    // The reply is parsed before the streams and socket are closed, so the status,
                    // Location and body are all taken from the HttpResponse2 object afterwards.
                    HttpResponse2 httpResponse = new HttpResponse2(ds);
                    wr.close();
                    ds.close();
                    ocspSocket.close();

                    switch (httpResponse.getStatusCode()) {
                        case 200:
                            return new OCSPResp(httpResponse.getBody());
                        //redirect url
                        case 300:
                        case 301:
                        case 302:
                        case 303:
                            String next = httpResponse.getLocation();

                            // A redirect without a Location value cannot be followed and fails
                            // like any other non-200 status.
                            if (next != null) {
                                ocspResponderUrl = next;
                                continue;
                            }

                            Logger.log("Failed to send OCSP request. response code : " + httpResponse.getStatusCode());
                            throw new OcspNetworkException("Failed to send OCSP request. response code : " + httpResponse.getStatusCode());
                        default:
                            Logger.log("Failed to send OCSP request. response code : " + httpResponse.getStatusCode());
                            throw new OcspNetworkException("Failed to send OCSP request. response code : " + httpResponse.getStatusCode());
                    }
                } catch (IOException localIOException) {
                    Logger.log("Failed to send OCSP request. " + localIOException.getMessage());
                    throw new OcspNetworkException("Failed to send OCSP request.", localIOException);
                }
            }

            Logger.log("Dreirect count limit over");
            throw new OcspNetworkException("Failed to send OCSP request. Dreirect count limit over");

        } finally {
            if (ocspSocket != null) {
                try {
                    ocspSocket.close();
                } catch (IOException err) {
                    Logger.log("Failed to socket close. " + err.getMessage());
                }
            }

            if (resetTrafficStats) {
                disableTrafficStats();
            }
        }
    }

    /**
     * Tags this thread's traffic with 0 only when its current tag is -1, on API levels above 14.
     * Returns true only when it set the tag, so callers clear only a tag they set themselves and
     * leave a caller's own tag alone.
     */
    private static boolean enableTrafficStats() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            if (TrafficStats.getThreadStatsTag() == -1) {
                TrafficStats.setThreadStatsTag(0);
                return true;
            }
        }
        return false;
    }

    private static void disableTrafficStats() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TrafficStats.clearThreadStatsTag();
        }
    }

    static {
        // Below API 28 signature verifiers use the named "BC" provider; from API 28 on the field
        // stays null and the default provider lookup applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            securityProvider = "BC";
        } else {
            securityProvider = null;
        }

        rootCertLock = new Object();
        pinLock = new Object();
    }

    /**
     * Returns the input unchanged when every code point is in 32 to 126. Otherwise it copies the
     * clean prefix and replaces each code point outside that range with '?'. Example: "abc\tdé"
     * becomes "abc?d?", since tab is 9 and é is 233.
     */
    private static String sanitizeUserAgent(@NonNull String s) {
        int len = s.length();
        for (int i = 0; i < len; ) {
            int c = s.codePointAt(i);
            if ((c <= 31) || (c >= 127)) {
                StringBuilder out = new StringBuilder();
                out.append(s, 0, i);
                // Stepping by Character.charCount keeps a surrogate pair as one code point, so
                // each supplementary character becomes a single '?', not two.
                for ( ; i < len; i += Character.charCount(c)) {
                    c = s.codePointAt(i);

                    if ((c > 31) && (c < 127)) {
                        out.appendCodePoint(c);
                    } else {
                        out.appendCodePoint('?');
                    }
                }
                return out.toString();
            }
            i += Character.charCount(c);
        }
        return s;
    }
}

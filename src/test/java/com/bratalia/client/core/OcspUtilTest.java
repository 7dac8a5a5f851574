/*
 * Exercises OcspUtil's certificate status checks against a loopback OCSP responder built on the
 * JDK's HttpServer and Bouncy Castle, and the HttpResponse2 parser against canned replies. Each
 * OCSP test clears the cache folder, initialises OcspUtil with the Robolectric application, then
 * issues a test CA and leaf certificates whose authority information access names the responder.
 * The responder decodes each request, answers for its first certificate ID and signs with the CA
 * key, so only the status and the update window differ between tests. The parser tests feed raw
 * HTTP text through a DataInputStream.
 */
package com.bratalia.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bratalia.client.core.exception.OcspVerifyException;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

// the library needs none of the app's start-up
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class OcspUtilTest {

    /**
     * Issuer of every certificate made by cert(), and the name the responder identifies itself by.
     */
    private static final X500Name CA = new X500Name("CN=Test CA");

    /**
     * Issues a certificate from CA valid from a minute ago to an hour ahead, signed by signer;
     * with a non-null ocspUrl it carries a non-critical access description naming that URL as its
     * OCSP responder, otherwise no such extension.
     */
    private static X509Certificate cert(X500Name subject, long serial, KeyPair key, ContentSigner signer, String ocspUrl) throws Exception {
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 3600000L), subject, key.getPublic());
        if (ocspUrl != null) {
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(signer));
    }

    @Test
    public void httpUrlSkipsAndCertificatesAreCheckedAtResponder() throws Exception {
        // the cache folder is kept per process: this test's, not one of an earlier test's app
        OcspCache.setCacheDir(null);
        OcspUtil.init2(RuntimeEnvironment.getApplication());
        // No responder has been started yet, so this 0 comes back without any OCSP request being
        // answered.
        assertEquals(0, OcspUtil.verifyUrl2("http://127.0.0.1/api", false));

        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        final KeyPair caKey = gen.generateKeyPair();
        final JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA256withECDSA");
        // loopback responder: serial 0x2bad is revoked, every other serial is good
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context on / matches every path, so requests to /ocsp land in this handler.
        server.createContext("/", exchange -> {
            try {
                // Only the first certificate ID of the request is read and answered.
                CertificateID id = new OCSPReq(exchange.getRequestBody().readAllBytes()).getRequestList()[0].getCertID();
                BasicOCSPRespBuilder rb = new BasicOCSPRespBuilder(new RespID(CA));
                // thisUpdate a minute ago and nextUpdate an hour ahead, so the answer is current
                // when the client checks it.
                rb.addResponse(id, id.getSerialNumber().intValue() == 0x2bad ? new RevokedStatus(new Date(), 1) : CertificateStatus.GOOD,
                        new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 3600000L), null);
                byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        rb.build(signerBuilder.build(caKey.getPrivate()), null, new Date())).getEncoded();
                // The exact body length is sent, so the client reads a fixed-length reply.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // Any failure while decoding or signing gives a 500, where -1 means no body
                // follows.
                exchange.sendResponseHeaders(500, -1);
            }
            // The exchange is closed on both paths so the client's read always ends.
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
        // The CA certificate is self-issued, signed with its own key, and names no responder.
        X509Certificate ca = cert(CA, 1, caKey, signerBuilder.build(caKey.getPrivate()), null);
        KeyPair leafKey = gen.generateKeyPair();
        // Both leaves share one key and differ only in serial, which is all the responder looks at
        // when choosing the status.
        X509Certificate good = cert(new X500Name("CN=good"), 0x1234, leafKey, signerBuilder.build(caKey.getPrivate()), url);
        X509Certificate revoked = cert(new X500Name("CN=revoked"), 0x2bad, leafKey, signerBuilder.build(caKey.getPrivate()), url);
        try {
            assertEquals(0, OcspUtil.verifyCert2(good, ca, false));
            assertEquals(1, OcspUtil.verifyCert2(revoked, ca, false));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        // answers are cached until nextUpdate, so no responder is needed now
        assertEquals(1, OcspUtil.verifyCert2(revoked, ca, true));
    }

    @Test
    public void goodAnswerPastItsNextUpdateIsRefused() throws Exception {
        OcspCache.setCacheDir(null);
        OcspUtil.init2(RuntimeEnvironment.getApplication());
        final KeyPair caKey = KeyPairGenerator.getInstance("EC").generateKeyPair();
        final JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA256withECDSA");
        // the responder answers good, with a nextUpdate that passed a minute ago
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                BasicOCSPRespBuilder rb = new BasicOCSPRespBuilder(new RespID(CA));
                // thisUpdate an hour ago as well, so the answer's whole validity window lies in
                // the past.
                rb.addResponse(new OCSPReq(exchange.getRequestBody().readAllBytes()).getRequestList()[0].getCertID(), CertificateStatus.GOOD,
                        new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() - 60000L), null);
                byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        rb.build(signerBuilder.build(caKey.getPrivate()), null, new Date())).getEncoded();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
        X509Certificate ca = cert(CA, 1, caKey, signerBuilder.build(caKey.getPrivate()), null);
        // This leaf uses the CA's key pair as its own; the responder ignores keys and answers good
        // for any ID.
        X509Certificate leaf = cert(new X500Name("CN=leaf"), 0x1234, caKey, signerBuilder.build(caKey.getPrivate()), url);
        try {
            // Only OcspVerifyException counts as the expected outcome; any other exception escapes
            // and fails the test, and a normal return reaches fail().
            OcspUtil.verifyCert2(leaf, ca, false);
            fail("a good answer past its nextUpdate was accepted");
        } catch (OcspVerifyException expected) {
        } finally {
            server.stop(0);
        }
    }

    /**
     * ISO-8859-1 maps each char to exactly one byte, so the raw text reaches the parser byte for
     * byte, CR LF included.
     */
    private static HttpResponse2 parse(String raw) {
        return new HttpResponse2(new DataInputStream(new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1))));
    }

    @Test
    public void socketResponsesAreParsed() {
        // Header name and value in mixed case still select chunked decoding; the chunk extension
        // ;x=1 is skipped, chunks of 4 and 2 bytes join to abcdef, and the 0 chunk ends the body.
        HttpResponse2 chunked = parse("HTTP/1.1 200 OK\r\nTRANSFER-ENCODING: Chunked\r\n\r\n4;x=1\r\nabcd\r\n2\r\nef\r\n0\r\n\r\n");
        assertEquals(200, chunked.getStatusCode());
        assertEquals("abcdef", new String(chunked.getBody(), StandardCharsets.ISO_8859_1));

        // Content-Length 3 limits the body to xyz, leaving the trailing rest unread; an HTTP/1.0
        // status line is accepted as well.
        HttpResponse2 fixed = parse("HTTP/1.0 302 Found\r\nLocation: http://127.0.0.1/next\r\nContent-Length: 3\r\n\r\nxyzrest");
        assertEquals(302, fixed.getStatusCode());
        assertEquals("http://127.0.0.1/next", fixed.getLocation());
        assertEquals("xyz", new String(fixed.getBody(), StandardCharsets.ISO_8859_1));

        // A SPDY/3 status line is not taken as a status, so the code is -1.
        assertEquals(-1, parse("SPDY/3 200 OK\r\n\r\n").getStatusCode());
    }

    @Test
    public void contentLengthWithTrailingSpaceLeavesAnEmptyBody() {
        HttpResponse2 r = parse("HTTP/1.1 200 OK\r\nContent-Length: 3 \r\n\r\nxyz");
        assertEquals(200, r.getStatusCode());
        assertEquals(0, r.getBody().length);
    }
}

// Stand-in for the digest calculator the OCSP code builds its CertificateID with (decompiled name
// com.f.a.a.a.b.a.b_2): a BouncyCastle DigestCalculator over a java.security.MessageDigest.
package com.f.a.a.a.b.a;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;

import java.io.OutputStream;
import java.security.MessageDigest;

public class b_2 implements DigestCalculator {

    private final MessageDigest digest;
    private final AlgorithmIdentifier algorithm;

    public b_2(MessageDigest digest) {
        this.digest = digest;
        this.algorithm = new DefaultDigestAlgorithmIdentifierFinder().find(digest.getAlgorithm());
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithm;
    }

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                digest.update((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                digest.update(b, off, len);
            }
        };
    }

    @Override
    public byte[] getDigest() {
        return digest.digest();
    }
}

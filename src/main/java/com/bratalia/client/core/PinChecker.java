package com.bratalia.client.core;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Checks the pinned keys of a host against a certificate chain (chain first, root last).
 */
public interface PinChecker {

    boolean check(List<X509Certificate> chainWithRoot, String host);
}

/*
 * Concrete secret-protected kernel link that adds nothing; both constructors forward the secret
 * and optional port range to the parent.
 */
package com.daltetra.dip.io;

import java.io.IOException;

public class BasicKernelLink extends SecretProtectedKernelLink {
    public BasicKernelLink(String secret, PortRangeParams portRangeParams) throws IOException {
        super(secret, portRangeParams);
    }

    public BasicKernelLink(String secret) throws IOException {
        super(secret);
    }

}

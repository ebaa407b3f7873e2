// Stand-in for the plug-in's key decoder, which this project does not hold. It decodes nothing and
// holds no key or cipher: decrypt always throws, so getDecryptedPublicKey logs why and returns null.
package com.obtefen.unitybuildoptionsreader;

public final class Security {
    public String decrypt(String base64EncryptedPublicKey) {
        throw new UnsupportedOperationException("Security is a stand-in: the key decoder is not part of this build");
    }
}

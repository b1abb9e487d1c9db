package com.norlano.lw.xmastree.crypto;

/**
 * The cipher of the wallpaper's shader sources. Its key is withheld from this source tree, so it
 * decodes nothing: see README.
 */
public class StringCipher {

    public StringCipher(byte[] iv, String salt, String password) {
    }

    /**
     * Always throws, whatever text and key are given.
     */
    public String decrypt(String text, String key) throws DecryptException {
        throw new DecryptException("the shader key is withheld");
    }

    /**
     * Always throws too, but unchecked, so callers need not declare it.
     */
    public String encrypt(String text, String key) {
        throw new UnsupportedOperationException("the shader key is withheld");
    }
}

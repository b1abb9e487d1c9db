/*
 * A checked exception that carries only a message, as StringCipher.decrypt throws it.
 */
package com.norlano.lw.xmastree.crypto;

public class DecryptException extends Exception {

    public DecryptException(String message) {
        super(message);
    }
}

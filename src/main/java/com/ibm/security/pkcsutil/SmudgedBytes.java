package com.ibm.security.pkcsutil;

import java.security.SecureRandom;

/**
 * Holds secret bytes obfuscated in memory: the bytes are kept XORed with a random mask
 * held beside them, so the clear value never sits in this object.
 */
public final class SmudgedBytes
{
    /** The secret XORed with the mask. */
    private final byte[] smudged;

    /** The random mask. */
    private final byte[] mask;

    /**
     * Stores a secret.
     *
     * @param clear The secret; it is copied, not kept.
     */
    public SmudgedBytes(byte[] clear)
    {
        mask = new byte[clear.length];
        new SecureRandom().nextBytes(mask);
        smudged = new byte[clear.length];
        for (int i = 0; i < clear.length; i++)
        {
            smudged[i] = (byte) (clear[i] ^ mask[i]);
        }
    }

    /**
     * Returns the secret.
     *
     * @return A fresh copy of the secret in clear.
     */
    public byte[] getClearText()
    {
        byte[] clear = new byte[smudged.length];
        for (int i = 0; i < clear.length; i++)
        {
            clear[i] = (byte) (smudged[i] ^ mask[i]);
        }
        return clear;
    }
}

package com.ibm.security.pkcsutil;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

/**
 * Holds secret characters obfuscated in memory: the characters are kept XORed with a
 * random mask held beside them, so the clear value never sits in this object.
 */
public final class SmudgedChars
{
    /** The secret XORed with the mask. */
    private final char[] smudged;

    /** The random mask. */
    private final char[] mask;

    /**
     * Stores a secret.
     *
     * @param clear The secret; it is copied, not kept.
     * @param provider The provider whose SecureRandom makes the mask, or null for the
     * default; a provider that is not installed or has no SecureRandom gives the default.
     */
    public SmudgedChars(char[] clear, String provider)
    {
        SecureRandom random = randomOf(provider);
        mask = new char[clear.length];
        smudged = new char[clear.length];
        for (int i = 0; i < clear.length; i++)
        {
            mask[i] = (char) random.nextInt(0x10000);
            smudged[i] = (char) (clear[i] ^ mask[i]);
        }
    }

    /**
     * Returns the secret.
     *
     * @return A fresh copy of the secret in clear.
     */
    public char[] getClearText()
    {
        char[] clear = new char[smudged.length];
        for (int i = 0; i < clear.length; i++)
        {
            clear[i] = (char) (smudged[i] ^ mask[i]);
        }
        return clear;
    }

    /** Returns a SecureRandom of the named provider, or the default one. */
    private static SecureRandom randomOf(String provider)
    {
        Provider p = (provider == null) ? null : Security.getProvider(provider);
        if (p != null)
        {
            for (Provider.Service s : p.getServices())
            {
                if (s.getType().equals("SecureRandom"))
                {
                    try
                    {
                        return SecureRandom.getInstance(s.getAlgorithm(), provider);
                    }
                    catch (GeneralSecurityException e)
                    {
                        break;
                    }
                }
            }
        }
        return new SecureRandom();
    }
}

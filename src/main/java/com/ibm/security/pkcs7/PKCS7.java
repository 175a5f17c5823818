package com.ibm.security.pkcs7;

import com.ibm.security.x509.AlgorithmId;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Helpers for the JCA names of combined digest and signature algorithms, such as
 * "SHA256withRSA".
 */
public final class PKCS7
{
    private PKCS7()
    {
    }

    /**
     * Returns the digest part of a combined algorithm name: "SHA256" for "SHA256withRSA".
     *
     * @param digestSigAlg The combined algorithm name.
     *
     * @return The digest algorithm name.
     *
     * @exception NoSuchAlgorithmException If the name holds no known digest algorithm.
     */
    public static String getDigestAlgorithm(String digestSigAlg)
        throws NoSuchAlgorithmException
    {
        int index = digestSigAlg == null ? -1 : withIndex(digestSigAlg);
        if (index <= 0)
            throw new NoSuchAlgorithmException("No digest algorithm in " + digestSigAlg);
        // An unknown digest fails here rather than later when it is used; a known one comes
        // back in its usual spelling.
        return AlgorithmId.get(digestSigAlg.substring(0, index)).getName();
    }

    /**
     * Returns the combined algorithm name of a digest and a signature algorithm: "SHA1withRSA"
     * for "SHA1" and "RSA". A signature algorithm that is already combined comes back as it is.
     *
     * @param digestName The digest algorithm name, or <code>null</code> when sigAlg is combined.
     * @param sigAlg The signature algorithm name.
     *
     * @return The combined algorithm name.
     *
     * @exception NoSuchAlgorithmException If sigAlg is not combined and no digest is given.
     */
    public static String getDigestSignatureAlgorithm(String digestName, String sigAlg)
        throws NoSuchAlgorithmException
    {
        if (sigAlg == null)
            throw new NoSuchAlgorithmException("No signature algorithm");
        if (withIndex(sigAlg) > 0)
            return sigAlg;
        if (digestName == null)
            throw new NoSuchAlgorithmException("No digest algorithm for " + sigAlg);
        return digestName + "with" + sigAlg;
    }

    /**
     * Returns the combined algorithm name of a digest and a signature algorithm identifier.
     *
     * @param digest The digest algorithm, or <code>null</code> when sig is combined.
     * @param sig The signature algorithm.
     *
     * @return The combined algorithm name.
     *
     * @exception NoSuchAlgorithmException If sig is not combined and no digest is given.
     */
    public static String getDigestSignatureAlgorithm(AlgorithmId digest, AlgorithmId sig)
        throws NoSuchAlgorithmException
    {
        return getDigestSignatureAlgorithm(digest == null ? null : digest.getName(),
                                           sig == null ? null : sig.getName());
    }

    private static int withIndex(String name)
    {
        return name.toUpperCase(Locale.ROOT).indexOf("WITH");
    }
}

package com.ibm.security.smime;

import java.security.NoSuchAlgorithmException;

/**
 * Maps the encryption-type codes that SMIMESender.encrypt(int) and SMIMEMimeMessage.encrypt(Object,
 * int) take to a content-encryption algorithm name, as AlgorithmId.get and EnvelopedData accept it,
 * and to its key size in bits.
 */
public final class SMIME
{
    /**
     * Algorithm names, indexed by code - 1.
     */
    private static final String[] ALGORITHMS = { "DESede", "AES_128", "AES_256" };

    /**
     * Key sizes in bits, indexed by code - 1.
     */
    private static final int[] KEY_SIZES = { 168, 128, 256 };

    private SMIME()
    {
    }

    /**
     * Returns the content-encryption algorithm for an encryption-type code: 1 is "DESede"
     * (des-ede3-cbc), 2 is "AES_128" (aes128-CBC), 3 is "AES_256" (aes256-CBC).
     *
     * @param code the encryption-type code, 1 to 3.
     * @return the algorithm name.
     * @exception NoSuchAlgorithmException if the code is not one of those.
     */
    public static String getEncryptionAlgorithm(int code) throws NoSuchAlgorithmException
    {
        return ALGORITHMS[index(code)];
    }

    /**
     * Returns the key size in bits for an encryption-type code: 1 gives 168 (DESede), 2 gives 128
     * (AES_128), 3 gives 256 (AES_256).
     *
     * @param code the encryption-type code, 1 to 3.
     * @return the key size in bits.
     * @exception NoSuchAlgorithmException if the code is not one of those.
     */
    public static int getEncryptionKeySize(int code) throws NoSuchAlgorithmException
    {
        return KEY_SIZES[index(code)];
    }

    private static int index(int code) throws NoSuchAlgorithmException
    {
        if (code < 1 || code > ALGORITHMS.length)
        {
            throw new NoSuchAlgorithmException("Unknown encryption type " + code
                + "; known are 1 (DESede), 2 (AES_128) and 3 (AES_256).");
        }
        return code - 1;
    }
}

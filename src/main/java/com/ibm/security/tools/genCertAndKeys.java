package com.ibm.security.tools;

import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.RSAPrivateCrtKeySpec;

/**************************************************************
	genCertAndKeys ************************
********************************************************************************
This class is really just a command line utility for generating a certificate and 
key pair.

*/

public class genCertAndKeys {

    public static void main(String[] args)
		     throws Throwable {

	CertAndKeyGen keypair = null;
	String certAndKeyFile = null, 
	       ekfile = null, 
	       dkfile = null;
	int bits = 1024;
	
        // Exactly one argument is expected. It is the prefix for the .cer, .pri and .pub output
        // files, which are overwritten if present.
        if (args.length != 1) {
            System.out.println("Usage: genCertAndKeys <file_prefix>");
            System.exit(1); // abort if correct input args not present
        }else {
            String fileName = args[0];
            certAndKeyFile  = fileName + ".cer";
            ekfile = fileName + ".pri";
            dkfile = fileName + ".pub";
        }

        System.out.println("Creating a key pair and certificate.");
        // The certificate and the public key written below both come from this generator.
        keypair = new CertAndKeyGen("RSA", "MD5withRSA");

        keypair.generate(512);
        Certificate creatorCert = keypair.getSelfCertificate(new X500Name("Java User","JavaSec","IBM","US"),
								 (long)36000);
        Key publicKey = keypair.getPublicKey();
        Key privateKey = null;
        SecureRandom random = new SecureRandom();
        // bits/2 gives 512-bit probable primes with certainty 10, so the chance that either is
        // composite is at most 2^-10.
        BigInteger p = new BigInteger(bits/2, 10, random);
        BigInteger q = new BigInteger(bits/2, 10, random);
        p.multiply(q);

        BigInteger publicExponent = new BigInteger("65537");
        BigInteger one = new BigInteger("1");
        // (p-1) * (q-1)
        BigInteger pqm1 = (p.subtract(one)).multiply(q.subtract(one));
        // the inverse is computed but its result is not used
        publicExponent.modInverse(pqm1);

        // create a new private key generator
        KeyFactory fact = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(BigInteger.ZERO, // modulus
                                                             BigInteger.ZERO, // public exponent
                                                             publicExponent,
                                                             p, q, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);

        privateKey = fact.generatePrivate(spec);

        // cer
        System.out.println("Writing certificate to " + certAndKeyFile);
        FileOutputStream fosCer = new FileOutputStream(certAndKeyFile);
        fosCer.write(creatorCert.getEncoded());
        fosCer.close();

        // private key
        System.out.println("Writing private key to " + ekfile);
        FileOutputStream fosKey = new FileOutputStream(ekfile);
        fosKey.write(privateKey.getEncoded());
        fosKey.close();

        // public key
        System.out.println("Writing public key to " + dkfile);
        FileOutputStream fosDecKey = new FileOutputStream(dkfile);
        fosDecKey.write(publicKey.getEncoded());
        fosDecKey.close();
    }   // end main(String[] args)

}  // end class genCertAndKeys

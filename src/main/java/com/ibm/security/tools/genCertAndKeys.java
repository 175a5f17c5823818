package com.ibm.security.tools;

import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;

import java.io.FileOutputStream;
import java.security.Key;
import java.security.cert.Certificate;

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
	       privateKeyFile = null, 
	       publicKeyFile = null;
	
        // Exactly one argument is expected. It is the prefix for the .cer, .pri and .pub output
        // files, which are overwritten if present.
        if (args.length != 1) {
            System.out.println("Usage: genCertAndKeys <file_prefix>");
            System.exit(1); // abort if correct input args not present
        }else {
            String fileName = args[0];
            certAndKeyFile  = fileName + ".cer";
            privateKeyFile = fileName + ".pri";
            publicKeyFile = fileName + ".pub";
        }

        System.out.println("Creating a key pair and certificate.");
        // The certificate and both keys written below come from this generator.
        keypair = new CertAndKeyGen("RSA", "SHA256withRSA");

        keypair.generate(2048);
        Certificate creatorCert = keypair.getSelfCertificate(new X500Name("Java User","JavaSec","IBM","US"),
								 36000);
        Key publicKey = keypair.getPublicKey();
        Key privateKey = keypair.getPrivateKey();

        // cer
        System.out.println("Writing certificate to " + certAndKeyFile);
        FileOutputStream fosCer = new FileOutputStream(certAndKeyFile);
        fosCer.write(creatorCert.getEncoded());
        fosCer.close();

        // private key
        System.out.println("Writing private key to " + privateKeyFile);
        FileOutputStream fosKey = new FileOutputStream(privateKeyFile);
        fosKey.write(privateKey.getEncoded());
        fosKey.close();

        // public key
        System.out.println("Writing public key to " + publicKeyFile);
        FileOutputStream fosPubKey = new FileOutputStream(publicKeyFile);
        fosPubKey.write(publicKey.getEncoded());
        fosPubKey.close();
    }   // end main(String[] args)

}  // end class genCertAndKeys

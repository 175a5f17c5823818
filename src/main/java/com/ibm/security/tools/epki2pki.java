package com.ibm.security.tools;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.FileInputStream;

/**************************************************************
	epki2pki ****************
********************************************************************************
* This class is really just a command line utility for decrypting an EncryptedPrivateKeyInfo
 read from a file into a PrivateKeyInfo and writing that to another file.
*/
public class epki2pki {

    public static void main(String[] args) {
        
        // arglen sanity check 
        if(args.length < 3) {
            System.out.println("Usage: epki2pki <src_key_file> <passwd> <outfile>");
            System.out.println("  where <key_file> contains the DER-encoding of an EncryptedPrivateKeyInfo ");
            System.out.println("        <passwd> is the password the key is encrypted with");
            System.out.println("        <outfile> is the file to write the PrivateKeyInfo to");
            System.exit(1); // abort if correct input args not present
        }   // end if incorrect args

            // The password is taken from the command line as given.
            char[] pw = args[1].toCharArray();
            PrivateKeyInfo pki = null;
            FileInputStream fis = null;
            FileInputStream fisParse = null;
            CharacterEncoder encoder = null;
            byte[] b = null;
            byte[] privBytes = null;
            EncryptedPrivateKeyInfo epki = null;
            
            try {
                System.out.println("Creating an EncryptedPrivateKeyInfo from EPKI encoding in  " + args[0]);
                // create an EncryptedPrivateKeyInfo from the EPKI binary file
                fis = new FileInputStream(args[0]);
                   // a second stream over the same file, read for parsing
                   fisParse = new FileInputStream(args[0]);
                   encoder = new HexDumpEncoder();

                    // This first read is used only for the hex dump. The bytes actually parsed
                    // come from the second stream over the same file.
                    b = new byte[fis.available()];
                    fis.read(b, 0, b.length);
                   fis.close();
                 System.out.println("EncryptedPrivateKey:");
                 System.out.println(encoder.encodeBuffer(b));

               b = new byte[fisParse.available()];
               fisParse.read(b);
               
               // The bytes must hold a DER-encoded EncryptedPrivateKeyInfo, as the usage text
               // says.
               epki = new EncryptedPrivateKeyInfo(b);
                
               // get the PrivateKeyInfo
               System.out.println("Decrypting the EncryptedPrivateKeyInfo into a PrivateKeyInfo");
               privBytes = epki.decrypt(pw);
        
               // create the PrivateKeyInfo object
               System.out.println("Creating a new PrivateKeyInfo object");
               pki = new PrivateKeyInfo(privBytes);
               
               System.out.println("The PrivateKeyInfo: ");
               System.out.println(pki.toString());

                fisParse.close();

               System.out.println("Writing the PrivateKeyInfo to file " +args[2]);
               pki.write(args[2], false);
               
            }catch(Exception e) {
                System.out.println("ERROR: " + e.toString());
                e.printStackTrace();
                System.exit(1); // a failed decryption or write ends with an error status
            }
    } // end main(String[] args)
}

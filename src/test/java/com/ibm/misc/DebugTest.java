/*
 * Checks that the trace switch, the system property Debug.PROPERTY, makes library calls print
 * entry and exit lines to System.err only when it is set to "ibmpkcs". Each trace sets the
 * property, then loads the library classes again in a new class loader and runs the call there
 * with System.err captured. Both the property and System.err are restored afterwards.
 */
package com.ibm.misc;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs9.ContentType;
import com.ibm.security.smime.SMIMETestKeys;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.Certificate;
import org.junit.jupiter.api.Test;

class DebugTest
{
  /** Calls made through the classes of the freshly loaded library. */
  private interface Call
  {
    void run(ClassLoader loader) throws Exception;
  }

  /**
   * Loaded and initialized through the given loader, so the test's own copy of ContentType is not
   * used.
   */
  private static final Call CONTENT_TYPE = loader ->
    Class.forName(ContentType.class.getName(), true, loader).getConstructor(String.class).newInstance("1.2.3.4");

  /**
   * Loads the library afresh with the switch set as given, makes the call and returns what it
   * printed to System.err.
   */
  private static String traceOf(String setting, Call call) throws Exception
  {
    URL classes = ContentType.class.getProtectionDomain().getCodeSource().getLocation();
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    if (setting == null)
      System.clearProperty(Debug.PROPERTY);
    else
      System.setProperty(Debug.PROPERTY, setting);
    // With a null parent the loader does not delegate to the class path, so it defines its own
    // copies of the library classes, loaded after the property was set.
    try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null))
    {
      System.setErr(new PrintStream(captured, true));
      call.run(loader);
    }
    finally
    {
      // Restored in finally so a failing call does not leave System.err captured or the switch on
      // for later tests.
      System.setErr(err);
      System.clearProperty(Debug.PROPERTY);
    }
    return captured.toString();
  }

  @Test
  void tracedCallPrintsEntryAndExitOnlyWhenSwitchedOn() throws Exception
  {
    String on = traceOf("ibmpkcs", CONTENT_TYPE);
    assertTrue(on.contains("com.ibm.security.pkcs9.ContentType.ContentType entry: 1.2.3.4"), on);
    assertTrue(on.contains("com.ibm.security.pkcs9.ContentType.ContentType exit"), on);
    // Exactly two lines: the constructor's entry with its argument, and its exit.
    assertEquals(2, on.lines().count(), on);
    assertEquals("", traceOf(null, CONTENT_TYPE));
    assertEquals("", traceOf("otherComponent", CONTENT_TYPE));

    // SMIMESender.encrypt(int) traces its result and returns the same enveloped message.
    Certificate cert = SMIMETestKeys.alice().cert;
    // A one-element array lets the lambda hand its result out, since captured locals must be
    // effectively final.
    byte[][] message = new byte[1][];
    String encrypt = traceOf("ibmpkcs", loader -> {
      Class<?> sender = Class.forName("com.ibm.security.smime.SMIMESender", true, loader);
      Object s = sender.getConstructor().newInstance();
      sender.getMethod("setMessageWithHeader", String.class).invoke(s, "Content-Type: text/plain\r\n\r\nSecret");
      // Certificate is a JDK class and is shared by both loaders, so the test's certificate can be
      // passed to the freshly loaded sender.
      sender.getMethod("setRecipientCertificate", Certificate[].class).invoke(s, (Object) new Certificate[] { cert });
      message[0] = (byte[]) sender.getMethod("encrypt", int.class).invoke(s, 3);
    });
    // ISO_8859_1 maps each byte to one character, so the header text can be searched in any bytes.
    assertTrue(new String(message[0], ISO_8859_1).contains("smime-type=enveloped-data"));
    assertTrue(encrypt.contains("com.ibm.security.smime.SMIMESender.encrypt exit"), encrypt);
  }
}

package com.ibm.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.pkcs9.ContentType;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.jupiter.api.Test;

class DebugTest
{
  /**
   * Loads the library afresh with the switch set as given, makes one traced call and returns
   * what it printed to System.err.
   */
  private static String traceOf(String setting) throws Exception
  {
    URL classes = ContentType.class.getProtectionDomain().getCodeSource().getLocation();
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    if (setting == null)
      System.clearProperty(Debug.PROPERTY);
    else
      System.setProperty(Debug.PROPERTY, setting);
    try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null))
    {
      System.setErr(new PrintStream(captured, true));
      Class.forName(ContentType.class.getName(), true, loader).getConstructor(String.class).newInstance("1.2.3.4");
    }
    finally
    {
      System.setErr(err);
      System.clearProperty(Debug.PROPERTY);
    }
    return captured.toString();
  }

  @Test
  void tracedCallPrintsEntryAndExitOnlyWhenSwitchedOn() throws Exception
  {
    String on = traceOf("ibmpkcs");
    assertTrue(on.contains("com.ibm.security.pkcs9.ContentType.ContentType entry: 1.2.3.4"), on);
    assertTrue(on.contains("com.ibm.security.pkcs9.ContentType.ContentType exit"), on);
    assertEquals(2, on.lines().count(), on);
    assertEquals("", traceOf(null));
    assertEquals("", traceOf("otherComponent"));
  }
}

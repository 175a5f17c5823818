package com.ibm.security.x509;

/**
 * Thrown when a GeneralNames value is not what was asked for: not a SEQUENCE of names, or
 * holding no name of the requested kind.
 */
public class GeneralNamesException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with a message.
   *
   * @param message the detail message.
   */
  public GeneralNamesException(String message)
  {
    super(message);
  }
}

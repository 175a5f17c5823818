package com.ibm.misc;

/**
 * Tracing for a component. Tracing is on for the components that the system property
 * <code>com.ibm.security.debug</code> names (comma separated, or "all"); each call then prints
 * one line to System.err. The property is read when a class first asks for its tracer.
 */
public class Debug
{
  /** The system property that switches tracing on. */
  public static final String PROPERTY = "com.ibm.security.debug";

  private final String component;

  private Debug(String component)
  {
    this.component = component;
  }

  /**
   * Returns the tracer for a component, or null when tracing is off for it.
   *
   * @param component the component's name, such as "ibmpkcs".
   */
  public static Debug getInstance(String component)
  {
    String names = System.getProperty(PROPERTY);
    if (names == null || component == null)
      return null;
    for (String name : names.split("[,\\s]+"))
    {
      if (name.equalsIgnoreCase(component) || name.equalsIgnoreCase("all"))
        return new Debug(component);
    }
    return null;
  }

  /**
   * Traces the entry to a method.
   */
  public void entry(long mask, String className, String method)
  {
    print(className, method, "entry", "");
  }

  /**
   * Traces the entry to a method with one parameter.
   */
  public void entry(long mask, String className, String method, Object param)
  {
    print(className, method, "entry", describe(param));
  }

  /**
   * Traces the entry to a method with two parameters.
   */
  public void entry(long mask, String className, String method, Object p1, Object p2)
  {
    print(className, method, "entry", describe(p1) + ", " + describe(p2));
  }

  /**
   * Traces the entry to a method with several parameters.
   */
  public void entry(long mask, String className, String method, Object[] params)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; params != null && i < params.length; i++)
      sb.append(i > 0 ? ", " : "").append(describe(params[i]));
    print(className, method, "entry", sb.toString());
  }

  /**
   * Traces the exit from a method.
   */
  public void exit(long mask, String className, String method)
  {
    print(className, method, "exit", "");
  }

  /**
   * Traces the exit from a method with its result.
   */
  public void exit(long mask, String className, String method, Object result)
  {
    print(className, method, "exit", describe(result));
  }

  /**
   * Traces a message.
   */
  public void text(long mask, String className, String method, String message)
  {
    print(className, method, "text", message);
  }

  /**
   * Traces an exception.
   */
  public void exception(long mask, String className, String method, Throwable t)
  {
    print(className, method, "exception", String.valueOf(t));
  }

  private void print(String className, String method, String kind, String detail)
  {
    System.err.println("[" + component + "] " + className + "." + method + " " + kind
        + (detail.isEmpty() ? "" : ": " + detail));
  }

  /**
   * Describes a value in a few words; the contents of arrays, which may be secrets, are not shown.
   */
  private static String describe(Object o)
  {
    if (o == null)
      return "null";
    if (o.getClass().isArray())
      return o.getClass().getComponentType().getSimpleName() + "[" + java.lang.reflect.Array.getLength(o) + "]";
    String s = String.valueOf(o);
    int newline = s.indexOf('\n');
    return newline < 0 ? s : s.substring(0, newline) + " ...";
  }
}

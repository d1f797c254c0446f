/*
 * Trace of the agent: messages and errors with their level, written to standard error.
 */
package dec;

/**
 * Clasa pentru scrierea mesajelor si erorilor.
 */
public class LogTrace {
  private LogTrace() {
    // nu se construieste niciodata
  }

  /**
   * Scrie mesajul cu nivelul lui.
   */
  public static void log(String message, int level) {
    System.err.println(level + ": " + message);
  }

  /**
   * Scrie eroarea cu nivelul si stiva ei.
   */
  public static void logError(int level, Throwable ex) {
    System.err.print(level + ": ");
    ex.printStackTrace(System.err);
  }
}

/*
 * Configuration entries of the agent, read from one properties file. The file is named by the
 * system property dec.config, else config.properties in the working directory; it is loaded once,
 * on first use, and save writes all entries back to the same file.
 */
package dec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Clasa pentru citirea si salvarea fisierului de configurare.
 */
public class Params {
  private static Properties _params = null;
  private static String _fisier = null;

  private Params() {
    // nu se construieste niciodata
  }

  /**
   * Incarca fisierul de configurare, la primul apel.
   */
  private static synchronized Properties params() {
    if (_params == null) {
      _params = new Properties();
      _fisier = System.getProperty("dec.config", "config.properties");
      try (InputStream is = new FileInputStream(_fisier)) {
        _params.load(is);
      } catch (Throwable ex) {
        LogTrace.log("fisier configurare necitit: " + _fisier + ": " + ex.toString(), 2);
      }
    }
    return _params;
  }

  /**
   * Returneaza valoarea parametrului, sau null daca nu e definit.
   */
  public static String getProperty(String nume) {
    return params().getProperty(nume);
  }

  /**
   * Seteaza valoarea parametrului (se scrie in fisier la save).
   */
  public static void setProperty(String nume, String valoare) {
    params().setProperty(nume, valoare);
  }

  /**
   * Salveaza toti parametrii in fisierul de configurare.
   */
  public static synchronized void save() {
    // fisierul se incarca inainte de a fi deschis pt. scriere, altfel _fisier nu e inca stabilit
    Properties params = params();
    try (OutputStream os = new FileOutputStream(_fisier)) {
      params.store(os, null);
    } catch (Throwable ex) {
      LogTrace.logError(2, ex);
    }
  }

  /**
   * Returneaza path-ul canonic al fisierului; path-ul relativ se ia fata de directorul curent.
   */
  public static String getCanonicalPath(String path) {
    File f = new File(path);
    try {
      return f.getCanonicalPath();
    } catch (Throwable ex) {
      return f.getAbsolutePath();
    }
  }
}

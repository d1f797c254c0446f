/*
 * DECConnection against the PostgreSQL stand-in (stubs/start-postgres.sh): write-back of the
 * encrypted password, the connection cache, the address chosen by agent and the connect errors.
 */
package validator;

import static org.junit.Assert.*;

import dec.Params;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class DECConnectionBDTest {
  /**
   * Each entry in these tests is built as user, then password, then this string, all
   * comma-separated: the database address, the URL prefix, the driver class and the driver jar.
   */
  static final String BD = "127.0.0.1:5432/dec,jdbc:postgresql://,org.postgresql.Driver,dist/lib/postgresql.jar";
  static File fisier;

  @BeforeClass
  public static void configurare() throws Exception {
    // Params reads dec.config only on its first load in the JVM, so this redirect to a fresh
    // temporary file works only if no earlier Params call has loaded a configuration.
    fisier = File.createTempFile("dec", ".properties");
    fisier.deleteOnExit();
    System.setProperty("dec.config", fisier.getPath());
  }

  @Test
  public void parolaNecriptataSeSalveazaCriptata() throws Exception {
    // The plain password "dec" should connect and be saved back in encrypted form. Reading the
    // file directly, rather than through Params, proves that the save reached the disk.
    Params.setProperty("necriptat", "dec,dec," + BD);
    assertNotNull(DECConnection._erori, DECConnection.connectDB("necriptat"));
    Properties salvat = new Properties();
    try (FileInputStream is = new FileInputStream(fisier)) {
      salvat.load(is);
    }
    String[] parts = salvat.getProperty("necriptat").split(",");
    assertNotEquals("dec", parts[1]);
    // The whole stored entry must equal the original with only the second field replaced, so user,
    // address, prefix, driver and jar are saved unchanged.
    assertEquals("dec," + parts[1] + "," + BD, salvat.getProperty("necriptat"));
    // The saved encrypted entry is reused under a new name to show that an encrypted password is
    // decrypted when connecting.
    Params.setProperty("criptat", salvat.getProperty("necriptat"));
    assertNotNull(DECConnection._erori, DECConnection.connectDB("criptat"));
  }

  @Test
  public void aceeasiConexiuneSiAdresaDupaAgent() {
    DECConnection.init(1);
    // The entry has two addresses separated by |. The first, on port 1, is expected to refuse
    // connections, so success with agent 1 means the working address was used.
    Params.setProperty("adrese", "dec,dec,127.0.0.1:1/dec|" + BD);
    Connection con = DECConnection.getConnection("adrese");
    assertNotNull(DECConnection._erori, con);
    // A second call for the same entry must return the same cached object, not a new connection.
    assertSame(con, DECConnection.getConnection("adrese"));
    // Puts the agent back to 0 so that later tests in the same JVM do not keep agent 1.
    DECConnection.init(0);
  }

  @Test
  public void parolaGresitaSiAlteIntrari() {
    Params.setProperty("gresit", "dec,gresit," + BD);
    assertNull(DECConnection.connectDB("gresit"));
    // The driver's own exception text is expected after the fixed prefix of the connect error.
    assertTrue(DECConnection.getEroareConectare(),
        DECConnection.getEroareConectare().startsWith("eroare conectare la driver BD: org.postgresql.util.PSQLException"));

    Params.setProperty("connection2", "dec,dec," + BD);
    Params.setProperty("alta", "dec,dec," + BD);
    Connection con2 = DECConnection.getConnection2();
    Connection alta = DECConnection.getConnection("alta");
    assertNotNull(con2);
    assertNotNull(alta);
    // Two entries with identical values still yield distinct connections, so the cache is keyed by
    // entry name and not by connection string.
    assertNotSame(con2, alta);
  }
}

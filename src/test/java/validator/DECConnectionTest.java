/*
 * DECConnection without a database: the password cipher and the entry errors of connectDB.
 */
package validator;

import static org.junit.Assert.*;

import dec.Params;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class DECConnectionTest {
  @BeforeClass
  public static void configurare() throws Exception {
    File f = File.createTempFile("dec", ".properties");
    f.deleteOnExit();
    // Params reads dec.config once; pointing it at an empty temporary file keeps the test from
    // reading or overwriting a real configuration.
    System.setProperty("dec.config", f.getPath());
  }

  @Test
  public void parolaCriptataSeDecripteaza() {
    // The result is {plain, encrypted}. Given a plain password, the second slot holds a new
    // encrypted form that must differ from the input.
    String[] rez = DECConnection.getRealPwd("Agent", "secret");
    assertEquals("secret", rez[0]);
    assertNotEquals("secret", rez[1]);
    // The user is lower-case here, yet the value encrypted for "Agent" still decrypts. The
    // encrypted input comes back unchanged in the second slot.
    String[] dec = DECConnection.getRealPwd("agent", rez[1]);
    assertArrayEquals(new String[] {"secret", rez[1]}, dec);
  }

  @Test
  public void oriceVariantaCriptataSeDecripteaza() {
    // cele 100 de variante (ultimele 2 cifre ale timpului); pt. u31/p31 una incepe cu octet de semn
    Set<String> variante = new HashSet<>();
    // The loop ends only once 100 distinct encrypted strings have appeared, so it relies on
    // repeated calls producing different outputs.
    while (variante.size() < 100) {
      variante.add(DECConnection.getRealPwd("u31", "p31")[1]);
    }
    for (String criptat: variante) {
      // Passing the variant as the assertion message shows which encrypted form failed to decrypt.
      assertEquals(criptat, "p31", DECConnection.getRealPwd("u31", criptat)[0]);
    }
  }

  @Test
  public void userSauParolaNuli() {
    // A blank user counts as null, just like an empty password. The plain slot is then null and
    // the message takes the second slot.
    assertArrayEquals(new String[] {null, "user sau parola nuli"}, DECConnection.getRealPwd(" ", "x"));
    assertArrayEquals(new String[] {null, "user sau parola nuli"}, DECConnection.getRealPwd("u", ""));
  }

  @Test
  public void intrariEronate() {
    assertNull(DECConnection.connectDB("lipsa"));
    assertEquals("conexiune: lipsa nedefinita in fisierul de configurare", DECConnection._erori);

    Params.setProperty("doua", "u,p");
    assertNull(DECConnection.connectDB("doua"));
    // Two comma-separated fields are too few, and the error names the entry in parentheses.
    assertTrue(DECConnection._erori, DECConnection._erori.startsWith("Sir conectare la BD (doua) eronat"));

    Params.setProperty("oracle", "u,p,h:1521/x");
    assertNull(DECConnection.connectDB("oracle"));
    // With only three fields, the expected default driver jar is ./dist/lib/ojdbc6.jar. Building
    // the expected text with getCanonicalPath keeps the check valid from any working directory.
    assertEquals("fisier jar driver BD negasit: " + Params.getCanonicalPath("./dist/lib/ojdbc6.jar"), DECConnection._erori);
  }
}

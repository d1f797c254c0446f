/*
 * getDeclaratie through the call prepared on "connection", against the PostgreSQL stand-in.
 */
package validator;

import static org.junit.Assert.*;

import dec.Params;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

public class DeclaratieTest {
  @Test
  public void declaratiileInOrdineApoiCodEroare() throws Exception {
    File f = File.createTempFile("dec", ".properties");
    f.deleteOnExit();
    System.setProperty("dec.config", f.getPath());
    // getConnection() with no argument is expected to use the entry named "connection".
    Params.setProperty("connection", "dec,dec," + DECConnectionBDTest.BD);
    Connection con = DECConnection.getConnection();
    assertNotNull(DECConnection._erori, con);
    // declaratii pt. agentul 901, necomise: nu raman in BD
    try (PreparedStatement st = con.prepareStatement(
        "insert into dec_serv.declaratii (agent, rez, tip_dec, an, luna, tip_per) values (?, ?, ?, ?, ?, ?)")) {
      // Adds two rows for agent 901, with luna 1 and 2 and results rez1 and rez2.
      for (int i = 1; i <= 2; i++) {
        st.setInt(1, 901);
        st.setString(2, "rez" + i);
        st.setString(3, "D" + i);
        st.setInt(4, 2025);
        st.setInt(5, i);
        st.setString(6, "L");
        st.executeUpdate();
      }
    }
    // Each call returns the next declaration in insertion order, with 0 in the error slot.
    assertArrayEquals(new Object[] {"rez1", 0, "D1", 2025, 1, "L"}, DECConnection.getDeclaratie(901));
    assertArrayEquals(new Object[] {"rez2", 0, "D2", 2025, 2, "L"}, DECConnection.getDeclaratie(901));
    // Once no declaration is left, the error slot holds 1, the text fields are null and the
    // numeric fields are 0.
    assertArrayEquals(new Object[] {null, 1, null, 0, 0, null}, DECConnection.getDeclaratie(901));
    con.rollback();

    DECConnection.closeAll();
    // After closeAll the same call fails inside the driver. The error slot then holds -3 and the
    // first slot holds the exception text.
    Object[] rez = DECConnection.getDeclaratie(901);
    assertEquals(-3, rez[1]);
    assertTrue((String) rez[0], ((String) rez[0]).startsWith("org.postgresql.util.PSQLException"));
  }
}

/*
 * TransferSSH against an SFTP server started in the test (Apache MINA SSHD) on a loopback port.
 */
package validator;

import static org.junit.Assert.*;

import dec.Params;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransferSSHTest {
  static SshServer server;
  static Path radacina;
  static Path fisier;
  static String adresa;

  @BeforeClass
  public static void pornire() throws Exception {
    File config = File.createTempFile("dec", ".properties");
    config.deleteOnExit();
    System.setProperty("dec.config", config.getPath());
    radacina = Files.createTempDirectory("sftp");
    // The file is written beside the SFTP root, not inside it; for a root /tmp/sftp1 it becomes
    // /tmp/sftp1.txt. Only uploads therefore appear under the root.
    fisier = Files.write(radacina.resolveSibling(radacina.getFileName() + ".txt"), "declaratie".getBytes());
    server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 0 makes the server take a free port, which is read back later with getPort.
    server.setPort(0);
    // A host key is generated when the server starts. Its public half is placed in the entry so
    // the client accepts this server.
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((user, pwd, sesiune) -> user.equals("dec") && pwd.equals("secret"));
    server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    // SFTP paths resolve under the root, so the remote name "a.txt" lands at radacina/a.txt.
    server.setFileSystemFactory(new VirtualFileSystemFactory(radacina));
    server.start();
    // The entry tail is host:port, then | and the server's public key in OpenSSH text form. The
    // test entries prefix user and password, making four |-separated parts.
    adresa = "127.0.0.1:" + server.getPort() + "|"
        + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
  }

  @AfterClass
  public static void oprire() throws Exception {
    server.stop();
  }

  @Test
  public void transferParolaSalvataSiReconectare() throws Exception {
    Params.setProperty("ssh", "dec|secret|" + adresa);
    // A null result means success. Comparing bytes proves the whole file arrived under the remote
    // name.
    assertNull(TransferSSH.putGivenSSH("ssh", fisier.toString(), "a.txt"));
    assertArrayEquals(Files.readAllBytes(fisier), Files.readAllBytes(radacina.resolve("a.txt")));

    String intrare = Params.getProperty("ssh");
    // After a plain-password connect, the entry keeps its user but its password field is replaced.
    // The new value must also be present in the saved configuration file.
    assertEquals("dec|", intrare.substring(0, 4));
    assertNotEquals("secret", intrare.split("\\|")[1]);
    assertTrue(new String(Files.readAllBytes(new File(System.getProperty("dec.config")).toPath())).contains(intrare.split("\\|")[1]));
    Params.setProperty("ssh2", intrare);
    // The rewritten entry, copied under another name, must authenticate with its encrypted
    // password.
    assertNull(TransferSSH.putGivenSSH("ssh2", fisier.toString(), "b.txt"));

    TransferSSH.closeAllSSH();
    // After closeAllSSH the same entry must connect again and upload, so closed sessions are
    // reopened on demand.
    assertNull(TransferSSH.putGivenSSH("ssh", fisier.toString(), "c.txt"));
    assertTrue(Files.exists(radacina.resolve("c.txt")));
  }

  @Test
  public void erori() {
    // This key differs from the server's generated one. JSch must reject the host, and the error
    // must name the entry.
    Params.setProperty("alta_cheie", "dec|secret|127.0.0.1:" + server.getPort()
        + "|ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIOMqqnkVzrm0SdG6UOoqKLsabgH5C9okWi0dh2l9GKJl");
    String err = TransferSSH.putGivenSSH("alta_cheie", fisier.toString(), "d.txt");
    assertTrue(err, err.startsWith("eroare initiere conexiune ssh: alta_cheie: com.jcraft.jsch.JSchUnknownHostKeyException"));
    // nimic memorat: cu cheia corecta se conecteaza
    Params.setProperty("alta_cheie", "dec|secret|" + adresa);
    // After a failed attempt, the same entry name with the right key connects, so the failure left
    // nothing stored for it.
    assertNull(TransferSSH.putGivenSSH("alta_cheie", fisier.toString(), "d.txt"));
    assertEquals("eroare conexiune ssh inexistenta: lipsa", TransferSSH.putGivenSSH("lipsa", fisier.toString(), "d.txt"));
    Params.setProperty("trei", "dec|secret|127.0.0.1");
    // Three parts, with the port and key missing, are rejected before any connection attempt.
    assertEquals("eroare format conexiune ssh, necesita exact 4 constituenti: trei", TransferSSH.putGivenSSH("trei", fisier.toString(), "d.txt"));
    Params.setProperty("port", "dec|secret|127.0.0.1:x|ssh-rsa AAAA");
    // A non-numeric port is reported by name before the key is checked.
    assertEquals("eroare format conexiune ssh, port nenumeric: port", TransferSSH.putGivenSSH("port", fisier.toString(), "d.txt"));
  }
}

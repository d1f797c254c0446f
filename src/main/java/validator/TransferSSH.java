/*
 * Opens password-authenticated SFTP connections through JSch from named configuration entries and
 * caches them by name for reuse. getConexiuneSsh parses an entry of the form
 * user|password|host[:port]|host key, resolves the password with DECConnection.getRealPwd, loads
 * the configured key as the only known-hosts line, and writes the entry back with the encrypted
 * password when it was plaintext. putGivenSSH uploads a file through the cached connection: putSSH
 * reconnects a dropped session or channel, and putGivenSSH rebuilds the whole connection once when
 * a JSch exception is reported. Failures come back as null or a message, with the text also kept
 * in _erori.
 */
package validator;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import dec.Params;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Clasa pentru administrarea conexiunilor SSH. 
 * Conexiunile sunt mentinute intr-un map, pentru a nu fi reinitializate inutil. 
 */
public class TransferSSH {
  /**
   * An entry is added only after both session and channel connect, and putGivenSSH removes it
   * before retrying.
   */
  private static Map<String, TransferSSH> _conexiuniSSH = new HashMap<>();
  /**
   * Last error text, overwritten on each failure and never cleared.
   */
  public static String _erori;
  private String _nume;
  private String _user;
  private String _pwd;
  private String _IP;
  private int _port;
  private String _knownHosts;
  private JSch _jsch;
  private Session _session = null;
  private ChannelSftp _channel = null;

  private TransferSSH() {
    // nu se construieste niciodata
  }

  /**
   * Returneaza conexiunea SSH, cu setarile din fisierul de configurare.
   * @param nume identificator (nume) configurare ssh 
   * @return obiectul TransferSSH sau null (mesajul eroare este in TransferSSH._erori)
   */
  public static TransferSSH getConexiuneSsh (String nume) {
    String user = null;
    String pwd = null;
    String IP = null;
    int port = 22;
    String knownHosts = null;
    
    TransferSSH conexiuneSSH = _conexiuniSSH.get(nume);
    if (conexiuneSSH != null) {
      return conexiuneSSH;
    }

    String definitie = Params.getProperty(nume);
    if (definitie == null || definitie.trim().equals("")) {
      _erori = "eroare conexiune ssh inexistenta: " + nume;
      return null;
    }
    definitie = definitie.trim();
    // format: user|parola|IP[:port]|cheie publica host
    String [] parts = definitie.split("\\|");
    if (parts.length != 4) {
      _erori = "eroare format conexiune ssh, necesita exact 4 constituenti: " + nume;
      return null;
    }
    user = parts[0];
    pwd = parts[1];
    IP = parts[2];
    int poz = IP.indexOf(":");
    // A port after the first ':' replaces the default 22: "host:2222" gives host "host" and port
    // 2222.
    if (poz >= 0) {
      try {
        port = Integer.parseInt(IP.substring(poz + 1));
        IP = IP.substring(0, poz);
      } catch (Throwable ex) {
        _erori = "eroare format conexiune ssh, port nenumeric: " + nume;
        return null;
      }
    }
    // One known-hosts line made of the host and the configured key field, against which JSch
    // checks the server.
    knownHosts = IP + " " + parts[3];
    // Uses the same user-derived key scheme as database passwords.
    String[] encPwd = DECConnection.getRealPwd(user, pwd);
    if (encPwd[0] == null) {
      _erori = "eroare decriptare parola conexiune SSH: " + nume + ": " + encPwd[1];
      return null;
    }

    try {
      conexiuneSSH = new TransferSSH();
      conexiuneSSH._jsch = new JSch();
      InputStream is = new ByteArrayInputStream(knownHosts.getBytes());
      conexiuneSSH._jsch.setKnownHosts(is);
      conexiuneSSH._session = conexiuneSSH._jsch.getSession(user, IP, port);
      conexiuneSSH._session.setPassword(encPwd[0]);
      // Session and channel are connected before fields are stored and the object cached, so a
      // failed connect leaves nothing in the map.
      conexiuneSSH._session.connect();
      conexiuneSSH._channel = (ChannelSftp) conexiuneSSH._session.openChannel("sftp");
      conexiuneSSH._channel.connect();
      conexiuneSSH._IP = IP;
      conexiuneSSH._knownHosts = knownHosts;
      conexiuneSSH._port = port;
      conexiuneSSH._user = user;
      conexiuneSSH._pwd = encPwd[0];
      conexiuneSSH._nume = nume;

      if (pwd.equals(encPwd[0])) { // parola a fost necriptata, se salveaza criptata
        // The host and key fields are written back exactly as configured, port included.
        Params.setProperty(nume, parts[0] + "|" + encPwd[1] + "|" + parts[2] + "|" + parts[3]);
        Params.save();
      }
      _conexiuniSSH.put(nume, conexiuneSSH);
      return conexiuneSSH;
    } catch (Throwable ex) {
      if (conexiuneSSH != null) {
        conexiuneSSH.closeSsh(); // sesiunea conectata nu ramane deschisa
      }
      _erori =  "eroare initiere conexiune ssh: " + nume + ": " + ex.toString();
      return null;
    }
  }
  
  /**
   * Trimite fisierul prin conexiune SSH.
   * @param nume identificator (nume conectare ssh) 
   * @param sursa path fisier in sistem
   * @param dest path destinatie de pe serverul remote
   * @return null, sau mesajul eroare
   */
  public static String putGivenSSH (String nume, String sursa, String dest) {
    TransferSSH ssh = null;
    boolean reluat = false;        
    String err;
    
    // Runs at most twice: a first error mentioning JSchException closes and drops the cached
    // connection so the next pass builds a new one, and reluat ends the loop after that retry.
    while (true) {
      ssh = TransferSSH.getConexiuneSsh(nume);
      if (ssh == null) {
        return TransferSSH._erori;
      }
      err = ssh.putSSH (sursa, dest);         
      if (reluat || err == null || err.indexOf ("com.jcraft.jsch.JSchException") < 0) {
        break; // daca e o eroare SSH reia transferul, o data (daca nu exista JSchException, iese direct)
      }
      reluat = true;
      ssh.closeSsh();
      _conexiuniSSH.remove(nume);
    }
    return err;
  }
  
  /**
   * Inchide toate conexiunile SSH.
   */
  public static void closeAllSSH() {
    for (Map.Entry<String, TransferSSH> ssh: _conexiuniSSH.entrySet()) {
      ssh.getValue().closeSsh();
    }    
  }
 
  /**
   * Trimite fisierul prin conexiune SSH.
   * @param sursa
   * @param dest
   * @return null, sau mesajul de eroare
   */
  public String putSSH (String sursa, String dest) {
    try {
      // A dropped session is reconnected with a new channel; if only the channel dropped, a new
      // channel is opened on the live session.
      if (!_session.isConnected()) {
        _session.connect();
        _channel = (ChannelSftp) _session.openChannel("sftp");
        _channel.connect();
      } else if (!_channel.isConnected()) {
        // sesiunea e conectata, dar canalul nu
        _channel = (ChannelSftp) _session.openChannel("sftp");
        _channel.connect();
      }
      // Uploads the local file at sursa to the remote path dest.
      _channel.put(sursa, dest);
      return null;
    } catch (Throwable ex) {
      _erori = "eroare transfer document prin conexiune ssh: " + _nume + ": " + ex.toString();
      return _erori;
    }
  }

  /**
   * Inchide conexiunea SSH.
   */
  public void closeSsh() {
    try {
      _channel.disconnect();
      _session.disconnect();
    } catch (Throwable ex) {
      // If the channel disconnect throws, the session is still disconnected here, and nothing
      // reaches the caller.
      try {
        _session.disconnect();
      } catch (Throwable ex1) {
        // exceptia nu se arunca
      }
    }
  }
}

/*
 * Opens and caches JDBC connections described by named configuration entries, loading each driver
 * class from a jar through its own class loader and caching drivers by class and jar path.
 * connectDB parses the entry, resolves the password through getRealPwd, picks one of several
 * database addresses by agent number, and, when the password was plaintext, writes the entry back
 * with the encrypted form after a successful connect. Opening the entry named "connection" also
 * prepares the call that getDeclaratie executes, so that connection must be opened first. Failures
 * are reported as null results, with the message left in the shared static _erori.
 */
package validator;

import dec.LogTrace;
import dec.Params;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clasa pentru administrarea conexiunilor la BD prin drivere JDBC incarcate din jar;
 * conectarea se defineste in fisierul de configurare; connectDB(numeConexiune) face conectarea; la
 * reconectare (apel connectDB cu acelasi numeConexiune) se foloseste implicit conexiunea precedenta.
 */
public class DECConnection {
  /**
   * Prepared only when connectDB opens the entry named "connection"; getDeclaratie reuses it on
   * every call.
   */
  private static CallableStatement cstmtDeclaratie;
  
  /**
   * Created once by getRealPwd and then reused; each call re-initialises it with a key built from
   * that call's user before using it.
   */
  private static Cipher _cipher = null;
  /**
   * Last error text; connectDB, OdbcDriver.getDriver and OdbcDriver.getConnection overwrite it,
   * and the two OdbcDriver methods clear it to null on entry.
   */
  public static String _erori;
  /**
   * Copied from _erori only when the driver returns no connection; other failure paths leave it
   * unchanged.
   */
  public static String _eroriUltimaConectare;
  /**
   * Raised by terminareAgentLaFinalDeclaratie; this class never clears it.
   */
  public static boolean _terminareAgent;
  public static int _agentId;
  /**
   * Open connections keyed by configuration entry name; a later connectDB with the same name
   * returns the cached object as it is.
   */
  private static Map<String, Connection> _conexiuniBD = new TreeMap<>();
  /**
   * Loaded drivers keyed by driverClass + "|" + jar path, so entries naming the same driver and
   * jar share one loaded instance.
   */
  private static Map <String, OdbcDriver> _drivereOdbc = new TreeMap<>();

  private DECConnection() {
     // nu se construieste niciodata
  }

  /**
   * Se retine numarul agentului curent; folosit la alegerea adresei BD cand sunt definite mai multe.
   */
  static void init (int agentId) {
    // Selects which '|'-separated address connectDB uses; left at the default 0, the first address
    // is chosen.
    _agentId = agentId;
  }
  
  /**
   * Se conecteaza la BD, daca parola este necriptata se salveaza in format criptat.
   * @param numeConexiune identificator; la reconectare (apel cu acelasi parametru) se foloseste implicit conexiunea precedenta  
   * @return obiectul Connection sau null (mesajul eroare este in DECConnection._erori)
   */
  public static Connection connectDB (String numeConexiune) {
    String[] parts = null;
    String user = null;
    String pwd = null;
    String text = null;
    Connection con = null;
    String[] encPwd = null;
    String driverClass = null;
    String prefix = null;
    String jar = null;
    String cheie = null;
    
    OdbcDriver odbcDriver = null;
    // conexiune deja deschisa
    con = _conexiuniBD.get (numeConexiune);
    // The cache is checked before the configuration is read, so edits to an entry do not affect a
    // name already opened.
    if (con != null) {
      return con;
    }
    
    // cauta in fisierul de configurare 
    text = Params.getProperty (numeConexiune);
    // A missing or empty entry is logged at level 2 and yields null.
    if (text == null || text.equals("")) {
      _erori = "conexiune: " + numeConexiune + " nedefinita in fisierul de configurare";
      LogTrace.log (_erori, 2);
      return null;
    }
    try {
      // The limit of 6 keeps any extra commas inside the sixth component; the layout is
      // user,password,addresses[,prefix[,driverClass[,jar]]], so "u,p,h1|h2" gives three parts and
      // all defaults.
      parts = text.split(",", 6);
      if (parts.length < 3 || parts.length > 6) {
        _erori = "Sir conectare la BD (" + numeConexiune + ") eronat (conexiunea se defineste prin 3, 4, 5 sau 6 componente, separate prin ',') in fisier configurare: '" + text;
        LogTrace.log (_erori, 2);
        return null;
      }
      user = parts[0];
      pwd = parts[1];
      // [0] is the plaintext to connect with and [1] the encrypted form; [0] is null for a blank
      // user or password or a cipher failure.
      encPwd = getRealPwd (user, pwd);
      if (encPwd[0] == null) {
        _erori = "eroare decriptare parola pt. conectare la BD: " + numeConexiune;
        LogTrace.log (_erori, 2);
        return null;
      }

      // componente optionale: prefix URL, clasa driver, jar driver
      // default pentru JDBC/ORACLE
      driverClass = "oracle.jdbc.OracleDriver";
      prefix = "jdbc:oracle:thin:@";
      jar = "./dist/lib/ojdbc6.jar";
      if (parts.length > 3) { // sunt specificate prefix/driver/jar
        // Blank components keep their defaults, so an entry like "u,p,h,,,lib/x.jar" changes only
        // the jar.
        if (parts[3].trim().length () != 0) {
          prefix = parts[3].trim(); // prefix
        }
        if (parts.length > 4 && parts[4].trim().length () != 0) { //jdbc
          driverClass = parts[4].trim(); // nume driver
        }
        if (parts.length == 6 && parts[5].trim().length () != 0) { // exista path_driver
          jar = Params.getCanonicalPath (parts[5].trim());
        }
      }
      // The jar path is normalised through Params before it forms part of the driver cache key.
      jar = Params.getCanonicalPath (jar);
      
      // caut driverul in lista incarcate
      cheie = driverClass + "|" + jar;
      odbcDriver = _drivereOdbc.get (cheie);
      if (odbcDriver == null) { // fara acest driver -> incarc driverul
        // On failure getDriver has already logged and set _erori; nothing is cached, so the next
        // call tries loading again.
        odbcDriver = OdbcDriver.getDriver(driverClass, jar);
        if (odbcDriver == null) {
          return  null;
        }
        _drivereOdbc.put (cheie, odbcDriver);
      }
      
      // adresele BD separate prin '|'; se alege dupa numarul agentului
      text = parts[2];
      String[] adrese = text.split("\\|");
      // The address is picked by agent number modulo the address count: with "h1|h2|h3" and agent
      // 4, 4 % 3 = 1 selects "h2"; with a single address every agent uses it.
      text = adrese[_agentId % adrese.length];
      con =  odbcDriver.getConnection(prefix + text, user, encPwd[0]);
      // The connection is not cached here, so a later call with the same name tries again.
      if (con == null) { // exceptia a fost tratata
        _eroriUltimaConectare = _erori;
        return null;
      }
      // Auto-commit is off, so callers must commit or roll back their own work on every cached
      // connection.
      con.setAutoCommit (false);
      // The prepared call has six placeholders, matching the six registrations in getDeclaratie.
      if (numeConexiune != null && numeConexiune.equals("connection")) { // declaratiile
        cstmtDeclaratie = con.prepareCall("{? = call dec_serv.get_declaratie(?, ?, ?, ?, ?)}");
      }
      _conexiuniBD.put (numeConexiune, con);
    } catch (Throwable ex) {
      // Any Throwable while parsing, loading or connecting is logged and turned into a null result
      // with _erori set.
      LogTrace.logError (2, ex);
      _erori = "Eroare conectare la BD: " + ex.toString();
      return null;
    }

    // getRealPwd returns the input unchanged in [0] only when it was plaintext, so equality
    // detects that case.
    if (pwd.equals(encPwd[0])) { // parola a fost necriptata, se salveaza criptata
      // The rewritten entry keeps the optional components only up to the last non-blank one: for
      // "u,p,h,,drv" it becomes "u,E,h,,drv", where E is the encrypted password.
      text = user + "," + encPwd[1] + "," + parts[2];
      if (parts.length > 3) {
        if (parts.length == 6 && parts[5].trim().length() != 0) {
          text += "," + parts[3] + "," + parts[4] + "," + parts[5];
        } else if (parts.length >= 5 && parts[4].trim().length() != 0) {
          text += "," + parts[3] + "," + parts[4];
        } else if (parts.length >= 4 && parts[3].trim().length() != 0) {
          text += "," + parts[3];
        }
      }
      Params.setProperty (numeConexiune, text);
      Params.save();
    }
    return con;
  }

  /**
   * Se inchide conexiunile.
   */
  public static void closeAll() {
    // Close failures are ignored, so one failing connection does not stop the others from being
    // closed.
    for (String key: _conexiuniBD.keySet()) {
      try {
        _conexiuniBD.get (key).close();
      } catch (SQLException ex) {
        // se considera ca BD a fost inchisa
      }
    }
  }

  /**
   * Returneaza datele declaratiei urmatoare.
   *
   * @return Object[]: [rez, err, tip_dec, an, luna, tip_per], unde:
   *         <br>rez - rezultatul intors de procedura sau mesajul exceptiei SQL
   *         <br>err - codul intors de procedura, -3 la exceptie SQL
   *         <br>tip_dec - tipul declaratiei
   *         <br>an, luna - an, luna declaratiei
   *         <br>tip_per - tipul perioadei
   */
  public static Object[] getDeclaratie(int agentId) {
    String rez = null;
    String tip_per = null;
    String tip_dec = null;
    int an = 0, luna = 0, err = 0;
    
    try {
      // Outputs are registered again on each call: 1 result text, 2 error code, 3 declaration
      // type, 4 year, 5 month, 6 period type.
      cstmtDeclaratie.registerOutParameter (1, Types.VARCHAR);
      cstmtDeclaratie.registerOutParameter (2, Types.INTEGER);
      cstmtDeclaratie.registerOutParameter (3, Types.VARCHAR);
      cstmtDeclaratie.registerOutParameter (4, Types.INTEGER);
      cstmtDeclaratie.registerOutParameter (5, Types.INTEGER);
      cstmtDeclaratie.registerOutParameter (6, Types.VARCHAR);
      // Parameter 2 carries the agent number in and the error code out.
      cstmtDeclaratie.setInt (2, agentId);
      cstmtDeclaratie.execute();
      rez = cstmtDeclaratie.getString (1);
      err = cstmtDeclaratie.getInt (2);
      tip_dec = cstmtDeclaratie.getString (3);
      an = cstmtDeclaratie.getInt (4);
      luna = cstmtDeclaratie.getInt (5);
      tip_per = cstmtDeclaratie.getString (6);
    } catch (SQLException ex) {
      // On SQLException, callers still get a six-element array: the exception text, code -3, zeros
      // for year and month, and nulls for both types.
      return new Object[] {ex.toString(), new Integer (-3), null, new Integer(0), new Integer(0), null};
    }
    return new Object[] {rez, new Integer (err), tip_dec, new Integer(an), new Integer(luna), tip_per};
  }
  
  /**
   * Returneaza <i>connection</i>-ul de BD.
   * @return obiectul Connection
   */
  public static Connection getConnection() {
      // Going through this entry name is what prepares the call used by getDeclaratie.
      return connectDB ("connection");
  }

  /**
   * Returneaza <i>connection2</i>-ul de BD.
   * @return obiectul Connection
   */
  public static Connection getConnection2() {
      return connectDB ("connection2");
  }

  /**
   * Returneaza <i>connection</i>-ul definit in fisier config.
   * @param numeConexiune
   * @return obiectul Connection
   */
  public static Connection getConnection(String numeConexiune) {
    return connectDB (numeConexiune);
  }
  
  /**
   * Returneaza mesajul de eroare de la ultima conectare la BD.
   */
  public static String getEroareConectare() {
    return _eroriUltimaConectare;
  }


  public static void terminareAgentLaFinalDeclaratie() {
    _terminareAgent = true;
  }


  /**
   * Returneaza [parola decriptata, parola criptata], sau [null, mesaj eroare].
   */
  public static String[] getRealPwd(String user, String pwd) {
    // On success an encrypted input comes back unchanged in [1], while a plaintext input gets a
    // newly encrypted [1].
    String[] rez = new String[2];
    if (user == null || user.trim().equals("") || pwd == null || pwd.trim().equals("")) {
      rez[0] = null;
      rez[1] = "user sau parola nuli";
      return rez;
    }
    // Lowercasing makes both the key and the trailing-user check independent of how the user is
    // cased in the configuration.
    user = user.toLowerCase();

    // se obtin primele 16 caractere dupa ce se repeta user-ul cu '_' intre repetari
    StringBuffer bf = new StringBuffer(50);
    // The key is the first 16 characters of the user repeated with '_' after each copy: user "ab"
    // builds "ab_ab_ab_ab_ab_ab_" and keeps "ab_ab_ab_ab_ab_a".
    do {
      bf.append(user).append("_");
    } while (bf.length() < 16);
    byte[] keyBytes = bf.toString().substring(0, 16).getBytes();
    SecretKeySpec key = null;
    byte[] cipherText = null;
    BigInteger bg = null;
    String text = null;

    // pregatire decriptare
    try {
      if (_cipher == null) {
        _cipher = Cipher.getInstance("AES");
      }
      key = new SecretKeySpec(keyBytes, "AES");
      _cipher.init(Cipher.DECRYPT_MODE, key);
    } catch (Throwable ex) {
      rez[0] = null;
      rez[1] = "esec pregatire decriptare: " + ex.toString();
      return rez;
    }

    // incearca sa interpreteze ca fiind parola criptata
    try {
      // Stored ciphertext is a base-36 integer whose sign is written as a leading '_', turned back
      // into '-' here so BigInteger can parse it.
      if (pwd.startsWith("_")) {
        text = "-" + pwd.substring(1);
      } else {
        text = pwd;
      }
      // A parse failure, a decryption failure or a result not in the expected layout falls through
      // to treating pwd as plaintext.
      bg = new BigInteger(text, 36);

      // decriptare; toByteArray omite octetii de semn din fata, se completeaza pana la multiplu de 16
      byte[] octeti = bg.toByteArray();
      cipherText = new byte[(octeti.length + 15) / 16 * 16];
      Arrays.fill(cipherText, (byte) (bg.signum() < 0 ? -1 : 0));
      System.arraycopy(octeti, 0, cipherText, cipherText.length - octeti.length, octeti.length);
      text = new String(_cipher.doFinal(cipherText)); // throw
      // The expected layout is "___", two digits, the password, the same two digits, then the
      // user, as built below; the length test requires at least one password character.
      if (text.startsWith("___") && text.endsWith(user) && text.length() > user.length() + 3 + 2 + 2) {
        text = text.substring(5);
        // Trace: for user "ab", "___42secret42ab" becomes "secret42ab" after dropping five
        // characters, then dropping 2 + 2 trailing characters leaves "secret".
        rez[0] = text.substring(0, text.length() - user.length() - 2);
        rez[1] = pwd;
        return rez;
      }
    } catch (Throwable ex) { // nu e parola criptata
    }

    // parola necriptata -> se cripteaza
    rez[0] = pwd; // necriptat
    try {
      // Same key as above, now in encrypt mode.
      _cipher.init(Cipher.ENCRYPT_MODE, key);
      text = Long.toString(System.currentTimeMillis()); // ultimele 2 cifre din timpul curent
      // The last two digits of the current time pad the password on both sides, so encrypting the
      // same password at different moments usually yields different stored text.
      text = text.substring(text.length() - 2);

      text = "___" + text + pwd + text + user;
      cipherText = _cipher.doFinal(text.getBytes()); // throw
      // The cipher bytes are read as a signed integer; a negative value is stored as its magnitude
      // with a '_' prefix, which the decrypt branch reverses.
      bg = new BigInteger(cipherText);
      if (bg.signum() < 0) {
        bg = bg.negate();
        text = "_" + bg.toString(36);
      } else {
        text = bg.toString(36);
      }
    } catch (Throwable ex) {
      rez[0] = null;
      rez[1] = "esec incriptare parola: " +  ex.toString();
      return rez;
    }
    rez[1] = text;
    return rez;
  }

  /**
   * Clasa pentru incarcarea unui driver BD dintr-un jar.
   */
  private static class OdbcDriver {
    private String _driverClass;
    private String _driverJar;
    private Driver _driver;

    
  /**
   * Incarca driverul din jar.
   * @param driverClass
   * @param driverJar
   * @return obiectul OdbcDriver sau null (mesajul eroare este in DECConnection._erori)
   */
    public static OdbcDriver getDriver (String driverClass, String driverJar) {
      OdbcDriver odbcDr = null;
      _erori = null;

      // incarca driverul
      Driver dr = null;
      File jarFile = null;
      URLClassLoader ld = null;

      try {
        jarFile = new File (driverJar);
        // A missing jar is reported before any class loading is attempted.
        if (!jarFile.isFile()) {
          _erori = "fisier jar driver BD negasit: " + driverJar;
          LogTrace.log(_erori, 2);
          return null;
        }
        ld = new URLClassLoader (new URL[] {jarFile.toURI().toURL()});
        // Passing true to Class.forName runs the driver's static initialiser; a no-argument
        // instance is then created and wrapped.
        dr = (Driver) Class.forName (driverClass, true, ld).newInstance();
        odbcDr = new OdbcDriver();
        odbcDr._driverClass = driverClass;
        odbcDr._driverJar = driverJar;
        odbcDr._driver = dr;
        return odbcDr;
      } catch (Throwable ex) {
        _erori = "eroare incarcare jar driver BD: " + ex.toString();
        LogTrace.log (_erori, 2);
        try {
          if (ld != null) {
            ld.close(); // jarul nu ramane deschis
          }
        } catch (Throwable ex1) {
          // exceptia nu se arunca
        }
        return null;
      }
    }

    /**
     * Stabileste conexiunea la BD.
     * @param url URL-ul
     * @param user userul
     * @param pwd parola
     * @return obiectul Connection sau null (mesajul eroare este in DECConnection._erori)
     */
    public Connection getConnection (String url, String user, String pwd) {
      Connection con = null;
      _erori = null;
      Properties prop = new Properties();

      try {
        prop.put("user",  user);
        prop.put("password",  pwd);
        // Driver.connect returns null without throwing when the driver does not accept the URL, so
        // the caller then sees null with _erori still null.
        con = _driver.connect(url, prop);
        return con;
      } catch (Throwable ex) {
        _erori = "eroare conectare la driver BD: " +  ex.toString();
        LogTrace.log (_erori, 2);
        return null;
      }
    }
  }
}

/*
 * Example start of the library: takes the agent's next declaration through DECConnection and,
 * when a file is given, uploads it through TransferSSH with the entry named "ssh".
 * Arguments: agent [fisier [pathRemote]].
 */
package validator;

import java.sql.Connection;

/**
 * Exemplu de pornire: declaratia urmatoare a agentului si, optional, transferul unui fisier prin SSH.
 */
public class Exemplu {
  private Exemplu() {
    // nu se construieste niciodata
  }

  public static void main(String[] args) throws Exception {
    int agentId = Integer.parseInt(args[0]);
    DECConnection.init(agentId);
    Connection con = DECConnection.getConnection();
    if (con == null) {
      System.out.println(DECConnection.getEroareConectare() != null ? DECConnection.getEroareConectare() : DECConnection._erori);
      System.exit(1);
    }
    Object[] dec = DECConnection.getDeclaratie(agentId);
    System.out.println("rez=" + dec[0] + " err=" + dec[1] + " tip_dec=" + dec[2] + " an=" + dec[3] + " luna=" + dec[4] + " tip_per=" + dec[5]);
    con.commit();
    if (args.length > 1) {
      // pathRemote implicit: numele fisierului, in directorul curent al serverului
      String dest = args.length > 2 ? args[2] : new java.io.File(args[1]).getName();
      System.out.println("transfer ssh: " + TransferSSH.putGivenSSH("ssh", args[1], dest));
    }
    TransferSSH.closeAllSSH();
    DECConnection.closeAll();
  }
}

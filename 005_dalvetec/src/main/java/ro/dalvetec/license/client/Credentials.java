/*
 * An immutable user name and password pair that only code in this package can create or read.
 */
package ro.dalvetec.license.client;

public class Credentials {

  private final String userName;
  private final String password;

  Credentials(String userName, String password) {
    this.userName = userName;
    this.password = password;
  }

  String getUserName() {
    return userName;
  }

  String getPassword() {
    return password;
  }
}

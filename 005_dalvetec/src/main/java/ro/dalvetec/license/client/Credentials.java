package ro.dalvetec.license.client;

public class Credentials {

  private final String url;
  private final String user;

  Credentials(String url, String user) {
    this.url = url;
    this.user = user;
  }

  String getUrl() {
    return url;
  }

  String getUser() {
    return user;
  }
}

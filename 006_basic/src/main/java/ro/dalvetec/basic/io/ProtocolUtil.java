package ro.dalvetec.basic.io;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class having the purpose of holding internal known URL protocols.
 * 
 */
public class ProtocolUtil {

  /**
   * Unmodifiable {@link Set} containing the protocols known by the system.
   */
  public static final Set<String> BUILT_IN_PROTOCOLS = Collections.unmodifiableSet(initBuiltinProtocols());

  /**
   * Create the Set containing built-in protocols 
   * that are to be considered 'known' in any case.
   * 
   * @return The set of built-in protocols.
   */
  private static Set<String> initBuiltinProtocols() {
    // Entries are lowercase and HashSet lookup is case-sensitive, so "HTTP" is not found. The
    // result is wrapped unmodifiable, so protocols can only be added here.
    HashSet<String> protocols = new HashSet<String>();
    protocols.add("file");
    protocols.add("http");
    protocols.add("ftp");
    protocols.add("sftp");
    protocols.add("https");
    protocols.add("svn");
    protocols.add("svn+ssh");
    protocols.add("zip");
    protocols.add("jar");
    protocols.add("oxygen");
    protocols.add("data");
    protocols.add("convert");
    return protocols;
  }
}

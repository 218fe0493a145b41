package ro.dalvetec.textsearch.props;

import java.net.URL;
import java.util.Map;

/**
 * Gives extra properties of the indexed resources. Each becomes a field of the document of the
 * resource, indexed and stored as it is.
 */
public interface ResourcePropertiesProvider {

  /**
   * @param url A resource.
   * @return Its extra properties, name to value, may be <code>null</code>.
   */
  Map<String, String> getProperties(URL url);
}

package ro.dalvetec.basic.log4j.appenders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class OxygenSecurityFilterTest {

  @Test
  void credentialsAreMaskedInLoggedMessages() {
    List<String> logged = new CopyOnWriteArrayList<>();
    LoggerContext ctx = LoggerContext.getContext(false);
    Configuration config = ctx.getConfiguration();
    AbstractAppender appender = new AbstractAppender("collect", null, null, true, Property.EMPTY_ARRAY) {
      @Override
      public void append(LogEvent event) {
        logged.add(event.getMessage().getFormattedMessage());
      }
    };
    appender.start();
    for (String name : List.of("masked", "org.apache.http.headers")) {
      LoggerConfig loggerConfig = new LoggerConfig(name, org.apache.logging.log4j.Level.INFO, false);
      loggerConfig.addAppender(appender, null, null);
      loggerConfig.addFilter(new OxygenSecurityFilter());
      config.addLogger(name, loggerConfig);
    }
    ctx.updateLoggers();

    LogManager.getLogger("masked").info("GET https://joe:pw123@example.com/x");
    LogManager.getLogger("masked").info("plain");
    // The HTTP client header logger's message itself does not hold the logger name.
    LogManager.getLogger("org.apache.http.headers").info("http-outgoing-0 >> Authorization: Basic abc");
    assertEquals(List.of("GET https://****@example.com/x", "plain", "http-outgoing-0 >> Authorization: ****"), logged);
    assertEquals("org.apache.http.headers >> Authorization: ****",
        LogPasswordFilterUtil.filterAuthorizationHeaders("org.apache.http.headers >> Authorization: Basic abc"));
  }
}

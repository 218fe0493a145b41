package ro.dalvetec.basic.log4j.appenders;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * A message changed by masking is denied and re-logged in masked form; unchanged messages pass
 * through untouched.
 */
public class OxygenSecurityFilter extends AbstractFilter {
  
  private LoggerContext logContext = LoggerContext.getContext(false);
  
  @Override
  public Result filter(LogEvent event) {
    Filter.Result decision = Result.NEUTRAL;
    String message = event.getMessage().getFormattedMessage();

    // The header filter knows the HTTP client loggers by their name in the text, so the logger
    // name is put before the message for it and taken off again after.
    String name = event.getLoggerName() + " ";
    String fmsg = LogPasswordFilterUtil.filterAuthorizationHeaders(name + message).substring(name.length());

    fmsg = LogPasswordFilterUtil.maskCredentialsFromURIs(fmsg);

    // The filtered string is logged and the current message is discarded 
    // only if the filtered string is different than this one.
    if (!fmsg.equals(message)) {
      decision = Result.DENY;
      // The masked text is logged again through the same logger, level, marker and throwable; the
      // re-logged message has no more credentials, so this filter lets it through instead of looping.
      logContext.getLogger(event.getLoggerName()).log(event.getLevel(), event.getMarker(), fmsg, event.getThrown());
    }
    
    return decision;
  }
}

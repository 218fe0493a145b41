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

    String fmsg = LogPasswordFilterUtil.filterAuthorizationHeaders(message);

    fmsg = LogPasswordFilterUtil.maskCredentialsFromURIs(fmsg);

    // The filtered string is logged and the current message is discarded 
    // only if the filtered string is different than this one.
    if (!fmsg.equals(message)) {
      decision = Result.DENY;
      // The masked text is logged again through the same logger and level; the re-logged message
      // has no more credentials, so this filter lets it through instead of looping.
      logContext.getLogger(event.getLoggerName()).log(event.getLevel(), fmsg);
    }
    
    return decision;
  }
}

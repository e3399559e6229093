// Stand-in for the Lordaro platform's Operations, with only the members that this plug-in calls.
package lordaro.util;

import lordaro.Var;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Operations {
  private static final Logger LOGGER = LoggerFactory.getLogger(Operations.class);

  private Operations() {
  }

  public static String generateUUID() {
    return UUID.randomUUID().toString();
  }

  // Writes the audit record as one log line.
  public static void audit(Var category, Var action, Var event, Var data) {
    LOGGER.info("Audit category={} action={} event={} data={}", category, action, event, data);
  }
}

// Stand-in for the Lordaro platform's Var, with only the members that this plug-in calls.
package lordaro;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A value handed between the host's blocks.
 */
public class Var {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Object object;

  private Var(Object object) {
    this.object = object;
  }

  // A Var passed in is returned as it is, not wrapped again.
  public static Var valueOf(Object object) {
    return object instanceof Var var ? var : new Var(object);
  }

  public boolean isEmptyOrNull() {
    return object == null
        || object instanceof String string && string.isEmpty()
        || object instanceof Collection<?> collection && collection.isEmpty()
        || object instanceof Map<?, ?> map && map.isEmpty();
  }

  public boolean isString() {
    return object instanceof String;
  }

  public String getObjectAsString() {
    return object == null ? null : object.toString();
  }

  public Double getObjectAsDouble() {
    return object instanceof Number number
        ? number.doubleValue()
        : Double.valueOf(object.toString().trim());
  }

  public Integer getObjectAsInt() {
    return getObjectAsDouble().intValue();
  }

  // The held object when it is of the given class, else null.
  public Object getTypedObject(Class<?> type) {
    return type.isInstance(object) ? object : null;
  }

  public Map getObjectAsMap() {
    return object instanceof Map<?, ?> map ? map : null;
  }

  public List getObjectAsList() {
    return object instanceof List<?> list ? list : null;
  }

  public JsonNode getObjectAsJson() {
    return MAPPER.valueToTree(object);
  }

  @Override
  public String toString() {
    return String.valueOf(object);
  }
}

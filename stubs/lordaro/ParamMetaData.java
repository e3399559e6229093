// Stand-in for the Lordaro platform's ParamMetaData, with only the members that this plug-in uses.
package lordaro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes one parameter of a block.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamMetaData {
  LordaroMetaData.ObjectType type();

  String description() default "";
}

// Stand-in for the Lordaro platform's LordaroMetaData, with only the members that this plug-in
// uses.
package lordaro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plug-in class and the static methods that the host offers as blocks.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LordaroMetaData {
  String categoryName() default "";

  String name() default "";

  String description() default "";

  ObjectType returnType() default ObjectType.OBJECT;

  enum ObjectType {
    OBJECT,
    STRING,
    DOUBLE,
    LONG,
    MAP,
    STATEMENTSENDER,
    STATEMENTSENDERWITHRETURN
  }
}

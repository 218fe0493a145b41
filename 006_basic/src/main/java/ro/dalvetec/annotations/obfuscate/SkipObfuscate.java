package ro.dalvetec.annotations.obfuscate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Tells the obfuscator which members of a type keep their names. It has no effect at run time.
 */
@Target(ElementType.TYPE)
public @interface SkipObfuscate {
  /**
   * @return The level of the classes that keep their names.
   */
  SkipLevel classes() default SkipLevel.NOT_SPECIFIED;

  /**
   * @return The level of the fields that keep their names.
   */
  SkipLevel fields() default SkipLevel.NOT_SPECIFIED;

  /**
   * @return The level of the methods that keep their names.
   */
  SkipLevel methods() default SkipLevel.NOT_SPECIFIED;
}

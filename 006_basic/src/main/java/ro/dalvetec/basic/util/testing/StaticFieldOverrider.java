/*
 * Sets a static field reflectively for tests, rejecting primitive fields and fields without the
 * ModifiedFromTests annotation. Final fields go through makeNonFinalAndSet, which briefly clears
 * the final bit through the Field class's own "modifiers" field. Every flag it changes is put back
 * in finally blocks.
 */
package ro.dalvetec.basic.util.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.annotations.ModifiedFromTests;

public class StaticFieldOverrider {
  private static final Logger logger = LogManager.getLogger(StaticFieldOverrider.class.getName());
  
  public static <T> void overrideField(Class<?> klass, String fieldName, T value) throws NoSuchFieldException, IllegalAccessException {
    Field field = klass.getDeclaredField(fieldName);
    if (field.getType().isPrimitive()) {
      throw new IllegalArgumentException("Use boxed types instead of primitives (e.g. boolean -> Boolean). Primitive types are most likely inlined by the compiler, so they cannot be overriden using this mechanism. ");
    }
    if (field.getAnnotation(ModifiedFromTests.class) == null) {
      throw new IllegalArgumentException("The field " + fieldName + " from " + klass.getName() + " class must be annotated with @" + ModifiedFromTests.class.getName() + " annotation.");
    }
    // The prior accessibility is saved so the finally block restores it even when set throws.
    boolean wasAccessible = field.isAccessible();
    field.setAccessible(true);
    try {
      if (Modifier.isFinal(field.getModifiers())) {
        makeNonFinalAndSet(klass, field, value);
      } else {
        // For a static field Field.set ignores its target argument, so passing the Class object
        // works.
        field.set(klass, value);
      }
    } finally {
      field.setAccessible(wasAccessible);
    }
  }

  private static <T> void makeNonFinalAndSet(Class<?> klass, Field field, T value) throws IllegalAccessException {
    Field modifiersField = null;
    try {
      // The "modifiers" field is not available on newer Java versions.
      modifiersField = Field.class.getDeclaredField("modifiers");
    } catch (NoSuchFieldException ex) {
      logger.warn("Cannot unset final modifier for field " + field.getName() + " probably running in Java 12 or newer (EXM-43446) ");
    }
    // If the modifiers field was not found, the final bit stays set and the plain set below is
    // still attempted, which may throw IllegalAccessException.
    if (modifiersField != null) {
      modifiersField.setAccessible(true);
    }
    try {
      int modifiersBefore = -1;
      if (modifiersField != null) {
        modifiersBefore = field.getModifiers();
        // Only the FINAL bit is cleared, so a private static final field goes from 26 to 10.
        modifiersField.setInt(field, modifiersBefore & ~Modifier.FINAL);
      }
      try {
        field.set(klass, value);
      } finally {
        if (modifiersField != null) {
          // The original modifiers are restored even if the set failed.
          modifiersField.setInt(field, modifiersBefore);
        }
      }
    } finally {
      if (modifiersField != null) {
        modifiersField.setAccessible(false);
      }
    }
  }
}

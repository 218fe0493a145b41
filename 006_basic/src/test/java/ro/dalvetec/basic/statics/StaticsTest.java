package ro.dalvetec.basic.statics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.testing.StaticFieldOverrider;

class StaticsTest {

  @Test
  void registryKeepsComponentsAndNulls() {
    StaticComponentsRegistry.register("k", 1);
    StaticComponentsRegistry.register("n", null);
    assertEquals(1, StaticComponentsRegistry.get("k"));
    assertNull(StaticComponentsRegistry.get("n"));
  }

  @Test
  void onlyMarkedStaticFieldsAreOverridden() throws Exception {
    StaticFieldOverrider.overrideField(IOUtil.class, "logOutOfMemoryForTc", true);
    assertEquals(Boolean.TRUE, IOUtil.logOutOfMemoryForTc);
    StaticFieldOverrider.overrideField(IOUtil.class, "logOutOfMemoryForTc", false);
    assertThrows(IllegalArgumentException.class,
        () -> StaticFieldOverrider.overrideField(StaticComponentsRegistry.class, "logger", null));
  }
}

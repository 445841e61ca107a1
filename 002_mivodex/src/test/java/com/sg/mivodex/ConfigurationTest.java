/*
 * Checks that Configuration.load lays override lines on the bundled defaults key by key, and the
 * messages it fails with.
 */
package com.sg.mivodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** Job J1: bundled defaults with the user's override file laid on top, key by key. */
class ConfigurationTest
{
  @Test
  void overrideKeyWinsAndOthersKeepTheirDefaults()
  {
    // Only lockPort is overridden. The other expected values are those of the bundled
    // application.properties.
    Configuration configuration = UpdateTestSupport.config("lockPort=51300");
    assertEquals(51300, configuration.lockPort);
    assertEquals(5050, configuration.bguHttpPort);
    assertEquals("ddm-bg-upload-lib.jar", configuration.fileName);
    assertEquals("https://cdn.updates.example/libs/ddm-bg-upload-lib/latest/ddm-bg-upload-lib.jar",
        configuration.url.toString());
  }

  @Test
  void missingKeyOrMalformedUrlFails()
  {
    // The defaults stream here is a minimal stand-alone file and the override is null, so the
    // first required key that is absent is named in the message.
    RuntimeException missing = assertThrows(RuntimeException.class, () -> Configuration.load(
        new ByteArrayInputStream("updateUrl=http://127.0.0.1/lib.jar".getBytes()), null));
    assertTrue(missing.getMessage().startsWith("Missing required property 'skipAutoUpdate'"), missing.getMessage());

    // A URL without a scheme yields the generic message rather than a missing-key one.
    RuntimeException malformed = assertThrows(RuntimeException.class,
        () -> UpdateTestSupport.config("updateUrl=no-scheme/lib.jar"));
    assertEquals("Cannot read configuration", malformed.getMessage());
  }
}

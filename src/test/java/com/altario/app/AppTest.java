package com.altario.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests drive the app through the runner, as its input lines do, and read what it prints. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  final RunApp app = new RunApp();

  /** The printed output holds each part; ` stands for ". */
  static void has(String out, String... parts) {
    for (String part : parts) assertTrue(out, out.contains(part.replace('`', '"')));
  }

  static void hasNot(String out, String part) {
    assertFalse(out, out.contains(part.replace('`', '"')));
  }
}

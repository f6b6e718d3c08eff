/*
 * Walks LMLite's unlicensed start through its screens to the Licence screen, and checks that a
 * wrong key leaves it unlicensed.
 */
package app;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * LMLite started unlicensed.
 */
public class LMLiteLicenceTest {

  /** The introduction, the Information message, then the Licence screen. */
  @Test
  public void startUnlicensedEndsOnLicenceScreen() throws Exception {
    MIDlet lm = start("memory", "app.LMLite");
    waitFor(lm, "LMLite", "Create and manage lists or sets of items");
    press(lm, "OK");
    waitFor(lm, "Information", "not yet licenced");
    assertTrue(text(current(lm)).indexOf("Phone Code:1") >= 0);
    press(lm, "OK");
    Displayable licence = waitFor(lm, "Licence", "Licence Key");
    // The Licence screen must not carry the main screen's New list command.
    assertEquals(-1, text(licence).indexOf("New list"));
  }

  /** A wrong key is refused and the Licence screen returns. */
  @Test
  public void wrongKeyIsRefused() throws Exception {
    MIDlet lm = LMLiteJobsTest.lmlite("memory", false);
    waitFor(lm, "Licence", "Licence Key");
    type(lm, "Licence Key", "ABCDEFGH1234");
    // The refusal shows as a message titled Set code, after which the Licence screen returns.
    press(lm, "Set code");
    waitFor(lm, "Set code", "Invalid Licence Key!");
    waitFor(lm, "Licence", "Licence Key");
    assertFalse(((unnamed.FormMidlet) lm).isLicensed());
  }
}

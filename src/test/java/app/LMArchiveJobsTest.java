/*
 * Each test starts LMArchive through lmarchive, presses its commands as a user would, and waits
 * for the screen each press leads to. Record stores are opened directly beside the running MIDlet
 * to check what its jobs left behind. ArchiveAcrossTest reuses lmarchive and row on file-backed
 * stores.
 */
package app;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.FormMidlet;

/**
 * LMArchive's jobs, the set details aside.
 */
public class LMArchiveJobsTest {

  /** Starts LMArchive and dismisses its start messages, marking the licence paid when asked. */
  static MIDlet lmarchive(String rms, boolean paid) throws Exception {
    MIDlet la = start(rms, "app.LMArchive");
    waitFor(la, "Information", "not yet licenced");
    // The flag is set while the Information message still waits, before the OK below. The unpaid
    // start in startCreatesArchiveSets ends on the Licence screen instead of the main screen.
    if (paid) {
      ((FormMidlet) la).licenceData[35] = 1;
    }
    press(la, "OK");
    waitFor(la, "LMArchive", "Holds archive sets");
    press(la, "OK");
    return la;
  }

  /** The row of the Sets list that shows the given set. */
  static int row(Displayable sets, String set) {
    List list = (List) sets;
    for (int i = 0; i < list.size(); i++) {
      // Matching the name followed by ": " keeps A1 from matching a row such as "A10: ...". A set
      // with no row fails the test and shows the list's text.
      if (list.getString(i).startsWith(set + ": ")) {
        return i;
      }
    }
    throw new AssertionError(set + " not in " + text(sets));
  }

  /** The sets are created, then the unlicensed copy ends on the Licence screen. */
  @Test
  public void startCreatesArchiveSets() throws Exception {
    MIDlet la = lmarchive("memory", false);
    waitFor(la, "Licence", "Licence Key");
    // openRecordStore with createIfNecessary false throws when a store is missing, so this loop
    // alone asserts that sets A1 to A5 exist.
    for (int i = 1; i <= 5; i++) {
      RecordStore.openRecordStore("A" + i, false);
    }
  }

  /** Each set with its last-modified time. */
  @Test
  public void listSets() throws Exception {
    MIDlet la = lmarchive("memory", true);
    waitFor(la, "LMArchive", "Archive Sets OK and available.");
    press(la, "Sets");
    List sets = (List) waitFor(la, "Sets", "A1: ");
    assertEquals(5, sets.size());
    for (int i = 0; i < 5; i++) {
      // Each row is the set name, then a two, two and four digit date and a time with seconds.
      assertTrue(sets.getString(i), sets.getString(i).matches("A[1-5]: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }
  }

  /** No keeps the set; OK empties it. */
  @Test
  public void clearSet() throws Exception {
    MIDlet la = lmarchive("memory", true);
    waitFor(la, "LMArchive", "Archive Sets OK");
    RecordStore a1 = RecordStore.openRecordStore("A1", false);
    // The 500-byte record grows the store. Its size is taken and the store closed before Sets,
    // giving the baseline that clearing must shrink below.
    a1.addRecord(new byte[500], 0, 500);
    int size = a1.getSize();
    a1.closeRecordStore();
    press(la, "Sets");
    Displayable sets = waitFor(la, "Sets", "A1: ");
    ((List) sets).setSelectedIndex(row(sets, "A1"), true);
    press(la, "Clear Archive Set");
    waitFor(la, "Clear Archive Set", "Do you want to clear A1?");
    press(la, "No");
    waitFor(la, "Sets", "A1: ");
    a1 = RecordStore.openRecordStore("A1", false);
    assertEquals(1, a1.getNumRecords());
    a1.closeRecordStore();
    press(la, "Clear Archive Set");
    waitFor(la, "Clear Archive Set", "Do you want to clear A1?");
    press(la, "OK");
    waitFor(la, null, "A1 cleared");
    a1 = RecordStore.openRecordStore("A1", false);
    // After OK the set holds no records and its size is below that baseline.
    assertEquals(0, a1.getNumRecords());
    assertTrue(a1.getSize() < size);
  }

  /** About, help, reset to defaults and exit. */
  @Test
  public void aboutHelpResetExit() throws Exception {
    MIDlet la = lmarchive("memory", true);
    waitFor(la, "LMArchive", "Archive Sets OK");
    press(la, "About");
    waitFor(la, "About", "(LMArchive)");
    press(la, "Back");
    waitFor(la, "LMArchive", "Archive Sets OK");
    press(la, "Help");
    waitFor(la, "Help", "Exit: Allow the Archive sets to be used by other applications");
    press(la, "Back");
    waitFor(la, "LMArchive", "Archive Sets OK");
    press(la, "Reset to defaults");
    waitFor(la, "Reset to defaults", "Do you want to reset all settings?");
    press(la, "OK");
    waitFor(la, "LMArchive", "Holds archive sets");
    press(la, "OK");
    waitFor(la, "LMArchive", "Archive Sets OK");
    press(la, "Exit");
    waitFor(la, null, "Exit LMArchive?");
    press(la, "No");
    waitFor(la, "LMArchive", "Archive Sets OK");
    press(la, "Exit");
    waitFor(la, null, "Exit LMArchive?");
    press(la, "OK");
    FormMidlet fm = (FormMidlet) la;
    // Exit finishes on another thread, so this polls every 20 ms for up to 1000 rounds, about 20
    // seconds, until the host drops its handler.
    for (int i = 0; i < 1000 && fm.host.handler != null; i++) {
      Thread.sleep(20);
    }
    assertNull(fm.host.handler);
    // An empty recordStores shows that exit closed every store the MIDlet had open.
    assertTrue(fm.recordStores.isEmpty());
  }
}

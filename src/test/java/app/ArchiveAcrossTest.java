package app;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ArchiveIndex;
import unnamed.FormMidlet;

/**
 * LMArchive makes its sets, then LMLite backs up to them and restores from them, and LMArchive
 * shows their details, in record stores kept on disk that both MIDlets share.
 */
public class ArchiveAcrossTest {

  @Before
  public void freshStores() {
    // On MIDP-1.0 LMLite's archive is LMArchive, in this suite.
    System.setProperty("microedition.profiles", "MIDP-1.0");
    File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
    File[] files = suite.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      files[i].delete();
    }
  }

  /** The host destroys a MIDlet only when it starts the next: close this one's stores now. */
  @After
  public void destroyLast() throws Exception {
    ((FormMidlet) last()).destroyApp(true);
  }

  /** Runs LMArchive, then backs up LMLite's list Shop of two records to set A1. */
  private static MIDlet backUpShop() throws Exception {
    lmarchiveStarted();
    MIDlet lm = LMLiteJobsTest.openShop("file", new String[] {"pear", "apple"});
    press(lm, "Back");
    waitFor(lm, "LMLite", "Shop\n");
    archiveSet(lm);
    press(lm, "Backup");
    Displayable lists = waitFor(lm, "Choose lists", "Shop\n");
    ((List) lists).setSelectedIndex(0, true);
    press(lm, "Backup");
    waitFor(lm, "Backup Status", "Backup ok");
    waitFor(lm, "LMLite", "[New list]");
    return lm;
  }

  private static void lmarchiveStarted() throws Exception {
    MIDlet la = start("file", "app.LMArchive");
    waitFor(la, "Information", "not yet licenced");
  }

  /** Main screen: Archive, OK on the LMArchive suite, to the list of sets. */
  private static void archiveSet(MIDlet lm) throws Exception {
    press(lm, "Archive");
    waitFor(lm, "Archive Suite", "LMArchive");
    press(lm, "OK");
    waitFor(lm, "Archive Set", "A1: ");
  }

  /** The backup reports "Backup ok" and the set's index names the list. */
  @Test
  public void backUpLists() throws Exception {
    backUpShop();
    ArchiveIndex index = new ArchiveIndex(RecordStore.openRecordStore("A1", false).getRecord(1));
    assertEquals("List Manager", index.name);
    assertEquals(1, index.names.size());
    assertEquals("Shop", index.names.elementAt(0));
  }

  /** After its records are deleted, the list is restored from the set. */
  @Test
  public void restoreLists() throws Exception {
    MIDlet lm = backUpShop();
    select(lm, 0);
    waitFor(lm, "Shop", "apple\npear\n");
    press(lm, "Delete ALL");
    waitFor(lm, "Delete ALL", "This will delete ALL");
    press(lm, "Delete ALL Now");
    waitFor(lm, "Shop", "[Back][New]");
    press(lm, "Back");
    waitFor(lm, "LMLite", "Shop\n");
    archiveSet(lm);
    press(lm, "Restore");
    waitFor(lm, "Choose lists", "Shop\n");
    press(lm, "Restore All");
    waitFor(lm, "Restore", "Restore Shop from A1");
    press(lm, "OK");
    waitFor(lm, "Restore All Status", "Restore ok");
    waitFor(lm, "LMLite", "Shop\n[");
    select(lm, 0);
    assertEquals("apple\npear\n", LMLiteJobsTest.rows(waitFor(lm, "Shop", "apple\npear\n")));
  }

  /** LMArchive's details of the set name the list manager's backup. */
  @Test
  public void setDetails() throws Exception {
    backUpShop();
    MIDlet la = LMArchiveJobsTest.lmarchive("file", true);
    waitFor(la, "LMArchive", "Archive Sets OK");
    press(la, "Sets");
    Displayable sets = waitFor(la, "Sets", "A1: ");
    select(la, LMArchiveJobsTest.row(sets, "A1"));
    String details = text(waitFor(la, "Archive Set Details", "Archive Set=List Manager"));
    assertTrue(details, details.indexOf("Name=A1") >= 0);
    assertTrue(details, details.matches("(?s).*Last modified=\\d\\d/\\d\\d/\\d{4} .*Size=\\d+b.*"));
  }
}

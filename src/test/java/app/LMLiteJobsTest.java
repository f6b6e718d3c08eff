package app;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.FormMidlet;
import unnamed.ListManagerApp;

/**
 * LMLite's jobs behind the licence, backup and restore aside.
 */
public class LMLiteJobsTest {

  /** Starts LMLite and dismisses its start messages, marking the licence paid when asked. */
  static MIDlet lmlite(String rms, boolean paid) throws Exception {
    MIDlet lm = start(rms, "app.LMLite");
    waitFor(lm, "LMLite", "Create and manage");
    if (paid) {
      ((FormMidlet) lm).licenceData[35] = 1;
    }
    press(lm, "OK");
    waitFor(lm, "Information", "not yet licenced");
    press(lm, "OK");
    return lm;
  }

  /** LMLite behind the licence, on its main screen. */
  private static MIDlet lmlite(String rms) throws Exception {
    MIDlet lm = lmlite(rms, true);
    waitFor(lm, "LMLite", "[New list]");
    return lm;
  }

  private static void newList(MIDlet lm, String name) throws Exception {
    press(lm, "New list");
    waitFor(lm, "New list", "List Name=");
    type(lm, "List Name", name);
    press(lm, "OK");
  }

  /** Creates a list and opens it from the main screen. */
  static MIDlet openShop(String rms, String[] items) throws Exception {
    MIDlet lm = lmlite(rms);
    newList(lm, "Shop");
    waitFor(lm, "LMLite", "Shop\n");
    select(lm, 0);
    waitFor(lm, "Shop", "[New]");
    addRecords(lm, items);
    return lm;
  }

  /** Adds each item as a new record of the open list Shop. */
  private static void addRecords(MIDlet lm, String[] items) throws Exception {
    for (int i = 0; i < items.length; i++) {
      press(lm, "New");
      waitFor(lm, "New", "Item=");
      type(lm, "Item", items[i]);
      press(lm, "OK");
      waitFor(lm, "Shop", items[i] + "\n");
    }
  }

  static String rows(Displayable list) {
    String text = text(list);
    return text.substring(0, text.indexOf('['));
  }

  /** Every record of a store as text, one record a line. */
  private static String storeText(String name) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(name, false);
    StringBuffer sb = new StringBuffer();
    for (int id = 3; id < rs.getNextRecordID(); id++) {
      try {
        sb.append(new String(rs.getRecord(id), "UTF-8")).append('\n');
      } catch (javax.microedition.rms.InvalidRecordIDException e) {
        // deleted
      }
    }
    return sb.toString();
  }

  private static boolean storeExists(String name) {
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equals(name)) {
        return true;
      }
    }
    return false;
  }

  /** A blank name keeps the form, a taken name is refused, the list limit holds. */
  @Test
  public void createList() throws Exception {
    MIDlet lm = lmlite("memory");
    press(lm, "New list");
    Displayable form = waitFor(lm, "New list", "List Name=");
    press(lm, "OK");
    Thread.sleep(500);
    assertSame(form, current(lm));
    type(lm, "List Name", "Shop");
    press(lm, "OK");
    waitFor(lm, "LMLite", "Shop\n");
    assertTrue(storeExists("Shop LM"));

    newList(lm, "Shop");
    waitFor(lm, null, "Shop already exists");
    waitFor(lm, "LMLite", "[New list]");
    newList(lm, "Work");
    waitFor(lm, "LMLite", "Shop\nWork\n");
    newList(lm, "Home");
    waitFor(lm, "Information", "upgrades");
    press(lm, "OK");
    waitFor(lm, "Exception", "No more lists are allowed in this version.");
    assertFalse(storeExists("Home LM"));
  }

  /** An empty list opens with no rows; reopened, its records are sorted by the first field. */
  @Test
  public void openList() throws Exception {
    MIDlet lm = openShop("memory", new String[0]);
    assertEquals(0, ((List) current(lm)).size());
    addRecords(lm, new String[] {"pear", "apple"});
    waitFor(lm, "Shop", "pear\napple\n");
    press(lm, "Back");
    waitFor(lm, "LMLite", "Shop\n");
    select(lm, 0);
    waitFor(lm, "Shop", "apple\npear\n[");
  }

  /** OK adds the record, with a '|' in its text; Cancel leaves the form and adds nothing. */
  @Test
  public void newRecord() throws Exception {
    MIDlet lm = openShop("memory", new String[] {"pear"});
    assertEquals("pear\n", storeText("Shop LM"));
    press(lm, "New");
    waitFor(lm, "New", "Item=");
    type(lm, "Item", "plum");
    press(lm, "Cancel");
    waitFor(lm, "Shop", "pear\n");
    assertEquals(1, ((List) current(lm)).size());
    assertEquals("pear\n", storeText("Shop LM"));
    addRecords(lm, new String[] {"fig|ripe"});
  }

  /** Selecting a row shows its fields read-only. */
  @Test
  public void viewRecord() throws Exception {
    MIDlet lm = openShop("memory", new String[] {"pear"});
    select(lm, 0);
    Form view = (Form) waitFor(lm, "View", "Item=pear");
    assertTrue(view.get(0) instanceof StringItem);
  }

  /** The edited value is stored and shown. */
  @Test
  public void editRecord() throws Exception {
    MIDlet lm = openShop("memory", new String[] {"pear"});
    press(lm, "Edit");
    waitFor(lm, "Edit", "Item=pear");
    type(lm, "Item", "plum");
    press(lm, "OK");
    waitFor(lm, "Shop", "plum\n");
    assertEquals("plum\n", storeText("Shop LM"));
  }

  /** Cancel keeps the record, Delete Now removes the selected one. */
  @Test
  public void deleteRecord() throws Exception {
    MIDlet lm = openShop("memory", new String[] {"pear", "apple"});
    ((List) current(lm)).setSelectedIndex(0, true);
    press(lm, "Delete");
    waitFor(lm, "Delete", "pear");
    press(lm, "Cancel");
    waitFor(lm, "Shop", "pear\napple\n");
    press(lm, "Delete");
    waitFor(lm, "Delete", "pear");
    press(lm, "Delete Now");
    assertEquals("apple\n", rows(waitFor(lm, "Shop", "apple\n")));
    assertEquals("apple\n", storeText("Shop LM"));
  }

  /** Delete ALL empties the list. */
  @Test
  public void deleteAllRecords() throws Exception {
    MIDlet lm = openShop("memory", new String[] {"pear", "apple"});
    press(lm, "Delete ALL");
    waitFor(lm, "Delete ALL", "This will delete ALL");
    press(lm, "Delete ALL Now");
    waitFor(lm, "Shop", "[Back][New]");
    assertEquals(0, ((List) current(lm)).size());
    assertEquals("", storeText("Shop LM"));
  }

  /** Only rows holding the text in any case; a blank search shows all. */
  @Test
  public void search() throws Exception {
    MIDlet lm = openShop("memory", new String[] {"Pear", "apple", "PEACH"});
    press(lm, "Search");
    waitFor(lm, "Search", "Search=");
    type(lm, "Search", "pE");
    press(lm, "Search");
    assertEquals("PEACH\nPear\n", rows(waitFor(lm, "Shop '..pe..'", "Pear\n")));
    press(lm, "Search");
    waitFor(lm, "Search", "Search=pe");
    type(lm, "Search", "");
    press(lm, "Search");
    assertEquals("PEACH\nPear\napple\n", rows(waitFor(lm, "Shop", "apple\n")));
  }

  /** Refresh reloads the rows in sorted order. */
  @Test
  public void refresh() throws Exception {
    MIDlet lm = openShop("memory", new String[] {"pear", "apple"});
    assertEquals("pear\napple\n", rows(waitFor(lm, "Shop", "[Refresh]")));
    press(lm, "Refresh");
    assertEquals("apple\npear\n", rows(waitFor(lm, "Shop", "apple\npear\n")));
  }

  /** No keeps the list, OK deletes it and its store. */
  @Test
  public void deleteList() throws Exception {
    MIDlet lm = lmlite("memory");
    newList(lm, "Shop");
    waitFor(lm, "LMLite", "Shop\n");
    press(lm, "Delete list");
    waitFor(lm, "Delete list", "Do you want to delete the whole of Shop?");
    press(lm, "No");
    waitFor(lm, "LMLite", "Shop\n");
    assertTrue(storeExists("Shop LM"));
    press(lm, "Delete list");
    waitFor(lm, "Delete list", "whole of Shop");
    press(lm, "OK");
    waitFor(lm, "LMLite", "No lists found");
    assertFalse(storeExists("Shop LM"));
  }

  /** The About screen; four About within a minute offer Engineer Mode, which refuses a wrong code. */
  @Test
  public void about() throws Exception {
    MIDlet lm = lmlite("memory");
    press(lm, "About");
    String about = text(waitFor(lm, "About", "2008-03-04 09:13"));
    assertTrue(about, about.indexOf("LMLite10 v1.0\n(LMLite) (U1)") >= 0);
    assertTrue(about, about.indexOf("Copyright (c) 2008 Acme Apps Inc.") >= 0);
    assertTrue(about, about.indexOf("http://software-house.example") >= 0);
    assertEquals(-1, about.indexOf("[Engineer Mode]"));
    for (int i = 0; i < 3; i++) {
      waitFor(lm, "About", "[Back]");
      press(lm, "Back");
      waitFor(lm, "LMLite", "[New list]");
      press(lm, "About");
    }
    waitFor(lm, "About", "[Engineer Mode]");
    press(lm, "Engineer Mode");
    waitFor(lm, "Engineer Mode", "Code=");
    type(lm, "Code", "zz9");
    press(lm, "Set code");
    waitFor(lm, "Set code", "Invalid Code!");
    waitFor(lm, "About", "2008-03-04");
  }

  /** Help shows the help texts of the screen's commands. */
  @Test
  public void help() throws Exception {
    MIDlet lm = lmlite("memory");
    press(lm, "Help");
    String help = text(waitFor(lm, "Help", "New list: Create a new set of records (a list)."));
    assertTrue(help, help.indexOf("Archive: Save lists to one or more archive sets") >= 0);
    press(lm, "Back");
    waitFor(lm, "LMLite", "[New list]");
  }

  /** Settings are reset and the app restarts to its main screen. */
  @Test
  public void resetToDefaults() throws Exception {
    MIDlet lm = lmlite("memory");
    ((ListManagerApp) lm).setOptionEnabled(true);
    Displayable main = current(lm);
    press(lm, "Reset to defaults");
    waitFor(lm, "Reset to defaults", "Do you want to reset all settings?");
    press(lm, "OK");
    long end = System.currentTimeMillis() + 20000;
    while (current(lm) == main || text(current(lm)).indexOf("[New list]") < 0) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    assertFalse(((ListManagerApp) lm).isOptionEnabled());
    RecordStore rs = RecordStore.openRecordStore("LMLite RS", false);
    assertEquals(0, rs.getRecord(1)[1]);
  }

  /** No stays; OK ends the MIDlet with its stores closed and settings saved. */
  @Test
  public void exit() throws Exception {
    MIDlet lm = lmlite("memory");
    FormMidlet fm = (FormMidlet) lm;
    ((ListManagerApp) lm).setOptionEnabled(true);
    press(lm, "Exit");
    waitFor(lm, null, "Exit LMLite?");
    press(lm, "No");
    waitFor(lm, "LMLite", "[New list]");
    assertFalse(fm.recordStores.isEmpty());
    press(lm, "Exit");
    waitFor(lm, null, "Exit LMLite?");
    press(lm, "OK");
    for (int i = 0; i < 1000 && (fm.host.handler != null || !fm.recordStores.isEmpty()); i++) {
      Thread.sleep(20);
    }
    assertTrue(fm.recordStores.isEmpty());
    assertNull(fm.host.handler);
    RecordStore rs = RecordStore.openRecordStore("LMLite RS", false);
    assertEquals(1, rs.getRecord(1)[1]);
  }
}

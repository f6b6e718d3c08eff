/*
 * Builds each helper from literal input and checks its exact output, so the expected strings and
 * numbers here fix the formats that other code writes and reads back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text and number rules under the jobs: the archive index, settings text, the search filter,
 * code checks, dates and stored numbers. FormMidlet's commands need the host.
 */
public class TextRulesTest {

  @BeforeClass
  public static void host() throws Exception {
    // A null class name runs the headless host on this thread without a MIDlet, which the Item
    // classes used below need.
    Phone.start("memory", null);
  }

  @Test
  public void archiveIndexFormatsAndParsesEntries() throws Exception {
    ArchiveIndex index = new ArchiveIndex("List Manager");
    index.addEntry("Shop", 5, 7);
    index.addEntry("Work", 8, 70000);
    // Each entry is its name, then one number with the offset in the high 32 bits and the length
    // in the low. 5 << 32 plus 7 is 21474836487, and 8 << 32 plus 70000 is 34359808368. Every part
    // ends with '|'.
    assertEquals("List Manager|Shop|21474836487|Work|34359808368|", index.toString());

    ArchiveIndex read = new ArchiveIndex(index.toByteArray());
    assertEquals("List Manager", read.name);
    assertEquals(1, read.indexOf("Work"));
    assertEquals(5, read.getOffset(0));
    assertEquals(7, read.getLength(0));
    assertEquals(8, read.getOffset(1));
    assertEquals(70000, read.getLength(1));
    // a name with no entries
    assertEquals(0, new ArchiveIndex("List Manager").names.size());
  }

  @Test
  public void settingsTextSplitsOnDelimiters() {
    // A trailing delimiter leaves an empty last element, so "a;b;" has three elements, while an
    // empty string has none.
    assertEquals(3, new DelimitedList("a;b;", ';').size());
    assertEquals("", new DelimitedList("a;b;", ';').elementAt(2));
    assertEquals(0, new DelimitedList("", ';').size());

    // A pair without '=' is dropped, and a value splits only at its first '=', so sort maps to
    // "1=2".
    SettingsMap settings = new SettingsMap("filter=pe;broken;sort=1=2;");
    assertEquals("pe", settings.get("filter"));
    assertEquals("1=2", settings.get("sort"));
    assertNull(settings.get("broken"));
    settings.put("filter", "x");
    assertEquals("x", new SettingsMap(settings.toString()).get("filter"));
  }

  @Test
  public void keywordFilterIgnoresCase() throws Exception {
    KeywordFilter filter = new KeywordFilter("PeA");
    assertTrue(filter.matches("green PEAR".getBytes()));
    assertFalse(filter.matches("plum".getBytes()));
    // a '|' typed into text is found as the codec stores it
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    ItemRecordCodec.writeItem(new StringItem(null, "fig|Ripe"), record);
    assertTrue(new KeywordFilter("G|r").matches(record.toByteArray()));
  }

  @Test
  public void verifierRefusesCodesOfTheWrongShapeOrDigits() {
    try {
      new CharCodec().verifyCode("LMLite", "123456", "abc");
      fail("short code accepted");
    } catch (Exception e) {
      assertTrue(e instanceof NegativeArraySizeException);
    }
    try {
      new CharCodec().verifyCode("LMLite", "123456", "adgjmptwbe");
      fail("wrong code accepted");
    } catch (Exception e) {
      assertEquals("Code Incorrect", e.getMessage());
    }
  }

  @Test
  public void datesRoundTripThroughTheirText() {
    Calendar cal = Calendar.getInstance();
    cal.set(2008, Calendar.MARCH, 4, 9, 13, 27);
    cal.set(Calendar.MILLISECOND, 0);
    Date date = cal.getTime();
    // With true, formatDate writes year, month and day as eight digits followed by the time in
    // parentheses. parseDate skips the leading space.
    assertEquals("20080304(09:13:27)", FormMidlet.formatDate(date, true));
    assertEquals(date, FormMidlet.parseDate(" " + FormMidlet.formatDate(date, true)));
    assertEquals("04/03/2008 09:13:27", FormMidlet.formatDateTime(date));
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    // Formatted without the time, the date parses back to midnight of the same day.
    assertEquals(cal.getTime(), FormMidlet.parseDate(FormMidlet.formatDate(date, false)));
    try {
      FormMidlet.parseDate("2008-3");
      fail("bad date parsed");
    } catch (RuntimeException e) {
      // The message ends with the text that failed to parse.
      assertEquals("Date format incorrect, 2008-3", e.getMessage());
    }
  }

  @Test
  public void longsAreStoredLittleEndian() {
    byte[] data = new byte[10];
    FormMidlet.writeLong(0x1234, data, 2, 2);
    // Writing 0x1234 as two bytes at offset 2 puts the low byte 0x34 first.
    assertEquals(0x34, data[2]);
    assertEquals(0x12, data[3]);
    assertEquals(0x1234, FormMidlet.readLong(data, 2, 2));
    FormMidlet.writeLong(-2L, data, 1, 8);
    assertEquals(-2L, FormMidlet.readLong(data, 1, 8));
    // -2 over eight bytes is 0xfe followed by seven 0xff bytes. Reading only two of them gives
    // 0xfffe, 65534, so a short read is not sign-extended.
    assertEquals(0xfffe, FormMidlet.readLong(data, 1, 2));
  }
}

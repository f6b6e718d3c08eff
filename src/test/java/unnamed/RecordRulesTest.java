/*
 * Calls the record layer directly, with no MIDlet running. ItemRecordCodec turns form items into
 * one byte record with '|' between fields, and fieldRange locates a field inside it.
 * FieldRecordComparator orders records by one field. RecordSetWrapper caps the record count, and
 * FormMidlet.writeRecordAt writes at a chosen id.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record rules the list jobs rest on: the item codec, the field comparator, the record limit
 * and record padding. Items and record stores need the host.
 */
public class RecordRulesTest {

  /** A date whose stored bytes 00 00 01 1a 7c 00 00 00 hold the separator '|'. */
  private static final long PIPE_DATE = 0x0000011A7C000000L;

  @BeforeClass
  public static void host() throws Exception {
    Phone.start("memory", null);
  }

  private static ItemRecordCodec codec() {
    ItemRecordCodec codec = new ItemRecordCodec();
    codec.setItems(new Item[] {
        new TextField("Task", "", 20, TextField.ANY),
        new DateField("Date", DateField.DATE_TIME),
        new ChoiceGroup("Pri", ChoiceGroup.EXCLUSIVE, new String[] {"High", "Norm", "Low"}, null)});
    return codec;
  }

  /** Task "Call" on the date that holds the separator, priority Low. */
  private static Item[] task(ItemRecordCodec codec) {
    // decodeItems(null) gives blank items made from the template passed to setItems.
    Item[] items = codec.decodeItems(null);
    ((TextField) items[0]).setString("Call");
    ((DateField) items[1]).setDate(new Date(PIPE_DATE));
    ((ChoiceGroup) items[2]).setSelectedIndex(2, true);
    return items;
  }

  @Test
  public void codecWritesAndReadsTextDateAndChoice() throws Exception {
    ItemRecordCodec codec = codec();
    byte[] record = codec.serialize(task(codec));
    // "Call" takes 4 bytes, then a '|', the 8 date bytes, another '|' and the one-byte choice
    // index, 15 in all, with nothing after the last field.
    assertEquals(4 + 1 + 8 + 1 + 1, record.length);

    Item[] read = codec.decodeItems(record);
    assertEquals("Call", ((TextField) read[0]).getString());
    assertEquals(PIPE_DATE, ((DateField) read[1]).getDate().getTime());
    assertEquals(2, ((ChoiceGroup) read[2]).getSelectedIndex());

    // an empty field of a multiple-choice group keeps the template's selection
    ChoiceGroup tags = new ChoiceGroup("Tags", ChoiceGroup.MULTIPLE, new String[] {"a", "b"}, null);
    tags.setSelectedIndex(1, true);
    codec.setItems(new Item[] {tags});
    assertEquals(1, ((ChoiceGroup) codec.decodeItems(null)[0]).getSelectedIndex());
  }

  @Test
  public void fieldRangeSkipsADateHoldingTheSeparator() throws Exception {
    ItemRecordCodec codec = codec();
    Item[] items = task(codec);
    byte[] record = codec.serialize(items);
    // fieldRange packs the end offset into the high 16 bits and the start into the low. The date
    // starts at 5, after "Call|", and ends at 13, so the 0x7c at offset 9 is not taken as a
    // separator. The choice runs from 14 to 15.
    assertEquals((13 << 16) + 5, codec.fieldRange(record, 1));
    assertEquals((15 << 16) + 14, codec.fieldRange(record, 2));
    // an unset date holds no bytes
    ((DateField) items[1]).setDate(null);
    // With no date the record is "Call", two '|' and the choice, so the choice runs from 6 to 7.
    assertEquals((7 << 16) + 6, codec.fieldRange(codec.serialize(items), 2));
  }

  @Test
  public void comparatorOrdersByFieldDescendingAndShorterFirst() throws Exception {
    ItemRecordCodec codec = new ItemRecordCodec();
    codec.setItems(new Item[] {new TextField("A", "", 9, 0), new TextField("B", "", 9, 0)});
    FieldRecordComparator comparator = new FieldRecordComparator(codec);
    byte[] bx = "b|x".getBytes();
    byte[] ay = "a|y".getBytes();
    // On field 0 "b" sorts after "a", giving 1. On field 1 "x" comes before "y", giving -1, and
    // descending 1 turns that into 1.
    assertEquals(1, comparator.compare(bx, ay));
    comparator.fieldIndex = 1;
    assertEquals(-1, comparator.compare(bx, ay));
    comparator.descending = 1;
    assertEquals(1, comparator.compare(bx, ay));
    comparator.descending = 0;
    comparator.fieldIndex = 0;
    // A field that is a prefix of the other sorts first. 0x80 sorting after 0x7f shows bytes are
    // compared unsigned, since as a Java byte 0x80 is -128.
    assertEquals(-1, comparator.compare("ab|z".getBytes(), "abc|a".getBytes()));
    assertEquals(1, comparator.compare(new byte[] {(byte) 0x80}, new byte[] {0x7f}));
  }

  @Test
  public void wrapperRefusesRecordsPastTheLimit() throws Exception {
    // A limit of 2 on a fresh store; the rejected third add must leave the count at 2.
    RecordSetWrapper wrapper = new RecordSetWrapper(new RecordStoreProvider("limit"), codec(), 2);
    wrapper.open();
    Item[] items = codec().decodeItems(null);
    wrapper.addRecord(codec(), items);
    wrapper.addRecord(codec(), items);
    try {
      wrapper.addRecord(codec(), items);
      fail("third record added");
    } catch (Exception e) {
      assertEquals("A maximum of 2 records is allowed.", e.getMessage());
    }
    assertEquals(2, wrapper.getNumRecords());
  }

  @Test
  public void writeRecordAtPadsMissingIds() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("pad", true);
    // Writing id 3 into an empty store first adds empty records for ids 1 and 2, so the count is 3
    // and record 1 has size 0.
    FormMidlet.writeRecordAt(rs, 3, new byte[] {3});
    assertEquals(3, rs.getNumRecords());
    assertEquals(0, rs.getRecordSize(1));
    assertEquals(3, rs.getRecord(3)[0]);
    // An existing id is overwritten, keeping the count at 3, and -1 appends at the next id, 4.
    FormMidlet.writeRecordAt(rs, 2, new byte[] {2});
    assertEquals(3, rs.getNumRecords());
    assertEquals(2, rs.getRecord(2)[0]);
    FormMidlet.writeRecordAt(rs, -1, new byte[] {4});
    assertEquals(4, rs.getRecord(4)[0]);
  }
}

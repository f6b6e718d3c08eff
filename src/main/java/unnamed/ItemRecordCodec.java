/*
 * Converts between a list of LCDUI form items and a record of '|'-separated byte fields. setItems
 * installs template items. Decoding finds each field's byte range with fieldRange, copies it out
 * and builds a fresh item that takes the template's label, size, mode and choices, holding the
 * stored value. Serialization writes text as UTF-8, with each '|' in it stored as
 * SEPARATOR_STAND_IN so that it cannot end the field, a date as eight bytes and a choice group as
 * one selection-mask byte. Dates and masks are binary and may contain the separator byte, so
 * fieldRange skips their fixed widths before scanning for '|'; the template list must therefore
 * match the layout the record was written with.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A serializer/codec for a List of Items backed by records.  Fields are separated by '|'.
 */
public class ItemRecordCodec {
  public static final byte[] EMPTY_BYTES = new byte[0];
  /** A private-use character that holds the place of a '|' typed into text. */
  static final char SEPARATOR_STAND_IN = '\uE07C';
  /**
   * Template items indexed by field number; their types decide each field's layout and supply the
   * settings copied into decoded items.
   */
  private Item[] items;
  /**
   * Fixed when setItems runs; decodeItems and getLabels iterate over this many fields.
   */
  private int itemCount;
  
  
  public final void setItems(Item[] items) {
    this.items = items;
    itemCount = items.length;
  }
  
  
  /**
   Returns the text in the given TextField, ChoiceGroup, StringItem, Item or whatever else.
   */
  public static String itemText(Item item) {
    String result = null;
    
    if (item instanceof TextField) {
      result = ((TextField) item).getString();
      
    } else if (item instanceof StringItem) {
      result = ((StringItem) item).getText();
    
    } else if (item instanceof DateField) {
      Date date = ((DateField) item).getDate();
      result = "";
      if (date != null) {
        // formatting may throw; the result then stays empty
        try {
          // The time is included unless the field's input mode is DATE only.
          result = FormMidlet.formatDate(date, ((DateField) item).getInputMode() != DateField.DATE);
        } catch (Exception e) {
          // empty
        }
      }
      
    } else if (item instanceof ChoiceGroup) {
      ChoiceGroup itemChoice = ((ChoiceGroup) item);
      int selectedIndex = itemChoice.getSelectedIndex();
      // Multiple-choice groups report no single selection (-1), so they yield an empty string.
      result = selectedIndex >= 0 ? itemChoice.getString(selectedIndex) : "";
    
    } else {
      result = item.toString();
    }
    // Never returns null, so callers can encode the result directly.
    return result == null ? "" : result;
  }
  
  /**
   Returns an array of StringItems holding the labels and itemText() of the given Items.
   */
  public static Item[] toStringItems(Item[] res) {
    // Labels are kept while values are flattened to text, giving a read-only view of the items.
    Item[] realResult = new StringItem[res.length];
    for (int i=0; i<res.length; i++) {
      Item r = res[i];
      realResult[i] = new StringItem(r.getLabel(), itemText(r));
    }
    return realResult;
  }
  

  public final Item[] decodeItems(byte[] contents) {
    // A null record decodes as all-empty fields instead of failing.
    if (contents == null) contents = EMPTY_BYTES;
    Item[] result = new Item[itemCount];
    for (int i = 0; i < itemCount; i++) {
      result[i] = getItem(contents, i);
    }
    return result;
  }
  

  public final Item getItem(byte[] contents, int fieldIndex) {
    return createItem(extractBytes(contents, fieldIndex), fieldIndex);
  }
  
  
  private Item createItem(Object fieldValue, int fieldIndex) {
    Item oldItem = items[fieldIndex];
    Item newItem = null;
    String svalue = null;
    byte[] bvalue = null;
    
    // Coming from getItem, the value is always the raw field bytes; other objects are read through
    // toString.
    if (fieldValue instanceof byte[]) {
      bvalue = (byte[]) fieldValue;
    } else {
      svalue = fieldValue.toString();
    }
    
    if (oldItem instanceof TextField) {
      TextField ft = (TextField) oldItem;
      
      // use the byte[] if it exists, otherwise use the String
      if (bvalue != null) {
        svalue = fromUtf8(bvalue).replace(SEPARATOR_STAND_IN, '|');
      }
      // limit to the field's maximum size
      if (svalue.length() > ft.getMaxSize()) {
        svalue = svalue.substring(0, ft.getMaxSize());
      }
      newItem = new TextField(ft.getLabel(), svalue, ft.getMaxSize(), ft.getConstraints());
    
    } else if (oldItem instanceof StringItem) {
      if (bvalue != null) {
        svalue = fromUtf8(bvalue).replace(SEPARATOR_STAND_IN, '|');
      }
      StringItem oldString = (StringItem) oldItem;
      newItem = new StringItem(oldString.getLabel(), svalue);
    
    } else if (oldItem instanceof DateField) {
      DateField oldDate = (DateField) oldItem;
      newItem = new DateField(oldDate.getLabel(), oldDate.getInputMode());
      // An empty field leaves the new date unset.
      if ((bvalue != null && bvalue.length > 0) || (svalue != null && svalue.length() > 0)) {
        Date date;
        if (svalue != null) {
          date = FormMidlet.parseDate(svalue);
        } else {
          // Mirrors writeItem, which reverses the eight bytes after writeLong; this reverses them
          // back in place before reading the long.
          FormMidlet.reverseBytes(bvalue);
          long longlong = FormMidlet.readLong(bvalue, 0, bvalue.length);
          
          date = new Date(longlong);
        }
        ((DateField) newItem).setDate(date);
      }
      
    } else if (oldItem instanceof ChoiceGroup) {
      ChoiceGroup oldChoice = (ChoiceGroup) oldItem;
      boolean[] settings = new boolean[oldChoice.size()];
      boolean initialized = false;
      
      // A text value selects the first choice whose string matches, ignoring case.
      if (svalue != null && svalue.length() > 0) {
        svalue = svalue.toLowerCase();
        for (int i = 0; i < settings.length; i++) {
          String choice = oldChoice.getString(i);
          if (svalue.equals(choice.toLowerCase())) {
            settings[i] = true;
            initialized = true;
            break;
          }
        }
      }
      
      if (bvalue != null && bvalue.length > 0) {
        // Bit i of the first byte selects choice i.
        int b = bvalue[0] & 0xFF;
        for (int i = 0; i < settings.length; i++) {
          if ((b & (1 << i)) != 0) {
            settings[i] = true;
            initialized = true;
          }
        }
      }
      
      ChoiceGroup newOne;
      newItem = newOne = new ChoiceGroup(oldChoice.getLabel(), FormMidlet.defaultMode);
      
      for (int i = 0; i < oldChoice.size(); i++) {
        newOne.append(oldChoice.getString(i), oldChoice.getImage(i));
      }
      
      // When nothing matched, the template's current selection is kept.
      if (!initialized) {
        oldChoice.getSelectedFlags(settings);
      }
      
      newOne.setSelectedFlags(settings);
    }
    
    return newItem;
  }
  
  
  /**
    Return a byte array containing the value of the field at fieldIndex from the given record.
   */
  private byte[] extractBytes(byte[] recordContents, int fieldIndex) {
    int range = fieldRange(recordContents, fieldIndex);
    int fieldBegin = range & 0xFFFF;
    int fieldEnd = range >>> 16;
    byte[] result = new byte[fieldEnd - fieldBegin];
    // An empty or absent field gives a zero-length array and skips the copy, so start positions
    // past the record's end are harmless.
    if (result.length > 0) {
      System.arraycopy(recordContents, fieldBegin, result, 0, result.length);
    }
    return result;
  }
  
  
  /**
   * Returns the index range of a particular field, offset by the prefix length.
   * The end index is in the high 16 bits, the start index in the low 16 bits.
   */
  public final int fieldRange(byte[] recordContents, int fieldIndex) {
      
    // Fields begin after any prefix bytes; with a null record the prefix is ignored and every
    // field comes out empty.
    int offset = getPrefixLength();
    int current;
    
    if (recordContents == null) {
      recordContents = EMPTY_BYTES;   //  all fields are empty
      offset = 0;
    }
    
    // skip over requested number of fields
    current = offset - 1;
    // Trace for items TextField, ChoiceGroup, TextField and record bytes "ab|X|cd": field 0 starts
    // at 0 and scans to the '|' at 2. Field 1 starts at 3 and steps past the mask byte to 4, which
    // is '|'. Field 2 starts at 5 and runs to the end at 7, returning (7 << 16) + 5.
    for (int fieldNum = 0; fieldNum <= fieldIndex; fieldNum++) {
      
      // the field starts just past the previous separator
      current = offset = current + 1;
      
      Item item = items[fieldNum];

      if (item instanceof DateField) {
        // a stored date takes 8 bytes, which may contain the separator value
        if (current < recordContents.length) {
          // A field that starts with '|' holds no date, so no eight bytes are skipped.
          if (recordContents[current] != 124) {
            current += 8;
          }
        }
      } else if (item instanceof ChoiceGroup) {
        // one byte for selected choices
        current = current + 1;
      }
      
      // move forward until you hit the '|' separator
      while (current < recordContents.length && recordContents[current] != 124) {
        current = current + 1;
      }
      
      // just in case format isn't as expected
      if (current > recordContents.length) {
        // A skip past the end, such as a date with fewer than eight bytes left, collapses the
        // field to empty at its start.
        current = offset;
      }
    }
    
    // Both positions must stay below 65536 to survive this packing.
    return (current << 16) + offset;
  }
  
  
  /**
   * Given an array of Items, return their stored forms joined by '|' separators.
   */
  public byte[] serialize(Item[] items) throws Exception {
    
    int numItems = items.length;
    
    byte[] result = null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    
    for (int i = 0; i < numItems; i++) {
      try {
        // Separators go only between items: n items yield n-1 separators, and an unset date writes
        // nothing, leaving two separators adjacent.
        if (i > 0) {
          out.write(124);  // '|'
        }
        
        writeItem(items[i], out);
        
      } catch (Exception e) {
        // A failure is rethrown naming the item's index, carrying only the original exception's
        // text.
        throw new Exception("failed to process item " + i + ", exception: " + e);
      }
    }
    
    result = out.toByteArray();
    try { out.close(); } catch (IOException e1) { /*ignore*/ }
    
    return result;
  }
  
  
  // writes the stored form of one item to the stream
  public static void writeItem(Item item, ByteArrayOutputStream out) throws Exception {
    
    if (item instanceof DateField) {
      DateField dateField = (DateField) item;
      Date date = dateField.getDate();
      
      if (date != null) {
        long longlong = date.getTime();
        
        byte[] bytes = new byte[8];
        FormMidlet.writeLong(longlong, bytes, 0, 8);
        FormMidlet.reverseBytes(bytes);

        out.write(bytes, 0, 8);
      }
      
    } else if (item instanceof ChoiceGroup) {
      // for ChoiceGroup, write a bit mask of the selected choices
      ChoiceGroup cg = (ChoiceGroup) item;
      boolean[] sel = new boolean[cg.size()];
      cg.getSelectedFlags(sel);
      int num = 0;

      for (int i=0; i<cg.size(); i++) {
        if (sel[i]) num = num | (1<<i);  // flip on bit #i
      }
      // Only the low eight bits are written, so selections beyond the eighth choice are not
      // stored.
      out.write(0xFF & num);
      
    } else {
      // Other items, including unknown types through toString, are stored as their encoded
      // itemText.
      String s = itemText(item);
      out.write(toUtf8(s.replace('|', SEPARATOR_STAND_IN)));
    }
  }
  
  
  /**
   * Number of bytes before the first field.
   * Overridden in IndexedRecordForm.
   */
  public int getPrefixLength() {
    // Zero here, so fields start at the record's first byte.
    return 0;
  }
  
  
  /**
   * Return the labels of all the current Item[]
   */
  public final String[] getLabels() {
    String[] array = new String[itemCount];
    for (int i = 0; i < itemCount; i++) {
      array[i] = items[i].getLabel();
    }
    return array;
  }
  
  
  /** Smart encoder.  Return UTF-8 or whatever is supported on the phone. */
  public static byte[] toUtf8(String text) {
    byte[] result;
    String utf8 = "UTF-8";
    try {
      // Falls back to the platform's default encoding when UTF-8 is unsupported; fromUtf8 does the
      // same, so both directions agree on a given device.
      result = text.getBytes(utf8);
    } catch (UnsupportedEncodingException e) {
      result = text.getBytes();
    }
    return result;
  }
  
  
  /** Smart decoder.  Return UTF-8 or whatever is supported on the phone. */
  public static String fromUtf8(byte[] encoded) {
    String result;
    String utf8 = "UTF-8";
    try {
      result = new String(encoded, utf8);
    } catch (UnsupportedEncodingException e) {
      result = new String(encoded);
    }
    return result;
  }
  
}

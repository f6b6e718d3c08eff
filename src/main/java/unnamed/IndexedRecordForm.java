/*
 * Codec whose field layout switches between the default items given at construction and numbered
 * definitions from a shared ItemRegistry. readRecordIndex reads which definition a record's first
 * byte names, and selectRecordDefinition installs it before decoding.
 */
package unnamed;

import javax.microedition.lcdui.Item;

/**
 * An ItemRecordCodec whose item layout can be switched to one of the
 * registry's record definitions.
 */
public final class IndexedRecordForm extends ItemRecordCodec {
  private int prefixLength;
  
  /**
   * Static, so each new instance replaces the registry seen by all instances.
   */
  private static ItemRegistry recordDefs;
  
  private Item[] defaultItems;
  public byte recordDefinitionIndex;   // -1 means use default values
  
  
  public IndexedRecordForm(ItemRegistry recordDefs, Item[] defaultItems) {
    IndexedRecordForm.recordDefs = recordDefs;
    this.defaultItems = defaultItems;
    setItems(this.defaultItems);
  }
  
  
  /**
   * Returns the definition index stored in the low 7 bits of the first byte
   * when its high bit is set, otherwise -1.
   */
  public static byte readRecordIndex(byte[] record) {
    // A first byte of 0x83 gives 3; a first byte of 0x05, an empty record or null gives -1.
    byte result = -1;
    byte b;
    if (record == null || record.length == 0) {
      // leave as -1
    } else if (((b = record[0]) & 0x80) != 0) {
      result = (byte) (b & 0x7F);
    }
    return result;
  }
  
  
  /*
   index of -1 means to use the default items;
   other indexes select a record definition from the registry.
   */
  public final void selectRecordDefinition(final int index) throws Exception {
    this.recordDefinitionIndex = (byte) index;
    if (index == -1) {
      setItems(defaultItems);
    } else {
      // The lookup uses the byte-cast field, so an index of 128 becomes -128.
      Item[] result = recordDefs.get(recordDefinitionIndex);
      if (result == null) {
        // The item layout stays unchanged when the definition is missing.
        throw new Exception("Invalid recordDefinitionIndex " + index);
      }
      setItems(result);
    }
  }
  
  
  public final byte[] serialize(Item[] items) throws Exception {
    return super.serialize(items);
  }
  
  
  // used by fieldRange()
  public final int getPrefixLength() {
    return prefixLength;
  }
  
}

/*
 * Orders RMS records by the unsigned bytes of one field, located through the codec's fieldRange,
 * or of the whole record when fieldIndex is -1; ties go to the shorter value.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

/**
 A comparator for records that compares the unsigned bytes of one field, or of the whole record.
 Supports reverse ordering.
 */
public final class FieldRecordComparator implements RecordComparator {
  
  // which field to compare, or -1 to sort the whole record
  public int fieldIndex;
  public int descending = 0;  // non-zero to sort descending
  
  private ItemRecordCodec parser;
  
  
  public FieldRecordComparator(ItemRecordCodec parser) {
    this.parser = parser;
  }
  
  
  /**
   * Compare the field values stored in two record entries byte by byte,
   * then by length.
   */
  public final int compare(byte[] first, byte[] second) {
    
    // Swapping before the null checks means descending order also reverses where null records
    // fall.
    if (descending != 0) {
      byte[] t = first;
      first = second;
      second = t;
    }
    
    if (first == null) {
      // A null record sorts before any record.
      return second == null ? 0 : -1;
    }
    
    if (second == null) {
      return 1;
    }
    
    // -1 means compare the whole a,b array of bytes
    int start1 = 0;
    int start2 = 0;
    int end1 = first.length;
    int end2 = second.length;
    
    if (fieldIndex != -1) {
      
      int fieldRange1 = parser.fieldRange(first, fieldIndex);
      int fieldRange2 = parser.fieldRange(second, fieldIndex);
      
      start1 = fieldRange1 & 0x0FFFF;   // first byte in field
      start2 = fieldRange2 & 0x0FFFF;
      // From here end1 and end2 hold field lengths, not end positions; the loop adds the starts
      // back when indexing.
      end1 = (fieldRange1 >>> 16) - start1;  // number of bytes in field
      end2 = (fieldRange2 >>> 16) - start2;
    }
    
    // compare the values themselves
    int lim = Math.min(end1, end2);
    for (int i = 0; i < lim; i++) {
      // Masking makes bytes compare as 0-255, so 0x80 sorts after 0x7F.
      int v1 = first[i + start1] & 0x0FF; // promote from byte to int
      int v2 = second[i + start2] & 0x0FF;
      
      if (v1 < v2) {
        return -1;
      } else if (v1 > v2) {
        return 1;
      }
    }
    
    // if all else is equal, then compare lengths
    if (end1 < end2) {
      return -1;
    } else if (end1 > end2) {
      return 1;
    } else {
      return 0;
    }
  }
  
  
}

/*
 * Record comparator that refuses to order records, throwing IllegalStateException on every
 * comparison.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

/**
 A RecordComparator that throws an exception when asked to order.
 */
public final class ThrowingRecordComparator implements RecordComparator {
  
  public final int compare(byte[] rec1, byte[] rec2) {
    throw new IllegalStateException();
  }
}

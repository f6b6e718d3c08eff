/*
 * Enumerates record ids greater than a base id, returning each as an Integer offset from that base
 * and skipping ids the underlying enumeration fails to read.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;

/**
 A wrapper for RecordEnumeration that yields the ids above a base id, relative to it,
 skipping records that cannot be read.
 */
public final class RecordIdEnumeration implements Enumeration {
  private int baseId;
  private Object element;
  private RecordEnumeration it;
  
  
  /** Only ids larger than baseId are returned */
  public RecordIdEnumeration(RecordEnumeration re, int baseId) throws Exception {
    this.it = re;
    this.baseId = baseId;
  }

  
  public final boolean hasMoreElements() {
    boolean found = false;
    // hasMoreElements both tests and advances, so it must be called exactly once before each
    // nextElement; a second call skips an element.
    element = null;
    while (!found) {
      if (!it.hasNextElement()) {
        break;
      } else {
        int id = -1;
        try {
          id = it.nextRecordId(); 
        } catch (Exception e) {
          continue;
        }
        if (id > this.baseId) {
          found = true;
          // With base 10, record id 13 yields 3.
          element = new Integer(id-this.baseId);
        }
      }
    }
    return found;
  }
  

  public final Object nextElement() {
    return element;
  }
  
  
}

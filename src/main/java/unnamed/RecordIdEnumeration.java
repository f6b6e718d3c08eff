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
  private int lastId;
  private Object element;
  private RecordEnumeration it;
  
  
  /** recordId is the base id; only larger ids are returned */
  public RecordIdEnumeration(RecordEnumeration re, int recordId) throws Exception {
    this.it = re;
    this.lastId = recordId;
  }

  
  public final boolean hasMoreElements() {
    boolean found = false;
    // hasMoreElements both tests and advances, so it must be called exactly once before each
    // nextElement; a second call skips an element.
    element = null;
    while (!found) {
      boolean it_has_more = it.hasNextElement();
      if (!it_has_more) {
        break;
      } else {
        int last = -1;
        try {
          last = it.nextRecordId(); 
        } catch (Exception e) {
          continue;
        }
        if (last > this.lastId) {
          found = true;
          // With base 10, record id 13 yields 3.
          element = new Integer(last-this.lastId);
        }
      }
    }
    return found;
  }
  

  public final Object nextElement() {
    return element;
  }
  
  
}

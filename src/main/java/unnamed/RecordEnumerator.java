/*
 * Enumerates the readable record ids of a RecordStoreProvider as Integer objects, from 1 up to but
 * not including the next record id read at construction. hasMoreElements probes ids in turn with
 * getRecord, skips any id whose read throws an exception, and stores the first readable id.
 * nextElement returns that id, so each nextElement call must follow a hasMoreElements call that
 * returned true.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

public final class RecordEnumerator implements Enumeration {

    private RecordStoreProvider store;
    private int nextIndex, endId;
    private Object current;

    /**
     * Constructor for RecordEnumerator
     */
    public RecordEnumerator(RecordStoreProvider store)
    throws RecordStoreException {
        this.store = store;
        nextIndex = 1;
        // Fixed here, so records added after construction are not visited.
        endId = store.getNextRecordID();
    }

    /**
     * Method hasMoreElements. Moves to the next readable record id.
     * @return boolean
     */
    public final boolean hasMoreElements() {
        current = null;
        Integer next;
        boolean found = false;
        while(nextIndex < endId) {
            try {
                next = new Integer(nextIndex++);
                store.getRecord(next);
                current = next;
                found = true;
                break;
            } catch (InvalidRecordIDException e) {
                continue;
            } catch (Exception e) {
                continue;
            }
        }
        return found;
    }

    /**
     * Method nextElement.
     * @return Object
     */
    public final Object nextElement() {
        return current;
    }

}

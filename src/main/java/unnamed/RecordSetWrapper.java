/*
 * Binds a RecordStoreProvider to an ItemRecordCodec and a record cap, so callers work with Item
 * arrays rather than bytes. Reads decode stored bytes with the given codec, updates serialize
 * items before storing, and addRecord refuses new records once the cap is reached.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

/**
   Wrap a record store in methods
   constrained by a record format.
*/

public class RecordSetWrapper {
	private RecordStoreProvider store;
	private ItemRecordCodec codec;
	/**
	 * addRecord counts records above baseCount against maxRecords.
	 */
	private int baseCount, maxRecords;
	
	public RecordSetWrapper(RecordStoreProvider recordStore, ItemRecordCodec format, int limit) {
		store = recordStore;
		codec = format;
		maxRecords = limit;
	}
	
	/*
	 * open the storage with this wrapper's record format
	 */
	public int open() throws Exception {
		store.open(codec);
		return 3;
	}
	
	public final void close() {
		store.close();
	}
	
	/**
	 * Get the format handler for this record wrapper
	 */
	public final ItemRecordCodec getFormat() throws Exception {
		return codec;
	}
	
	/**
	 * Read a record in terms of other format.
	 */
	public final Item[] readItems(Object id, ItemRecordCodec fmt) throws Exception {
		// Decodes with the codec passed in, not the wrapper's own.
		return fmt.decodeItems(store.getRecord(id));
	}

	public final Item readItem(Object id, int index) throws Exception {
		byte[] rec = store.getRecord(id);
		// An index of -1 reads the first item.
		if (index == -1)
			index = 0;
		return codec.getItem(rec, index);
	}
	
	public final void deleteAll() throws Exception {
		store.deleteAll();
	}
	
	/**
	 * Example: with a limit of 50 and 50 records stored, the exception is thrown before anything
	 * is serialized; the count comes from getNumRecords, so deleted records free room, and a limit
	 * of Integer.MAX_VALUE acts as no cap.
	 */
	public final Object addRecord(ItemRecordCodec fmt, Item[] items) throws Exception {
		int total = store.getNumRecords();
		int recordsUsed = total - baseCount;
		// Check if within maximum
		if (recordsUsed >= maxRecords) {
			throw new Exception("A maximum of " + maxRecords + " records is allowed.");
		}
		byte[] data = fmt.serialize(items);
		return store.addRecord(data);
	}
	
	public final void deleteRecord(Object id) throws Exception {
		store.deleteRecord(id);
	}

	public final void updateRecord(Object id, ItemRecordCodec fmt, Item[] items) throws Exception {
		byte[] data = fmt.serialize(items);
		store.setRecord(id, data);
	}
	
	public final int getSize() throws Exception {
		return store.availableSize();
	}
	
	public final int getNumRecords() throws RecordStoreException {
		return store.getNumRecords();
	}
	
	public final Item createGauge(String label) {
		return store.createGauge(label);
	}
	
	public final Enumeration enumerateRecords(RecordFilter f, RecordComparator c) throws Exception {
		return store.enumerate(f, c);
	}
	
	public final SettingsMap getSettings() {
		return store.settings;
	}
}

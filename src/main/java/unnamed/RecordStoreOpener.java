/*
 * Opens a record store by name through the superclass, passing on only the create flag; shareable
 * and readOnly are ignored.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreOpener extends ArchiveMidlet {
	
	public final RecordStore openStore(String name, boolean create, boolean shareable, boolean readOnly) throws RecordStoreException {
		return super.openRecordStore(name, create);
	}
	
}

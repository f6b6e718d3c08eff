/*
 * MIDlet base that keeps a settings byte array in record 1 of the FormMidlet's engineer store.
 * startApp opens the store and loads the record; when loading fails it deletes and recreates the
 * store. It resets settings when nothing usable was read. The concrete class must be a FormMidlet,
 * since every store operation casts this to one.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A MIDlet base that keeps its settings in a record store.
 */
public abstract class RecordBackedModel extends BrandedMidlet {

  /** the settings record contents */
  public byte[] data;
  
  
  public void startApp() throws MIDletStateChangeException {
    ((FormMidlet) this).activeStarts++;
    super.startApp();
    boolean readEnginnering = false;
    
    // (1) Open the settings store (file)
    try {
      ((FormMidlet) this).openRecordStore(((FormMidlet) this).engineerStoreName, true);
      
      // (2) Read record settings from the settings file
      try {
        loadSettings();
        readEnginnering = true;
        
      } catch (RecordStoreException rse) {
        // corrupted or something - open a fresh one
        ((FormMidlet) this).closeStore(((FormMidlet) this).engineerStoreName);
        try {
          // Deleting the damaged store and reopening it with create set gives an empty store; the
          // reset below then fills in defaults.
          RecordStore.deleteRecordStore(((FormMidlet) this).engineerStoreName);
        } catch (Exception e) {
          // no big deal.  may not be there anyway.
        }
        
        ((FormMidlet) this).openRecordStore(((FormMidlet) this).engineerStoreName, true);
      }
    } catch (Exception e) {
      // settings store not available
    }
    
    // (3) Initialize defaults if reading the settings failed or the record is too short
    if (!readEnginnering || data == null || data.length < getMinLength()) {
      ((FormMidlet) this).resetSettings();
    }
    ((FormMidlet) this).activeStarts--;
  }
  
  
  public final void loadSettings() throws Exception {
    super.loadSettings();
    data = ((FormMidlet) this).readRecord(((FormMidlet) this).engineerStoreName, 1);
  }
  
  
  public final void saveSettings() throws Exception {
    super.saveSettings();
    ((FormMidlet) this).writeRecord(((FormMidlet) this).engineerStoreName, 1, data);
  }
  
  
  public final void setByte(int index, int settingNumber) {
    data[index] = (byte) settingNumber;
  }
  
  
  public final int getByte(int index) {
    // Bytes come back signed: a setting of 200 stored by setByte reads as -56.
    return data[index];
  }
  
  
  public final void writeLong(int offset, int numBytes, long longlong) {
    // Writes only into the in-memory array; saveSettings must follow to persist it.
    FormMidlet.writeLong(longlong, data, offset, numBytes);
  }
  
  
  public static int getMinLength() {
    return 100;
  }
  
}

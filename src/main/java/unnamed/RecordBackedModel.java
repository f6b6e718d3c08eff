/*
 * MIDlet base that keeps a settings byte array in record 1 of the FormMidlet's engineer store.
 * startApp opens the store and loads the record; when loading fails it deletes and recreates the
 * store. It resets settings when nothing usable was read.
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
    activeStarts++;
    super.startApp();
    boolean settingsRead = false;
    
    // (1) Open the settings store (file)
    try {
      openRecordStore(engineerStoreName, true);
      
      // (2) Read record settings from the settings file
      try {
        loadSettings();
        settingsRead = true;
        
      } catch (RecordStoreException rse) {
        // corrupted or something - open a fresh one
        closeStore(engineerStoreName);
        try {
          // Deleting the damaged store and reopening it with create set gives an empty store; the
          // reset below then fills in defaults.
          RecordStore.deleteRecordStore(engineerStoreName);
        } catch (Exception e) {
          // no big deal.  may not be there anyway.
        }
        
        openRecordStore(engineerStoreName, true);
      }
    } catch (Exception e) {
      // settings store not available
    }
    
    // (3) Initialize defaults if reading the settings failed or the record is too short
    if (!settingsRead || data == null || data.length < getMinLength()) {
      resetSettings();
    }
    activeStarts--;
  }
  
  
  public final void loadSettings() throws Exception {
    super.loadSettings();
    data = readRecord(engineerStoreName, 1);
  }
  
  
  public final void saveSettings() throws Exception {
    super.saveSettings();
    writeRecord(engineerStoreName, 1, data);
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

/*
 * Adds an optional one-byte flags record right after the header record of a RecordStoreProvider
 * and hands the flags to the codec, which is cast to IndexedRecordForm. A new store gets the flags
 * record unless flags is -1. An existing store is checked for it just past the header offset, and
 * the offset moves past it when found. Both paths rely on open() having set codec first.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store provider that keeps a flags record after the header record.
 */
public final class FlaggedRecordStore extends RecordStoreProvider {
  private byte flags;

  public FlaggedRecordStore(String recordStoreName, byte flags){
    super(recordStoreName);

    this.flags=flags;
  }

  public final int createHeader(RecordStore recordStore) throws RecordStoreException{
    // Create data record format header
    int id=super.createHeader(recordStore);

    // Write flags record
    if(flags!=-1){
      // The stored byte has its top bit set. In a new store the header is record 1, so this
      // becomes record 2, and its id is returned as the record offset.
      byte[] flagData={(byte)(flags | 0x80)};
      id=recordStore.addRecord(flagData, 0, flagData.length);
    }
    writeFlags();
    return id;
  }

  public final int readHeader(RecordStore recordStore) throws RecordStoreException{
    // read data record format header
    int recordCodecVersion=super.readHeader(recordStore);

    if(data!=null && data[6]>1){
      throw new RecordStoreException("Data is incompatible with this version");
    }
    try{
      // If the record past the header offset is missing, the exception is ignored and the offset
      // and constructor flags stay. A result of -1 also leaves the offset unchanged.
      flags=IndexedRecordForm.readRecordIndex(recordStore.getRecord(recordCodecVersion+1));
      if(flags!=-1){
        ++recordCodecVersion;
      }
    } catch (RecordStoreException e){
    }
    writeFlags();

    return recordCodecVersion;
  }

  private void writeFlags() throws RecordStoreException{
    IndexedRecordForm indexedForm=(IndexedRecordForm)codec;
    try{
      indexedForm.selectRecordDefinition(flags);
    } catch (Exception e){
      throw new RecordStoreException(e.getMessage());
    }
  }
}

/*
 * Keeps byte-array records in a RecordStore whose record 1 is a header. The header has four
 * signature bytes checked on open, a version byte at index 4, a byte at index 5 that readHeader
 * returns, and settings text after the first 12 bytes. open() creates or reads the header and
 * keeps the returned value as recordOffset, which maps callers' Integer ids to record ids. Reads
 * and writes pass through an in-memory cache. flush() rewrites the header when settings or the
 * version changed, and close() flushes and releases the store and cache.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Provides a mutable collection of Objects backed by a RecordStore.
 */
public class RecordStoreProvider {
  private Gauge gauge;

  /**
   * Created by open() and set to null by close(), so getRecord and putCache need the store open.
   */
  public Hashtable cache=null; // records cached in memory

  private static byte[] header={(byte)0x7f,'r','s','m',3,1,0,0,0,0,0,0};
  private static int headerLength=header.length;

  public int recordId; // id of first record written to recordStore
  public boolean dirty;
  public byte[] data=null; // first record as byte array

  /**
   * Added to a logical id to get the record id; records up to this id hold the header and any
   * subclass records.
   */
  public int recordOffset;

  public String storeName; // record store name
  public RecordStore recordStore;
  public SettingsMap settings; // map of data from first record on open
  private String settingsText; // string value of settings
  private byte version=3; // Record Store format version

  public ItemRecordCodec codec;

  public RecordStoreProvider(String storeName){
    this.storeName=storeName;
  }

  public final void open(ItemRecordCodec codec) throws Exception{
    this.codec=codec;
    recordStore=RecordStore.openRecordStore(storeName, true);
    // A next id of 1 means the store is new, so a header is written; otherwise the existing one is
    // read.
    if(recordStore.getNextRecordID()==1){
      recordOffset=createHeader(recordStore);
    } else {
      recordOffset=readHeader(recordStore);
    }
    cache=new Hashtable();
    // Upgrade to latest version
    while(version<3){
      version++;
      data[4]=version;
      dirty=true;
    }
  }

  public int createHeader(RecordStore recordStore) throws RecordStoreException{
    data=new byte[headerLength];
      // Create record format header
    for(int i=0;i<headerLength;i++){
      data[i]=header[i];
    }
    settingsText="";
    settings=new SettingsMap(settingsText);
    // In a new store this is record 1, and the returned id becomes recordOffset.
    recordId=recordStore.addRecord(data, 0, data.length);
    return recordId;
  }

  public int readHeader(RecordStore recordStore) throws RecordStoreException{
    // read header record
    int recordCodecVersion=0;
    settingsText="";
    boolean invalid=false;
    recordId=1;
    // Reads record 1 through the field, which open() has just set.
    byte[] record=this.recordStore.getRecord(recordId);

    try{
      for(int i=0;i<4;i++){
        if(record[i]!=header[i]){
          invalid=true;
          break;
        }
      }
    } catch (Exception e){
      // A short or empty record throws during the comparison and counts as invalid.
      invalid=true;
    }
    // Without a valid header, data stays null so flush never writes record 1, and 0 is returned.
    if(invalid){
      // Record store didn't start with header
      this.data=null;
    } else {
      recordCodecVersion=record[5];
      this.data=record;
      version=record[4];
      // A version 1 header is marked 2 and dirty, and its trailing bytes are not read as settings;
      // open() then raises it to 3.
      if(version==1){
        record[4]=2;
        dirty=true;
      } else {
        // Settings are the bytes after the 12-byte header, decoded with the platform default
        // charset.
        settingsText=new String(record, headerLength, record.length-headerLength);
      }
    }
    settings=new SettingsMap(settingsText);
    return recordCodecVersion;
  }

  /**
   * Delete all records in this store.
   * @throws Exception
   */
  public final void deleteAll() throws Exception{
    try {
      // close() flushes first, and the reopen after the delete writes a fresh header with the same
      // codec. Any failure is rethrown as a plain Exception naming the cause.
      close();
      RecordStore.deleteRecordStore(storeName);
      open(codec);
    } catch (Exception e){
      throw new Exception("Failed deleteAll "+e);
    }
  }

  /**
   * Closes record store.
   */
  public final void close(){
    if(recordStore!=null){
      try{
        // Flush and close errors are ignored, so the store reference and cache are released either
        // way.
        try{
          flush();
        } catch (Exception e1){
        }
        recordStore.closeRecordStore();
      } catch (Exception e){
      }
      recordStore=null;
    }
    cache=null;
  }

  public final void flush() throws RecordStoreException{
    if(data!=null){
      String s=settings.toString();
      // When the serialized settings differ from the last written text, record 1 is rebuilt as the
      // first 12 header bytes followed by the new settings.
      if(!s.equals(settingsText)){
        dirty=true;
        byte[] settingData=s.getBytes();
        byte[] newData=new byte[header.length+settingData.length];
        System.arraycopy(data, 0, newData, 0, headerLength);
        System.arraycopy(settingData, 0, newData, headerLength, settingData.length);
        data=newData;
        settingsText=s;
      }
      if(dirty){
        recordStore.setRecord(recordId, data, 0, data.length);
        dirty=false;
      }
    }
  }

  /**
   * Add item to cache, clearing cache on out of memory error.
   * @param key
   * @param data
   */
  public final void putCache(Object key, byte[] data){
    try{
      cache.put(key, data);
    } catch (OutOfMemoryError e){
      clearCache();
      cache.put(key, data);
    }
  }

  /**
   * Clear cache to free memory.
   */
  public final void clearCache(){
    System.out.println("Clearing RecordStoreRecordProvider cache on OutOfMemory");
    cache=null;
    cache=new Hashtable();
  }
  
  public final int toRecordId(Object key){
    Integer id=(Integer)key;
    // Example: with recordOffset 2, logical id 1 is record id 3; addRecord subtracts the same
    // offset.
    return id.intValue()+recordOffset;
  }

  public final int getNumRecords() throws RecordStoreException{
    return recordStore.getNumRecords()-recordOffset;
  }

  /**
   * Get record byte array for id
   * @param id
   * @return record data for id
   * @throws Exception
   */
  public final byte[] getRecord(Object id) throws Exception{
    byte[] data=(byte[])cache.get(id);
    if(data==null){
      data=recordStore.getRecord(toRecordId(id));
      putCache(id, data);
    }
    return data;
  }

  public final void setRecord(Object id, byte[] data) throws Exception{
    recordStore.setRecord(toRecordId(id), data, 0, data.length);
    putCache(id, data);
  }

  public final int getNextRecordID() throws RecordStoreException{
    return recordStore.getNextRecordID();
  }

  public final Object addRecord(byte[] data) throws Exception{
    Object id=null;
    int realId=recordStore.addRecord(data, 0, data.length);

    id=new Integer(realId-recordOffset);
    putCache(id, data);

    return id;
  }

  /**
   * Delete item and associated data
   * @param id
   * @throws Exception
   */
  public final void deleteRecord(Object id) throws Exception{
    recordStore.deleteRecord(toRecordId(id));
    cache.remove(id);
  }

  public final int availableSize() throws Exception{
    int size=-1;
    if(recordStore!=null){
      // Keeps 50 bytes in reserve; -1 means the store is closed.
      size=recordStore.getSizeAvailable()-50;
    }
    return size;
  }

  public final Item createGauge(String label){
    gauge=new Gauge(label, false, 10, 0);
    return gauge;
  }

  public final void setGaugeValue(int value){
    if(gauge!=null){
      gauge.setValue(value);
    }
  }

  public final Enumeration enumerate(RecordFilter filter, RecordComparator comparator) throws Exception{
    setGaugeValue(1);
    Enumeration enumeration;
    // A ThrowingRecordComparator makes RecordEnumerator walk this provider, and the filter is not
    // passed to it. Otherwise the platform enumeration, not kept updated, is wrapped with
    // recordOffset. The gauge, out of 10, is stepped through fixed values.
    if(comparator instanceof ThrowingRecordComparator){
      enumeration=new RecordEnumerator(this);
      setGaugeValue(10);
    } else {
      setGaugeValue(6);
      RecordEnumeration recordEnum=recordStore.enumerateRecords(filter, comparator, false);
      enumeration=new RecordIdEnumeration(recordEnum, recordOffset);
      setGaugeValue(8);
      setGaugeValue(10);
    }
    return enumeration;
  }
}

package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Provides an index for archive records.
 */
public final class ArchiveIndex {
  public String name;
  public Vector names; // entry names, matching offsets by position
  private Vector offsets;

  public ArchiveIndex(byte[] data) throws RecordStoreException{
    this(ItemRecordCodec.fromUtf8(data));
  }

  public ArchiveIndex(String index) throws RecordStoreException{
    try {
      int from;
      if((from=index.indexOf('|'))==-1){
        from=index.length();
      }
      this.name=index.substring(0, from);
      names=new Vector();
      offsets=new Vector();
      try{
        // Parsing stops at the first missing separator or bad number, and the entries read so far
        // are kept.
        while(true){
          int to=index.indexOf("|", from+1);
          int to2=index.indexOf("|", to+1);
          String name=index.substring(from+1, to);
          String offset=index.substring(to+1, to2);
          names.addElement(name);
          offsets.addElement(new Long(Long.parseLong(offset)));
          // The next pair starts after the offset's closing '|', so a trailing '|' is needed after
          // the last offset.
          from=to2;
        }
      } catch (Exception e){
      }
    } catch (Exception e){
      throw new RecordStoreException("Bad archive index format");
    }
  }

  public final String toString(){
    StringBuffer sb=new StringBuffer(name+'|');
    for(int i=0;i<names.size();i++){
      sb.append(names.elementAt(i).toString()+'|');
      sb.append(offsets.elementAt(i).toString()+'|');
    }
    return sb.toString();
  }

  public final byte[] toByteArray(){
    return ItemRecordCodec.toUtf8(toString());
  }

  /**
   * Get the stored offset for an entry
   * @param readPosition - Index of the entry, as matching index of names
   * @return offset stored in the upper 32 bits
   */
  public final int getOffset(int readPosition){
    long value=((Long)offsets.elementAt(readPosition)).longValue();
    // The upper 32 bits hold the offset. For example, offset 5 and length 7 are stored as 5<<32
    // plus 7.
    return (int)(value>>32);
  }

  /**
   * Get the stored length for an entry
   * @param readPosition - Index of the entry, as matching index of names
   * @return length stored in the lower 32 bits
   */
  public final int getLength(int readPosition){
    long value=((Long)offsets.elementAt(readPosition)).longValue();
    return (int)(value&0xffffffffL);
  }

  public final int indexOf(String key){
    return names.indexOf(key);
  }

  public final void addEntry(String name, int offset, int length){
    names.addElement(name);
    long value=((long)offset<<32)+(long)length;
    offsets.addElement(new Long(value));
  }
}

/*
 * Parses text of key=value entries separated by ';' into a Hashtable, and serializes it back with
 * each entry followed by ';'.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SettingsMap {
  private Hashtable entries=new Hashtable();

  public SettingsMap(String settingsText){
    Vector splitList=new DelimitedList(settingsText, ';');
    for(int i=0;i<splitList.size();i++){
      String item=(String)splitList.elementAt(i);
      if(item.length()>0){
        try{
          // Splits at the first '=', so a=b=c gives key a and value b=c. An entry without '='
          // makes substring throw and is skipped.
          int split=item.indexOf('=');
          String settingKey=item.substring(0, split);
          String value=item.substring(split+1);
          entries.put(settingKey, value);
        } catch (Exception e){
        }
      }
    }
  }

  public final String toString(){
    StringBuffer sb=new StringBuffer();
    // Entries come out in Hashtable enumeration order, which can differ from the order of the
    // parsed text.
    Enumeration keys=entries.keys();
    while(keys.hasMoreElements()){
      String key=(String)keys.nextElement();
      String value=(String)entries.get(key);
      sb.append(key+"="+value+';');
    }
    return sb.toString();
  }

  public final String put(String key, String value){
    return (String)entries.put(key, value);
  }

  public final String get(String key){
    return (String)entries.get(key);
  }
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Item;

/**
 * Supports saving and retrieving a set of Items for a label.
 */
public final class ItemRegistry {
  public Vector labels; // registered labels
  private Hashtable itemsIndex; // stored items

  /**
   * Returns the position of the label. Item arrays are keyed by that position, and duplicate
   * labels get separate entries.
   */
  public final int add(String label, Item[] data){
    if(labels==null){
      labels=new Vector();
      itemsIndex=new Hashtable();
    }
    labels.addElement(label);
    int index=labels.size()-1;
    itemsIndex.put(new Integer(index), data);
    return index;
  }

  public final Item[] get(int index){
    return (Item[])itemsIndex.get(new Integer(index));
  }
}

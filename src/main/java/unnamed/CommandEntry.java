/*
 * Pairs a menu key, typically a Command, with its values, and derives display labels from keys.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 A menu entry: a key object (such as a Command) and its associated values.
 */
public final class CommandEntry {
  public Object key;
  public Object[] values;
  
  public CommandEntry(Object key, Object[] values) {
    this.key = key;
    this.values = values;
  }
  
  
  /**
   Return the label of a Command, toString() of any other object, or null for null.
   */
  public static String labelOf(Object command) {
    String result = null;
    if (command != null) {
      if (command instanceof Command) {
        // Commands give their label, so different Command objects with the same label yield equal
        // text.
        result = ((Command) command).getLabel();
      } else {
        result = command.toString();
      }
    }
    return result;
    
  }
  

  
}

/*
 * Inserts a space before an uppercase letter that follows a non-uppercase character, so "userID"
 * becomes "user ID" and runs of capitals stay together.
 */
package unnamed;

import java.util.Vector;

/**
 Add spaces to identifiers in Camel Case to make labels more readable
 */
public final class CamelCaseUtil {
  
  private static Vector multiSpace = new Vector();
  private static Vector singleSpace = new Vector();
  
  
  public static String splitCamelCase(String name) {
    StringBuffer result = new StringBuffer();
    boolean wasLowerCase = false;
    for (int i=0; i<name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isUpperCase(c)) {
        if (wasLowerCase) {
          result.append(' ');
          // Reset so only the first capital of a run gets a space.
          wasLowerCase = false;
        }
      } else {
        wasLowerCase = true;
      }
      result.append(c);
    }
    return result.toString();
  }
  
  
}

/*
 * Folds a string into an int with repeated multiply-and-divide steps seeded by the caller's
 * number.
 */
package unnamed;

/**
 A class for generating a checksum value for a string.
 */
public final class StringHasher {
  
  /**
   * Compute a checksum value for the given string, starting with the given number
   */
    public static int computeHash(int initialNumber, String name) {
    
    int shortenedLength = 10;
    int halfLength = 5;
    // Names over ten characters keep their first five and last five characters, so "abcdefghijkl"
    // becomes "abcdehijkl"; lowercasing comes after, so case never matters.
    if (name.length() > shortenedLength) {
      // keep only the first and last characters
      name = name.substring(0, halfLength)
               + name.substring(name.length() - halfLength);
    }
    
    name = name.toLowerCase();
    
    int num = 0;
    for (int i = 0; i < name.length(); i++) {
      if (num == 0) {
        num = -1;  // so that we don't douse ourselves with 0's immediately
      }
      // Integer division by the character code truncates toward zero; an empty name returns 0.
      num = num*initialNumber / name.charAt(i);
    }
    
    return num;
  }
}

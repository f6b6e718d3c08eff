/*
 * Supplies the 16-letter alphabet and the transforms used to build and check registration codes:
 * IMEI expansion, two-letter check digits, nibble encoding and several integer hashes. Every
 * alphabet lookup takes an index 0-15, so callers reduce values with % 16 or & 0x0F first.
 */
package unnamed;

/**
 Character set and transformations used in registration code generator and codes tester.
 */
public class CodeAlphabet {
  
  
  /*
   Character set used for display of check digits
   */
  private final static String ALPHABET_PART1 = "adgjmptwbehknqux";
  /**
   * Filled from ALPHABET_PART1 in the static block; its sixteen entries cover one hex digit each.
   */
  public static char[] ALPHABET;
  static {
    ALPHABET = new char[ALPHABET_PART1.length()];
    for (int i=0; i<ALPHABET.length; i++) {
      ALPHABET[i] = ALPHABET_PART1.charAt(i);
    }
  }
  
  
  /**
   * Converts a String of 6 characters into an array of 6 chars in the alphabet.
   */
  public static char[] expandCode(String programCode) throws Exception {
    
    if (programCode.length() != 6) {
      throw new Exception("incorrect length");
    }
    char[] result = programCode.toCharArray();

    for (int i = 0; i < result.length; i++) {
      // Each character is shifted by seven times its position before % 16, so '0' (code 48) maps
      // to 'a' at position 0 and to 'w' (55 % 16 = 7) at position 1.
      result[i] = alphabetChar((int) ((result[i] + i*7) % 16));
    }
    return result;
  }
  
  
  public static char[] checkDigits(String code) {
    // Example: an empty code leaves total -1, made 1, then 15 and 225 (0xE1), giving 'd' for the
    // low digit and 'u' for the high.
    int total = -1;
    for (int i=0; i<code.length(); i++) {
        total = total - code.charAt(i);
    }
    if (total < 0) total = -total;
    if (total == 0) total = 123;

    while (total <= 15) {
      total = total*15;   // get total into the top 2 hex digits
    }
    total = total % 256;  // keep the low byte
    
    return new char[] {alphabetChar(total & 0x0F), alphabetChar((total & 0xF0) >>> 4)};
  }
  
  
  public static int sumChars(String s) {
    int result = 0;
    for (int i=0; i<s.length(); i++) {
      result += (int) s.charAt(i);
    }
    return result; 
  }
  
  
  // return a character corresponding to the index 0-15 (*not 0-255*)
  public static char alphabetChar(int index) {
    return ALPHABET[index];
  }

  
  // used by hashWithKey to bring a number to the given count of digits
  public static int normalizeDigits(int num, final int altDigits) {
    // Example with altDigits 6: 123 is multiplied by 9 until it reaches 100000, giving 807003; a
    // zero becomes 987654.
    if (num < 0) num = -num;
    int bottom = 1;
    for (int i=0; i<altDigits; i++) {
      bottom = bottom * 10;
    }
    int top = bottom/10;  // the minimum value of a number with that many digits
    
    while (num >= bottom) {
      num = num / 10;
    }
    if (num == 0) num = 987654;

    while (num < top) {
      num *= 9;
    }
    return num;  
  }
  
  
  // simple string hash used for generating check digits
  public static int shiftHash(String s) {
    int result = 0;
    for (int i=0; i<s.length(); i++) {
      result += (int) s.charAt(i);
      // Each step adds a character and then doubles the sum, so "ab" gives (97*2 + 98)*2 = 584;
      // long strings overflow and may turn negative.
      result = result << 1;
    }
    return result;
  }
  
  
  public static int hashWithKey(int multiplyMe, String shiftable) {
    final int DIGITS_LEFT = 8;
    int multiplier = shiftHash(shiftable);
    
    int newVal;
    try {
      // A negative multiplier can make bottom zero, and a one-digit top has no second character;
      // both throw, and the catch falls back to the plain sum.
      int bottom = 1+multiplier % 10000;
      String top = Integer.toString(multiplyMe/bottom);
      String left = Integer.toString(normalizeDigits(multiplier + multiplyMe % bottom, DIGITS_LEFT-2));
      
      // left has six digits after normalizing, so reversing it and inserting two digits of top
      // gives eight digits.
      StringBuffer produce = new StringBuffer(left);
      produce.reverse();
      produce.insert(1, top.charAt(0));
      produce.insert(6, top.charAt(1));
      newVal = Integer.parseInt(produce.toString());
    } catch (Exception e) {
      System.out.println("Warning - hash failed  for "+multiplyMe+" "+multiplier+", "+e);
      newVal = multiplier + multiplyMe;
    }
    return normalizeDigits(newVal, DIGITS_LEFT);
  }
  
  
  /**
  * Encodes the value four bits at a time, lowest first, as alphabet characters
  */
  public static String toHexString(long longlong) {
    StringBuffer result = new StringBuffer();
    long val = longlong;
    // Emits the lowest nibble first, so 0x1F gives "xd"; zero gives an empty string, and the
    // unsigned shift ends negative values after sixteen letters.
    while (val != 0) {
      int rem = (int) (val & 0x0F);
      result.append(alphabetChar(rem));
      val = val >>> 4;
    }
    return result.toString();
  }
  
  
  /**
   * Strip out any spaces so that copy-paste gives you a String that looks the same
   */
  public static String stripSpaces(String fixMe) {
    StringBuffer result = new StringBuffer();
    for (int i=0; i<fixMe.length(); i++) {
      char c = fixMe.charAt(i);
      if (c != ' ') {
        result.append((char) c);
      }
    }
    return result.toString();
  }
  
  public static int computeChecksum(int agencyId, String chars) throws Exception {
    return StringHasher.computeHash(agencyId, chars);
  }
  
  
  public static String extractDigits(String phone) {
    String digits = null;
    // grab just digits
    if (phone != null && phone.length() > 0) {
      phone = phone.trim();
      final int MAX_PHONE = 15;
      StringBuffer s = new StringBuffer(MAX_PHONE);
      for (int i = 0; i < phone.length(); i++) {
        char c = phone.charAt(i);
        // Only ASCII digits are kept, so "+12 34-5" becomes "12345"; the result is cut to 15
        // digits, and null or empty input returns null.
        if (c < '0' || c > '9') {
          continue;
        }
        s.append(c);
      }
      digits = s.toString();
      if (digits.length() > MAX_PHONE) {
        digits = digits.substring(0, MAX_PHONE);
      }
    }
    return digits;
  }
  
  
}

/*
 * Checks a registration code against a device IMEI. The code's first eight characters are
 * unscrambled into a six-character user code and a two-character checksum, and the rest is the
 * requestor ID. The user code must equal the expanded IMEI, and the checksum must match the check
 * digits of requestor ID plus user code. Only then does the subclass's computeCode produce the
 * result.
 */
package unnamed;

/**
 Base class for checking registration codes.
 */
public abstract class CodeVerifier extends CodeAlphabet {
  
  public abstract String computeCode(String productCode, 
    char[] checkSumAndCheckDigits, String imei, char[] userCodeChars);
  
  
  /*
   Returns the computed code if the given code is consistent. Throws an exception if
   it is not.
   */
  public final String verifyCode(String bundleName, 
      String imei, String code) throws Exception {

    code = stripSpaces(code);
    
    char[] growerText = code.replace(' ', 'h').toCharArray();

    char[] userCode = new char[6];
    char[] checksum = new char[2];
    // The stripped code needs at least eight characters; shorter input makes this size negative
    // and throws.
    char[] requestorID = new char[growerText.length - userCode.length - checksum.length];

    // characters are scattered over the first 8 positions
    userCode[3] = growerText[0];
    checksum[1] = growerText[1];

    userCode[5] = growerText[2];
    userCode[1] = growerText[3];
    userCode[4] = growerText[4];
    checksum[0] = growerText[5];
    userCode[2] = growerText[6];
    userCode[0] = growerText[7];
    
    for (int i = 0; i < requestorID.length; i++) requestorID[i] = growerText[8 + i];

    assertEqual(expandCode(imei), userCode);
    assertEqual(checkDigits(new String(requestorID) + new String(userCode)), checksum);
    
    return computeCode(bundleName, requestorID, imei, userCode);
  }
  
  
  /**
   Throw an exception if the arrays differ.
   */
  private static void assertEqual(char[] expectedOutcome, char[] realOutcome) throws Exception {
    // The loop covers only expectedOutcome's length; both callers compare arrays of equal size,
    // six and two characters.
    for (int i = 0; i < expectedOutcome.length; i++) {
      if (expectedOutcome[i] != realOutcome[i]) {
        throw new Exception("Code Incorrect");
      }
    }
  }
  
  
  /**
   * Return the index of a letter, or -1 if it isn't found in the alphabet
   */
  public static int alphabetIndex(char c) {
    for (int i = 0; i < ALPHABET.length; i++) {
      if (ALPHABET[i] == c) {
        return i;
      }
    }
    return -1;
  }
  
  
}

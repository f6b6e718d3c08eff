package unnamed;

public final class CharCodec extends CodeVerifier {
  /**
   * Computes a string from pairs of characters in key.
   * @param password
   * @param key
   * @param barcodeNumber
   * @param result
   */
  public final String computeCode(String password, char[] key, String barcodeNumber, char[] result){
    StringBuffer sb=new StringBuffer(key.length/2);
    int ki=0;

    // The running sum is seeded from the barcode, an optional password and a fixed constant, and
    // it changes the output for every later pair.
    int sum=CodeAlphabet.sumChars(barcodeNumber)+0x1db;
    if(password!=null){
      sum+=CodeAlphabet.sumChars(password);
    }

    // Key length must be even, or key[i+1] throws on the last odd character.
    for(int i=0;i<key.length;i+=2){
      // Combine two characters into one value
      int h1=alphabetIndex(key[i]);
      int h2=alphabetIndex(key[i+1]);

      // The second character supplies the high nibble. For example, indices 3 and 2 give
      // 3+(2<<4)=35.
      int diff=h1+(h2<<4);

      // Difference between data character and aggregated key.
      int c=diff-sum;

      c-=result[ki];

      // Clip to byte boundary
      while(c<0){
        c+=256;
      }

      // Add to sum
      sum+=diff;
      // Append character
      sb.append((char)c);
      // Adjust to repeat after 6 characters
      ki++;
      if(ki>=6) ki=0;
    }
    return sb.toString();
  }
}

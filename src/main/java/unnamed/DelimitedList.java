/*
 * Splits a string at each delimiter into a Vector of substrings and keeps empty fields, e.g.
 * "a,,b," gives "a", "", "b", "". Empty input gives no elements.
 */
package unnamed;

import java.util.Vector;

public final class DelimitedList extends Vector {

    public DelimitedList(final String data, final char delimiter) {
        int i = 0;
        int len = data.length();
        if (len>0) {
            while(i<len) {
                int istart = i;
                while(i<len) {
                    if (data.charAt(i)==delimiter) {
                        break;
                    }
                    i++;
                }
                addElement(data.substring(istart,i));
                i++;
            }
            if (data.charAt(len-1)==delimiter)
                addElement("");
        }
    }
}

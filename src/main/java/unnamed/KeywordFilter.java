/*
 * A record filter that accepts records whose UTF-8 text contains the keyword, ignoring case. Any
 * '|' in the keyword is first replaced by ItemRecordCodec.SEPARATOR_STAND_IN, so it is compared as
 * that character.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public final class KeywordFilter implements RecordFilter {

    private String keyword;

    /**
     * Constructor for KeywordFilter.
     */
    public KeywordFilter(String keyword) {
        this.keyword = keyword.toLowerCase().replace('|', ItemRecordCodec.SEPARATOR_STAND_IN);
    }

    /**
     * @see javax.microedition.rms.RecordFilter#matches(byte[])
     */
    public final boolean matches(byte[] data) {
        String record = ItemRecordCodec.fromUtf8(data);
        return record.toLowerCase()
                            .indexOf(keyword) > -1;
    }
}

/*
 * A record set view that passes the store, codec and collection size to RecordSetWrapper and
 * delegates open to it.
 */
package unnamed;

public final class FilteredRecordView
    extends RecordSetWrapper {

    public FilteredRecordView(
        RecordStoreProvider store,
        ItemRecordCodec codec,
        int collectionSize) {
        super(store,codec,collectionSize);
    }

    public final int open() throws Exception {
        return super.open();
    }

}

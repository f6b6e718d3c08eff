package unnamed;

/**
 * Passes everything through to RecordSetWrapper.
 */
public final class FilteredRecordView
    extends RecordSetWrapper {

    public FilteredRecordView(
        RecordStoreProvider store,
        ItemRecordCodec codec,
        int collectionSize) {
        super(store,codec,collectionSize);
    }

    public final int syncFormat() throws Exception {
        return super.syncFormat();
    }

}

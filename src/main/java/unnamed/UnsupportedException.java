package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Thrown where a record store is not supported on this device.
 */
public final class UnsupportedException extends RecordStoreException {
}

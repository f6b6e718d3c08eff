/*
 * Java ME MIDlet entry class that runs AppDefaults.applyDefaults once when the class loads.
 */
package app;

import unnamed.AppDefaults;
import unnamed.RecordStoreOpener;

/**
 MIDlet entry class; applies the application defaults when loaded.
 */
public class LMArchive extends RecordStoreOpener {
  static {
    AppDefaults.applyDefaults();
  }
}

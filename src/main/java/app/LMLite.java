/*
 * MIDlet entry class that runs AppDefaults.applyDefaults once, when the class is first loaded.
 */
package app;

import unnamed.AppDefaults;
import unnamed.ListManagerApp;

/**
 MIDlet entry class; applies the application defaults when loaded.
 */
public class LMLite extends ListManagerApp {
  
  static {
    AppDefaults.applyDefaults();
  }
}

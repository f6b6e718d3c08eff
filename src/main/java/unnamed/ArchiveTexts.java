/*
 * Help topics alternating with their texts; ArchiveMidlet.startApp passes them two at a time to
 * host.putHelp, so the array must keep an even length.
 */
package unnamed;

public interface ArchiveTexts {
	Object[] archiveTexts = {
        "LMArchive",
        "Holds archive sets containing backup copies of data from other applications." +
    	" When first run, it automatically creates the archive sets which other" +
    	" applications can then use to backup data to or restore data from." +
    	" All backup and restore action is controlled from the other applications",
        "Clear Archive Set", "Empties an archive set to release space",
        "Exit", "Allow the Archive sets to be used by other applications"
    };
}

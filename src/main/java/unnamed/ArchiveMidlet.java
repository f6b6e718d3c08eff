/*
 * Maintains five fixed archive record stores, A1 to A5, which other applications back up to and
 * restore from, and offers a small menu to inspect or empty them. startApp creates any missing
 * store, queues an intro message and loads help pairs through host.putHelp. The navigator calls
 * write to build each screen by its title and read to turn a chosen command into the next menu
 * title. The Sets screen stores its List in setList, which the details screen and the clear
 * command later query through getSelectedSet.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ArchiveMidlet extends BrandedMidlet implements ArchiveTexts {

    /**
     * Its label is both the title that write matches and the value read returns for a list
     * selection, so selecting a set and choosing this command open the same details screen.
     */
    private static final Command detailsCommand =
        new Command ("Archive Set Details", Command.ITEM, 0);

    /**
     * Replaced each time write builds the Sets screen, so getSelectedSet needs that screen to have
     * been built first.
     */
    private List setList;

    /**
     * activeStarts is raised for the whole start-up and lowered in finally, even if start-up fails.
     */
    public void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
        activeStarts++;
        try {
            super.startApp();

            // Set up the archive sets
            for (int i = 0; i < 5; i++ ) {
                String dbName = archiveName(i);
                ensureStore(dbName);
            }

            this.queueMessage(getAppName(), new Object[] {
                "",
                new ImageItem(null, loadImage("/images/" + getAppName() + "Logo.png"), ImageItem.LAYOUT_CENTER, null),
                "Holds archive sets containing backup copies of data from other applications." +
                " When first run, it automatically creates the archive sets which other" +
                    " applications can then use to backup data to or restore data from." +
                    " All backup and restore action is controlled from the other applications"
            });
	    	// The texts alternate topic and help text, so the index steps by two and each pair is
	    	// stored as one help entry.
	    	for (int i = 0; i < ArchiveTexts.archiveTexts.length; i += 2) {
	        	host.putHelp(ArchiveTexts.archiveTexts[i], ArchiveTexts.archiveTexts[i + 1]);
	    	}
        } catch (Exception e) {
            // Failures are shown to the user rather than rethrown, so startApp returns normally;
            // the finally block still lowers activeStarts.
            host.showException("Open " + null, e);
            return;
        } finally {
            activeStarts--;
        }
    }

    public final String getOptionalProperty() {
        return null;
    }

    /**
     * Opens the store without creating it; when that throws RecordStoreNotFoundException the store
     * is made through openStore, and closeStore runs afterwards whether or not either call failed.
     */
    private void ensureStore(String dbName) throws Exception {
        try {
            openRecordStore(dbName, false);
       } catch (RecordStoreNotFoundException rse) {
           openStore(dbName, true, true, true);
       } finally {
           closeStore(dbName);
       	}
    }

    /**
     * Maps an index to its store name, e.g. 0 gives "A1" and 4 gives "A5".
     */
    public static String archiveName(int i) {
        return "A"+(i+1);
    }

    public final void addCommands(Vector context) {
        context.addElement("Sets");
        super.addCommands(context);
    }

    /**
     * Returns the title of the menu to open next, or null to stay on the current screen. A
     * SELECT_COMMAND from the implicit list becomes the details label. Clearing asks for
     * confirmation, deletes the store, recreates it empty through ensureStore so the name stays
     * available, and returns null. Any other command goes to the superclass.
     */
    public final String read(MenuRequest request) throws Exception {
        String menu = null;
        String command = request.label;
        if (request.command ==
            javax.microedition.lcdui.List.SELECT_COMMAND) {
            menu = detailsCommand.getLabel();
        } else if (command == "Clear Archive Set") {
            String setName = null;
            if ((setName = getSelectedSet(setList))!=null) {
                if (confirm(command,"Do you want to clear "+setName+"?")) {
                    RecordStore.deleteRecordStore(toStoreName(setName));
                    ensureStore(toStoreName(setName));
                    host.showTimedMessage(setName+" "+"cleared",2000);
                    setupPending = true;
                }
            }
        } else
            menu = super.read(request);
        return menu;
    }

    /**
     * Fills request.content and request.options for the screen named by request.title; titles this
     * class does not handle go to the superclass.
     */
    public final void write(MenuRequest request)
    throws Exception {
        String title = request.title;
        if (title.equals(getAppName())) {
            request.content = "Archive Sets OK and available. " +
                "\n\nExit now to allow use in backup or restore by other applications";
            request.options = getCommands();
        } else if (title.equals("Sets")) {
            String[] list = listArchiveSets();
            for (int i=0;i<list.length;i++) {
                String setName = list[i];
                // Each entry pairs the set name with its last-modified text; getSelectedSet
                // recovers the name from the chosen entry through getPairKey.
                list[i] = formatPair(setName,getArchiveInfo(setName)[0]);
            }
            this.setList = new javax.microedition.lcdui.List(null, List.IMPLICIT, list, null);
            this.setList.setTitle(title);

            request.content = this.setList;
            request.options = new Object[]{detailsCommand.getLabel(), "Clear Archive Set", backCommand};
        } else if (title.equals(detailsCommand.getLabel())) {
            String setName = null;
            // With no selection the content stays null, which makes the navigator's loadMenu treat
            // the details menu as absent.
            if ((setName = getSelectedSet(setList))!=null) {
                String[] info = getArchiveInfo(setName);
                request.content = new Item[] {
                    new StringItem("Name", setName),
                    new StringItem("Archive Set", info[2]),
                    new StringItem("Last modified", info[0]),
                    new StringItem("Size", info[1])};
                request.options = new Object[] {backCommand};
            }
        } else
            super.write(request);
    }

    /**
     * Returns three strings for a set: the last-modified time, the size in bytes with a "b" suffix
     * such as "2048b", and the name from the ArchiveIndex parsed from record 1, which is left
     * empty when record 1 does not exist. The store is opened without being created, so a missing
     * store raises an exception to the caller.
     */
    private String[] getArchiveInfo(String setName)
    throws Exception {
        String[] info = new String[3];
        RecordStore rs = null;
        String archiveName = toStoreName(setName);
        try {
            rs = openRecordStore(archiveName,false);
            info[0]=formatDateTime(new Date(rs.
                getLastModified()));
            info[1]=""+rs.getSize()+"b";
            String description="";
            try {
                byte[] record = null;
                if ((record=rs.getRecord(1))!=null) {
                    String line = ItemRecordCodec.fromUtf8(record);
                    ArchiveIndex index = new ArchiveIndex(line);
                    description = index.name;
                }
            } catch (InvalidRecordIDException e) {
            }
            info[2] = description;
        } finally {
            if (rs != null) {
                try {
                    closeStore(archiveName);
                } catch (Exception e) {
                }
            }
        }
        return info;
    }

    /**
     * Copies qualifying names from listRecordStores into an array, which is empty when the
     * platform reports no stores or when none qualify.
     */
    private String[] listArchiveSets() {
        String[] setNames = null;
        String[] recordstores = RecordStore.listRecordStores();
        Vector sets = new Vector();
        if (recordstores!=null) {
            for (int i=0;i<recordstores.length;i++) {
                String name = recordstores[i];
                // Stores ending in engineerStoreSuffix are skipped; only names starting with "A" are
                // listed.
                if (name.endsWith(engineerStoreSuffix))
                    continue;
                String setName = null;
                if ((setName=toArchiveSetName(name))!=null) {
                    sets.addElement(setName);
                }
            }
        }
        setNames = new String[sets.size()];
        for (int i=0;i<setNames.length;i++)
            setNames[i] = (String)sets.elementAt(i);
        return setNames;
    }

    /**
     * Store names starting with "A" are returned unchanged and any other name gives null, e.g.
     * "A3" gives "A3" and "Notes" gives null.
     */
    public static String toArchiveSetName(String storeName) {
        String archiveName=null;
        if (storeName.startsWith("A"))
            archiveName=storeName;
        return archiveName;
    }

    public static String toStoreName(String setName) {
        return setName;
    }

    /**
     * Shows a message when nothing is selected; getPairKey then receives null.
     */
    public final String getSelectedSet(List list) {
        int i;
        String entry=null;
        if ((i=list.getSelectedIndex())!=-1) {
            entry = list.
                getString(i);
        } else
            host.showTimedMessage("No selection",2000);
        return getPairKey(entry);
    }

    /**
     * Formats a store as its last-modified time followed by its size in brackets; on any failure
     * the exception message is returned instead.
     */
    public static String describeStore(RecordStore store) {
        try {
        Date date= new Date(store.getLastModified());
        return ""+formatDateTime(date)
               + " ("+store.getSize()+"b)";
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}

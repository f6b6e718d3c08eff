/*
 * Keeps named lists, each in its own record store whose name ends in " LM", and copies chosen
 * lists to or from archive record stores. Screens are built in write(MenuRequest) by matching the
 * request title, and the command given on that screen is handled in read(MenuRequest). The archive
 * fields (selectedArchive, archiveSetList, chooseListsList, statusForm) record how far the user
 * has gone through the archive screens and so decide which branch applies next; entering the
 * Archive screen clears them. initLimits, run on every startApp, sets the caps on lists, records
 * per list and archive sets for the licence level, and builds the item templates and list-type
 * choice used by New list and Open list. Settings byte 0 holds the chosen archive suite, byte 1 an
 * option flag and bytes 2 to 4 the trial-day marks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
   List Manager Main Class. 
   Contains the MIDlet lifecycle interface methods
   and other methods applicable to the overall application.
 */

public class ListManagerApp extends RecordBackedModel implements ListManagerTexts { 
	
	/**
	 * Screen last built for the main title; read casts it to List for Delete list and Open list,
	 * and addCommands only offers those commands while it is a List.
	 */
	public Displayable currentScreen;
	
	private String vendorName = "Infologic Services Ltd";
	private Command openCommand = new Command("Open list", javax.microedition.lcdui.Command.SCREEN, 2);
	/**
	 * Entries written into the settings by resetSettings; buildArchiveChoices starts it as an
	 * empty array.
	 */
	private static LayoutInfo[] listSpecs;
	private ChoiceGroup archiveChoice;
	/**
	 * Archive suite names shown in the Archive Suite choice; settings byte 0 is an index into this
	 * array.
	 */
	private static String[] archiveNames;

	public static Image checkedIcon = null, uncheckedIcon = null;

	/**
	 * Limits the introductory message to the first startApp of this instance.
	 */
	private boolean aboutShown = false;
	/**
	 * Selects the code getTrialCode returns; initLimits clears it when the level is the full
	 * licence level.
	 */
	private boolean trialWarningShown;
	private TextField listNameField;
	/**
	 * Passed to FilteredRecordView when a list is opened, capping the records that can be added to
	 * it.
	 */
	public int maxRecordsPerList;
	/**
	 * Checked by checkListLimit before a new list store is created, either from New list or during
	 * a restore.
	 */
	public int maxLists;
	/**
	 * Stops buildArchiveSetList once this many archive sets are listed.
	 */
	public int maxSetLists;

	/**
	 * Loads the check icons, fixes the archive suite names and registers help text; listTexts
	 * holds alternating key and text entries, so the loop steps by two.
	 */
	public ListManagerApp() {
		checkedIcon = loadImage("/images/check.png");
		uncheckedIcon = loadImage("/images/nocheck.png");

		buildArchiveChoices();	
		for (int i = 0; i < listTexts.length; i += 2) {
			host.putHelp(listTexts[i], listTexts[i + 1]);
		}
	}

	/**
	 * The stored index must lie within archiveNames, which buildArchiveChoices fills with exactly
	 * one name.
	 */
	private String currentArchiveName() {
		return archiveNames[getByte(0)];
	}
	
	/**
	 * Adds exactly one suite name: "LMArchive" when platformType is 1 or the MIDP version is 1,
	 * otherwise "RSArchive"; openArchiveStore opens LMArchive stores locally and any other suite
	 * as a shared store.
	 */
	private void buildArchiveChoices() {
		Vector textArchives = new Vector();
		boolean allowOksArchives = false;
		if (FormMidlet.platformType == 1 || FormMidlet.getMidpVersion() == 1) {
			allowOksArchives = true;
		}
		if (allowOksArchives) {
			textArchives.addElement("LMArchive");
		} else {
			textArchives.addElement("RSArchive");
		}
		archiveNames = new String[textArchives.size()];
		for (int i = 0; i < textArchives.size(); i++) {
			archiveNames[i] = (String)textArchives.elementAt(i);
		}
		// Must follow the array fill, because createArchiveChoice builds its entries from
		// archiveNames.
		archiveChoice = createArchiveChoice();
		listSpecs = new LayoutInfo[0];
	}
	
	private static ChoiceGroup createArchiveChoice() {
		return new ChoiceGroup("Archive Suite", FormMidlet.defaultMode, archiveNames, null);
	}

	/**
	   Implementation of MIDLet start.
	   Alert user of basic operation before main menu
	 */
	public void startApp() throws MIDletStateChangeException {
		// The counter is lowered in finally, so it is restored even when start-up fails.
		activeStarts++;
		try {
			super.startApp();
			// Runs on every start, so limits, templates and the list-type choice are rebuilt each
			// time the MIDlet resumes.
			initLimits();
			if (! aboutShown) {
				showMessage(getAppName(), new Object[] {"", "Create and manage lists or sets of items. Manage single or multiple lists. Create, view, edit and delete individual or all records.\n" });
				aboutShown = true;
			}
		} catch (java.lang.Throwable e) {
			// Any Throwable, including a MIDletStateChangeException from the superclass, goes to
			// reportError and is not rethrown.
			reportError("startApp", e);
		} finally {
			activeStarts--;
		}
	}	
	
	/**
	   List templates and limits.
	 */
	private static ItemRegistry itemTemplates;
	/**
	 * Default item layout passed with the template registry whenever a list is created or opened.
	 */
	private static final Item[] newListItems = new Item[] {
		new TextField("Item", "", 50, javax.microedition.lcdui.TextField.ANY),
		new TextField("Details", "", 200, javax.microedition.lcdui.TextField.ANY)
	};
	/**
	 * Template identifiers stay -1 until initLimits registers them; the check-list one needs level
	 * 1 or above, task and catalogue need level 10 or above.
	 */
	public static byte itemDetailTemplate = -1;
	private ChoiceGroup listTypeChoice;
	public static byte checkListTemplate = -1;
	public static int defaultLevel = 1;
	public static byte taskTemplate = -1;
	public static byte catalogueTemplate = -1;
	
	/**
	 * Resolves a level of 0 from the simple class name and stores the result in licenceData[15],
	 * then sets the caps, then rebuilds the template registry from scratch.
	 */
	public final void initLimits() {
		if (level == 0) {
			if (! getSimpleName(getClass()).equals("Listango")) {
				if (getSimpleName(getClass()).equals("LMLite")) {
					level = 1;
				} else if (getSimpleName(getClass()).equals("ListManager")) {
					level = getFullLicenseLevel();
				}
			}
			licenceData[15] = level;
		}
		// Caps per case: unlicensed gives 50 records, 2 lists and 1 set; licensed level 0 gives
		// 100, 5 and 1; level 1 gives unlimited records, 10 lists and 1 set; any higher level
		// lifts both record and list caps and allows 5 sets.
		if (! isLicensed()) {
			maxRecordsPerList = 50;
			maxLists = 2;
			maxSetLists = 1;
		} else {
			if (level == getFullLicenseLevel()) trialWarningShown = false;
			if (level == 0) {
				maxRecordsPerList = 100;
				maxLists = 5;
				maxSetLists = 1;
			} else if (level == 1) {
				maxRecordsPerList = Integer.MAX_VALUE;
				maxLists = 10;
				maxSetLists = 1;
			} else {
				maxRecordsPerList = Integer.MAX_VALUE;
				maxLists = Integer.MAX_VALUE;
				maxSetLists = 5;
			}
		}
		itemTemplates = new ItemRegistry();
		itemTemplates.add("Standard", new Item[] {
				new TextField("Item", "", 50, javax.microedition.lcdui.TextField.ANY)
		});
		// The value add returns is kept as this template's byte identifier.
		itemDetailTemplate = (byte)itemTemplates.add("Item Detail", new Item[] {
				new TextField("Item", "", 50, javax.microedition.lcdui.TextField.ANY),
				new TextField("Details", "", 200, javax.microedition.lcdui.TextField.ANY)
		});
		if (level >= 1) {
			checkListTemplate = (byte)itemTemplates.add("Check List", new Item[] {
					new TextField("Item", "", 50, javax.microedition.lcdui.TextField.ANY),
					new TextField("Check", "", 1, javax.microedition.lcdui.TextField.ANY)
			});
		}
		if (level >= 10) {
			ChoiceGroup priorityChoice = new ChoiceGroup("Pri", FormMidlet.defaultMode, new String[]{"Urgent", "High", "Norm", "Low"}, null);
			// Position 2 is "Norm", the default priority.
			priorityChoice.setSelectedIndex(2, true);
			Item[] taskItems = new Item[] {
					priorityChoice,
					new TextField("Task", "", 50, javax.microedition.lcdui.TextField.ANY),
					new TextField("Done", "", 1, javax.microedition.lcdui.TextField.ANY),
					new DateField("Date", DateField.DATE),
					new TextField("Who", "", 2, javax.microedition.lcdui.TextField.ANY),
					new TextField("Details", "", 200, javax.microedition.lcdui.TextField.ANY)
			};
			taskTemplate = (byte)itemTemplates.add("Task List", taskItems);
			Item[] catalogueItems = new Item[] {
					new TextField("Name", "", 20, javax.microedition.lcdui.TextField.ANY),
					new TextField("Title", "", 40, javax.microedition.lcdui.TextField.ANY),
					new TextField("Details", "", 200, javax.microedition.lcdui.TextField.ANY)
			};
			catalogueTemplate = (byte)itemTemplates.add("Catalogue", catalogueItems);
		}
		// Labels are appended in registry order, so the index selected in this choice matches the
		// template position that read passes on as the list type.
		listTypeChoice = new ChoiceGroup("List Type", FormMidlet.defaultMode);
		Vector labels = itemTemplates.labels;
		for (int i = 0; i < labels.size(); i++) {
			String label = (String)labels.elementAt(i);
			listTypeChoice.append(label, null);
		}
	}
	
	/**
	 * Examples: unlicensed gives "(Unlicensed)", licensed at level 10 gives "(LM)", level 3 gives
	 * "(U3)", and licensed at level 0 gives "".
	 */
	public final String getLicenseSuffix() {
		String suffix = "";
		if (! isLicensed()) {
			suffix = "(Unlicensed)";
		} else {
			if (level == getFullLicenseLevel()) {
				suffix = "(LM)";
			} else if (level > 0) {
				suffix = "(U" + level + ")";
			}
		}
		return suffix;
	}
	
	/**
	   Implementation of MIDLet pause.
	 */
	public void pauseApp() {
		super.pauseApp();
	}
	
	/**
	 * Returns -60 until the trial warning has been shown, and -3 after.
	 */
	public final int getTrialCode() {
		int code = -60;
		if (trialWarningShown) code = -3;
		return code;
	}
	
	public final String getTrialMessage() {
		String suffix = "During the trial period you will be allowed a reduced number of lists and entries.";
		return suffix;
	}

	/**
	 * True only when licensed below the full level; an unlicensed copy returns false, so
	 * checkListLimit shows upgrade details only to partial licences.
	 */
	public final boolean isTrialLimited() {
		boolean limited = false;
		if (isLicensed()) {
			if (level < getFullLicenseLevel()) limited = true;
		}
		return limited;
	}
	
	public final byte getFullLicenseLevel() { return 10; }
	/**
	   Display information about upgrades.
	 */
	public final void showUpgradeInfo() {
		showMessage("Information", "Please visit http://vendor.example/shop/listmanagerupg.html for details of free or reduced price upgrades");
	}

	/**
	   Return list of operations which are not list specific.
	   Extended here for list commands.
	 */
	public final void addCommands(Vector options) {
		options.addElement("New list");
		if (currentScreen instanceof List) {
			options.addElement(openCommand);
			options.addElement("Delete list");
		}
		options.addElement("Archive");
		super.addCommands(options);
	}
	
	public final boolean isOptionEnabled() {
		// Any nonzero value in byte 1 counts as enabled.
		if (getByte(1) != 0)
			return true;
		return false;
	}
	
	public final void setOptionEnabled(boolean enabled) {
		super.setByte(1, enabled ? 1 : 0);
	}
	
	public final String getAppClassName() {
		return "uk.co.infologic.midp.app.ListManager";
	}
	
	public final void resetSettings() {
		// Replacing data with a zeroed array of getMinLength clears the suite index, the option
		// flag and all trial-day slots, and then the listSpecs entries are written back.
		super.resetSettings();
		super.data = new byte[getMinLength()];
		for (int i = 0; i < listSpecs.length; i++) {
			LayoutInfo spec = listSpecs[i];
			writeLong(spec.colIndex, spec.rowIndex, spec.colSpan);
		}
	}
	
	/**
	 * For an unlicensed, unexpired copy in state 1, counts distinct days of use in three settings
	 * slots and moves to state 7 once a fourth day appears.
	 */
	public final void processState(long elapsedSinceStart) throws Throwable {
		long now = System.currentTimeMillis();
		if (isExpired() == false && ! isLicensed()) {
			if (state == 1 && ! isLicensed()) {
				// Example: at 1,000,000,000,000 ms the day number is 11574, so dateValue is 74; a
				// slot already holding 74 means today is counted, an empty slot is claimed for
				// today, and three slots holding other days leave blankSlot at -1.
				int daysMax = 3;
				// day number modulo 100 fits in a single byte
				byte dateValue = (byte)((now / (86400 * 1000)) % 100);
				/*
				 * check value against existing slots
				 * if any match then no problem
				 * else check for blank slot and use if available
				 */
				int blankSlot = -1;
				for (int count = 0; count < daysMax; count++) {
					byte nextDate = (byte)getByte(2 + count);
					if (nextDate == 0) {
						// register the day
						setByte(2 + count, dateValue);
						showMessage("Information", "Use of " + getAppName() + " is restricted to " + daysMax + " separate days during the trial period.");
						blankSlot = count;
						break;
					}
					if (nextDate == dateValue) {
						blankSlot = count;
						break;
					}
				}
				if (blankSlot == -1) {
					// restricted to set number
					state = 7;
				}
			}
		}
		// Superclass processing runs after any state change made here.
		super.processState(elapsedSinceStart);
	}

	/**
	   Step 2 (show screen for option)
	 */
	public final void write(MenuRequest request) throws Exception {
		String title = request.title;
		if (title.equals(getAppName())) {
			String[] contents = getListNames();
			List mainScr = new List(title, List.IMPLICIT, contents, null);
			// With no lists, a Form saying so replaces the empty List, and addCommands then leaves
			// out Open and Delete.
			if (mainScr.size() == 0) {
				Form emptyScr = new Form(title);
				emptyScr.append("No lists found");
				currentScreen = emptyScr;
			} else {
				currentScreen = mainScr;
			}
			request.content = currentScreen;
			request.options = getCommands();
		} else if (title == "New list") {
			// A new field is made on every visit, and read takes the name from whichever field was
			// built last.
			listNameField = new TextField("List Name", "", 28, javax.microedition.lcdui.TextField.ANY);
			request.content = new Item[] {listNameField, listTypeChoice};
			request.flags |= 0x80;
			request.options = new Object[]{FormMidlet.okCommand, ScreenNavigator.backCommand};
		} else if (title == "Archive") {
			// Entering the Archive screen clears every archive step field so a new backup or
			// restore starts from the beginning; the suite choice is preselected from settings
			// byte 0.
			archiveSetList = null;
			chooseListsList = null;
			selectedArchive = null;
			archiveSetName = null;
			statusForm = null;
			archiveSetChoice = createArchiveChoice();
			archiveSetChoice.setSelectedIndex(getByte(0), true);
			request.title = "Archive Suite";
			request.content = archiveSetChoice;
			request.options = new Object[]{FormMidlet.okCommand, ScreenNavigator.backCommand};
		} else if (title == selectedArchive) {
			List listSets = buildArchiveSetList();
			if (listSets.size() == 0) {
				// The extra availability text is only added for a suite other than LMArchive.
				request.content = "No Archive Sets found\nPlease run " + selectedArchive + (selectedArchive == "LMArchive" ? "": ", available from vendor.example,") + " and try again";
				request.options = ScreenNavigator.backCommand;
			} else {
				archiveSetList = listSets;
				request.content = archiveSetList;
				request.options = new Object[] {"Backup", "Restore", ScreenNavigator.backCommand}; 
			}
			request.flags = 8;
		} else if (archiveSetList != null && chooseListsList == null && (title == "Backup" || title == "Restore")) {
			int id = (title == "Backup" ? 1 : 0);
			int setIndex = archiveSetList.getSelectedIndex();
			if (setIndex == -1) {
				request.content = "No Archive Set selected";
				request.options = ScreenNavigator.backCommand;
			} else if (! isLicensed() && setIndex > 1) {
				// licensing check
				request.content = "This archive set is not allowed in this version.";
				request.options = ScreenNavigator.backCommand;
			} else {
				archiveSetName = archiveSetList.getString(archiveSetList.getSelectedIndex());
				// get rid of suffix
				archiveSetName = FormMidlet.getPairKey(archiveSetName);
				String[] listNames = null;
				// Backup offers the lists on the device; restore offers the names recorded in the
				// set's index record.
				if (id != 0 ) {
					// Backup
					listNames = getListNames();
				} else {
					// Restore
					listNames = readArchiveListNames();
				}
				if (listNames.length != 0) {
					chooseListsList = new List("Choose lists", List.MULTIPLE, listNames, null);
					request.content = chooseListsList;
					request.flags = 8;
					request.options = new Object[] {(id != 0 ? "Backup" : "Restore"), (id != 0 ? "Backup All" : "Restore All"), ScreenNavigator.backCommand};
				} else {
					request.content = "No lists found for " + title;
					request.options = ScreenNavigator.backCommand;
				}
			}
		} else if (chooseListsList != null && (title == "Backup" || title == "Restore" || title == "Backup All" || title == "Restore All")) {
			isBackup = (title == "Backup" || title == "Backup All");
			// The "All" variants take every row, whatever is selected.
			boolean include = title == "Backup All" || title == "Restore All";
			statusForm = new Form(title + " " + "Status");
			statusForm.append(title + "\n");
			boolean doneOne = false;
			for (int i = 0; i < chooseListsList.size(); i++) {
				if (include || chooseListsList.isSelected(i)) {
					String choice = chooseListsList.getString(i);
					StringItem si = new StringItem(choice, null);
					statusForm.append(si);
					doneOne = true;
				}
			}
			if (doneOne) {
				request.content = statusForm;
				request.flags = 8;
				request.options = ScreenNavigator.backCommand;
				request.timeout = 10;
			} else {
				request.content = "No lists chosen";
				request.options = ScreenNavigator.backCommand;
			}
		} else {
			super.write(request);
		}
	}

	/**
	   Step 3 (respond to input from form selected in prior step)
	 */
	public final String read(MenuRequest request) throws Exception {
		String returnValue = null;
		String title = request.title;
		String cmdLabel = request.label;
		if (title == "New list" && (cmdLabel == "OK")) {
			String listName = listNameField.getString();
			int listTypeIndex = listTypeChoice.getSelectedIndex();
			// A blank or all-space name does nothing and leaves the screen open.
			if (listName.trim().length() > 0) {
				// Add new list
				RecordStore rs = null;
				RecordStoreProvider listStore = null;
				String storeName = null;
				try {
					// The store name is assigned before the open attempt so the catch and finally
					// blocks can use it.
					storeName = toStoreName(listName);
					rs = openRecordStore(storeName, false);
					// Opening without create succeeds only for an existing list, so a successful
					// open just reports the clash.
					host.showTimedMessage(listName + " " + "already exists", 2000);
				} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
					// Reaching the limit throws here, and the exception leaves read once the
					// finally block has run.
					checkListLimit();
					// The selected template index becomes the new store's list-type byte.
					listStore = new FlaggedRecordStore(storeName, (byte)listTypeIndex);
					listStore.open(new IndexedRecordForm(itemTemplates, newListItems));
				} finally {
					if (rs != null) {
						try {
							closeStore(storeName);
						} catch (Exception e) {}
					}
					if (listStore != null) {
						listStore.close();
						// Force lists to refresh
						setupPending = true;
					}
				}
				returnValue = "Back";
			}
		} else if (cmdLabel == "Delete list") {
			String listName = getSelectedListName((List)currentScreen);
			if (listName != null) {
				if (confirm(cmdLabel, "Do you want to delete the whole of " + listName + "?")) {
					RecordStore.deleteRecordStore(toStoreName(listName));
					host.showTimedMessage(listName + " " + "deleted", 2000);
					// Force lists to refresh
					setupPending = true;
				}
			}
		} else if (cmdLabel == "Open list" || cmdLabel == List.SELECT_COMMAND.getLabel()) {
			String listName = getSelectedListName((List)currentScreen);
			if (listName != null) {
				RecordListScreen listScr = null;
				try {
					IndexedRecordForm record = new IndexedRecordForm(itemTemplates, newListItems);		
					// Passes -1 as the type byte, in place of a list-type index, when opening an
					// existing list.
					RecordStoreProvider store = new FlaggedRecordStore(toStoreName(listName), (byte)-1);
					RecordSetWrapper list = new FilteredRecordView(store, record, maxRecordsPerList);		
					listScr = new RecordListScreen(this, listName);
					listScr.setStore(list);
					listScr.comparator = new FieldRecordComparator(record);
					host.navigate(listScr, "(Main Menu)");
				} finally {
					// The list screen is closed once navigate returns or throws.
					if (listScr != null) listScr.close();
				}
			}
		} else if (selectedArchive == null && cmdLabel == "OK") {
			int selIndex = archiveSetChoice.getSelectedIndex();
			setByte(0, selIndex);
			selectedArchive = archiveSetChoice.getString(selIndex);
			returnValue = selectedArchive;
		} else if (statusForm != null) {
			// run the chosen backup or restore
			performArchiveTask();
			setupPending = true;
			statusForm = null;
			returnValue = "Back";
		} else {
			returnValue = super.read(request);
		}
		return returnValue;
	}
	
	/**
	 * Returns an empty array when listRecordStores returns null or no store carries the list
	 * suffix.
	 */
	private String[] getListNames() {
		String names[] = RecordStore.listRecordStores();
		Vector uiNames = new Vector();
		// translate from stored name to list name
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				if (name.endsWith(engineerStoreSuffix)) {
					// skip backup copies
					continue;
				}
				String listName = toListName(name);
				if (listName != null) {
					uiNames.addElement(listName);
				}
			}
		}
		String result[] = new String[uiNames.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)uiNames.elementAt(i);
		}
		return result;
	}
	
	/**
	 * Example: "Shopping LM" gives "Shopping"; a store named "Settings" gives null and is left out
	 * of the list names.
	 */
	public static String toListName(String storeName) {
		String listName = null;
		// only stores with the list suffix hold lists
		String matchSuffix = " LM";
		if (storeName.endsWith(matchSuffix)) {
			listName = storeName.substring(0, storeName.length() - matchSuffix.length());
		}
		return listName;
	}

	public static String toStoreName(String listName) {
		return listName + " LM";
	}
	
	/**
	 * Returns null after a two-second "No selection" message when nothing is selected.
	 */
	public final String getSelectedListName(List listScr) {
		String listName = null;
		int listIndex = listScr.getSelectedIndex();
		if (listIndex != -1) {
			listName = listScr.getString(listIndex);
		} else {
			host.showTimedMessage("No selection", 2000);
		}
		return listName;
	}

	/**
	 * Example: with maxLists 2 and two lists present, the third is refused; a licensed copy below
	 * the full level is shown the upgrade details first.
	 */
	private void checkListLimit() throws Exception {
		String currentLists[] = getListNames();
		int count = currentLists.length;
		if (count >= maxLists) {
			if (isTrialLimited()) {
				showUpgradeInfo();
			}
			throw new Exception("No more lists are allowed in this version.");
		}
	}
	
	/**
	 * Archive step fields, read by write and read to tell the archive screens apart.
	 */
	private ChoiceGroup archiveSetChoice;
	private String selectedArchive;
	private List archiveSetList;
	private String archiveSetName;
	private List chooseListsList;
	private Form statusForm;
	private boolean isBackup;
	
	/**
	 * Scans archive names 0 to 4, stopping early once maxSetLists sets are listed. A set is
	 * offered when it has no index record, readRecord returns null, or its index name matches
	 * getManagerTitle; a store that fails to open is skipped. Each store is released in finally.
	 */
	private List buildArchiveSetList() {
		List setList = new List("Archive Set", List.EXCLUSIVE);
		for (int i = 0; i < 5 && setList.size() < maxSetLists; i++) {
			String storeName = ArchiveMidlet.archiveName(i);
			RecordStore rs = null;
			try {
				rs = openArchiveStore(storeName);
				ArchiveIndex index = null;
				try {
					byte[] data = readRecord(storeName, 1);
					if (data != null) {
						index = new ArchiveIndex(data);
					}
				} catch (InvalidRecordIDException e) {
					// no index record yet
				}
				String title = null;
				// only empty sets or sets written by this application
				if (index == null || index.name.equals(getManagerTitle())) {
					title = ArchiveMidlet.describeStore(rs);
					setList.append(FormMidlet.formatPair(storeName, title), null);
				}
			} catch (javax.microedition.rms.RecordStoreException e) {
			} finally {
				releaseStore(storeName);
			}
		}
		return setList;
	}

	/**
	 * A set with no index record gives an empty array, which write reports as no lists found.
	 */
	private String[] readArchiveListNames() throws Exception {
		RecordStore rs = null;
		try {
			rs = openArchiveStore(archiveSetName);
			byte[] indexData = readRecord(archiveSetName, 1);
			ArchiveIndex index = new ArchiveIndex(indexData);
			Vector names = index.names;
			String[] result = new String[names.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = (String)names.elementAt(i);
			}
			return result;
		} catch (InvalidRecordIDException e) {
			return new String[0];
		} finally {
			if (rs != null) releaseStore(rs.getName());
		}
	}
	
	/**
	 * Copies each list named on the status form between its list store and the archive set. A
	 * backup writes a header record holding the list name, then the list's records, and adds an
	 * index entry of name, header id and last id written. Example: header at 5 and records at 6 to
	 * 8 give the entry (name, 5, 8); a restore reads header 5 and copies 6 to 8.
	 */
	private void performArchiveTask() {
		String verb = (isBackup ? "Backup" : "Restore");
		try {
			RecordStore archiveStore = null;
			ArchiveIndex archiveIndex = null;
			// next record id to write; continues across lists during a backup
			int destCount = 1;
			try {
				// Position 0 is the heading, so list rows start at 1.
				for (int i = 1; i < statusForm.size(); i++) {
					StringItem status = (StringItem)statusForm.get(i);
					String listName = status.getLabel();
					status.setText("Started\n");
					int indexRecord = -1;
					String desc = null;
					RecordStore listStore = null;
					try {
						if (archiveStore == null) {
							archiveStore = openArchiveStore(archiveSetName);
							if (isBackup) {
								archiveIndex = new ArchiveIndex(getManagerTitle());
							} else {
								byte[] indexData = readRecord(archiveSetName, 1);
								archiveIndex = new ArchiveIndex(indexData);
							}
						}
						desc = archiveSetName + ", " + ArchiveMidlet.describeStore(archiveStore);
						// Only a restore asks for confirmation before each list.
						if (isBackup || confirm(verb, verb + " " + listName + " from " + desc + "?")) {
							try {
								listStore = openRecordStore(toStoreName(listName), false);
							} catch (RecordStoreNotFoundException ex) {
								// A restore into a missing list first checks the list limit and
								// then creates the store.
								checkListLimit();
								listStore = openRecordStore(toStoreName(listName), true);
							}
							RecordStore sourceSt = null, destSt = null;
							int srcIndex = -1;
							int sourceLast = -1;
							if (isBackup) {
								// Storing to archive from supplied records
								sourceSt = listStore;
								destSt = archiveStore;
								// start at first
								srcIndex = 1;
								// Each id from 1 up to, but not including, the next record id is
								// tried, and ids deleted from the source are skipped.
								sourceLast = sourceSt.getNextRecordID();
								// Save list name as header record of this list
								indexRecord = destCount;
								byte[] indexData = ItemRecordCodec.toUtf8(listName);
								FormMidlet.writeRecordAt(archiveStore, destCount++, indexData);
							} else {
								// Extracting records from archive
								sourceSt = archiveStore;
								destSt = listStore;
								int sourceIndex = archiveIndex.indexOf(listName);
								srcIndex = archiveIndex.getOffset(sourceIndex);
								// The stored length is the last record id written for that list,
								// so adding one makes the copy loop include it.
								sourceLast = archiveIndex.getLength(sourceIndex) + 1;
								destCount = 1;
								// skip header record
								archiveStore.getRecord(srcIndex++);
							}
							while (srcIndex < sourceLast) {
								try {
									byte[] rawRec = sourceSt.getRecord(srcIndex);
									boolean recAdded = false;
									// An id that cannot be written throws
									// InvalidRecordIDException; destCount has already moved on, so
									// the write is retried at the next id.
									while (! recAdded) {
										try {
											FormMidlet.writeRecordAt(destSt, destCount++, rawRec);
											recAdded = true;
										} catch (javax.microedition.rms.InvalidRecordIDException e) {
											// try the next record id
										}
									}
								} catch (javax.microedition.rms.InvalidRecordIDException e) {
									// Ignore source
								}
								srcIndex++;
							}
							if (isBackup) {
								archiveIndex.addEntry(listName, indexRecord, destCount - 1);
								byte[] indexData = archiveIndex.toByteArray();
								writeRecord(archiveSetName, 1, indexData);
							} else {
								// zapping remaining records
								int endSrc = destSt.getNextRecordID();
								while (destCount < endSrc) {
									try {
										destSt.deleteRecord(destCount++);
									} catch (InvalidRecordIDException e) {
										// already missing
									}
								}
							}
							status.setText(verb + " ok\n");
						} else {
							status.setText("Skipped\n");
						}
					} catch (Exception e) {
						// A failure only marks this row; the loop continues with the next list.
						status.setText("Failed. " + e + "\n");
					} finally {
						if (listStore != null) closeStore(toStoreName(listName));
					}
				}
			} finally {
				if (archiveStore != null) {
					releaseStore(archiveSetName);
					// After a backup the set is reopened and its index reread; if it differs from
					// the index built here, the failure is raised to the outer catch.
					if (isBackup) {
						try {
							archiveStore = openArchiveStore(archiveSetName);
							byte[] indexData = null;
							if ((indexData = readRecord(archiveSetName, 1)) != null) {
								ArchiveIndex check = new ArchiveIndex(indexData);
								if (! check.toString().equals(archiveIndex.toString())) {
									throw new Exception("bad index");
								}
							}
						} catch (Exception e) {
							throw new Exception("Failed to validate " + archiveSetName + " in " + currentArchiveName() + ", " + e);
						} finally {
							releaseStore(archiveSetName);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Errors from opening or validating the archive are appended to the status form as
			// well as shown by host.
			statusForm.append(verb + " " + "Failed" + " " + e);
			host.showException(verb, e);
		} finally {
			// leave the status visible for a moment
			try {
				// Pauses for three seconds so the final status can be read.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * LMArchive sets open locally without creating; any other suite opens a shared store by name,
	 * vendorName and suite.
	 */
	private RecordStore openArchiveStore(String storeName) throws RecordStoreException {
		RecordStore rs = null;
		// other archive suites are opened as shared stores of the vendor
		String currentArchive = currentArchiveName();
		if (currentArchive == "LMArchive") {
			rs = openRecordStore(storeName, false);
		} else {
			rs = openRecordStore(storeName, vendorName, currentArchive);
		}
		return rs;
	}
	
	public final void releaseStore(String storeName) {
		closeStore(storeName);
	}
	
	/**
	 * Written into the index of each backup and matched by buildArchiveSetList to choose which
	 * sets to offer.
	 */
	private static String getManagerTitle() {
		return "List Manager";
	}

}

/*
 * Runs a MIDlet's lifecycle around a licence record kept in a record store, with a worker thread
 * that drives screens through a small numeric state machine. startApp opens the licence store,
 * builds or upgrades the 100-byte licence array, works out the days left and queues notices, then
 * starts the thread. That thread's run loop calls processState and re-shows the main menu that
 * write builds. User choices come back through read, which sets state, checks typed codes and may
 * run engineer commands that edit licence bytes. licenceData, state, setupPending and pendingTasks
 * are shared between the UI callbacks and the worker thread, and close scrambles and saves the
 * record before closing every registered store.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class FormMidlet extends MIDlet implements Runnable, Persistable {

    /**
     * Used as the Command type of setCodeCommand; the static block sets it to 1 (SCREEN) when the
     * platform property matches the vendor string checked there, otherwise it stays 2 (BACK).
     */
    public static int platformType = 2;
    private static final Command exitCommand;
    private static final Command aboutCommand;
    public static final Command okCommand;
    public static final Command noCommand;
    public static final Command backCommand;
    private static final Command licenceCommand;
    public static final Command resetCommand;
    public static final Command unlockCommand;
    private Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 21);
    /**
     * Built after the static block has run, so it picks up the platformType chosen there.
     */
    private Command setCodeCommand = new Command("Set code", platformType, 1);
    private static Calendar calendar;
    private static Hashtable imageCache;
    public AboutBuilder aboutBuilder;
    /**
     * Times of the last four About requests, oldest first; write shifts them left and appends the
     * newest.
     */
    private long[] aboutTimes = new long[4];
    public ScreenNavigator host;
    public boolean setupPending;
    /**
     * Maps a store name to its open RecordStore, so records can be read, written and closed by
     * name.
     */
    public Hashtable recordStores = new Hashtable();
    public String engineerStoreName;
    public String engineerStoreSuffix;
    public String licenceStoreName;
    public byte[] licenceData;
    private boolean locked = false;
    /**
     * Zero means the phone code has not been derived yet; uninstallLicence resets it to force
     * getCode to recompute from bytes 16-19.
     */
    private int cachedCode;
    /**
     * Each element is an Object[] of title and body; the worker thread shows and removes them in
     * state 1.
     */
    public Vector pendingTasks;
    private int daysLeft;
    /**
     * Milliseconds to wait after a rejected code; it grows by half on each failure, up to 60000,
     * and goes back to 2000 after a good code.
     */
    private int retryDelay = 2000;
    /**
     * The worker's identity: run and processState keep going only while this field still holds the
     * current thread, so setting it to null or to a new thread stops the old loop.
     */
    private Thread thread;
    /**
     * 1 is idle, 2 restart, 3 engineer mode screen, 7 licence screen, 10 uninstall dialog; any
     * other value just sleeps in processState.
     */
    public int state = 1;
    /**
     * Raised while startApp is running; isRunning reports false while it is nonzero, so the worker
     * waits for setup to finish.
     */
    public int activeStarts = 0;
    public boolean paused;
    public boolean fullVersion = false;
    private String cachedImei;
    public static int defaultMode;
    private boolean upgradable = false;
    public byte level = 0;
    private TextField codeField;

    public FormMidlet() {
        engineerStoreName = new StringBuffer().append(this.getAppName()).append(" RS").toString();
        engineerStoreSuffix = "ERS";
        licenceStoreName = new StringBuffer().append(this.getAppName()).append(engineerStoreSuffix).toString();
        this.host = ScreenNavigator.getInstance(this);
        this.aboutBuilder = new AboutBuilder(this);
    }

    /**
     * Refuses a conditional destroy while locked by throwing MIDletStateChangeException. Otherwise
     * it closes the stores and clears thread so the worker loop ends.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (!unconditional && this.locked == true) {
            throw new MIDletStateChangeException();
        } else {
            if (this.host != null) {
                this.host.showWaitMessage("Closing");
            }

            this.close();
            this.thread = null;
        }
    }

    /**
     * Each step has its own catch, so a failed scramble still lets settings be saved and stores
     * closed. The scramble must come before closeAllStores because it writes through the
     * still-open licence store.
     */
    public final void close() {
        try {
            this.scrambleLicenceData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.saveSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.closeAllStores();
        this.host.handler = null;
    }

    // Fills the unused tail of the licence record with random bytes, then saves the record.
    private void scrambleLicenceData() throws Exception {
        if (this.licenceData != null) {
            Random random = new Random();

            int nextInt;

            // The step is nextInt % 8 of the value just drawn, made non-negative, so the index
            // advances 0 to 7 places; an even draw writes zero, an odd one writes its low byte.
            for (int index = 40; index < this.licenceData.length; index += nextInt % 8) {
                nextInt = random.nextInt();
                int value = nextInt;

                if (nextInt % 2 == 0) {
                    value = 0;
                }

                this.licenceData[index] = (byte) value;
                if (nextInt < 0) {
                    nextInt = -nextInt;
                }
            }

            this.writeRecord(this.licenceStoreName, 1, this.licenceData);
        }
    }

    public void loadSettings() throws Exception {
    }

    public void saveSettings() throws Exception {
    }

    /**
     * Registering the store under its name is what lets readRecord, writeRecord and closeStore
     * find it later.
     */
    public final RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, create);

        this.recordStores.put(name, store);
        return store;
    }

    /**
     * Registers whatever AppConfig.utils.getRecordStore returns under the given name.
     */
    public RecordStore openStore(String name, boolean create, boolean shared, boolean readOnly) throws RecordStoreException, UnsupportedException {
        RecordStore store = AppConfig.utils.getRecordStore();

        this.recordStores.put(name, store);
        return store;
    }

    /**
     * Registers the store from AppConfig.utils.getBackupStore under the given name.
     */
    public final RecordStore openRecordStore(String name, String vendorName, String suiteName) throws RecordStoreException, UnsupportedException {
        RecordStore store = AppConfig.utils.getBackupStore();

        this.recordStores.put(name, store);
        return store;
    }

    /**
     * Throws RecordStoreNotOpenException when no store is registered under the name, rather than
     * opening one.
     */
    public final byte[] readRecord(String name, int index) throws RecordStoreException {
        RecordStore store;

        if ((store = this.getStore(name)) == null) {
            throw new RecordStoreNotOpenException(new StringBuffer().append(name).append(" not yet open").toString());
        } else {
            return store.getRecord(index);
        }
    }

    public final void writeRecord(String name, int index, byte[] data) throws RecordStoreException {
        RecordStore store;

        if ((store = this.getStore(name)) != null) {
            writeRecordAt(store, index, data);
        } else {
            throw new RecordStoreNotOpenException(new StringBuffer().append(name).append(" not known to midlet").toString());
        }
    }

    // Writes the record at the given id, padding with empty records when the id is not yet allocated.
    public static void writeRecordAt(RecordStore store, int index, byte[] data) throws RecordStoreException {
        // A null array is written as an empty record.
        int length = data != null ? data.length : 0;
        int nextRecordID = store.getNextRecordID();

        // An id of -1 means append at the next free id.
        if (index == -1) {
            index = nextRecordID;
        }

        if (nextRecordID > index) {
            store.setRecord(index, data, 0, length);
        } else {
            // Example: next id 3 and requested id 5 adds empty records 3 and 4, then the data
            // becomes record 5, so record ids stay contiguous.
            while (nextRecordID < index) {
                store.addRecord(null, 0, 0);
                ++nextRecordID;
            }

            store.addRecord(data, 0, length);
        }

    }

    public void resetSettings() {
    }

    public final RecordStore getStore(String name) {
        return (RecordStore) this.recordStores.get(name);
    }

    public final void closeAllStores() {
        Enumeration names = this.recordStores.keys();

        while (names.hasMoreElements()) {
            this.closeStore((String) names.nextElement());
        }

    }

    /**
     * A close error is ignored and the entry is removed anyway, so the name no longer resolves to
     * a store either way.
     */
    public final void closeStore(String name) {
        RecordStore store;

        if ((store = this.getStore(name)) != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                ;
            }

            this.recordStores.remove(name);
        }
    }

    public void startApp() throws MIDletStateChangeException {
        ++this.activeStarts;
        // Makes this MIDlet the navigator's handler again after close cleared it.
        this.host.handler = this;

        try {
            this.pendingTasks = new Vector();

            byte[] data = null;

            try {
                // A missing store is created; a missing record 1 or any store error leaves data
                // null, which makes initLicenceData build a fresh record.
                RecordStore store = this.openRecordStore(this.licenceStoreName, true);

                try {
                    data = store.getRecord(1);
                } catch (RecordStoreException e) {
                    ;
                }
            } catch (RecordStoreException e) {
                ;
            }

            this.licenceData = this.initLicenceData(data);
            int expiry;

            // Bytes 29-30 hold the expiry as a day number since the epoch; zero means none set
            // yet, so the default from getDefaultExpiry is stored.
            if ((expiry = (int) readLong(this.licenceData, 29, 2)) == 0) {
                expiry = this.storeExpiry(this.getDefaultExpiry(), this.licenceData);
            }

            // Dividing by 86400000 ms gives today's day number, so daysLeft is the whole days
            // until expiry.
            this.daysLeft = expiry - (int) (System.currentTimeMillis() / 86400000L);
            String message = null;

            // Example: daysLeft 0 is not yet expired because of the three-day grace in isExpired,
            // so it gets the first message; daysLeft 1 gives "stop working in 1 day."; 7 or more
            // says nothing unless the licence flag is unset.
            if (this.daysLeft <= 0) {
                if (!this.isExpired()) {
                    message = "You must enter a licence key to continue using this application.";
                } else {
                    message = "This application will not work until you have entered your licence key.";
                }
            } else if (this.daysLeft < 7) {
                message = new StringBuffer().append("This application will stop working in ").append(this.daysLeft).append(" day").append(this.daysLeft == 1 ? "." : "s.").toString();
            } else if (!this.isLicensed()) {
                message = this.getUnlicensedMessage();
            }

            if (message != null) {
                // The notice is only queued here; the worker thread shows it on its next state 1
                // pass.
                this.queueMessage("Information", new StringBuffer().append(message).append(this.getLicenceHelp()).toString());
            }

            this.level = this.licenceData[15];
            if (this.supportsExpiryCheck() && this.level < this.getMaxLevel()) {
                this.upgradable = true;
                long expiryTime;

                // Uses the time the last queued message was shown (bytes 20-27), falling back to
                // the record's creation time (bytes 3-10) when none was shown.
                if ((expiryTime = readLong(this.licenceData, 20, 8)) == 0L) {
                    expiryTime = readLong(this.licenceData, 3, 8);
                }

                // 2592000000 ms is 30 days, so the upgrade notice is queued only when more than 30
                // days have passed since that time.
                if (System.currentTimeMillis() - expiryTime > 2592000000L) {
                    this.showUpgradeInfo();
                }
            }

            this.paused = false;
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Throwable e) {
            // reportError always rethrows, so a failure here still runs the finally block and then
            // propagates out of startApp.
            this.reportError("startApp", e);
        } finally {
            --this.activeStarts;
        }

    }

    public boolean supportsExpiryCheck() {
        return false;
    }

    public byte getMaxLevel() {
        return 127;
    }

    public void showUpgradeInfo() {
        this.queueMessage("Information", new StringBuffer().append("Please visit http://vendor.example/shop/").append(getSimpleName(this.getClass()).toLowerCase()).append("upg.html for upgrade information").toString());
    }

    /**
     * True only once the worker thread exists and no startApp call is in progress.
     */
    public final boolean isRunning() {
        if (this.thread != null && this.activeStarts == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isExpired() {
        int counter = 0;
        int flag;

        // With the licensed flag (byte 35) unset, the app counts as expired once more than
        // 8035200000 ms, 93 days, have passed since the build date.
        if ((flag = this.licenceData[35] > 0 ? 1 : 0) == 0 && System.currentTimeMillis() > AboutBuilder.getBuildDate().getTime() + 8035200000L) {
            return true;
        } else {
            boolean expired;

            // Otherwise three days of grace apply: daysLeft -2 gives 1 and is not expired, -3
            // gives 0 and is.
            return expired = this.daysLeft + 3 <= 0;
        }
    }

    public final boolean isLicensed() {
        int counter = 0;
        boolean paid;
        boolean licensed;

        // The non-short-circuit & means isExpired is evaluated even when the flag is unset.
        return licensed = (paid = this.licenceData[35] > 0) & !this.isExpired();
    }

    public String getUnlicensedMessage() {
        return "This application is not yet licenced. Functionality may be restricted.";
    }

    private String getLicenceHelp() {
        // The phone code quoted here is the one the user gives to get a key.
        return this.fullVersion ? "\n\nFull version keys can be obtained from www.handango.com" : new StringBuffer().append("\n\nLicences can be obtained from ").append(this.getLicenceSite()).append(". ").append("You can then request your licence key by submitting your Phone Code:").append(this.getPhoneCode()).append(".").toString();
    }

    public final String getLicenceSite() {
        return this.fullVersion ? "handango.com" : "http://vendor.example/shop.html";
    }

    // Licence record layout: 0 marker, 1-2 version, 3-10 creation time, 15 level, 16-19 device code,
    // 20-27 time of last shown message, 29-30 expiry day, 31-34 uninstall code, 35 licensed flag.
    public final byte[] initLicenceData(byte[] data) {
        if (data == null) {
            data = new byte[100];
            // A fresh record is 100 zero bytes with the marker, version 2 and the creation time
            // filled in.
            writeLong(118L, data, 0, 1);
            writeLong(2L, data, 1, 2);
            long currentTimeMillis;

            writeLong(currentTimeMillis = System.currentTimeMillis(), data, 3, 8);
            Calendar instance;

            (instance = Calendar.getInstance()).set(1, 2008);
            instance.set(2, 2);
            instance.set(5, 18);
            Date expiry;
            long expiryMillis = (expiry = instance.getTime()).getTime();
            long start;

            // If now falls within the 432000000 ms (five days) before that moment, the record
            // starts out licensed with its expiry on that day.
            if ((start = expiryMillis - 432000000L) < currentTimeMillis && currentTimeMillis < expiryMillis) {
                int days = (int) (expiryMillis / 86400000L);

                writeLong(0L, data, 31, 4);
                writeLong(1L, data, 35, 1);
                this.storeExpiry(days, data);
            }

            this.stampDeviceId(data);
        } else {
            int version;

            // A record older than version 2 triggers a fresh build; a current one has its version
            // rewritten as 2.
            if ((version = (int) readLong(data, 1, 2)) < 2) {
                this.initLicenceData((byte[]) null);
            } else {
                writeLong(2L, data, 1, 2);
            }
        }

        this.licenceData = data;
        return data;
    }

    public int getDefaultExpiry() {
        return Integer.MAX_VALUE;
    }

    // A non-positive expiry is taken as a number of days from today.
    private int storeExpiry(int expiry, byte[] destination) {
        int unused = 0;
        long currentTimeMillis;
        int today = (int) ((currentTimeMillis = System.currentTimeMillis()) / 86400000L);
        int stored;

        if (expiry <= 0) {
            stored = today + -expiry;
        } else {
            stored = expiry;
        }

        // Only two bytes are written, matching the two bytes startApp reads back.
        writeLong(stored, destination, 29, 2);
        this.daysLeft = stored - today;
        return stored;
    }

    public final Displayable createMainScreen() {
        return new Form(this.getAppName());
    }

    public void pauseApp() {
        this.close();
        this.paused = true;
    }

    /**
     * Clearing thread first ends the running worker loop; pauseApp then saves and closes the
     * stores, and startApp reopens them and starts a new worker.
     */
    public final void restart() throws MIDletStateChangeException {
        this.thread = null;
        this.host.showWaitMessage("Restarting");
        this.pauseApp();
        this.startApp();
    }

    /**
     * Builds the main menu through write, since a request titled with the app name gets the main
     * screen and commands, then asks the navigator to show it.
     */
    public final void runPendingRequest() {
        MenuRequest request = new MenuRequest(this.getAppName());

        try {
            this.write(request);
            request.flags = 16;
            this.host.showMenu(request);
        } catch (Exception e) {
            this.host.showException(request.title, e);
        }

    }

    public final Vector getCommands() {
        Vector vector = new Vector();

        // While locked, Unlock is the only command offered.
        if (this.locked) {
            vector.addElement(unlockCommand);
        } else {
            this.addCommands(vector);
        }

        return vector;
    }

    public void addCommands(Vector commands) {
        if (this.upgradable) {
            commands.addElement(this.upgradeCommand);
        }

        commands.addElement(aboutCommand);
        // The Licence command appears when no valid licence is held or fewer than 7 days remain.
        if (!this.isLicensed() || this.daysLeft < 7) {
            commands.addElement(licenceCommand);
        }

        commands.addElement(exitCommand);
        commands.addElement(resetCommand);
    }

    /**
     * Labels are compared with ==, so they must be the same interned string constants used when
     * the options were built.
     */
    public String read(MenuRequest request) throws Exception {
        String result = null;
        String label;

        if ((label = request.label) == "Exit") {
            if (this.confirm(null, new StringBuffer().append("Exit ").append(this.getAppName()).append("?").toString())) {
                this.exitApp();
            }

            // Returns to idle whether or not the exit was confirmed.
            this.state = 1;
        } else if (label == "Uninstall Licence") {
            this.uninstallLicence();
        } else if (label == "Reset to defaults") {
            if (this.confirm("Reset to defaults", "Do you want to reset all settings?")) {
                this.resetSettings();
                // State 2 makes the worker restart the app, so the reset settings are loaded
                // fresh.
                this.state = 2;
            } else {
                this.state = 1;
            }
        } else if (label == "Setup") {
            this.setupPending = true;
        } else if (label == "Set code") {
            String code = null;
            // codeField is created by write for the Engineer Mode or Licence screen, so that
            // screen must have been built before this branch runs.
            String labelText = this.codeField.getLabel();
            String value = this.codeField.getString();

            try {
                if (value.length() > 0) {
                    code = this.processCode(new StringBuffer().append("").append(this.getCode()).toString(), value);
                    this.retryDelay = 2000;
                    // A good key entered from the Licence screen triggers a restart so the new
                    // expiry and licence flag take effect.
                    if (request.title == "Licence") {
                        this.state = 2;
                    }

                    if (code == null) {
                        code = new StringBuffer().append(labelText).append(" OK").toString();
                    }
                }
            } catch (Exception e) {
                String message = new StringBuffer().append("Invalid ").append(labelText).append("!\n").toString();
                int delay;

                // The wait uses the delay from before it grows: 2000, 3000, 4500, then 6750 ms on
                // the fourth failure, which also adds the warning because the delay now exceeds
                // 5000.
                if ((delay = this.retryDelay) > 5000) {
                    message = new StringBuffer().append(message).append("WARNING Invalid entries may damage the application").toString();
                }

                this.retryDelay = this.retryDelay * 3 / 2;
                if (this.retryDelay > 60000) {
                    this.retryDelay = 60000;
                }

                Displayable displayable = this.host.createDisplayable(new MenuRequest("Set code", message));

                this.host.showScreen(8, displayable);
                Thread.currentThread();
                // Sleeping on this thread holds the error screen for the whole delay before
                // control returns.
                Thread.sleep((long) delay);
                code = null;
            }

            if (code != null) {
                this.showMessage("Set code", code);
            }

            // Returning "Back" tells the caller to leave the code screen.
            result = "Back";
        } else if (label == "Upgrade") {
            this.state = 3;
        } else if (label != "Timeout") {
            this.state = 1;
        }

        return result;
    }

    public void run() {
        // Set so that the main menu is shown after the first processState pass.
        this.setupPending = true;
        while (this.thread == Thread.currentThread()) {
            try {
                if (this.isRunning()) {
                    this.processState(1000L);
                    if (this.thread == Thread.currentThread() && this.setupPending) {
                        this.setupPending = false;
                        this.runPendingRequest();
                    }
                } else {
                    Thread.sleep(50L);
                }
            } catch (Throwable e) {
                // After any failure the loop shows the error, returns to idle and re-shows the
                // main menu rather than ending the thread.
                this.host.showException(new StringBuffer().append("process ").append(this.state).toString(), e);
                this.state = 1;
                this.setupPending = true;
            }

        }

    }

    public void processState(long delay) throws Throwable {
        // A stale worker that has been replaced returns at once.
        if (this.thread != Thread.currentThread()) {
            return;
        }

        if (this.paused) {
            Thread.sleep(delay);
            return;
        }

        switch (state) {
        case 1: {
            if (this.pendingTasks.size() > 0) {
                while (this.pendingTasks.size() > 0) {
                    Object[] task = (Object[]) this.pendingTasks.elementAt(0);

                    this.showMessage((String) task[0], task[1]);
                    this.pendingTasks.removeElementAt(0);
                    // Records when a message was last shown in bytes 20-27; startApp measures the
                    // 30-day upgrade interval from this time.
                    writeLong(System.currentTimeMillis(), this.licenceData, 20, 8);
                }

                state = 1;
            }

            int counter = 0;

            if (this.isTrialVersion()) {
                throw new Exception("trial version?");
            }

            int flag;

            // A stored uninstall code in bytes 31-34 moves to state 10 on every idle pass, so the
            // uninstall dialog keeps returning until those bytes are cleared, for example by the
            // "l" engineer command.
            if ((flag = (int) readLong(this.licenceData, 31, 4)) != 0) {
                state = 10;
            } else if (this.isExpired()) {
                state = 7;
            }

            // Keeps the wait passed to handleCommand at 1 ms or more.
            if (delay < 1L) {
                delay = 1L;
            }

            this.host.handleCommand((Displayable) null, (int) delay);
            break;
        }
        case 2:
            state = 1;
            this.restart();
            break;
        case 3:
            this.host.navigate(this, "Engineer Mode");
            this.setupPending = true;
            state = 1;
            break;
        // State 7 is not reset here, so the licence screen is shown again on each pass until read
        // changes state.
        case 7:
            this.host.navigate(this, "Licence");
            break;
        case 10:
            this.uninstallLicence();
            break;
        default:
            Thread.sleep(delay);
        }

    }

    public final void exitApp() {
        try {
            this.destroyApp(true);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            ;
        }

    }

    private void uninstallLicence() {
        int code;

        // A new uninstall code is made only when none is stored and a valid licence is held;
        // otherwise the stored code, if any, is just shown again.
        if ((code = (int) readLong(this.licenceData, 31, 4)) == 0 && this.isLicensed()) {
            if (!this.confirm("Uninstall Licence", new StringBuffer().append("WARNING - This will uninstall the licence and disable ").append(this.getAppName()).append(", confirm?").toString())) {
                this.state = 1;
                return;
            }

            byte[] data = this.licenceData;

            // Clearing the cache and restamping bytes 16-19 gives a new phone code, from which the
            // uninstall code is computed.
            this.cachedCode = 0;
            this.stampDeviceId(data);
            writeLong(code = this.computeUninstallCode(this.getCode()), data, 31, 4);
            // An expiry of 0 expires the licence today, and clearing byte 35 removes the licensed
            // flag.
            this.storeExpiry(0, data);
            this.licenceData[35] = 0;
        }

        if (code != 0) {
            Command choice;

            // Choosing Licence moves to the licence screen and Exit closes the app; Back just
            // returns.
            if ((choice = this.host.showDialog("Licence Removed", new Item[] { new StringItem(this.getAppName(), (String) null), new StringItem("Phone Code", this.getPhoneCode()), new StringItem("Uninstall Code", new StringBuffer().append("").append(code).append("\n").toString()) }, new Command[] { licenceCommand, exitCommand, backCommand })) == licenceCommand) {
                this.state = 7;
                return;
            }

            if (choice == exitCommand) {
                this.exitApp();
            }
        }

    }

    private int computeUninstallCode(int code) {
        return CodeAlphabet.hashWithKey(code, this.getAppName());
    }

    private final String processCode(String fileName, String value) throws Exception {
        String lower;
        char[] chars;

        // Checks chars 1 and 2 before char 0, so input shorter than three characters throws, and
        // read reports it as invalid.
        if ((chars = (lower = value.toLowerCase()).toCharArray())[1] == 'p' && chars[2] == 'j' && chars[0] == 'g') {
            int code;

            // Only the number 1 after that three-letter prefix gives a result: the phone code plus
            // the character sum of getExtraInfo. Any other number goes on to the normal check.
            switch (code = Integer.parseInt(lower.substring(3, Math.min(lower.length(), 6)))) {
            case 1:
                return new StringBuffer().append(this.getPhoneCode()).append(" ").append(CodeAlphabet.sumChars(this.getExtraInfo())).toString();
            default:
                int unused = 0;
            }
        }

        int unused = 0;
        String checkResult = null;

        try {
            // If the text is rejected, it is tried again as a decimal number converted to hex; if
            // that also fails, the first exception is rethrown.
            checkResult = this.checkCode(fileName, lower);
        } catch (Exception e) {
            try {
                checkResult = this.checkCode(fileName, CodeAlphabet.toHexString(Long.parseLong(lower)));
            } catch (Exception ex) {
                ;
            }

            if (checkResult == null) {
                throw e;
            }
        }

        // The last character of the check result is dropped and the rest is run as an engineer
        // command. With the base checkCode this gives "Not Supporte", which ends in "Invalid
        // code".
        this.runEngineerCommand(checkResult.substring(0, checkResult.length() - 1));
        return null;
    }

    private final void runEngineerCommand(String command) throws Exception {
        if (this.licenceData == null) {
            throw new Exception("Missing Engineer RS");
        } else if (command.equals("d")) {
            // The store must be closed before it can be deleted; a new record is then built in
            // memory.
            this.closeStore(this.licenceStoreName);
            RecordStore.deleteRecordStore(this.licenceStoreName);
            this.licenceData = this.initLicenceData((byte[]) null);
        } else if (command.equals("s")) {
            this.scrambleLicenceData();
        } else {
            String hex;
            byte level;

            if (command.startsWith("v")) {
                // "v" takes two hex digits for the start index and one for the count; for example
                // "v1f4" shows bytes 0x1f to 0x22 as two-digit hex.
                int start = Integer.parseInt((hex = command.substring("v".length())).substring(0, 2), 16);
                int count = Integer.parseInt(hex.substring(2, 3), 16);
                StringBuffer buffer = new StringBuffer();

                for (int i = start; i < start + count; ++i) {
                    int value = this.licenceData[i] & 255;

                    buffer.append(new StringBuffer().append(value < 16 ? " 0" : " ").append(Integer.toHexString(value)).toString());
                }

                this.showMessage("Engineer View", new Item[] { new StringItem(Integer.toHexString(start), buffer.toString()) });
            } else if (command.startsWith("w")) {
                // "w" takes a two-hex-digit start index followed by hex byte pairs written one
                // after another; for example "w10ab01" writes 0xab at 16 and 0x01 at 17.
                int index = Integer.parseInt((hex = command.substring("w".length())).substring(0, 2), 16);

                for (int i = 2; i < hex.length(); i += 2) {
                    String pair;

                    if ((pair = hex.substring(i)).length() > 2) {
                        pair = pair.substring(0, 2);
                    }

                    int value = Integer.parseInt(pair, 16);

                    this.licenceData[index++] = (byte) value;
                }
            } else {
                int days;
                String suffix;

                // "l" alone stores 32767 as an absolute day number; "l" followed by a number
                // stores that number through storeExpiry, so zero or negative values count as days
                // from today.
                if (command.startsWith("l")) {
                    if (command.equals("l")) {
                        days = 32767;
                    } else {
                        days = Integer.parseInt(suffix = command.substring("l".length()));
                    }

                    writeLong(0L, this.licenceData, 31, 4);
                    writeLong(1L, this.licenceData, 35, 1);
                    this.storeExpiry(days, this.licenceData);
                } else if (command.equals("ul")) {
                    this.uninstallLicence();
                } else if (command.startsWith("u")) {
                    // "u" alone sets the level to getMaxLevel; "u" followed by a number stores
                    // that number cast to a byte.
                    level = this.getMaxLevel();
                    if (!command.equals("u")) {
                        level = (byte) Integer.parseInt(suffix = command.substring("u".length()));
                    }

                    this.licenceData[15] = level;
                } else if (!isEngineerEnabled()) {
                    throw new Exception("Invalid code");
                }
            }
        }
    }

    public static boolean isEngineerEnabled() throws Exception {
        return false;
    }

    private void stampDeviceId(byte[] data) {
        String imei;
        String id;

        // Uses the IMEI's digits when the platform reports one, otherwise getAltImei.
        if ((imei = this.getImei()) != null) {
            id = CodeAlphabet.extractDigits(imei);
        } else {
            id = this.getAltImei();
        }

        int code = Integer.MAX_VALUE;

        if (id != null) {
            try {
                int modulus;

                // Any failure here, including the null from the base getExtraInfo, is caught and
                // leaves code at the marker value.
                code = CodeAlphabet.computeChecksum(modulus = this.getExtraInfo().hashCode() % 47547, id);
            } catch (Exception e) {
                ;
            }
        }

        // With no usable id, a random value is stored instead, so the phone code is not tied to
        // the device.
        if (code == Integer.MAX_VALUE) {
            code = this.hashCode() + (new Random()).nextInt();
        }

        writeLong(code, data, 16, 4);
    }

    public final int getCode() {
        if (this.cachedCode == 0) {
            int raw;

            // Reads bytes 16-19, normalizes them to 6 digits and takes the result modulo 999999.
            this.cachedCode = CodeAlphabet.normalizeDigits(raw = (int) readLong(this.licenceData, 16, 4), 6) % 999999;
        }

        return this.cachedCode;
    }

    private String getPhoneCode() {
        // The phone code is the device code with a leading "1".
        return new StringBuffer().append("1").append(this.getCode()).toString();
    }

    public String checkCode(String fileName, String code) throws Exception {
        return "Not Supported";
    }

    public abstract String getLogoPath(Display d);

    public abstract String getCopyrightNotice();

    public abstract String getWebsite();

    public final void showMessage(String title, Object content) {
        this.host.showDialog(title, content, okCommand);
    }

    public final boolean confirm(String title, String message) {
        // True only when OK is chosen; No or any other result counts as refusal.
        return this.host.showDialog(title, message, new Command[] { okCommand, noCommand }) == okCommand;
    }

    public String getExtraInfo() {
        return null;
    }

    public final String getAppName() {
        // Splits the simple class name at camel-case boundaries, so a subclass's name becomes the
        // title shown to the user and the base of its store names.
        return CamelCaseUtil.splitCamelCase(getSimpleName(this.getClass()));
    }

    public static String getSimpleName(Class cls) {
        String name = cls.getName();

        // A class in the default package has no '.', so the whole name is returned.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * A cache hit is returned directly; a String key not in the cache is loaded as a resource and
     * cached only if loading succeeds. Failures and non-String misses return null.
     */
    public static Image loadImage(Object key) {
        Image image;

        if ((image = (Image) imageCache.get(key)) == null && key instanceof String) {
            String name = (String) key;

            try {
                image = Image.createImage(name);
                cacheImage(name, image);
            } catch (Exception e) {
                ;
            }
        }

        return image;
    }

    public static void cacheImage(Object key, Image image) {
        imageCache.put(key, image);
    }

    public static boolean isTrialVersion() {
        return false;
    }

    // Stores the value little-endian in the given number of bytes.
    public static void writeLong(long value, byte[] data, int offset, int length) {
        for (int i = 0; i < length; ++i) {
            // Example: writeLong(0x0102, data, 1, 2) sets data[1] to 2 and data[2] to 1.
            data[offset++] = (byte) (value & 255L);
            value >>>= 8;
        }

    }

    public static long readLong(byte[] data, int offset, int length) {
        long value = 0L;

        for (int i = 0; i < length; ++i) {
            // The inverse of writeLong: byte i is shifted left by 8*i, so the bytes 2 and 1 read
            // back as 0x0102.
            value += (long) (data[offset++] & 255) << 8 * i;
        }

        return value;
    }

    /**
     * Swaps the first eight bytes end for end, so the array must hold at least eight bytes.
     */
    public static void reverseBytes(byte[] data) {
        for (int i = 0; i < 4; ++i) {
            byte temp = data[i];

            data[i] = data[7 - i];
            data[7 - i] = temp;
        }

    }

    public static int getMidpVersion() {
        int version = 2;
        String property;

        // Defaults to 2; a profile list containing "2.0" is checked first, so 1 is returned only
        // when it has "1.0" but not "2.0".
        if ((property = System.getProperty("microedition.profiles")).indexOf("2.0") > -1) {
            version = 2;
        } else if (property.indexOf("1.0") > -1) {
            version = 1;
        }

        return version;
    }

    public final void queueMessage(String title, Object body) {
        // pendingTasks is created in startApp, so this must not be called before the first start.
        this.pendingTasks.addElement(new Object[] { title, body });
    }

    public static String formatPair(String name, String value) {
        return new StringBuffer().append(name).append(": ").append(value).toString();
    }

    public static String getPairKey(String pair) {
        // The inverse of formatPair; the text must contain ": ", since otherwise substring
        // receives -1 and throws.
        return pair.substring(0, pair.indexOf(": "));
    }

    public final void reportError(String source, Throwable error) {
        this.host.showException(new StringBuffer().append(this.getAppName()).append(" ").append(source).toString(), error);
        // Always throws after showing the error; checked exceptions are rewrapped as an Error
        // carrying only their text.
        if (error instanceof Error) {
            throw (Error) error;
        } else if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        } else {
            throw new Error(error.toString());
        }
    }

    public void write(MenuRequest request) throws Exception {
        String title;

        // The main title is matched with equals, while the other titles are matched by reference
        // to the string constants.
        if ((title = request.title).equals(this.getAppName())) {
            request.content = this.createMainScreen();
            request.options = this.getCommands();
        } else if (title == "About") {
            long currentTimeMillis = System.currentTimeMillis();

            int i;

            for (i = 0; i < 3; ++i) {
                this.aboutTimes[i] = this.aboutTimes[i + 1];
            }

            this.aboutTimes[3] = currentTimeMillis;
            // Four About requests within a minute offer the engineer mode.
            if (currentTimeMillis - this.aboutTimes[0] < 60000L) {
                request.options = new Object[] { "Engineer Mode", backCommand };
            } else {
                request.options = backCommand;
            }

            request.content = this.aboutBuilder.buildAboutItems();
        } else if (title == "Engineer Mode" || title == "Licence") {
            String fieldLabel = title == "Engineer Mode" ? "Code" : "Licence Key";
            StringItem item = new StringItem("Phone Code ", new StringBuffer().append(this.getPhoneCode()).append("\n").toString());

            // Kept in a field because read's "Set code" branch reads the typed value and label
            // from it.
            this.codeField = new TextField(fieldLabel, "", 64, 0);
            request.content = new Item[] { this.codeField, new StringItem(this.getAppName(), (String) null), item };
            // On the Licence screen the third option is Exit, since that screen can block further
            // use; Engineer Mode offers Back instead.
            request.options = new Object[] { this.setCodeCommand, "About", title == "Licence" ? "Exit" : "Back" };
        }

    }

    public static String formatDateTime(Date date) {
        String result;
        // The static calendar is shared between callers, so setTime and the field reads are kept
        // together under its lock.
        synchronized (calendar) {
            calendar.setTime(date);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // Gives day/month/year with a space and then hour:minute:second, each part except the
            // year padded to two digits, for example "05/03/" followed by the year and "
            // 09:07:02".
            result = new StringBuffer().append(zeroPad(day)).append("/").append(zeroPad(calendar.get(Calendar.MONTH) + 1)).append("/").append(calendar.get(Calendar.YEAR)).append(" ").append(zeroPad(hour)).append(":").append(zeroPad(minute)).append(":").append(zeroPad(second)).toString();
        }

        return result;
    }

    public static String zeroPad(int value) {
        return new StringBuffer().append(value < 10 ? "0" : "").append(Integer.toString(value)).toString();
    }

    public final String getImei() {
        if (this.cachedImei == null) {
            String imei = null;
            String[] prefixes = new String[] { "com.sonyericsson.", "com.nokia.mid.", "com.nokia.", "phone.", "com.siemens.", "" };
            String[] keys = new String[] { "imei", "IMEI" };

            for (int i = 0; i < keys.length; ++i) {
                String key = keys[i];
                String prop;

                // Each key is tried with every prefix in turn, the empty prefix last giving the
                // bare key, and the inner loop stops at the first property that exists.
                for (int j = 0; j < prefixes.length && (imei = System.getProperty(prop = new StringBuffer().append(prefixes[j]).append(key).toString())) == null; ++j) {
                    ;
                }

                if (imei != null) {
                    break;
                }
            }

            // Only a non-null result stays cached, so a device without an IMEI is queried again on
            // each call.
            this.cachedImei = cleanImei(imei);
        }

        return this.cachedImei;
    }

    private static String cleanImei(String imei) {
        if (imei != null) {
            // Drops a leading "imei" in any case, then trims; a blank result becomes null.
            if (imei.toLowerCase().startsWith("imei")) {
                imei = imei.substring(4);
            }

            if ((imei = imei.trim()).length() == 0) {
                imei = null;
            }
        }

        return imei;
    }

    public static String getAltImei() {
        return null;
    }

    public static Date parseDate(String dateString) throws RuntimeException {
        String trimmed = dateString.trim();

        try {
            int hour = 0;
            // Expects yyyyMMdd, optionally followed by one separator character, then HH, a
            // separator and mm, and optionally a separator and ss. This is the layout formatDate
            // produces, so its output parses back.
            int year = Integer.parseInt(trimmed.substring(0, 4));
            int month = Integer.parseInt(trimmed.substring(4, 6));
            int day = Integer.parseInt(trimmed.substring(6, 8));
            int minute = 0;
            int second = 0;

            if (trimmed.length() > 8) {
                hour = Integer.parseInt(trimmed.substring(9, 11));
                minute = Integer.parseInt(trimmed.substring(12, 14));
                if (trimmed.length() > 15) {
                    second = Integer.parseInt(trimmed.substring(15, 17));
                }
            }

            Calendar instance = Calendar.getInstance();

            instance.set(Calendar.YEAR, year);
            instance.set(Calendar.MONTH, month - 1);
            instance.set(Calendar.DAY_OF_MONTH, day);
            instance.set(Calendar.HOUR_OF_DAY, hour);
            instance.set(Calendar.MINUTE, minute);
            instance.set(Calendar.SECOND, second);
            instance.set(Calendar.MILLISECOND, 0);
            return instance.getTime();
        } catch (Exception e) {
            // Any substring or number error becomes a RuntimeException naming the trimmed text.
            throw new RuntimeException(new StringBuffer().append("Date format incorrect, ").append(trimmed).toString());
        }
    }

    public static String formatDate(Date date, boolean showTime) {
        Calendar instance = Calendar.getInstance();

        instance.setTime(date);
        StringBuffer buffer = new StringBuffer();
        String year;

        // Pads the year with leading zeros to four digits.
        for (year = new StringBuffer().append("").append(instance.get(Calendar.YEAR)).toString(); year.length() < 4; year = new StringBuffer().append("0").append(year).toString()) {
            ;
        }

        buffer.append(year);
        buffer.append(padTwoDigits(instance.get(Calendar.MONTH) + 1));
        buffer.append(padTwoDigits(instance.get(Calendar.DAY_OF_MONTH)));
        if (showTime) {
            // With showTime the result is yyyyMMdd(HH:mm:ss), which places hour, minute and second
            // at the indexes parseDate reads.
            buffer.append('(');
            buffer.append(new StringBuffer().append(padTwoDigits(instance.get(Calendar.HOUR_OF_DAY))).append(":").toString());
            buffer.append(new StringBuffer().append(padTwoDigits(instance.get(Calendar.MINUTE))).append(":").toString());
            buffer.append(padTwoDigits(instance.get(Calendar.SECOND)));
            buffer.append(")");
        }

        return buffer.toString();
    }

    public static String padTwoDigits(int value) {
        String text;

        if ((text = Integer.toString(value)).length() == 1) {
            text = new StringBuffer().append("0").append(text).toString();
        }

        return text;
    }

    static {
        String property;

        // Only this platform check can change platformType, and it runs before any instance field,
        // including setCodeCommand, is built.
        if ((property = System.getProperty("microedition.platform")) != null && property.toLowerCase().indexOf("sonyericsson") > -1) {
            platformType = 1;
        }

        exitCommand = new Command("Exit", Command.BACK, 3);
        aboutCommand = new Command("About", Command.HELP, 30);
        // OK and Back are shared with ScreenNavigator, so the Command returned by a dialog can be
        // compared with them by reference.
        okCommand = ScreenNavigator.okCommand;
        noCommand = new Command("No", Command.CANCEL, 1);
        backCommand = ScreenNavigator.backCommand;
        licenceCommand = new Command("Licence", Command.SCREEN, 21);
        resetCommand = new Command("Reset to defaults", Command.SCREEN, 25);
        unlockCommand = new Command("Unlock", Command.SCREEN, 1);
        calendar = Calendar.getInstance();
        imageCache = new Hashtable();
        defaultMode = Choice.EXCLUSIVE;
    }
}

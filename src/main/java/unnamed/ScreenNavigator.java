/*
 * Runs the MIDlet's screens. One navigator per MIDlet turns MenuRequests into Displayables,
 * attaches their commands, shows them and blocks the calling thread until the user picks a
 * command. Menus come from the current Persistable handler: loadMenu asks handler.write for a
 * title's content, and runMenu loops over commands, opening sub-menus recursively or asking
 * handler.read for the next label. Shown screens sit on a stack with their help topics. Flag bits
 * select push (2), wait (4), replace (8), clear stack (0x10), clear form items (0x80) and
 * regenerate content (0x100).
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ScreenNavigator implements CommandListener {

    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command backCommand = new Command("Back", Command.BACK, 2);
    public static final Command cancelCommand = new Command("Cancel", Command.BACK, 2);
    /**
     * Attached only to screens that have help topics; awaitCommand handles it by showing help
     * instead of returning it.
     */
    private static final Command helpCommand = new Command("Help", Command.HELP, 30);
    /**
     * Never attached to a screen; awaitCommand returns it when a wait ends with no command
     * pending.
     */
    private static final Command timeoutCommand = new Command("Timeout", Command.OK, 9);

    private static Hashtable instances = new Hashtable();

    private MIDlet midlet;

    public Persistable handler;

    /**
     * Maps a screen's hashCode to the Command array last attached to it, so attachCommands can
     * remove those commands before adding new ones.
     */
    private Hashtable commandsByScreen = new Hashtable();
    private HelpTable helpTable;
    /**
     * Help topics of the screen being built or shown; null means none, which leaves the Help
     * command off.
     */
    private Vector helpTopics;

    /**
     * currentScreen and pendingCommand are set by commandAction on the UI thread and are read and
     * cleared by awaitCommand.
     */
    private Displayable currentScreen;
    private Item currentItem;
    private Command pendingCommand;

    /**
     * Entries are Object[]{displayable, helpTopics}; the top entry is the screen now shown.
     */
    private Stack screenStack = new Stack();

    /**
     * Get or create the navigation handler for the given MIDlet. The same
     * instance is returned for a given MIDlet.
     *
     * @param midlet the MIDlet whose display is managed
     * @return ScreenNavigator
     */
    public static ScreenNavigator getInstance(MIDlet midlet) {
        ScreenNavigator nav = (ScreenNavigator) instances.get(midlet);
        if (nav == null)
            instances.put(midlet, nav = new ScreenNavigator(midlet));
        return nav;
    }

    private ScreenNavigator(MIDlet midlet) {
        this.midlet = midlet;

        helpTable = new HelpTable();
    }

    /**
     * A Displayable is used as is. An Item[] is used directly, an Object[] is converted item by
     * item, and any other value becomes a single item, all on a Form titled request.title. Help
     * topics are rebuilt, and request.content is replaced by the result.
     */
    public final Displayable createDisplayable(final MenuRequest request) {
        String title = request.title;
        Object content = request.content;
        Item[] items = null;
        Displayable displayable;
        synchronized (this) {
            this.helpTopics = null;
            addHelpTopic(request.helpKey);

            if (content instanceof Displayable) {
                displayable = (Displayable) content;
            } else {
                if (content instanceof Item[]) {
                    items = (Item[]) content;
                } else if (content instanceof Object[]) {
                    Object[] ob = (Object[]) content;
                    items = new Item[ob.length];
                    for (int i = 0; i < ob.length; i++)
                        items[i] = toItem(ob[i]);
                } else
                    items = new Item[] { toItem(content) };
                displayable = new Form(title, items);
                for (int i = 0; i < items.length; i++)
                    addHelpTopic(items[i].getLabel());
            }
            attachCommands(displayable, request.options);
            request.content = displayable;
        }
        return displayable;
    }

    /**
     * Removes the commands this screen received last time, including Help, then adds the new ones,
     * turning Strings into SCREEN commands with priority 3 plus their index. For example, options
     * {"Sets", backCommand} give a "Sets" command of priority 3 and keep backCommand. Help is
     * added when any topic applies.
     */
    public final void attachCommands(
        Displayable displayable,
        Object options) {
        synchronized (commandsByScreen) {
            Integer key = new Integer(displayable.hashCode());
            Command command;
            Object[] newOptions = toArray(options);
            Object[] prev;
            if ((prev = (Object[])commandsByScreen.get(key)) != null) {
                for (int i = 0; i < prev.length; i++)
                    if ((command = (Command) prev[i]) != null)
                        displayable.removeCommand(command);
                displayable.removeCommand(helpCommand);
            }
            for (int i = 0; i < newOptions.length; i++)
                if (newOptions[i] != null) {
                    command = toCommand(newOptions[i],i);
                    // The converted Command is written back so the stored array holds Commands,
                    // which the removal loop casts; an Object[] passed in is changed in place
                    // because toArray returns it as is.
                    newOptions[i] = command;
                    displayable.addCommand(command);
                    addHelpTopic(command.getLabel());
                }
            if (helpTopics!=null)
                displayable.addCommand(helpCommand);

            commandsByScreen.put(key,newOptions);
        }
    }

    /**
     * For a Vector, each element is shown in turn with the same request, and the first command
     * other than OK is returned at once, otherwise the last command. Other content is waited on
     * only when bit 4 is set, so without that bit the result is null.
     */
    public final Command showMenu(final MenuRequest request) {
        int navigationFlags = request.flags;
        Object content = request.content;
        Command command = null;
        if (content instanceof Vector) {
            Vector vector = (Vector)content;
            for (int i=0;i<vector.size();i++) {
                request.content = vector.elementAt(i);
                if ((command = showMenu(request)) != null && command != okCommand)
                    return command;
            }
            return command;
        }
        Displayable displayable = createDisplayable(request);

        if (displayable==null)
            return null;
        synchronized (this) {
            showScreen(navigationFlags, displayable);

            // wait for the user's command
            if ((navigationFlags & 4) > 0)
                command = waitForCommand(displayable);
        }
        clearItems(navigationFlags, displayable);
        return command;
    }

    /**
     * With bit 0x80 set, a Form's items are deleted from the last to the first, leaving the form
     * empty.
     */
    private static void clearItems(int navigationFlags, Displayable displayable) {
        // discard the form's items
        if ((navigationFlags & 0x80) > 0
            && displayable instanceof Form) {
            Form form = (Form) displayable;
            int i;
            while ((i = form.size()) > 0)
                form.delete(i - 1);
        }
    }

    /**
     * Shows a wait message with the given text.
     *
     * @param title -- text to show, or null for a default text
     */
    public final void showWaitMessage(String title) {
        // With flags 0 the message is shown without being pushed or waited on.
        showMenu(new MenuRequest(null, createWaitItem(title)));
    }

    public static Item createWaitItem(String title) {
        if (title==null)
            title = "Please wait";
        return new StringItem(null,title+" ...");
    }

    /**
     * Displays a message with the given commands and waits for the
     * user's choice.
     *
     * @param title -- screen title
     * @param message -- content to show
     * @param button -- command options, OK when null
     * @return the selected command
     */
    public final Command showDialog(String title, Object message, Object button) {
        MenuRequest request = new MenuRequest(title, message, button);
        if (request.options==null)
            request.options = okCommand;
        // push the screen and wait for a command
        request.flags = 6;

        Command command = showMenu(request);
        restoreDisplay();

        return command;
    }

    /**
     * Shows the message as a pushed screen until a command arrives or sleep milliseconds pass,
     * with 0 meaning no limit, then returns to the previous screen.
     */
    public final void showTimedMessage(Object message, int sleep) {
        Displayable display = createDisplayable(new MenuRequest(null, message, okCommand));
        synchronized (this) {
            showScreen(2, display);
            awaitCommand(display, sleep);
            restoreDisplay();
        }
    }

    /**
     * The handler is swapped only for this call and restored in finally, even when a menu throws,
     * so nested navigation leaves the caller's handler in place.
     */
    public final void navigate(Persistable handler, String menuName) throws Exception {
        Persistable prevHandler = this.handler;
        try {
            this.handler = handler;
            MenuRequest request;
            if ((request=loadMenu(menuName))!=null)
                runMenu(request);
        } finally {
            this.handler = prevHandler;
        }
    }

    /**
     * A menu exists for a title only when handler.write sets content; otherwise null is returned.
     */
    private MenuRequest loadMenu(String menuName) throws Exception {
        MenuRequest menu = new MenuRequest(menuName);
        handler.write(menu);
        if (menu.content!=null)
            return menu;
        return null;
    }

    /**
     * Loops until Back, Main or an exiting nested menu. It returns true after Main or a true
     * nested result, so each enclosing runMenu also leaves and Main unwinds to the top, while Back
     * leaves one level. Errors are shown, not rethrown, and the finally block clears the form and
     * goes back a screen.
     */
    private boolean runMenu(final MenuRequest start) throws Exception {
        boolean exit=false;
        synchronized(this) {
            if (handler==null || start.title==null)
                return false;
            boolean create = true;
            MenuRequest request = start;
            String commandLabel = null;
            Displayable display = null;
            Command command = null;
            try {
                loop:
                while(handler!=null) {
                    // regenerate the content on the same screen
                    if ((request.flags & 0x100)>0 && display!=null) {
                        Object contentWas = request.content;
                        handler.write(request);
                        if (request.content!=contentWas)
                            request.flags|=8;
                    }
                    if (create) {
                        display = createDisplayable(request);
                        showScreen(2|request.flags, display);
                        create = false;
                    }
                    // request.timeout is the wait in milliseconds; 0 waits without limit.
                    command = awaitCommand(display, request.timeout);
                    // A label that names a menu opens it; otherwise handler.read gives the next
                    // label, which becomes a command and is handled in turn. A null result ends
                    // the chain, and the outer loop waits again.
                    while(command != null) {
                        commandLabel = command.getLabel();
                        if (commandLabel.equals("Back") || commandLabel.equals("Main"))
                            break loop;
                        request.command = command;
                        request.label = commandLabel;

                        MenuRequest next;
                        boolean found = false;
                        if (commandLabel != null &&
                            (next=loadMenu(commandLabel))!=null) {
                            found = true;
                            command = null;
                            // the sub-menu replaces the current screen
                            if ((next.flags & 8)>0) {
                                request = next;
                                create = true;
                                continue loop;
                            } else
                                exit = runMenu(next);
                        }
                        if (!found) {
                            String handlerResult = handler.read(request);
                            if (handlerResult!=null) {
                                command = toCommand(handlerResult,0);
                                commandLabel = command.getLabel();
                            } else {
                                command = null;
                            }
                        }
                    }

                    if (commandLabel.equals("Back") || commandLabel.equals("Main") || exit)
                        break loop;
                }
            } catch(Throwable th) {
                showException("menu: "+
                    request.title+(request.label!=null && request.label!="OK" ? "\ncommand: "+request.label : "")+"\n",
                    th);
            } finally {
                if (display!=null) {
                    clearItems(request.flags, display);
                    restoreDisplay();
                }
            }
            if (commandLabel == "Main")
                exit = true;
            return exit;
        }
    }

    /**
     * Pops the current screen and shows the one below; with nothing below, a wait message is shown
     * without being pushed.
     */
    private void restoreDisplay() {
        Displayable display;
        if ((display = popScreen())==null) {
            showWaitMessage(null);
        } else
            setDisplay(display);
    }

    /**
     * The mask 0x1a is 0x10|8|2, so clearing or replacing also pushes. For example, flags 0x12
     * empty the stack and push, leaving only this screen, and flags 8 pop the current screen and
     * push this one in its place.
     */
    public final void showScreen(final int navigationFlags, final Displayable displayable) {
        synchronized (this) {
            // clear the screen stack
            if ((navigationFlags & 0x10) > 0)
                screenStack.setSize(0);
            // replace the current screen
            if ((navigationFlags & 8) > 0) {
                Vector topicsBeforeRequest = helpTopics;
                popScreen();
                // popScreen loads the topics of the entry below, so the new screen's own topics
                // are put back for pushScreen to store with it.
                helpTopics = topicsBeforeRequest;
            }
            if ((navigationFlags & 0x1a) > 0) {
                pushScreen(displayable);
            }

            displayable.setCommandListener(this);

            setDisplay(displayable);
        }
    }

    private void setDisplay(final Displayable displayable) {
        Display.getDisplay(this.midlet).setCurrent(displayable);
    }

    private void pushScreen(final Displayable displayable) {
        synchronized(this) {
            Object[] screenEntry = new Object[] { displayable, helpTopics};
            screenStack.push(screenEntry);
        }
    }

    /**
     * Discards the top entry and returns the one now on top with its help topics restored; it
     * returns null, with helpTopics null, when fewer than two entries were on the stack.
     */
    private Displayable popScreen() {
        Displayable displayable = null;
        synchronized(this) {
            helpTopics = null;
            if (!screenStack.empty()) {
                screenStack.pop();
                Object[] entry = null;
                if (!screenStack.empty()) {
                    entry = (Object[])screenStack.peek();
                    displayable = (Displayable)entry[0];
                    this.helpTopics = (Vector)entry[1];
                }
            }
        }
        return displayable;
    }

    /**
     * The summary is the class's simple name split by CamelCaseUtil, plain "Exception" for a
     * NullPointerException, prefixed with "Exception " when shorter than four characters, and
     * followed by " during " and the message. An exception with its own message shows that message
     * first, with a Details command that adds the summary.
     */
    public final void showException(final String message, final Throwable err) {
        Command detailsCommand = new Command("Details", Command.HELP, 1);
        String msg = FormMidlet.getSimpleName(
            err.getClass());
        msg = CamelCaseUtil.splitCamelCase(msg);
        if (err instanceof NullPointerException)
            msg = "Exception";
        else if (msg.length()<4)
            msg = "Exception "+msg;
        StringBuffer sb = new StringBuffer(msg);
        if (message != null && message.length() > 0)
            sb.append(" during " + message);
        Command closeCommand;
        String errMsg = err.getMessage();
        Command[] commands;
        String dialogContent;
        if (errMsg != null && errMsg.length() > 0) {
            dialogContent = errMsg;
            commands = new Command[] { detailsCommand, backCommand };
        } else {
            dialogContent = sb.toString();
            commands = new Command[] { backCommand };
        }
        closeCommand = showDialog("Exception", dialogContent, commands);
        if (closeCommand == detailsCommand) {
            dialogContent += "\n" + sb.toString();
            showDialog(detailsCommand.getLabel(), dialogContent, okCommand);
        }
    }

    private Command waitForCommand(Displayable displayable) {
        Command command;
        synchronized (this) {
            command = awaitCommand(displayable, 0);
        }
        return command;
    }

    /**
     * Waits up to sleep milliseconds and returns on timeout. A label that names a menu runs that
     * menu once. Otherwise handler.read is asked under the current screen's title, or under the
     * label when no screen is known, and each returned label is tried the same way until it is
     * null or Back.
     */
    public final void handleCommand(
        Displayable displayable,
        int sleep)
        throws Exception {
        synchronized (this) {
            Command command;
            if ((command = awaitCommand(displayable, sleep)) != timeoutCommand) {
                MenuRequest request;
                String commandLabel = command.getLabel();
                while (commandLabel != null) {
                    if ((request = loadMenu(commandLabel))!=null) {
                        runMenu(request);
                        break;
                    }
                    String menuTitle;
                    if (this.currentScreen != null)
                        menuTitle =
                            AppConfig.utils.getTitleOf(
                                this.currentScreen);
                    else
                        menuTitle = commandLabel;
                    request =
                        new MenuRequest(menuTitle);
                    request.command = command;
                    request.label = commandLabel;
                    commandLabel = handler.read(request);

                    if (commandLabel == null
                        || (command = toCommand(commandLabel,0))
                            .getLabel()
                            .equals("Back"))
                        break;
                }
            }
            return;
        }
    }

    /**
     * Returns the next command, or timeoutCommand when a wait ends with none pending; with sleep
     * 0, Object.wait waits until notify. A Help command is handled here: the help dialog waits for
     * its own command and clears the pending one, so the loop resumes waiting on this screen.
     */
    private Command awaitCommand(
        Displayable displayable,
        int sleep) {
        // A command raised on another screen is dropped so it is not taken as a choice on this
        // one.
        if (displayable != null
            && this.currentScreen != displayable) {
            this.pendingCommand = null;
            this.currentScreen = null;
            this.currentItem = null;
        }
        Command command=null;
        try {
            while (this.pendingCommand == null) {
                synchronized (this) {
                    wait(sleep);
                }
                if (pendingCommand == null) {
                    return timeoutCommand;
                }
                if (this.helpTable!=null &&
                    this.pendingCommand==this.helpCommand) {
                    showHelp();
                    this.currentScreen = null;
                }
            }
            command = this.pendingCommand;
            pendingCommand = null;
        } catch (InterruptedException e) {
        }


        return command;
    }

    /**
     * Runs on the UI thread: stores the command and its screen and wakes one waiting thread.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        this.pendingCommand = command;
        this.currentScreen = displayable;
        synchronized(this) {
            notify();
        }
    }

    private static Item toItem(Object content) {
        if (!(content instanceof Item))
            content = new StringItem(null, content.toString());
        return (Item)content;
    }

    /**
     * Strings become SCREEN commands whose priority is 3 plus the position, e.g. position 2 gives
     * 5; Commands pass through unchanged.
     */
    private static Command toCommand(Object content, int position) {
        if (content instanceof String) {
            content = new Command((String) content,
                Command.SCREEN, 3+position);
            }
        return (Command)content;
    }

    /**
     * A Vector is copied into a new array and an Object[] is returned as is. Any other value, null
     * included, becomes a one-element array, and attachCommands skips null elements.
     */
    private static Object[] toArray(Object content) {
        Object[] objArray;
        if (content instanceof Vector) {
            Vector vec=(Vector) content;
            objArray = new Object[vec.size()];
            vec.copyInto(objArray);
        } else if (content instanceof Object[]) {
            objArray = (Object[]) content;
        } else
            objArray = new Object[]{content};
        return objArray;
    }

    public final void putHelp(final Object item, final Object help) {
        this.helpTable.put(item,help);
    }

    /**
     * Keeps only topics that have a help entry, without duplicates; the Vector is made on first
     * use, so null still means no topics.
     */
    private void addHelpTopic(Object topic) {
        if (topic != null && helpTable!=null &&
            helpTable.containsKey(topic)) {
            if (this.helpTopics == null)
                this.helpTopics = new Vector();
            if (!helpTopics.contains(topic))
                helpTopics.addElement(topic);
        }
    }

    /**
     * Joins the help of each topic on the current screen, separated by blank lines, and falls back
     * to the "Main Help" text when none applies.
     */
    private void showHelp() {
        StringBuffer message = new StringBuffer();
        if (helpTopics != null) {
            for (int i = 0; i < helpTopics.size(); i++) {
                Object topic = helpTopics.elementAt(i);
                String topicHelp;
                if ((topicHelp = helpTable.helpFor(topic)) != null) {
                    message.append(topicHelp + "\n\n");
                }
            }
        }
        if (message.length() == 0)
            message.append(helpTable.helpFor("Main Help"));
        showDialog("Help", message.toString(), ScreenNavigator.backCommand);

    }
}

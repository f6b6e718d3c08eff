package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuRequest {

    /** screen title */
    public String title;
    /** screen content: a Displayable, an Item, an array of Items or
     * other objects, or a Vector of such contents to show in turn.
     * <p/>Labels of the items are added to the list of help topics
     * when the screen is displayed.
     */
    public Object content;
    /** command options to display with the screen: a String label,
     * a javax.microedition.lcdui.Command, or an array or Vector of these.
     * A String becomes a Command of type Command.SCREEN.
     */
    public Object options;
    /** option settings for how to display the screen */
    public int flags;
    /** time in milliseconds to wait for a command, 0 to wait without limit */
    public int timeout;
    /** javax.microedition.lcdui.Command selected from menu, for which a set of
     * options is to be loaded
     */
    public Command command;
    /** text label of the command selected from menu, for which a set of
     * options is to be loaded
     */
    public String label;

    /** help key under which to get the help topic of the screen */
    public String helpKey;

    /**
     * Constructor for the menu request with the title
     * of the screen for which a menu is required.
     *
     * @param title
     */
    public MenuRequest(String title) {
        this.title = title;
    }
    /**
     * Constructor for the menu request with the title and the content
     * to show.
     *
     * @param title
     * @param content
     */
    public MenuRequest(String title, Object content) {
        this.title = title;
        this.content = content;
    }
    /**
     * Constructor for the menu request with the content and command
     * options.
     *
     * @param title
     * @param content
     * @param options One or a set of commands to offer for selection.
     *
     */
    public MenuRequest(String title, Object content, Object options) {
        this.title = title;
        this.content = content;
        this.options = options;
    }

    /**
     * Constructor for the menu request with the content,
     * button options and navigation flags
     *
     * @param title
     * @param content
     * @param options One or a set of commands to offer for selection.
     * @param flags navigation flags
     */
    public MenuRequest(String title, Object content, Object options,
        int flags) {
        this.title = title;
        this.content = content;
        this.options = options;
        this.flags = flags;
    }

}

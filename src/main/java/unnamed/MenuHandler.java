package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Default handler: defines no menus and returns no command; subclasses override write and read.
 */
public class MenuHandler implements
    Persistable {

    public ScreenNavigator navigator;

    public String appName;
    /**
     *
     * Constructor for MenuHandler. Gets the ScreenNavigator of the
     * given midlet using ScreenNavigator.getInstance().
     *
     * @param midlet The calling MIDlet
     * @param appName The application's name
     */
    public MenuHandler(MIDlet midlet, String appName) {
        this.appName =  appName;
        this.navigator =
        ScreenNavigator.getInstance(midlet);
    }

    /**
     * This method writes a menu to be displayed to the user. On entry the title field of
     * the MenuRequest will be set. The method should set the content field to a value
     * to display in response to the request.
     *
     * @param request
     * @throws Exception
     */
    public void write(MenuRequest request)
    throws Exception {

    }

    /**
     * Returns the label of a further command to process, or null to stop.
     */
    public String read(MenuRequest request)
    throws Exception {
        return null;
    }
}

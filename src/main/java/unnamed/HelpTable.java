/*
 * Maps help topics to help texts and starts with three entries. helpFor accepts a label or a
 * Command, looking a Command up by its label, and returns "topic: text", or null when the topic is
 * unknown.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public final class HelpTable extends Hashtable {

    public HelpTable() {
        this.put("Main Help", "Main application menu.");
        this.put("Licence", "License the application.");
        this.put("Uninstall Licence", "Remove the software licence from this phone, to re-use on another.");
    }

    /**
     * Method helpFor.
     * @param topic
     * @return String
     */
    public final String helpFor(final Object topic) {
        Object key = topic;
        String help;
        if (key instanceof Command)
            key = ((Command)key).getLabel();
        if ((help=(String)this.get(key))!=null)
            help = key + ": " + help;
        return help;
    }

}

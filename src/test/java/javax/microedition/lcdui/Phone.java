package javax.microedition.lcdui;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet in MicroEmulator's headless host inside the test JVM, waits for
 * the screens it shows and acts on them as the phone's user does. It sits in this package for
 * Displayable's package-private getCommands and getCommandListener.
 */
public final class Phone {

  private static final long TIMEOUT = 20000;

  private static Vector started = new Vector();

  /**
   * Starts the host with the given record store manager ("memory" or "file") and, when a class
   * name is given, that MIDlet, which is returned once it exists.
   */
  public static MIDlet start(String rms, final String midletClass) throws Exception {
    final String[] args = midletClass == null
        ? new String[] {"--rms", rms}
        : new String[] {"--rms", rms, "--appclassloader", "system",
            "--propertiesjad", "src/test/resources/suite.jad", midletClass};
    if (midletClass == null) {
      Headless.main(args);
      return null;
    }
    Thread host = new Thread(new Runnable() {
      public void run() {
        Headless.main(args);
      }
    });
    host.setDaemon(true);
    host.start();
    Field field = MIDletBridge.class.getDeclaredField("midletContexts");
    field.setAccessible(true);
    long end = System.currentTimeMillis() + TIMEOUT;
    while (System.currentTimeMillis() < end) {
      try {
        for (Iterator i = ((Map) field.get(null)).keySet().iterator(); i.hasNext();) {
          Object midlet = i.next();
          // the MIDlet's own first getDisplay makes its Display; one made here would replace it
          if (midlet != null && midlet.getClass().getName().equals(midletClass)
              && !started.contains(midlet)
              && MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess() != null) {
            started.addElement(midlet);
            return (MIDlet) midlet;
          }
        }
      } catch (RuntimeException e) {
        // the host changed the map while it was read: look again
      }
      Thread.sleep(20);
    }
    throw new AssertionError(midletClass + " did not start");
  }

  /** The MIDlet started last. */
  public static MIDlet last() {
    return (MIDlet) started.lastElement();
  }

  public static Displayable current(MIDlet midlet) {
    return Display.getDisplay(midlet).getCurrent();
  }

  /**
   * Waits for a screen with the given title (any title when null) whose text contains the given
   * text, and returns it.
   */
  public static Displayable waitFor(MIDlet midlet, String title, String content) throws Exception {
    long end = System.currentTimeMillis() + TIMEOUT;
    Displayable d = null;
    while (System.currentTimeMillis() < end) {
      d = current(midlet);
      if (d != null && (title == null || title.equals(d.getTitle()))
          && text(d).indexOf(content) >= 0) {
        return d;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no screen '" + title + "' showing '" + content + "', but: "
        + (d == null ? null : d.getTitle() + " / " + text(d)));
  }

  /** The screen's items, rows and command labels as one text. */
  public static String text(Displayable d) {
    StringBuffer sb = new StringBuffer();
    if (d instanceof List) {
      List list = (List) d;
      for (int i = 0; i < list.size(); i++) {
        sb.append(list.getString(i)).append('\n');
      }
    } else if (d instanceof Form) {
      Form form = (Form) d;
      for (int i = 0; i < form.size(); i++) {
        Item item = form.get(i);
        sb.append(item.getLabel()).append('=');
        if (item instanceof StringItem) {
          sb.append(((StringItem) item).getText());
        } else if (item instanceof TextField) {
          sb.append(((TextField) item).getString());
        } else if (item instanceof ChoiceGroup) {
          ChoiceGroup group = (ChoiceGroup) item;
          for (int j = 0; j < group.size(); j++) {
            sb.append(group.getString(j)).append(' ');
          }
        }
        sb.append('\n');
      }
    }
    Vector commands = d.getCommands();
    for (int i = 0; i < commands.size(); i++) {
      sb.append('[').append(((Command) commands.elementAt(i)).getLabel()).append(']');
    }
    return sb.toString();
  }

  /**
   * Presses the command with the given label on the current screen, at a user's pace: the
   * navigator takes Help only while it waits for a command.
   */
  public static void press(MIDlet midlet, String label) throws InterruptedException {
    Thread.sleep(50);
    Displayable d = current(midlet);
    Vector commands = d.getCommands();
    for (int i = 0; i < commands.size(); i++) {
      Command command = (Command) commands.elementAt(i);
      if (command.getLabel().equals(label)) {
        d.getCommandListener().commandAction(command, d);
        return;
      }
    }
    Assert.fail("no command " + label + " on " + d.getTitle() + ": " + text(d));
  }

  /** Selects a row of the current List, as the select key does. */
  public static void select(MIDlet midlet, int row) {
    List list = (List) current(midlet);
    list.setSelectedIndex(row, true);
    list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
  }

  /** Types into the TextField with the given label on the current Form. */
  public static void type(MIDlet midlet, String label, String text) {
    Form form = (Form) current(midlet);
    for (int i = 0; i < form.size(); i++) {
      if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
        ((TextField) form.get(i)).setString(text);
        return;
      }
    }
    Assert.fail("no field " + label + ": " + text(form));
  }
}

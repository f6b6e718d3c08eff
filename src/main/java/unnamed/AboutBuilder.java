/*
 * Builds the About form contents from the MIDlet: an optional logo, a product line with name,
 * version, class name and licence suffix, the build timestamp, and an ID, copyright and website
 * line.
 * AppConfig's buildDate (yyyymmdd) and buildTime (hhmm) integers supply both the displayed
 * timestamp and the cached Date from getBuildDate.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 Handles the information displayed on the About forms
 */
public final class AboutBuilder {
  private FormMidlet midlet;
  private static Date buildDate;

  public AboutBuilder(FormMidlet midlet) {
    this.midlet = midlet;
  }
  
  
  /**
   Returns an Object array of Strings and Items for the About form
   */
  public final Object[] buildAboutItems() {
    Display d = Display.getDisplay(midlet);
    
    Vector contents = new Vector();
    String path = midlet.getLogoPath(d);
    Image logo = FormMidlet.loadImage(path);
    
    // The logo is added only when the image at the path from getLogoPath loads.
    if (logo != null) {
      contents.addElement(new ImageItem("", logo, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE
        | ImageItem.LAYOUT_NEWLINE_AFTER, null));
    }
    
    addBuildInfo(contents);
    
    // include IMEI if available
    String imei = midlet.getImei();
    // Without an IMEI the header is empty, so the last entry starts directly with the copyright
    // notice.
    String header = imei != null ? "\nID "+imei :"";
    
    // show the copyright notice and website
    contents.addElement(header+midlet.getCopyrightNotice()
      + "http://" + midlet.getWebsite());

    Object[] result = new Object[contents.size()];
    contents.copyInto(result);
    return result;
  }
  
  
  /**
   Adds the product name, version, licence suffix and build date and time.
   */
  private void addBuildInfo(Vector contents) {
    
    String productName = midlet.getAppProperty("MIDlet-Name");
    String version = midlet.getAppProperty("MIDlet-Version");
    String midletName = FormMidlet.getSimpleName(midlet.getClass());
    String overridingName = AppConfig.appName;
    
    // A non-empty AppConfig.appName replaces the MIDlet-Name property.
    if (overridingName.length() > 0) {
      productName = overridingName;
    }
    String fullLicense = "";
    
    if (midlet instanceof ListManagerApp) {
      fullLicense = ((ListManagerApp)midlet).getLicenseSuffix();
    }
    
    // version
    version = version != null ? "v"+version : "";
    
    /*
     The buildDate and buildTime
     */
    String t = Integer.toString(AppConfig.buildTime);
    while (t.length()<4) {
      t = "0"+t;   // pad a 3-digit time like '720' to '0720'
    }
    
    // Insertions at 4, 7 and 13 turn "yyyymmdd hhmm" into "yyyy-mm-dd hh:mm"; each offset counts
    // the characters already inserted.
    StringBuffer t2  = new StringBuffer(AppConfig.buildDate+" "+t);
    t2.insert(4, '-');
    t2.insert(7, '-');
    t2.insert(13, ':');
    
    // The class name is shown only when it differs from the product name, ignoring case.
    midletName = productName.toUpperCase().equals(midletName.toUpperCase()) ? "" : "\n("+midletName+")";
    StringItem si = new StringItem(
      (productName != null ? productName : "")+" "+version+midletName+" "+fullLicense, null);
    contents.addElement(si);
    
    contents.addElement("\n"+t2.toString());
  }
  
  
  public static Date getBuildDate() {
    // Computed once and kept in a static field for all later callers.
    if (buildDate == null) {
      int x = AppConfig.buildDate;
      int year = x/10000;
      int yearX = x - year*10000;
      int month = yearX/100;
      int day = yearX - month*100;
      
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, year);
      // Calendar months start at zero, so month 1 becomes 0; the hour through millisecond fields
      // are cleared to midnight.
      cal.set(Calendar.MONTH, month-1);
      cal.set(Calendar.DAY_OF_MONTH, day);
  
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      buildDate = cal.getTime();
    }
    return buildDate;
  }
 
  
}

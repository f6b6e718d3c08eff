package unnamed;

import javax.microedition.lcdui.Display;

public abstract class BrandedMidlet extends FormMidlet {
    public final String getWebsite() {
        return "software-house.example";
    }

    public final String getCopyrightNotice() {
        return "\n" +
        "Copyright (c) 2008 Acme Apps Inc. All rights reserved\n";
    }

    public final String getLogoPath(Display display) {
        return display.isColor()
        ? "/images/islogob.png" /*colour logo*/
        : "/images/islogobBW.png" /*black and white logo*/;
    }
    /**
     * Checks the licence text against the raw value, with the application name as seed.
     */
    public final String queryLicence(String raw, String licence)
    throws Exception {
        return new CharCodec().verifyCode(getAppName(),raw,licence);
    }
}

package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screen utility methods.
 */
public final class ScreenUtil {
  public final RecordStore getRecordStore() throws RecordStoreException{
    // Both store getters always throw, so callers must not rely on them in this class.
    throw new UnsupportedException();
  }

  public final RecordStore getBackupStore() throws RecordStoreException{
    throw new UnsupportedException();
  }

  public final int getFormatVersion(){
    return 1;
  }

  /**
   * Retrieve the title of a Screen, or an empty string for other displayables.
   * @param screen
   * @return title
   */
  public final String getTitleOf(Displayable screen){
    String title="";
    if(screen instanceof Screen){
      Screen scr=(Screen)screen;
      title=scr.getTitle();
    }
    return title;
  }

  public final void clearList(List list){
    // Deletes from the end so the remaining indexes do not shift.
    for(int i=list.size()-1;i>=0;i--){
      list.delete(i);
    }
  }
}

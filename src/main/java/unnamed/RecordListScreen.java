/*
 * Shows the records of a RecordSetWrapper as rows of an implicit List and drives the search, view,
 * new, edit and delete screens. write() builds the content and options for a requested screen
 * title. read() acts on the option chosen there and returns the next screen name. The records
 * vector holds the id of each list row at the same position, so every row insert or delete is
 * mirrored there. Records load on a background thread from startLoad(), and replacing or nulling
 * loadThread makes an older loader stop.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Provides a List to search and edit selected records.
 */
public class RecordListScreen extends MenuHandler implements Runnable{
  /**
   * Set after a record is added or edited so Refresh is offered; cleared when a load starts, since
   * the reload shows every change.
   */
  private boolean dirty=false;

  public Hashtable commands=new Hashtable();
  /**
   * Record ids in row order: element i is the record shown in row i of list.
   */
  private Vector records;
  public List list;
  private boolean loadPending;
  /**
   * The loader whose load is current; a newer startLoad replaces it, and setting it to null ends
   * the running loop.
   */
  private Thread loadThread;
  /**
   * Record id that View, Edit, Delete and saveItems act on; a reload reselects its row when it
   * reaches the same id.
   */
  private Object selected; // currently selected item
  public RecordSetWrapper store;
  private ItemRecordCodec codec;
  public RecordComparator comparator;
  private RecordFilter filter;
  /**
   * When set true, search text must be entered before records are listed.
   * When set false (default), a blank search lists all records.
   */
  private boolean allowBlankSearch=false;
  public String searchText="";
  /**
   * Value returned by store.open(). 0 means the store is not open, and bit 2 enables New, Edit,
   * Delete and Delete ALL.
   */
  private int flags=0;
  public Item[] items;
  public TextField searchField;

  /**
   * Create list screen to show all stored records matching optional search criteria.
   * @param midlet
   * @param title
   */
  public RecordListScreen(MIDlet midlet, String title){
    super(midlet, title);
    records=new Vector();

    // Every label gets a CommandEntry with a null key, so its command text comes from the label.
    // The array lists the options of the screen that command opens.
    registerCommand("Search", null, new Object[]{"Search", ScreenNavigator.backCommand});
    registerCommand("View", null, new Object[]{ScreenNavigator.backCommand});
    registerCommand("New", null, new Object[]{ScreenNavigator.okCommand, ScreenNavigator.cancelCommand});
    registerCommand("Edit", null, new Object[]{ScreenNavigator.okCommand, ScreenNavigator.cancelCommand});
    registerCommand("Delete", null, new Object[]{"Delete Now", ScreenNavigator.cancelCommand});
    registerCommand("Delete ALL", null, new Object[]{"Delete ALL Now", ScreenNavigator.cancelCommand});
    registerCommand("Refresh", null, null);
  }

  public void close(){
    // Nulling loadThread makes a running loader leave its loop; resetting flags makes write()
    // reopen the store on the next screen.
    loadThread=null;
    if(store!=null){
      store.close();
      flags=0;
    }
  }

  public final void enableBlankSearch(){
    allowBlankSearch=true;
  }

/**
   * Set list to store
   * @param store
   */
  public void setStore(RecordSetWrapper store) throws Exception{
    if(this.store!=null){
      this.store.close();
      flags=0;
    }
    this.store=store;
    open();
  }

  private void open() throws Exception{
    if(store!=null){
      // The codec used to decode and encode items is taken from the store each time it is opened.
      flags=store.open();
      codec=store.getFormat();
    }
  }

  public final void setSearchText(String search){
    this.searchText=search;

    // A non-null search is saved under filter in the store settings so showSearch can prefill it
    // later.
    if(search!=null){
      SettingsMap settings=store.getSettings();
      settings.put("filter", search);
    }

    // Empty text removes the filter so every record is listed; otherwise a KeywordFilter on the
    // text is used.
    if(searchText.length()==0){
      filter=null;
    } else {
      filter=new KeywordFilter(searchText);
    }
  }

  public void addCommands(Vector options){
    options.addElement(ScreenNavigator.backCommand);

    // Search stays offered while a filter is set even if nothing matched, so it can be changed.
    // For example, flags 2 with no records, no filter and dirty false gives only Back and New.
    if(recordCount()>0 || filter!=null){
      addCommand(options, "Search");
    }

    if(recordCount()>0){
      addCommand(options, "View");
    }

    if((flags&2)>0){
      addCommand(options, "New");
      if(recordCount()>0){
        addCommand(options, "Edit");
        addCommand(options, "Delete");
        addCommand(options, "Delete ALL");
      }
    }

    if(dirty){
      addCommand(options, "Refresh");
    }
  }

  public Command defaultCommand(){
    return null;
  }

  public final void addCommand(Vector options, String commandKey){
    if(commands.containsKey(commandKey)){
      options.addElement(lookupCommandKey(commandKey));
    }
  }

  /**
   * Returns the registered key, or the label itself when the label is not registered or its key is
   * null.
   */
  private Object lookupCommandKey(String commandLabel){
    Object keyOrLabel=commandLabel;
    CommandEntry lookup=(CommandEntry)commands.get(commandLabel);
    if(lookup!=null){
      keyOrLabel=lookup.key;
      if(keyOrLabel==null){
        keyOrLabel=commandLabel;
      }
    }
    return keyOrLabel;
  }

  private String commandText(String commandLabel){
    return CommandEntry.labelOf(lookupCommandKey(commandLabel));
  }

  public final String title(){
    // Example: appName Notes with search text abc gives the title Notes '..abc..'.
    StringBuffer title=new StringBuffer(appName);
    if(searchText.length()>0){
      title.append(" '..");
      title.append(searchText);
      title.append("..'");
    }
    return title.toString();
  }

  public List createList(String title){
    return new List(title, List.IMPLICIT);
  }

  public String read(MenuRequest request) throws Exception{
    String nextScreen=null;
    String screenText=request.title;
    String selectedText=request.label;

    // Strings are compared with ==, so labels must be the same instances as these literals or the
    // command texts. Cancel while a load runs only stops the loader and stays here.
    if(selectedText=="Cancel" && loadThread!=null){
      loadThread=null;
      selectedText=null;
    } else if(selectedText=="Cancel"){
      nextScreen="Back";
    } else if(request.command==List.SELECT_COMMAND){
      nextScreen="View";
    } else if(screenText==commandText("New") && selectedText=="OK"){
      // New: append new record and insert after currently selected item, or append to end.
      Object newRecord=store.addRecord(codec, items);
      int insertIndex=list.getSelectedIndex();

      ++insertIndex;
      if(insertIndex>=list.size()){
        records.addElement(newRecord);
        insertIndex=-1;
      } else {
        records.insertElementAt(newRecord, insertIndex);
        // A blank row is inserted first so appendRecord can set its label in place, keeping rows
        // and records aligned.
        list.insert(insertIndex, "", null);
      }

      int i=appendRecord(insertIndex, list, store, codec, newRecord);
      list.setSelectedIndex(i, true);
      dirty=true;
      refreshCommands();
      selected=newRecord;
      nextScreen="Back";
    } else if(screenText==commandText("Edit") && selectedText=="OK"){
      saveItems(items);
      nextScreen="Back";
    } else if(screenText==commandText("Delete")){
      if(selectedText==commandText("Delete Now")){
        if(!isReadOnly()){
          // The row and its id are removed at the same index so list and records stay aligned.
          store.deleteRecord(selected);
          int selectedIndex=list.getSelectedIndex();
          list.delete(selectedIndex);
          records.removeElementAt(selectedIndex);
        } else {
          Item items[]=codec.decodeItems(null);
          saveItems(items);
        }
      }
      nextScreen="Back";
    } else if(screenText==commandText("Delete ALL")){
      if(selectedText=="Delete ALL Now"){
        // deleteAll reopens an empty store, and the list is then reloaded.
        store.deleteAll();
        startLoad();
      }
      nextScreen="Back";
    } else if(selectedText=="Search" && searchField!=null){
      // The text is lowercased before it becomes the filter. When allowBlankSearch is true and the
      // text is empty, nextScreen stays null and the search screen remains.
      String searchText=searchField.getString().toLowerCase();
      if(!allowBlankSearch || searchText.length()!=0){
        setSearchText(searchText);
        list.setTitle(title());
        startLoad();
        nextScreen="Back";
        searchField=null;
      }
    } else if(selectedText=="Refresh"){
      startLoad();
    } else {
      nextScreen=super.read(request);
    }
    
    return nextScreen;
  }

  public void write(MenuRequest request) throws Exception{
    String screenText=request.title;

    // flags 0 means the store is not open, so it is opened here behind a loading screen.
    if(flags==0){
      showLoading("Opening "+appName);
      open();
    }

    // Selected row, or -1 without a list; getRecordAt turns -1 or any out-of-range index into a
    // null record.
    int index=-1;
    if(list!=null){
      index=list.getSelectedIndex();
    }

    if(screenText==commandText("Search")){
      // The first visit shows the search field. A later visit with no list yet builds the list
      // from the entered text and starts loading.
      if(searchField==null){
        showSearch(request);
      } else if(list==null){
        String searchText=searchField.getString().toLowerCase();
        if(!allowBlankSearch || searchText.length()!=0){
          setSearchText(searchText);
          list=createList(title());
          request.content=list;
          request.flags=8;
          Vector options=new Vector();
          addCommands(options);
          request.options=options;

          startLoad();
        }
        searchField=null;
      }
    } else if(screenText=="(Main Menu)"){
      if(list==null){
        // With allowBlankSearch set and no search text yet, the main menu opens on the search
        // field instead of listing records.
        if(allowBlankSearch && searchText.length()==0){
          request.title=appName;
          showSearch(request);
        } else {
          list=createList(title());
          request.content=list;
          Vector options=new Vector();
          addCommands(options);
          request.options=options;

          startLoad();
        }
      } else {
        // Reuses the existing list, so returning to the menu does not reload.
        request.content=list;
      }
    } else if(screenText==commandText("New")){
      // decodeItems(null) gives blank fields for a new record. They are kept in items so read()
      // can save them on OK.
      items=codec.decodeItems(null);
      Form editForm=new Form(screenText, items);
      int size;
      // Free space is shown only when the store reports a positive size.
      if((size=store.getSize())>0){
        editForm.append(new StringItem("Available size", ""+size));
      }
      request.content=editForm;
      request.options=((CommandEntry)commands.get(screenText)).values;
    } else if(screenText==commandText("View")){
      selected=getRecordAt(index);
      loadItems();
      if(items!=null){
        request.content=ItemRecordCodec.toStringItems(items);
        request.options=((CommandEntry)commands.get(screenText)).values;
      }
    } else if(screenText==commandText("Edit")){
      selected=getRecordAt(index);
      if(selected!=null){
        loadItems();
        Form editForm=new Form(screenText, items);
        int size;
        if((size=store.getSize())>0){
          editForm.append(new StringItem("Available size", ""+size));
        }
        request.content=editForm;
        request.options=((CommandEntry)commands.get(screenText)).values;
      }
    } else if(screenText==commandText("Delete")){
      selected=getRecordAt(index);
      if(selected!=null){
        loadItems();
        request.content=ItemRecordCodec.toStringItems(items);
        selected=getRecordAt(index);
        request.options=((CommandEntry)commands.get(screenText)).values;
      }
    } else if(screenText==commandText("Delete ALL")){
      request.content=new Item[]{new StringItem(null,"This will delete ALL")};
      request.options=((CommandEntry)commands.get(screenText)).values;
    } else {
      super.write(request);
    }
  }

  public final void saveItems(Item[] items) throws Exception{
    // Writes the edited items to the selected record, then relabels the selected row in place
    // instead of appending.
    store.updateRecord(selected, codec, items);

    // Update list item, preserving position
    appendRecord(list.getSelectedIndex(), list, store, codec, selected);

    dirty=true;
    refreshCommands();
  }

  private void showSearch(MenuRequest request){
    SettingsMap settings=store.getSettings();
    String previousSearch=settings.get("filter");
    if(previousSearch==null){
      previousSearch="";
    }
    // Prefilled with the last saved filter and limited to 20 characters.
    searchField=new TextField("Search", previousSearch, 20, TextField.ANY);
    request.content=new Object[]{searchField, "Enter search text"+(allowBlankSearch?"":", or set blank for all records")};
    request.options=((CommandEntry)commands.get("Search")).values;
  }

  public final int recordCount(){
    return records.size();
  }

  public static boolean isReadOnly(){
    return false;
  }

  public final Object getRecordAt(int index){
    Object value;
    try{
      // elementAt throws for -1 or past the end, and those cases return null.
      value=records.elementAt(index);
    } catch (Exception e){
      value=null;
    }
    return value;
  }

  public final Item[] getSelectedItems() throws Exception{
    Item[] selectedItems=null;
    int selectedIndex;
    if(list!=null && (selectedIndex=list.getSelectedIndex())!=-1){
      // Sets selected and items as a side effect, as the View screen does.
      selected=getRecordAt(selectedIndex);
      loadItems();
      selectedItems=items;
    }
    return selectedItems;
  }

  private void loadItems() throws Exception{
    items=store.readItems(selected, codec);
  }

  public final String registerCommand(String label, Object key, Object[] next){
    commands.put(label, new CommandEntry(key, next));
    return commandText(label);
  }

  public void startLoad(){
    // Each call starts a new thread. Making it loadThread supersedes any earlier loader, which
    // exits at its next check.
    loadPending=true;
    loadThread=new Thread(this);
    loadThread.start();
  }

  public void run(){
    // loadPending stops a second run of the same request, a null list means no screen to fill, and
    // a thread that a newer load has replaced leaves the request to that load.
    if(loadPending && list!=null && Thread.currentThread()==loadThread){
      Enumeration enumeration=null;
      boolean readyDisplayed=false;
      try {
        loadPending=false;

        dirty=false;

        String message="Loading "+appName;
        if(searchText.trim().length()>0){
          message="Searching for " + searchText;
        }

        if(store!=null){
          showLoading(message);
        } else {
          navigator.showWaitMessage(message);
        }

        // Ids and rows are both emptied before the enumeration refills them in step.
        records.setSize(0);

        AppConfig.utils.clearList(list);

        if(store!=null){
          enumeration=store.enumerateRecords(filter, comparator);
        }
        while(enumeration!=null && loadThread!=null) {
          // Stop when a newer load has replaced this thread
          if(Thread.currentThread()!=loadThread){
            return;
          }
          if(enumeration.hasMoreElements()) {
            try{
              Object id=enumeration.nextElement();
              // A failing read in appendRecord throws before any row is added, so the catch below
              // leaves rows and records aligned.
              int index=appendRecord(-1, list, store, codec, id);
              // On the first record without a comparator, the list is shown at once and fills as
              // records arrive. With a comparator, a cancellable wait screen stays up until the
              // finally block shows the list.
              if(records.size()==0){
                if(comparator==null){
                  refreshCommands();
                  readyDisplayed=true;
                  navigator.showScreen(8, list);
                } else {
                  MenuRequest screen=new MenuRequest(null, ScreenNavigator.createWaitItem(null), ScreenNavigator.cancelCommand, 8);
                  navigator.showMenu(screen);
                }
              }
              records.addElement(id);
              // Selects the first row, or the row of the record selected before the reload, so the
              // selection survives a refresh.
              if(index==0 || (selected!=null && selected.equals(id))){
                list.setSelectedIndex(index, true);
              }
            } catch (Exception e){
              if(isReadOnly()){
                list.append("?", null);
              } else {
                e.printStackTrace();
              }
            }
          } else {
            enumeration=null;
          }
        }

        // With no records, a message screen is shown. Because readyDisplayed stayed false, the
        // finally block then shows the list.
        if(recordCount()==0){
          MenuRequest screen=new MenuRequest(null, "No records found", null, 8);
          navigator.showMenu(screen);
        }
      } catch (Throwable e){
        navigator.showException("load "+appName, e);
      } finally {
        // Runs even after an error: restores the title and commands, and shows the list if no
        // first record already did.
        list.setTitle(title());
        refreshCommands();
        if(!readyDisplayed){
          navigator.showScreen(8, list);
        }
      }
    }
    // Only the current loader clears loadThread, so read() then sees no load running and Cancel
    // goes back.
    if(Thread.currentThread()==loadThread){
      loadThread=null;
    }
  }

  private void showLoading(String text){
    // The store may give a Gauge, another Item or null, and null becomes a blank StringItem. A
    // Gauge is shown alone; anything else goes beside a wait item.
    Item progress=store.createGauge(text);
    if(progress==null){
      progress=new StringItem("", "");
    }

    Object content;
    if(progress instanceof Gauge){
      content=progress;
    } else {
      content=new Item[]{
          ScreenNavigator.createWaitItem(text),
          progress
      };
    }

    MenuRequest request=new MenuRequest(null, content, null, 8);
    navigator.showMenu(request);
  }

  private void refreshCommands(){
    Vector options=new Vector();
    addCommands(options);
    defaultCommand();
    navigator.attachCommands(list, options);
  }
  
  /**
   * An index of -1 means append. Otherwise the row at that index is replaced, and the row index is
   * returned.
   */
  public int appendRecord(int index, List list, RecordSetWrapper store, ItemRecordCodec codec, Object id) throws Exception{
    // The row label is the text of the item read for the record; an empty text shows as Unknown.
    String label=ItemRecordCodec.itemText(store.readItem(id, -1));
    if(label.length()==0){
      label="Unknown";
    }
    if(index==-1){
      index=list.append(label, null);
    } else {
      list.set(index, label, null);
    }
    return index;
  }
}

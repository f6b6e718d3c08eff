package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Provides layout parameters for an Item.
 */
public final class LayoutInfo {
  public int colIndex; // column index
  public int rowIndex; // row index
  public int colSpan; // number of columns spanned

  public LayoutInfo(int col, int row, int span, Item item){
    this.colIndex=col;
    this.rowIndex=row;
    this.colSpan=span;
  }
}

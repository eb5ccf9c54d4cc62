/*
 * Keeps menu rows as MenuItem objects, each with a Vector of option strings, and draws a scrolling
 * window of them starting at firstItem. paint records in lastItem the last row that fit on screen,
 * and handleKey uses firstItem and lastItem to decide when to scroll or wrap. A paint between key
 * presses therefore keeps scrolling accurate. Each key press ends by calling
 * listener.handleMenuAction, so listener must be set first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
	private Vector items;
	public int selected;
	/**
	 * firstItem is the top visible row; lastItem holds the bottom one, as set by the latest paint.
	 */
	private int firstItem, lastItem;
	private int height;
	private Image marker;
	public Connect4Canvas listener;
	private int columnWidth;
	
	public MenuList(String[][] items, int[] selections, Image marker, BitmapFont menuFontSelected, BitmapFont menuFontUnselected, int columnWidth)
	{
		init(items, selections, marker,menuFontSelected,menuFontUnselected);		
		this.columnWidth = columnWidth;
	}
	public final MenuItem getItem(int index)
	{
		return (MenuItem)items.elementAt(index);
	}//getItem
	
	/**
	 * Each row moves y down by its own height and x right by columnWidth, and drawing stops after
	 * the row that reaches within 5 pixels of the height limit. For example, with height 100 and
	 * 20-pixel rows from y 0, rows 0 to 4 are drawn and lastItem becomes 4.
	 */
	public final void paint(int x, int y, Graphics g, int anchor)
	{
		MenuItem item;
		int orgx = x, orgy = y;
		// lastItem ends up as the last item drawn on screen
		lastItem = firstItem;
		for(int i = firstItem; i < items.size(); i++)
		{
			lastItem = i;
			if(marker != null && selected == i){
				g.drawImage(marker, x, y, Graphics.VCENTER | Graphics.HCENTER);
			}			
			(item = (MenuItem)items.elementAt(i)).draw(x + ((marker == null) ? 0 : marker.getWidth()), y, g, anchor);
			x += columnWidth;
			if((y += item.getHeight()) >= orgy + height - 5)
				break;
		}//for
		
	}//paint
	
	/**
	 * Only the height is kept, and it bounds how far paint draws.
	 */
	public final void setHeight(int width, int height)
	{
		this.height = height;
	}//setHeight
	
	public final void handleKey(int key)
	{
		MenuItem item;
		
		switch(key)
		{
			case Canvas.UP:
				((MenuItem)items.elementAt(selected)).focused = false;
				// Moving up from the top visible row scrolls the window up by one.
				if(selected == firstItem && firstItem > 0)
					firstItem--;
                            // wrap to the last item when the whole list is visible
                            if (--selected < 0 && lastItem >= items.size() - 1){
                                selected = items.size() - 1;
                            }
                            if (selected <= 0){
                                selected = 0;
                            }
                                ((MenuItem)items.elementAt(selected)).focused = true;
				break;
			case Canvas.DOWN:
				((MenuItem)items.elementAt(selected)).focused = false;
				// Moving down from the bottom visible row scrolls the window down by one.
				if(selected == lastItem && lastItem < items.size() - 1)
					firstItem++;
                            selected++;
                            // Moving past the end wraps to row 0 only while the window has never
                            // scrolled; otherwise the selection stays on the final row.
                            if ((selected >= items.size()) && (firstItem == 0))
                                selected = 0;
                            if (selected >= items.size())
                            {
                                selected = items.size() - 1;
                            }
								((MenuItem)items.elementAt(selected)).focused = true;
				break;
			// Key code -10 steps the selected row to its next option and wraps; with 3 options, 2
			// becomes 0.
			case -10:
				(item = (MenuItem)items.elementAt(selected)).current++;
				if(item.current >= item.options.size())
					item.current = 0;
				break;
		}//switch
		// Runs for every key, including unhandled ones, after the selection is updated.
		listener.handleMenuAction(this, key);
	}//handleKey

	private void init(String[][] items, int[] selections, Image image, BitmapFont menuFontSelected, BitmapFont menuFontUnselected)
	{
		this.marker = image;
		this.items = new Vector(items.length);
		for(int c=0; c<items.length; c++)
		{
			MenuItem item = new MenuItem(menuFontSelected, menuFontUnselected);
			item.options = new Vector();
			this.items.addElement(item);
			for(int t=0; t<items[c].length; t++)
			{
				item.options.addElement(items[c][t]);
				// A negative selection keeps the default option, and the value is not checked
				// against the option count.
				if (selections!=null && selections[c] >= 0)
				{
					item.current=selections[c];
				}
			}//for
			
		}//for
		
		selected = 0;
		firstItem = 0;
		// Until the first paint, the whole list counts as visible, and items must be non-empty for
		// element 0 to be focused.
		lastItem = this.items.size() - 1;
		((MenuItem)this.items.elementAt(0)).focused = true;
	}//init

}//MenuList

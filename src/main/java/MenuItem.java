import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
	// The texts of the row; a row with more than one toggles between them.
	public Vector options;
	// Index of the option shown.
	public int current;
	public boolean focused;
	private BitmapFont selectedFont, unselectedFont;

	public MenuItem(BitmapFont selectedFont, BitmapFont unselectedFont)
	{
		this.selectedFont = selectedFont;
		this.unselectedFont = unselectedFont;
	}

	public final String getText(int index)
	{
		return (String)options.elementAt(index);
	}//getText

	public final int getHeight()
	{
		return Math.max(selectedFont.getLineHeight(), unselectedFont.getLineHeight()) + 2;
	}//getHeight

	public final void draw(int x, int y, Graphics g, int anchor)
	{
		(focused ? selectedFont : unselectedFont).drawText(g, getText(current), x, y, anchor);
	}//draw

}//MenuItem

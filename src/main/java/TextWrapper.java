import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws every text of the game: breaks it at spaces into lines no wider than the given width and
 * places the block by the anchor.
 */
public final class TextWrapper {
	public static final int TEXT_COLOR = 0xFFFFFF;

	public static Font font;

	public static void init() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * The horizontal part of anchor (LEFT, HCENTER, RIGHT) aligns each line on x; the vertical
	 * part places the block: TOP starts the first line at y, BOTTOM ends the last line at y,
	 * VCENTER centres the block on y. Every caller passes 101 as mode, and nothing reads it.
	 */
	public static void DrawWrapped(Graphics g, String text, int x, int y, int width, int anchor, int mode) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);

		int lineHeight = font.getHeight();
		int top = y;
		if ((anchor & Graphics.BOTTOM) != 0) {
			top = y - lines.size() * lineHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			top = y - lines.size() * lineHeight / 2;
		}
		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		if (horizontal == 0) {
			horizontal = Graphics.LEFT;
		}
		g.setFont(font);
		g.setColor(TEXT_COLOR);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x, top + i * lineHeight, horizontal | Graphics.TOP);
		}
	}
}

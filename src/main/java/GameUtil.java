/*
 * Combines a small grid-node record (x, y, a parent link, and cost, heuristic and total counters
 * that start at zero) with static helpers for a MIDP game: path splitting, image loading and
 * clipped drawing, random numbers, mirror transforms, reading a saved string, and text layout. The
 * text helpers share one markup: #, $, * and ~ pick a color, / returns to the base color, and &
 * forces a line break. wrapText keeps the color markers inside its lines, and the draw methods
 * later consume them through applyColorCode instead of drawing them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏通用工具
public class GameUtil {

	public int x;

	public int y;

	public GameUtil parent;

	public int cost = 0;

	public int heuristic = 0;

	public int total = 0;

	/**
	 * The PathFinder argument is not read; only the coordinates are stored.
	 */
	public GameUtil(PathFinder pathFinder, int tx, int ty) {
		this.x = tx;
		this.y = ty;
	}

	public GameUtil() {
	}

	/**
	 * Returns everything before the last '/', scanning back one character at a time. "/a/b.png"
	 * gives "/a", while "/x.png" (slash at index 0) and "x.png" (no slash) both give "". The path
	 * must be non-empty, because with length 0 the first substring call starts at index -1 and
	 * throws.
	 */
	static String getParentPath(String path) {
		String parent;
		int currentPosition = path.length() - 1;
		int previousPosition = path.length();
		for (; !path.substring(currentPosition, previousPosition).equals(new StringBuffer().append("").append("/").toString()) && --currentPosition >= 0; previousPosition--) {
		}
		if (currentPosition > 0) {
			parent = path.substring(0, currentPosition);
		} else {
			parent = "";
		}
		return parent;
	}

	/**
	 * Paints the text at the four diagonal one-pixel offsets in a fixed dark color, then again at
	 * (x, y) on top. innerColor, outerColor and alpha reach setColor as red, green and blue. The
	 * caller's font is restored, but the color is not.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int innerColor, int outerColor, int alpha, int fillC, int fillD, int fillE, Font font, int scale) {
		Font oldFont = g.getFont();
		g.setFont(font);
		g.setColor(21, 2, 52);
		BitmapFont.drawColoredText(g, text, x - 1, y - 1, 0);
		BitmapFont.drawColoredText(g, text, x - 1, y + 1, 0);
		BitmapFont.drawColoredText(g, text, x + 1, y - 1, 0);
		BitmapFont.drawColoredText(g, text, x + 1, y + 1, 0);
		g.setColor(innerColor, outerColor, alpha);
		BitmapFont.drawColoredText(g, text, x, y, 0);
		g.setFont(oldFont);
	}

	/**
	 * Returns an already loaded image unchanged; a failure in createImage is swallowed, so the
	 * result is null when the resource cannot be loaded.
	 */
	public static Image loadImageIfNull(Image img, String path) {
		if (img != null) {
			return img;
		}
		try {
			img = Image.createImage(path);
		} catch (Exception e) {
		}
		return img;
	}

	/**
	 * Treats img as a sheet of equal frames in row-major order and shows one through a clip. A
	 * 64-wide sheet with width 16 has 4 columns, so frame 5 is column 1, row 1. width must not
	 * exceed the image width, or columns is 0 and the modulo throws. The clip is then reset to the
	 * full screen, not to the caller's clip.
	 */
	public static void drawTiledFrame(Graphics g, Image img, int x, int y, int width, int height, int frameIndex) {
		int columns = img.getWidth() / width;
		g.setClip(x, y, width, height);
		g.drawImage(img, x - (frameIndex % columns) * width, y - (frameIndex / columns) * height, 0);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	public static int nextRandom(Random random, int bound) {
		int next;
		if (random != null) {
			// Clearing the sign bit keeps the value non-negative, so the result lies in
			// 0..bound-1; bound must be positive. A null Random gives -1.
			next = (random.nextInt() & 0x7fffffff) % bound;
			return next;
		} else {
			next = -1;
			return next;
		}
	}

	/**
	 * Maps the flags to MIDP Sprite transforms: x only gives TRANS_MIRROR (2), y only gives
	 * TRANS_MIRROR_ROT180 (1, a vertical flip), and both give TRANS_ROT180 (3). Any other pair
	 * gives 0.
	 */
	public static byte flipTransform(int flipX, int flipY) {
		int result = 0;
		if (flipX == 0 && flipY == 0) {
			result = 0;
		} else if (flipX == 1 && flipY == 0) {
			result = 2;
		} else if (flipX == 0 && flipY == 1) {
			result = 1;
		} else if (flipX == 1 && flipY == 1) {
			result = 3;
		}
		return (byte)result;
	}

	/**
	 * Only reorders arguments for drawClippedImage, with tileX and tileY as the destination.
	 */
	public static void drawImageTile(Graphics g, int transform, Image img, int tileX, int tileY, int srcX, int srcY, int width, int height, int anchor) {
		drawClippedImage(g, img, srcX, srcY, width, height, transform, tileX, tileY, anchor);
	}

	/**
	 * Greedy wrapper that returns null when no line has content, for example on empty text or text
	 * that is only &. Width is measured with MainCanvas.defaultFont, and markers count as zero
	 * width. A glyph that makes the width reach maxWidth opens the next line, so with 12-pixel
	 * glyphs and maxWidth 30, "abc" becomes "ab" and "c".
	 */
	static String[] wrapText(String text, int maxWidth, int fontHeight) {
		String[] lines;
		Vector activeLines = new Vector();
		String currentColorCode = null;
		String nextColorCode = null;
		if (text.length() > 0) {
			nextColorCode = text.substring(0, 1);
			if (!nextColorCode.equals("#") && !nextColorCode.equals("$") && !nextColorCode.equals("*") && !nextColorCode.equals("~")) {
				nextColorCode = null;
			}
		}
		while (true) {
			String currentLine = "";
			String prevLine = null;
			int lineWidth = 0;
			// A line started by a width wrap is prefixed with the color still active, so wrapped
			// colored text keeps its color. A / marker clears that color.
			if (currentColorCode != null && nextColorCode == null) {
				currentLine = new StringBuffer().append(currentColorCode).append(currentLine).toString();
			}
			while (text.length() > 0) {
				prevLine = currentLine;
				String ch = text.substring(0, 1);
				boolean isColorCode = false;
				if (ch.equals("#")) {
					currentColorCode = ch;
					isColorCode = true;
				} else if (ch.equals("$")) {
					currentColorCode = ch;
					isColorCode = true;
				} else if (ch.equals("*")) {
					currentColorCode = ch;
					isColorCode = true;
				} else if (ch.equals("~")) {
					currentColorCode = ch;
					isColorCode = true;
				} else if (ch.equals("/")) {
					currentColorCode = null;
					isColorCode = true;
				} else if (ch.equals("&")) {
					// The & is dropped, and it closes the current line only if that line has
					// content. The color prefix is not re-added after this break.
					text = text.substring(1, text.length());
					if (!currentLine.equals("")) {
						activeLines.addElement(currentLine);
						currentLine = "";
						lineWidth = 0;
					}
					continue;
				}
				// 颜色代码也保留在行内，但不计入宽度
				String glyph = text.substring(0, 1);
				currentLine = new StringBuffer().append(currentLine).append(glyph).toString();
				if (!isColorCode) {
					lineWidth += MainCanvas.defaultFont.stringWidth(glyph);
				}
				// The glyph just appended is taken back and not consumed, so it starts the next
				// line. This needs every glyph to be narrower than maxWidth.
				if (lineWidth >= maxWidth) {
					currentLine = prevLine;
					nextColorCode = null;
					break;
				}
				text = text.substring(1, text.length());
			}
			if (!currentLine.equals("")) {
				activeLines.addElement(currentLine);
			}
			if (text.length() <= 0) {
				int lineCount = activeLines.size();
				if (lineCount > 0) {
					lines = new String[lineCount];
					activeLines.copyInto(lines);
					return lines;
				} else {
					lines = null;
					return lines;
				}
			}
		}
	}

	/**
	 * Reads the base color back with getColor, since the device may round it. Text without markers
	 * is drawn in one call offset one pixel right and down. Otherwise each character is drawn in
	 * turn, and markers change the color and take no width.
	 */
	static void drawColoredText(Graphics g, String s, int x, int y, int anchor, Font font) {
		g.setColor(0xb7fffc);
		int textColor = g.getColor();
		if (s.indexOf("#") == -1 && s.indexOf("$") == -1 && s.indexOf("*") == -1 && s.indexOf("~") == -1 && s.indexOf("/") == -1) {
			BitmapFont.drawOutlinedText(g, s, x + 1, y + 1, textColor, 0);
		} else {
			int textLength = s.length();
			int currentX = x;
			for (int i = 0; i < textLength; i++) {
				String ch = s.substring(i, i + 1);
				if (!applyColorCode(g, ch, textColor)) {
					BitmapFont.drawOutlinedText(g, ch, currentX, y, textColor, 0);
					currentX += font.stringWidth(ch);
				}
			}
		}
		g.setColor(textColor);
	}

	/**
	 * Same flow as drawColoredText, but the base color is the one ~ also selects, and drawing goes
	 * through BitmapFont.drawColoredText.
	 */
	static void drawShadowText(Graphics g, String s, int x, int y, Font font) {
		g.setColor(0x8cffeb);
		int textColor = g.getColor();
		if (s.indexOf("#") == -1 && s.indexOf("$") == -1 && s.indexOf("*") == -1 && s.indexOf("~") == -1 && s.indexOf("/") == -1) {
			BitmapFont.drawColoredText(g, s, x + 1, y + 1, g.getColor());
		} else {
			int textLength = s.length();
			int currentX = x;
			for (int i = 0; i < textLength; i++) {
				String ch = s.substring(i, i + 1);
				if (!applyColorCode(g, ch, textColor)) {
					BitmapFont.drawColoredText(g, ch, currentX, y, g.getColor());
					currentX += font.stringWidth(ch);
				}
			}
		}
		g.setColor(textColor);
	}

	/**
	 * Uses the caller's color as the base. A ^ is drawn as /, which lets the text show a slash
	 * that would otherwise be read as a reset. Because ~ is not in the fast-path test, text whose
	 * only marker is ~ prints it as a character.
	 */
	static void drawCaretText(Graphics g, String s, int x, int y, int anchor, Font font) {
		int textColor = g.getColor();
		if (s.indexOf("#") == -1 && s.indexOf("$") == -1 && s.indexOf("*") == -1 && s.indexOf("/") == -1 && s.indexOf("^") == -1) {
			BitmapFont.drawOutlinedText(g, s, x + 1, y + 1, textColor, 0);
		} else {
			int textLength = s.length();
			int currentX = x;
			for (int i = 0; i < textLength; i++) {
				String ch = s.substring(i, i + 1);
				if (!applyColorCode(g, ch, textColor)) {
					if (ch.equals("^")) {
						BitmapFont.drawOutlinedText(g, "/", currentX, y, textColor, 0);
					} else {
						BitmapFont.drawOutlinedText(g, ch, currentX, y, textColor, 0);
					}
					currentX += font.stringWidth(ch);
				}
			}
		}
		g.setColor(textColor);
	}

	/**
	 * Returning true tells callers that the character was a marker: the color is already set, so
	 * they skip drawing and advancing.
	 */
	static boolean applyColorCode(Graphics g, String s, int defaultColor) {
		if (s.equals("#")) {
			g.setColor(0xdeff);
			return true;
		} else if (s.equals("$")) {
			g.setColor(0xb7ff5a);
			return true;
		} else if (s.equals("*")) {
			g.setColor(0xff0000);
			return true;
		} else if (s.equals("~")) {
			g.setColor(0x8cffeb);
			return true;
		} else if (s.equals("/")) {
			g.setColor(defaultColor);
			return true;
		}
		return false;
	}

	public static boolean isZero(int value) {
		if (value == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clamps the source rectangle to the image before drawRegion. For example, a 100-wide image
	 * with srcX 80 and srcW 40 draws a width of 20. Non-positive sizes draw nothing.
	 */
	public static void drawClippedImage(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY, int anchor) {
		if (srcW <= 0 || srcH <= 0) {
			return;
		}
		if (srcW > img.getWidth()) {
			srcW = img.getWidth();
		}
		if (srcH > img.getHeight()) {
			srcH = img.getHeight();
		}
		if (srcX + srcW > img.getWidth()) {
			srcW = img.getWidth() - srcX;
		}
		if (srcY + srcH > img.getHeight()) {
			srcH = img.getHeight() - srcY;
		}
		g.drawRegion(img, srcX, srcY, srcW, srcH, transform, destX, destY, anchor);
	}

	/**
	 * Opens the store, creating it if it is absent, and decodes record 1 as a UTF string. An empty
	 * store or any exception gives null.
	 */
	static String readSavedString(String recordName) {
		String result;
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			int recordCount = store.getNumRecords();
			if (recordCount > 0) {
				byte[] buffer = store.getRecord(1);
				ByteArrayInputStream buffStream = new ByteArrayInputStream(buffer);
				DataInputStream da = new DataInputStream(buffStream);
				String savedString = da.readUTF();
				buffStream.close();
				da.close();
				store.closeRecordStore();
				result = savedString;
				return result;
			} else {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		result = null;
		return result;
	}
}

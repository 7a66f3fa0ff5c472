/*
 * Renders text from a bitmap font read from the /myFont.bin resource, or uses the platform font
 * when MainCanvas.useBitmapFont is off. load fills static glyph tables. Each draw method sizes an
 * ARGB buffer with drawnWidth and walks the string one character at a time. For each character it
 * asks glyphOffset for the glyph, copies the glyph's set bits into the buffer at the running x
 * offset, and finally blits the buffer with drawRGB. glyphOffset returns a byte offset and leaves
 * the glyph's width and bitmap in currCharWidth and currBits, so those fields are only meaningful
 * directly after that call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    /**
     * Rows per glyph, shared by the ASCII and CJK tables; also the height of every rendered text
     * buffer.
     */
    private static byte asciiHeight; //FONT HEIGHT
    private static byte CJKWidth; //CJK FONT WIDTH
    private static int Count; // UNICODE 码点数目
    /**
     * Code points of the CJK glyphs in file order; glyphOffset binary-searches this array, so it
     * must be sorted ascending, and a glyph's index is its position here.
     */
    private static int[] codePoint; // UNICODE 码点表
    /**
     * CJK glyph bitmaps, one per codePoint entry, each asciiHeight rows of whole bytes with the
     * most significant bit as the leftmost pixel.
     */
    private static byte[] bits; //位图
    private static int asciiWidth; //asciiWidth, FONT WIDTH
    /**
     * ASCII glyph bitmaps indexed directly by character code, so glyph c starts at c times the
     * bytes per glyph.
     */
    private static byte[] bits_ascii; // ASCII font
    private static int currCharWidth; // 当前字符宽度
    private static byte[] currBits; //当前字符位图
    /**
     * Per-row fill colour for drawText, giving a vertical gradient: row y takes colors[y], and the
     * table holds 14 rows.
     */
    private static int colors[] = {
        0xeb987e, 0xeb987e, 0xeb987e, 0xf4a182, 0xeb987e,
        0xeb987e, 0xc97871, 0xc97871, 0xc97871, 0xc25751,
        0xc25751, 0xc25751, 0xc25751, 0xc25751
    };

    /**
     * Reads in a fixed order: height byte, CJK width byte, CJK count, that many code points, the
     * CJK bitmaps, an ASCII width byte, the ASCII count, then the ASCII bitmaps. An IOException is
     * printed and leaves the fields only partly filled.
     */
    static void load() {
        try {
            InputStream in = BitmapFont.class.getResourceAsStream("/myFont.bin");
            DataInputStream din = new DataInputStream(in);
            asciiHeight = din.readByte();
            CJKWidth = din.readByte();
            Count = din.readInt();
            codePoint = new int[Count];
            for (int i = 0; i < Count; i++) {
                codePoint[i] = din.readInt();
            }
            // Bytes per CJK glyph, rows times whole bytes per row; subtraction binds tighter than
            // the shift, so a width of 12 gives ((12 - 1) >> 3) + 1 = 2 bytes per row, and 14 rows
            // make 28 bytes.
            int length_ = asciiHeight * ((CJKWidth - 1 >> 3) + 1);
            bits = new byte[length_ * Count];
            din.readFully(bits, 0, bits.length);
            // The stored ASCII width byte is read to keep the stream position right, then the
            // width is fixed at 8, so each ASCII row is one byte.
            asciiWidth = din.readByte();
            asciiWidth = 8;
            int count_ = din.readInt();
            length_ = asciiHeight * ((asciiWidth - 1 >> 3) + 1);
            bits_ascii = new byte[length_ * count_];
            din.readFully(bits_ascii, 0, bits_ascii.length);
            din.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds asciiWidth for each character below 127 and CJKWidth for the rest. It skips the markup
     * characters # $ / * ~ { ! _ @ unless the string has at most one character, so a lone markup
     * character still has width. With the bitmap font an empty or null string measures 0.
     */
    static int stringWidth(String str) {
        int width = 0;
        if (MainCanvas.useBitmapFont) {
            if ((str == null) || (str.length() == 0)) {
                return 0;
            }
            for (int i = 0; i < str.length(); i++) {
                if ((((str.charAt(i) != '#')
                        && (str.charAt(i) != '$')
                        && (str.charAt(i) != '/')
                        && (str.charAt(i) != '*')
                        && (str.charAt(i) != '~')
                        && (str.charAt(i) != '{')
                        && (str.charAt(i) != '!')
                        && (str.charAt(i) != '_'))
                        && (str.charAt(i) != '@')) || (str.length() <= 1)) {
                    if (str.charAt(i) < 127) { // 0x7F
                        width += asciiWidth;
                    } else {
                        width += CJKWidth;
                    }
                }
            }
        } else {
            // 如果使用图片字则不使用系统字体
            width = MainCanvas.defaultFont.stringWidth(str);
        }
        return width;
    }

    // The width the draw methods fill: each character on its own, so markup characters count too.
    private static int drawnWidth(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            // Measuring one-character substrings always hits the length <= 1 case in stringWidth;
            // with an 8-pixel ASCII width "#A" measures 8 in stringWidth but 16 here.
            width += stringWidth(str.substring(i, i + 1));
        }
        return width;
    }

    static int getFontHeight() {
        if (MainCanvas.useBitmapFont) {
            return asciiHeight;
        } else {
            return GameScreen.animFrame;
        }
    }

    /**
     * Draws with the row gradient from colors, the text's top-left at posX, posY; loads the font
     * first if bits is still null.
     */
    static void drawText(Graphics g, String str, int posX, int posY) {
        if (!MainCanvas.useBitmapFont) {
            g.drawString(str, posX, posY, 0);
            return;
        }
        if (bits == null) {
            load();
        }
        int x1 = 0;
        int maxW = drawnWidth(str);

        // Entries left at 0 have zero alpha, so with alpha processing in drawRGB the background
        // shows wherever no glyph bit is set.
        int[] data = new int[maxW * asciiHeight];
        for (int i = 0; i < str.length(); i++) {
            if (i == 0) {
                x1 = 0;
            } else {
                // Each character starts where the previous one ended, using the same one-character
                // width as drawnWidth so every glyph fits inside the buffer.
                x1 += stringWidth(str.substring(i - 1, i));
            }

            int index = glyphOffset(str.charAt(i)); //获取在bits中的位图字符起始高字节位置
            // A character missing from the font still takes its width, because the next
            // character's x1 is advanced from this one, leaving a blank gap.
            if (index == -1) {
                continue; // 如果未找到字符,则不显示位图文字,闸弃
            }

            int bytesPerLine = ((currCharWidth - 1 >> 3) + 1);
            for (int y = 0; y < asciiHeight; y++) {
                int tColor = withAlpha(colors[y]);
                for (int x = 0; x < bytesPerLine; x++) {//行字節循環, 第二字节, 第三字节.....
                    int tIdx = index + y * bytesPerLine + x; //要乘以bytesPerLine
                    // tIdx walks the glyph row by row; tOffset maps byte x of row y to buffer
                    // column x1 + 8x on buffer row y, with maxW as the row stride.
                    int tOffset = x1 + (y * maxW) + (x << 3);
                    // Stops at the glyph width so padding bits at the end of a row's last byte are
                    // never drawn; the 0x80 >> bit mask makes bit 0 the leftmost pixel.
                    for (int bit = 0; (bit < 8) && (((x << 3) + bit) < currCharWidth); bit++) {

                        if ((currBits[tIdx] & (0x80 >> bit)) != 0) {//截取每一位有效数据
                            data[tOffset + bit] = tColor;
                        }
                    }
                }
            }
        }
        drawPixels(g, data, 0, maxW, posX, posY, maxW, asciiHeight);
    }

    /**
     * Forces full opacity when the top byte is zero, so a plain 0xRRGGBB colour draws opaque;
     * 0xeb987e becomes 0xffeb987e, while a colour with alpha is kept.
     */
    private static int withAlpha(int tColor) {
        return ((tColor & 0xff000000) != 0) ? tColor : (tColor | 0xff000000);
    }

    /**
     * Same rendering as drawText, but every set bit gets the one given colour; with the system
     * font the colour is set on the Graphics before drawing.
     */
    static void drawColoredText(Graphics g, String str, int posX, int posY, int color) {
        if (!MainCanvas.useBitmapFont) {
            g.setColor(color);
            g.drawString(str, posX, posY, 0);
            return;
        }
        if (bits == null) {
            load();
        }
        int x1 = 0;
        int maxW = drawnWidth(str);
        int[] data = new int[maxW * asciiHeight];
        color = withAlpha(color);
        for (int i = 0; i < str.length(); i++) {
            if (i == 0) {
                x1 = 0;
            } else {
                x1 += stringWidth(str.substring(i - 1, i));
            }

            int index = glyphOffset(str.charAt(i)); //获取在bits中的位图字符起始高字节位置
            if (index == -1) {
                continue; // 如果未找到字符,则不显示位图文字,闸弃
            }

            int bytesPerLine = ((currCharWidth - 1 >> 3) + 1);
            for (int y = 0; y < asciiHeight; y++) {
                for (int x = 0; x < bytesPerLine; x++) {//行字節循環, 第二字节, 第三字节.....
                    int tIdx = index + y * bytesPerLine + x; //要乘以bytesPerLine
                    int tOffset = x1 + (y * maxW) + (x << 3);
                    for (int bit = 0; (bit < 8) && (((x << 3) + bit) < currCharWidth); bit++) {

                        if ((currBits[tIdx] & (0x80 >> bit)) != 0) {//截取每一位有效数据
                            data[tOffset + bit] = color;
                        }
                    }
                }
            }
        }
        drawPixels(g, data, 0, maxW, posX, posY, maxW, asciiHeight);
    }

    /**
     * Draws the glyphs in color with a one-pixel borderColor outline left, right, above and below
     * the set pixels, kept inside the text buffer.
     */
    static void drawOutlinedText(Graphics g, String str, int posX, int posY, int color, int borderColor) {
        if (!MainCanvas.useBitmapFont) {
            g.setColor(color);
            g.drawString(str, posX, posY, 0);
            return;
        }
        if (bits == null) {
            load();
        }
        int x1 = 0;
        int tIndex = 0;
        int tOffset = 0;
        final int border = 1;
        int maxW = drawnWidth(str);
        int[] data = new int[maxW * asciiHeight];
        color = withAlpha(color);
        borderColor = withAlpha(borderColor);
        for (int i = 0; i < str.length(); i++) {
            if (i == 0) {
                x1 = 0;
            } else {
                x1 += stringWidth(str.substring(i - 1, i));
            }

            int index = glyphOffset(str.charAt(i)); //获取在bits中的位图字符起始高字节位置
            if (index == -1) {
                continue; // 如果未找到字符,则不显示位图文字,闸弃
            }

            int bytesPerLine = ((currCharWidth - 1 >> 3) + 1);
            for (int y = 0; y < asciiHeight; y++) {
                // whether the previous pixel in this row was set
                boolean tColor = false;
                for (int x = 0; x < bytesPerLine; x++) {//行字節循環, 第二字节, 第三字节.....
                    tIndex = index + y * bytesPerLine + x; //要乘以bytesPerLine
                    tOffset = x1 + (y * maxW) + (x << 3);
                    for (int bit = 0; (bit < 8) && (((x << 3) + bit) < currCharWidth); bit++) {

                        boolean isEven = (currBits[tIndex] & (0x80 >> bit)) != 0;//截取每一位有效数据
                        int currPos = tOffset + bit;
                        if (isEven) {
                            data[currPos] = color;
                            // At the start of a run of set pixels the pixel to its left becomes
                            // border, except in the glyph's first column, so no left border spills
                            // into the previous character.
                            if ((((x << 3) + bit) - border >= 0) && (!tColor)) {
                                data[currPos - border] = borderColor;
                            }
                        } else {
                            // The first unset pixel after a run becomes border, outlining the
                            // run's right side.
                            if ((((x << 3) + bit) - border >= 0) && tColor) {
                                data[currPos] = borderColor;
                            }
                        }
                        tColor = isEven;
                        if (isEven) {
                            // Vertical outline: the pixels directly above and below a set pixel
                            // become border unless they already hold the text colour. The bounds
                            // tests keep the first and last rows inside the buffer. A later row
                            // that sets the pixel below paints text over that border.
                            if (currPos >= maxW) {
                                if (data[currPos - maxW] != color) {
                                    data[currPos - maxW] = borderColor;
                                }
                            }

                            if (currPos + maxW < maxW * asciiHeight) {
                                if (data[currPos + maxW] != color) {
                                    data[currPos + maxW] = borderColor;
                                }
                            }
                        }
                    }
                }
            }
        }
        drawPixels(g, data, 0, maxW, posX, posY, maxW, asciiHeight);
    }

    /**
     * Blits the ARGB buffer with alpha processing on, so zero-alpha entries leave the screen
     * untouched.
     */
    private static void drawPixels(Graphics g, int[] data, int offset, int scanLength, int x, int y, int width, int height) {
        g.drawRGB(data, 0, scanLength, x, y, width, height, true);
    }

    /**
     * ASCII offsets are computed directly: with 14 rows and width 8, 'A' (65) starts at 65 * 14 =
     * 910 in bits_ascii, and '^' uses the '/' glyph. Other characters are binary-searched in
     * codePoint. A hit at index i gives i times the CJK glyph size; a miss gives -1 and leaves
     * currCharWidth and currBits unchanged.
     */
    private static int glyphOffset(char chareacter) {
        if (chareacter < 127) {
            if(chareacter == '^')
            {
               chareacter = '/';                
            }
            currCharWidth = asciiWidth; //分別取出ASCII寬、位圖
            currBits = bits_ascii;
            return chareacter * (asciiHeight * ((asciiWidth - 1) / 8 + 1));
        }
        int iBegin = 0, iEnd = codePoint.length - 1, Mid;
        // 二分法查找
        int i = -1;
        while (iBegin <= iEnd) {
            Mid = (iBegin + iEnd) >> 1;
            if (codePoint[Mid] == chareacter) {
                i = Mid;
                break;
            } else if (codePoint[Mid] > chareacter) {
                iEnd = Mid - 1;
            } else if (codePoint[Mid] < chareacter) {
                iBegin = Mid + 1;
            }
        }
        if (i == -1) {
            return -1; // 字库中没有该字符
        }
        currCharWidth = CJKWidth; //分別取出CJK字體位寬、位圖
        currBits = bits;
        return i * (asciiHeight * ((CJKWidth - 1) / 8 + 1));
    }
}

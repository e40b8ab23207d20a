/*
 * Static helpers shared across the game: length-prefixed reading and writing of short arrays, int
 * arrays and jagged int matrices over data streams, percentage and range rolls from one shared
 * Random, rectangle math, text and digit drawing under clips, and fixed-point angle and
 * square-root math. Each write method emits exactly the layout its read counterpart expects: a
 * signed 16-bit count, then the elements, with each matrix row carrying its own count. Rectangles
 * passed as short[] are corners {x1, y1, x2, y2}, while the int[] boxes given to the drawing
 * helpers hold x, y, width and height at indexes 1 to 4. drawScrollingText keeps its string and
 * offset in static fields between calls, and drawSymbols saves and restores the clip through a
 * static stack.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and the constructor is private, so the class only serves as a namespace.
 */
public final class GameUtil
{
    /**
     * rollPercent, randomBelow and randomRange all draw from this one generator.
     */
    public static final Random random = new Random();
    /**
     * Pixel offset of the marquee text, advanced by drawScrollingText on each call.
     */
    private static int scrollOffset = 0;
    /**
     * Text currently being scrolled; passing a different string restarts its offset at 0.
     */
    private static String scrollText = "";
    
    private GameUtil()
    {
    }
    
    /**
     * The count goes out as a 16-bit short, so readShorts only gets the right count back for
     * arrays of at most 32767 elements.
     */
    public static final void writeShorts(final short[] data, final DataOutputStream dataOutputStream) throws IOException {
        final int n = data.length;
        dataOutputStream.writeShort(n);
        for (int i = 0; i < n; ++i) {
            dataOutputStream.writeShort((int)data[i]);
        }
    }
    
    /**
     * Same layout as writeShorts but with 4-byte elements; readInts expects exactly this order.
     */
    public static final void writeInts(final int[] data, final DataOutputStream dataOutputStream) throws IOException {
        final int n = data.length;
        dataOutputStream.writeShort(n);
        for (int i = 0; i < n; ++i) {
            dataOutputStream.writeInt(data[i]);
        }
    }
    
    /**
     * Rows may differ in length because each row writes its own count before its ints;
     * readIntMatrix rebuilds the same jagged shape.
     */
    public static final void writeIntMatrix(final int[][] data, final DataOutputStream dataOutputStream) throws IOException {
        final int n = data.length;
        dataOutputStream.writeShort(n);
        for (int i = 0; i < n; ++i) {
            dataOutputStream.writeShort(data[i].length);
            for (int j = 0; j < data[i].length; ++j) {
                dataOutputStream.writeInt(data[i][j]);
            }
        }
    }
    
    /**
     * Reads the count first and then that many shorts; a count of 0 gives an empty array.
     */
    public static final short[] readShorts(final DataInputStream dataInputStream) throws IOException {
        final short count;
        final short[] array = new short[count = dataInputStream.readShort()];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }
    
    public static final int[] readInts(final DataInputStream dataInputStream) throws IOException {
        final short count;
        final int[] array = new int[count = dataInputStream.readShort()];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readInt();
        }
        return array;
    }
    
    /**
     * Each row is allocated from its own count, so a jagged matrix written by writeIntMatrix comes
     * back with the same row lengths.
     */
    public static final int[][] readIntMatrix(final DataInputStream dataInputStream) throws IOException {
        final short count;
        final int[][] array = new int[count = dataInputStream.readShort()][];
        for (int i = 0; i < count; ++i) {
            array[i] = new int[dataInputStream.readShort()];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = dataInputStream.readInt();
            }
        }
        return array;
    }
    
    // Reads a big-endian value of n2 bytes, sign-extended for 1 and 2 byte values.
    public static final int readSignedInt(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = n2 - 1; i >= 0; --i) {
            // Shift for byte i: the last byte (i = n2 - 1) lands in bits 0 to 7 and earlier bytes
            // go higher; with n2 = 2 the shifts are 0 and 8.
            final int n4 = n2 - i - 1 << 3;
            // Masking with 255 << n4 drops the sign bits Java spreads when a byte is promoted;
            // bytes {0x01, 0xFF} with n2 = 2 give 256 + 255 = 511.
            n3 |= (array[n + i] << n4 & 255 << n4);
        }
        // Only 1- and 2-byte values are re-signed: a 4-byte value already fills the int, and a
        // 3-byte value stays non-negative because its top byte is masked.
        switch (n2) {
            case 1: {
                // The single byte is read back as the signed Java byte, so 0xFF yields -1.
                n3 = array[n + (n2 - 1)];
                break;
            }
            case 2: {
                // Bytes {0xFF, 0xFE} assemble to 65534, and the short cast turns that into -2.
                n3 = (short)n3;
                break;
            }
        }
        return n3;
    }
    
    public static final boolean isChance(final int n) {
        return rollPercent(n);
    }
    
    /**
     * n <= 0 never succeeds and n >= 100 always does; otherwise a draw in 0..99 must fall below n,
     * so n = 30 succeeds for draws 0 to 29.
     */
    public static final boolean rollPercent(final int n) {
        if (n <= 0) {
            return false;
        }
        if (n >= 100) {
            return true;
        }
        if (Math.abs(GameUtil.random.nextInt()) % 100 < n) {
            return true;
        }
        return false;
    }
    
    /**
     * For positive n the result lies in 0..n-1; n = 0 returns 0 rather than dividing by zero.
     */
    public static final int randomBelow(final int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs(GameUtil.random.nextInt()) % n;
    }
    
    /**
     * Looks up /bin/<s>.png; on any failure the stack trace is printed and null is returned, so
     * callers must handle a null image.
     */
    public static final Image loadImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage("/bin/" + s + ".png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    /**
     * Draws the outline color at one pixel left, right, up and down, then the text color on top,
     * and finally restores the color that was set before.
     */
    public static final void drawOutlinedText(final Graphics graphics, final String str, final int x, int y, final int anchor, final int textColor, final int outlineColor) {
        final int color = graphics.getColor();
        // 65 is BASELINE | HCENTER in MIDP Graphics; only that anchor has y moved by
        // Fonts.baselineOffset.
        if (anchor == 65) {
            y += Fonts.baselineOffset;
        }
        graphics.setColor(outlineColor);
        graphics.drawString(str, x - 1, y, anchor);
        graphics.drawString(str, x + 1, y, anchor);
        graphics.drawString(str, x, y - 1, anchor);
        graphics.drawString(str, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(str, x, y, anchor);
        graphics.setColor(color);
    }
    
    /**
     * Fills the box through DirectGraphics.fillPolygon, which takes an ARGB color, so the fill can
     * carry alpha, which Graphics.fillRect cannot.
     */
    public static final void fillQuad(final Graphics graphics, final int x, final int y, final int width, final int height, final int argb) {
        DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] { x, x + width, x + width, x }, 0, new int[] { y, y, y + height, y + height }, 0, 4, argb);
    }
    
    /**
     * Moves both corners by (dx, dy) in place; a null array is ignored, and results are truncated
     * to short.
     */
    public static void offsetRect(final short[] array, final int dx, final int dy) {
        if (array == null) {
            return;
        }
        array[0] = (short)(array[0] + dx);
        array[1] = (short)(array[1] + dy);
        array[2] = (short)(array[2] + dx);
        array[3] = (short)(array[3] + dy);
    }
    
    /**
     * Inclusive test of point (n, n2) against corners (n3, n4) and (n5, n6) given in either order;
     * corners (10, 0) and (0, 5) still contain (4, 2).
     */
    public static final boolean pointInRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (n3 > n5) {
            if (n > n3 || n < n5) {
                return false;
            }
        }
        else if (n < n3 || n > n5) {
            return false;
        }
        if (n4 > n6) {
            if (n2 > n4 || n2 < n6) {
                return false;
            }
        }
        else if (n2 < n4 || n2 > n6) {
            return false;
        }
        return true;
    }
    
    public static final boolean pointInRectShorts(final int n, final int n2, final short[] array) {
        final int width = array[2] - array[0];
        final int height = array[3] - array[1];
        // OR-ing the sizes is negative whenever either one is, so an inverted rect contains no
        // point.
        if ((width | height) < 0) {
            return false;
        }
        final short n4 = array[0];
        final short n5 = array[1];
        if (n < n4 || n2 < n5) {
            return false;
        }
        final int n6 = width + n4;
        final int n7 = height + n5;
        // Right and bottom edges are exclusive: for {0, 0, 10, 10}, x = 9 is inside and x = 10 is
        // not.
        return (n6 < n4 || n6 > n) && (n7 < n5 || n7 > n2);
    }
    
    /**
     * Edges are inclusive, so {0, 0, 5, 5} and {5, 5, 9, 9}, which share only a corner, count as
     * overlapping; a null on either side gives false.
     */
    public static final boolean rectsOverlap(final short[] array, final short[] array2) {
        return array != null && array2 != null && array[0] <= array2[2] && array2[0] <= array[2] && array[1] <= array2[3] && array2[1] <= array[3];
    }
    
    /**
     * Tests whether array2 lies inside array, both in corner form; outer {0, 0, 10, 10} contains
     * {2, 2, 10, 10} but not the zero-width {2, 2, 2, 8}.
     */
    public static final boolean rectContainsRect(final short[] array, final short[] array2) {
        final short n = array[0];
        final short n2 = array[1];
        final int n3 = array[2] - array[0];
        final int n4 = array[3] - array[1];
        final short n5 = array2[0];
        final short n6 = array2[1];
        final int n7 = array2[2] - array2[0];
        final int n8 = array2[3] - array2[1];
        // A negative width or height on either rect rejects the pair.
        if ((n3 | n4 | n7 | n8) < 0) {
            return false;
        }
        if (n5 < n || n6 < n2) {
            return false;
        }
        final int n9 = n3 + n;
        final int n10 = n7 + n5;
        // With the sizes already non-negative, n9 >= n holds, so this branch rejects a zero-width
        // inner rect and the else branch rejects an inner right edge past the outer one.
        if (n10 <= n5) {
            if (n9 >= n || n10 > n9) {
                return false;
            }
        }
        else if (n9 >= n && n10 > n9) {
            return false;
        }
        final int n11 = n4 + n2;
        final int n12 = n8 + n6;
        if (n12 <= n6) {
            if (n11 >= n2 || n12 > n11) {
                return false;
            }
        }
        else if (n11 >= n2 && n12 > n11) {
            return false;
        }
        return true;
    }
    
    /**
     * Grows array in place to the bounding box of both rects and leaves array2 untouched; {0, 0,
     * 4, 4} with {2, 3, 8, 6} becomes {0, 0, 8, 6}.
     */
    public static final void unionRect(final short[] array, final short[] array2) {
        final int min = Math.min(array[0], array2[0]);
        final int max = Math.max(array[2], array2[2]);
        final int min2 = Math.min(array[1], array2[1]);
        final int max2 = Math.max(array[3], array2[3]);
        array[0] = (short)min;
        array[1] = (short)min2;
        array[2] = (short)max;
        array[3] = (short)max2;
    }
    
    /**
     * Replaces array with the overlap of both rects. Without an overlap the result is inverted:
     * {0, 0, 4, 4} with {6, 0, 9, 4} gives {6, 0, 4, 4}, whose negative width pointInRectShorts
     * treats as containing nothing.
     */
    public static final void intersectRect(final short[] array, final short[] array2) {
        final short n = array[0];
        final short n2 = array[1];
        final short n3 = array2[0];
        final short n4 = array2[1];
        long n5 = n + (array[2] - array[0]);
        long n6 = n2 + (array[3] - array[1]);
        final long n7 = n3 + (array2[2] - array2[0]);
        final long n8 = n4 + (array2[3] - array2[1]);
        long n9 = n;
        long n10 = n2;
        if (n9 < n3) {
            n9 = n3;
        }
        if (n10 < n4) {
            n10 = n4;
        }
        if (n5 > n7) {
            n5 = n7;
        }
        if (n6 > n8) {
            n6 = n8;
        }
        long n11 = n5 - n9;
        long n12 = n6 - n10;
        if (n11 < -2147483648L) {
            n11 = -2147483648L;
        }
        if (n12 < -2147483648L) {
            n12 = -2147483648L;
        }
        array[0] = (short)n9;
        array[1] = (short)n10;
        array[2] = (short)(array[0] + n11);
        array[3] = (short)(array[1] + n12);
    }
    
    /**
     * array and array2 are int corner rects. Returns false and leaves array alone when it lies
     * wholly outside array2, and otherwise clamps it in place; {-5, 0, 3, 10} against {0, 0, 100,
     * 100} becomes {0, 0, 3, 10}.
     */
    public static boolean clipIntRect(final int[] array, final int[] array2) {
        if (array[0] < array2[0] && array[2] < array2[0]) {
            return false;
        }
        if (array[0] > array2[2]) {
            return false;
        }
        if (array[1] < array2[1] && array[3] < array2[1]) {
            return false;
        }
        if (array[1] > array2[3]) {
            return false;
        }
        array[0] = ((array[0] >= array2[0]) ? array[0] : array2[0]);
        array[1] = ((array[1] >= array2[1]) ? array[1] : array2[1]);
        array[2] = ((array[2] <= array2[2]) ? array[2] : array2[2]);
        array[3] = ((array[3] <= array2[3]) ? array[3] : array2[3]);
        return true;
    }
    
    /**
     * Empty only when both corners coincide; a rect of zero width but non-zero height is not empty
     * here.
     */
    public static final boolean isEmptyRect(final short[] array) {
        return array[0] == array[2] && array[1] == array[3];
    }
    
    /**
     * Draws s right-aligned against x + width of the box, taking glyphs from a strip image in
     * cells digitWidth wide: cell d for digit d and cell 10 for '-'.
     */
    public static final void drawDigits(final Graphics graphics, final Image image, final String s, final int[] array, final int digitWidth, final int digitHeight) {
        final int n3 = array[1] + array[3];
        final int n4 = array[2];
        // Walking from the last character fills cells leftward; with x = 10, width = 50 and
        // digitWidth = 8, the last glyph starts at 53 and the one before it at 45.
        for (int i = s.length() - 1; i >= 0; --i) {
            int n5 = 0;
            switch (s.charAt(i)) {
                case 45: {
                    n5 = 10;
                    break;
                }
                default: {
                    // Only digits and '-' are expected in s; any other character maps to a cell
                    // outside 0..10.
                    n5 = s.charAt(i) - 48;
                    break;
                }
            }
            final int n6 = n3 - digitWidth * (s.length() - i) + 1;
            graphics.setClip(n6, n4, digitWidth, digitHeight);
            // Clipping to one cell and shifting the strip left by n5 cells leaves only the wanted
            // glyph visible.
            graphics.drawImage(image, n6 - n5 * digitWidth, n4, 20);
        }
        // The clip is reset to the fixed area rather than to whatever clip the caller had set.
        graphics.setClip(0, 0, 176, 208);
    }
    
    /**
     * Each call draws s shifted left by scrollOffset and then advances 6 pixels, so it must run
     * once per frame for a steady speed. With width 60 and a 100-pixel string, offsets run 0, 6,
     * ..., 96, then jump to -60 so the text re-enters from the right.
     */
    public static final void drawScrollingText(final Graphics graphics, final String s, final int x, final int y, final int width, final int height) {
        if (s == null || s == "") {
            return;
        }
        if (!GameUtil.scrollText.equals(s)) {
            GameUtil.scrollText = s;
            GameUtil.scrollOffset = 0;
        }
        // The clip is 3 pixels narrower than width, so the text is cut off before the box's right
        // edge.
        graphics.setClip(x, y, width - 3, height);
        graphics.drawString(s, x - GameUtil.scrollOffset, y, 20);
        GameUtil.scrollOffset += 6;
        if (GameUtil.scrollOffset > Fonts.smallFont.stringWidth(s)) {
            GameUtil.scrollOffset = -width;
        }
        graphics.setClip(0, 0, 176, 208);
    }
    
    // Direction of (n, n2) as a binary angle, 256 steps per full circle.
    public static final int angle(int n, int n2) {
        if (n == 0 && n2 == 0) {
            return 0;
        }
        // Working on magnitudes yields a first-quadrant angle, which the sign tests below then map
        // into the right quadrant.
        final int n3 = (n >= 0) ? n : (-n);
        final int n4 = (n2 >= 0) ? n2 : (-n2);
        int n5;
        // The smaller component is divided by the larger and scaled by 4096 to match atanTable,
        // keeping the ratio in 0..4096. Steep directions use 64, a quarter turn, minus the angle
        // of the swapped ratio, so (0, 5) gives 64.
        if (n3 >= n4) {
            n5 = searchAngle((n4 << 12) / n3);
        }
        else {
            n5 = 64 - searchAngle((n3 << 12) / n4);
        }
        // x >= 0, y >= 0 keeps n5; x >= 0, y < 0 gives 256 - n5; x < 0, y >= 0 gives 128 - n5;
        // both negative give 128 + n5, so (-10, -10) gives 160.
        if (n >= 0) {
            if (n2 >= 0) {
                return n5;
            }
            return 256 - n5;
        }
        else {
            if (n2 >= 0) {
                return 128 - n5;
            }
            return n5 + 128;
        }
    }
    
    // Binary search in the tangent table for the closest angle.
    private static final int searchAngle(final int n) {
        // n2 and n3 bracket the answer from below and above, and n4 is the probe, starting at the
        // middle entry.
        int n2 = 0;
        int n3 = 32;
        int n4 = 16;
        int i = 16;
        // Five probes, at 16 and then offsets of 8, 4, 2 and 1, leave n2 at the largest probed
        // index whose entry is <= n, and n3 at the smallest one above n, or 32.
        while (i > 0) {
            i >>= 1;
            if (GameUtil.atanTable[n4] > n) {
                n3 = n4;
                n4 -= i;
            }
            else {
                n2 = n4;
                n4 += i;
            }
        }
        // The nearer bracket wins: for n = 4096 the search ends with n2 = 31 and n3 = 32, and 32
        // is returned because 4095 is 1 away while 3899 is 197 away.
        if (GameUtil.atanTable[n3] - n < n - GameUtil.atanTable[n2]) {
            return n3;
        }
        return n2;
    }
    
    /**
     * Newton steps x = (x + n / x) / 2 start from x = n and stop at the first step that does not
     * shrink x, returning that step's value; n = 10 runs 10, 5, 3, 3 and returns 3, and n <= 0
     * returns 0.
     */
    public static final int isqrt(final int n) {
        if (n <= 0) {
            return 0;
        }
        int n2 = n;
        int n3 = 0;
        do {
            n3 = n2;
            n2 = (n2 + n / n2 >> 1);
        } while (n2 < n3 && n2 > 0);
        return n2;
    }
    
    // Draws text wrapped to the box width; '&' forces a line break. Returns the y after the last line.
    public static int drawWrappedText(final Graphics graphics, final String value, final int offsetY, final int[] array, final int anchor) {
        // s holds a finished line waiting to be drawn, n4 the pixel width so far, n9 the line's
        // start index, n5 and n6 the draw position, and n8 the y to return, which stays 0 for an
        // empty value.
        String s = null;
        int n4 = 0;
        int n5 = array[1];
        int n6 = array[2];
        final int n7 = array[3];
        int n8 = 0;
        int n9 = 0;
        for (int length = value.length(), i = 0; i < length; ++i) {
            n4 += graphics.getFont().charWidth(value.charAt(i));
            if (value.charAt(i) == '&') {
                // The '&' itself is dropped: the line ends just before it and the next line starts
                // after it.
                s = value.substring(n9, i - 1 + 1);
                n9 = i + 1;
                n4 = 0;
            }
            else if (n4 > n7) {
                // Stepping i back ends the line before the character that overflowed, and the
                // loop's ++i makes that character the first of the next line; in a 20-pixel box
                // with 6-pixel glyphs, "abcd" breaks into "abc" and "d".
                s = value.substring(n9, --i + 1);
                n4 = 0;
                n9 = i + 1;
            }
            else if (i == value.length() - 1) {
                // The last character flushes whatever remains as the final line.
                s = value.substring(n9, i + 1);
                n4 = 0;
            }
            if (s != null) {
                graphics.setClip(array[1], array[2], array[3], array[4]);
                // 17 is TOP | HCENTER and re-centres x on the box before falling through to the
                // draw used by 20, TOP | LEFT; any other anchor draws nothing but still advances
                // y.
                switch (anchor) {
                    case 17: {
                        n5 = array[1] + array[3] / 2;
                    }
                    case 20: {
                        graphics.drawString(s, n5, n6 + offsetY, anchor);
                        break;
                    }
                }
                // Each line moves down by the font height plus 2 pixels; offsetY shifts only the
                // drawing, not the returned y.
                n6 += graphics.getFont().getHeight() + 2;
                n8 = n6;
                s = null;
                graphics.setClip(0, 0, 176, 208);
            }
        }
        return n8;
    }
    
    /**
     * Gives min..max-1 when max > min; max == min gives min because randomBelow(0) returns 0.
     */
    public static final int randomRange(final int min, final int max) {
        return randomBelow(max - min) + min;
    }
    
    /**
     * Draws s as sprite frames spaced 6 pixels apart on the vertical centre of the box, using base
     * frame 2816 or 2304 depending on b. Digits add their value, and the other symbols add an
     * offset that also depends on b.
     */
    public static final void drawSymbols(final Graphics graphics, final String s, final int[] array, final boolean b) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // save the current clip so it can be restored afterwards
        GameUtil.clipStack[GameUtil.clipDepth][0] = clipX;
        GameUtil.clipStack[GameUtil.clipDepth][1] = clipY;
        GameUtil.clipStack[GameUtil.clipDepth][2] = clipWidth;
        GameUtil.clipStack[GameUtil.clipDepth][3] = clipHeight;
        ++GameUtil.clipDepth;
        final int length = s.length();
        final int n5 = array[2] + array[4] / 2;
        // Start x comes from the box width and the length: box x = 0, width 60 and three
        // characters give (60 - 6 - 16) / 2 = 19.
        int n6 = array[1] + (array[3] - 6 - (length - 1 << 3)) / 2;
        graphics.setClip(array[1], array[2], array[3], array[4]);
        for (int i = 0; i < length; ++i) {
            int n7 = 0;
            switch (s.charAt(i)) {
                case 42: {
                    n7 = (b ? 11 : 14);
                    break;
                }
                case 47: {
                    n7 = (b ? 10 : 12);
                    break;
                }
                case 43: {
                    n7 = (b ? 12 : 13);
                    break;
                }
                case 37: {
                    n7 = (b ? 10 : 11);
                    break;
                }
                case 58: {
                    n7 = (b ? 12 : 10);
                    break;
                }
                default: {
                    n7 = s.charAt(i) - 48;
                    break;
                }
            }
            Settings.drawFrameSprites(graphics, (b ? 2816 : 2304) + n7, n6, n5);
            n6 += 6;
        }
        // Popping the stack restores the clip the caller had before this call.
        --GameUtil.clipDepth;
        graphics.setClip(GameUtil.clipStack[GameUtil.clipDepth][0], GameUtil.clipStack[GameUtil.clipDepth][1], GameUtil.clipStack[GameUtil.clipDepth][2], GameUtil.clipStack[GameUtil.clipDepth][3]);
    }
    
    // tan values scaled by 4096 for binary angles 0..32 (an eighth of the circle)
    private static final short[] atanTable = { 0, 100, 201, 302, 403, 505, 607, 710, 814, 919, 1025, 1133, 1242, 1353, 1465, 1580, 1696, 1815, 1937, 2061, 2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533, 3712, 3899, 4095 };
    
    /**
     * Saved clips as {x, y, width, height}, at most 8 deep; drawSymbols pushes one entry and pops
     * it before returning.
     */
    private static int[][] clipStack = new int[8][4];
    
    /**
     * Index of the next free slot in clipStack.
     */
    private static int clipDepth = 0;
}

/*
 * Tests three helpers without starting the game. KeyInput turns key codes into the values readKey
 * returns and counts repeats, Storage reads newline-separated texts and replaces tokens, and
 * BitmapFont wraps text to a pixel width.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The rules of the parts the game reads its keys, texts and lines through. */
public class PartsTest {
    @Test
    public void keysAreReadAsTheGameComparesThemAndHeldKeysRepeat() {
        KeyInput keys = new KeyInput();
        // The seven negative codes (soft keys, fire, directions) read back as 0 to 6 in this
        // order, while number and symbol keys keep their characters.
        int[] codes = {-6, -7, -5, -3, -4, -1, -2, '5', '*', '#'};
        for (int i = 0; i < codes.length; i++) {
            keys.press(codes[i]);
            keys.release(codes[i]);
        }
        char[] read = {0, 1, 2, 3, 4, 5, 6, '5', '*', '#'};
        for (int i = 0; i < read.length; i++) {
            assertTrue(keys.hasInput);
            assertEquals(read[i], keys.readKey());
            assertEquals(0, keys.repeatCount);
        }
        assertFalse(keys.hasInput);

        keys.press(-4);
        keys.press(-4);
        keys.release(-4);
        // The third press comes while -4 is still held, so only the read after the first reports
        // repeatCount 1.
        keys.press(-4);
        keys.readKey();
        assertEquals(0, keys.repeatCount);
        keys.readKey();
        assertEquals("pressed again while held", 1, keys.repeatCount);
        keys.readKey();
        assertEquals(0, keys.repeatCount);

        keys.press(-5);
        keys.clearInput();
        assertFalse(keys.hasInput);
    }

    @Test
    public void textsAreReadALineEachAndTokensReplaced() throws Exception {
        // The count 3 matches the three lines, and the empty middle line must come back as ""
        // rather than be skipped.
        String[] texts = Storage.readTexts(new DataInputStream(new ByteArrayInputStream("Play\n\nLevel $X$ of $X$\n".getBytes("UTF-8"))), 3);
        assertEquals("Play", texts[0]);
        assertEquals("", texts[1]);
        // Both $X$ tokens are replaced, not just the first one.
        assertEquals("Level 3 of 3", Storage.replaceToken(texts[2], "$X$", "3"));
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidthAndSplitsLongWords() {
        BitmapFont font = new BitmapFont(new ResourceLoader().loadBytes("fontSmall.ssf"), null);
        char[][] lines = font.wrapText("Put 15 balls in goals".toCharArray(), 72);
        assertEquals(2, lines.length);
        // At 72 pixels "Put 15 balls" fits but adding " in" does not, so the break falls at that
        // space.
        assertEquals("Put 15 balls", new String(lines[0]));
        assertEquals("in goals", new String(lines[1]));

        lines = font.wrapText("Achievements".toCharArray(), 28);
        // A single word wider than 28 pixels is cut mid-word: five letters on the first line, the
        // rest over two more lines.
        assertEquals("Achie", new String(lines[0]));
        assertEquals(3, lines.length);
    }
}

/*
 * Drives the running MIDlet through each user job (menu, reading, scrolling, marking, contents,
 * go-to-page, info items and exit) with Phone's helpers, each of which runs its step on the
 * display's event thread and waits for the screens that step queued. Before each test the engine
 * is put back on its main menu, and use caches the menu, reader and page manager of whichever
 * MIDlet instance is running. assertPage is the shared check that the reader shows a page: current
 * screen, mode 0, page number, and the page buffer's bytes compared with the book. The record
 * store is not reset between tests, so marks and deletions carry over.
 */
package Pribeza;

import static Pribeza.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.junit.Before;
import org.junit.Test;

/** One test a job, each done through the running MIDlet as a user does it. */
public class JobsTest {

    /**
     * These fields point into one MIDlet's engine, so after a restart they must be reloaded
     * through use before any assertion.
     */
    Pribeza_2 app;
    MenuCanvas menu;
    PribezaView reader;
    PageManager pages;
    /**
     * Cached because page, lastPage and every entry position in these tests are computed from it.
     */
    int pageSize;

    @Before
    public void toMainMenu() throws Exception {
        app = app();
        use(app);
        // Setting state 0 and calling showScreen(null) on the event thread brings the app back to
        // the main menu, wherever the previous test left it.
        step(app, () -> { app.engine.state = 0; app.engine.showScreen(null); });
    }

    private void use(Pribeza_2 running) {
        app = running;
        menu = app.engine.menuScreen;
        reader = app.engine.readerScreen;
        pages = app.engine.pageManager;
        pageSize = pages.pageSize;
    }

    private void assertPage(int page) {
        assertSame(reader, current(app));
        assertEquals(0, reader.mode);
        assertEquals(page, pages.currentPage);
        // page returns the page's bytes and the next page's, because the engine holds two pages;
        // for example, with pageSize 500, page 3 is book bytes 1000 up to 2000, clipped to the
        // book's length.
        assertArrayEquals("page " + page, page(page, pageSize), shownPage(pages));
    }

    @Test
    public void startShowsTheMainMenuWithTheTitle() throws Exception {
        // Exit ends the MIDlet and restart starts a new one, so the menu checked here is the one
        // start-up shows rather than the one toMainMenu reset.
        command(app, menu, menu.exitCmd);
        use(restart(app));
        assertSame(menu, current(app));
        assertEquals(0, menu.menuType);
        assertEquals(9, menu.items.length);
        assertEquals(9, menu.itemImages.length);
        assertNotNull(menu.titleImage);
    }

    @Test
    public void continueReadingShowsTheBookmarkedPage() throws Exception {
        // Read before selecting Continue (item 0), since earlier tests may have moved the
        // bookmark.
        int bookmark = pages.recordStore.bookmark;
        select(app, 0);
        assertPage(bookmark);
        assertNotNull(reader.titleImage);
        assertNotNull(reader.labelImage);
    }

    @Test
    public void pagesTurnUntilEitherEndGivesItsMessage() throws Exception {
        goTo(app, 1);
        command(app, reader, reader.nextCommand);
        assertPage(2);
        key(app, reader.getKeyCode(Canvas.RIGHT));
        assertPage(3);
        key(app, reader.getKeyCode(Canvas.LEFT));
        assertPage(2);
        command(app, reader, reader.prevCommand);
        assertPage(1);

        // Prev on page 1 gives mode 3 with a message image, and OK then returns to the menu.
        command(app, reader, reader.prevCommand);
        assertEquals("first-page message", 3, reader.mode);
        assertNotNull(reader.image);
        command(app, reader, reader.okCommand);
        assertSame(menu, current(app));

        // lastPage rounds up; for example, 1050 bytes with pageSize 500 gives (1050 + 499) / 500 =
        // 3.
        int last = lastPage(pageSize);
        goTo(app, last);
        assertPage(last);
        command(app, reader, reader.nextCommand);
        assertEquals("end-of-book message", 1, reader.mode);
        // Next on the last page shows the message but leaves the current page where it was.
        assertEquals(last, pages.currentPage);
        command(app, reader, reader.okCommand);
        assertSame(menu, current(app));

        // Continue after the end message reopens the last page, so the bookmark followed the
        // reader there.
        select(app, 0);
        assertPage(last);
        command(app, reader, reader.exitCommand);
        assertSame(menu, current(app));
    }

    @Test
    public void aLongPageScrollsToItsEndAndBack() throws Exception {
        goTo(app, 1);
        // One DOWN key lowers scrollY by exactly one lineHeight, and UP raises it by the same
        // amount.
        int top = reader.scrollY, line = app.engine.textRenderer.lineHeight;
        assertTrue("page 1 is longer than the screen", reader.image.getHeight() > reader.height - top);

        key(app, reader.getKeyCode(Canvas.DOWN));
        assertEquals(top - line, reader.scrollY);
        key(app, reader.getKeyCode(Canvas.UP));
        assertEquals(top, reader.scrollY);
        // A tap near the bottom scrolls down one line, and a tap at the top offset scrolls back
        // up.
        step(app, () -> reader.pointerPressed(2, reader.height - 2));
        assertEquals(top - line, reader.scrollY);
        step(app, () -> reader.pointerPressed(2, top));
        assertEquals(top, reader.scrollY);

        // Repeated presses must stop at the page's end: its bottom is visible, and scrolling goes
        // no further than one line past it.
        for (int i = 0; i < 40; i++) key(app, reader.getKeyCode(Canvas.DOWN));
        assertTrue("the page's end is shown", reader.image.getHeight() <= reader.height - reader.scrollY);
        assertTrue("no further than one line past it", reader.image.getHeight() > reader.height - reader.scrollY - line);
        // Scrolling back stops at the starting offset top, not above it.
        for (int i = 0; i < 40; i++) key(app, reader.getKeyCode(Canvas.UP));
        assertEquals(top, reader.scrollY);
    }

    @Test
    public void markAddsANamedEntryAtThePage() throws Exception {
        goTo(app, 3);
        int before = pages.getEntries().length;
        mark(app, "Gull");
        assertPage(3);
        TextEntry[] entries = pages.getEntries();
        assertEquals(before + 1, entries.length);
        assertEquals("Gull", name(entries[before]));
        // An entry stores the byte offset where its page starts; page 3 starts at (3 - 1) *
        // pageSize.
        assertEquals(2 * pageSize, entries[before].position);

        mark(app, "");
        assertPage(3);
        assertEquals("an empty name adds none", before + 1, pages.getEntries().length);

        // Back on the name form returns to the menu, not to the reader.
        command(app, reader, reader.markCommand);
        NameForm form = app.engine.nameForm;
        assertSame(form, current(app));
        command(app, form, form.backCmd);
        assertSame(menu, current(app));
    }

    @Test
    public void contentsOpenAnEntrysPageAndDeleteOne() throws Exception {
        TextEntry[] before = pages.getEntries();
        // The test needs at least three entries already in the store.
        assertTrue(before.length >= 3);
        select(app, 1);
        assertSame(menu, current(app));
        assertEquals(1, menu.menuType);
        // Contents (item 1) reuses the menu screen with menuType 1 and one item per entry.
        assertEquals(before.length, menu.items.length);

        select(app, 2);
        // An entry's page is position / pageSize + 1; for example, position 1000 with pageSize 500
        // is page 3.
        assertPage(before[2].position / pageSize + 1);

        command(app, reader, reader.exitCommand);
        select(app, 1);
        step(app, () -> menu.selected = 1);
        command(app, menu, menu.deleteCmd);
        assertEquals(1, menu.menuType);
        assertEquals(before.length - 1, menu.items.length);
        TextEntry[] after = pages.getEntries();
        assertEquals(before.length - 1, after.length);
        for (int i = 0; i < after.length; i++) {
            // After index 1 is deleted, after[0] is before[0], and every later after[i] is
            // before[i + 1].
            TextEntry kept = before[i < 1 ? i : i + 1];
            assertEquals(name(kept), name(after[i]));
            assertEquals(kept.position, after[i].position);
        }

        command(app, menu, menu.backCmd);
        assertSame(menu, current(app));
        assertEquals(0, menu.menuType);
    }

    @Test
    public void goToPageOpensTheTypedPageOrSaysItIsOutOfRange() throws Exception {
        // Go to page (item 2) opens the reader in mode 6; number keys append to digits, and Clear
        // empties them.
        select(app, 2);
        assertSame(reader, current(app));
        assertEquals(6, reader.mode);
        key(app, Canvas.KEY_NUM1);
        key(app, Canvas.KEY_NUM2);
        assertEquals("12", reader.digits.toString());
        command(app, reader, reader.clearCommand);
        assertEquals("", reader.digits.toString());
        key(app, Canvas.KEY_NUM4);
        command(app, reader, reader.goCommand);
        assertPage(4);

        // Page 0 and one past the last page both give the mode 3 message.
        for (int outside : new int[] {0, lastPage(pageSize) + 1}) {
            goTo(app, outside);
            assertEquals("page " + outside + " is out of range", 3, reader.mode);
            command(app, reader, reader.okCommand);
            assertSame(menu, current(app));
        }

        select(app, 2);
        command(app, reader, reader.clearCommand);
        command(app, reader, reader.goCommand);
        assertEquals("no digits is out of range", 3, reader.mode);
        command(app, reader, reader.okCommand);

        // In mode 6 a tap does not scroll or leave input, unlike in the page view.
        select(app, 2);
        step(app, () -> reader.pointerPressed(2, reader.height - 2));
        assertEquals("a tap at the left edge keeps the input", 6, reader.mode);
        command(app, reader, reader.backCommand);
        assertSame(menu, current(app));
        // a repaint after Back released the images
        step(app, () -> reader.paint(Image.createImage(reader.width, reader.height).getGraphics()));
    }

    @Test
    public void infoItemsShowTheirTextsTheFirstWithThePageCount() throws Exception {
        // Consecutive pairs of offsets bound the texts in a.png's bytes: item k takes offsets[k -
        // 3] up to offsets[k - 2].
        int[] offsets = {1436, 1569, 1816, 2126, 2471, 2796};
        byte[] a = resource("a.png");
        for (int item = 3; item <= 7; item++) {
            byte[] text = Arrays.copyOfRange(a, offsets[item - 3], offsets[item - 2]);
            if (item == 3) {
                // the page count, least significant digit first, each digit n as code n-1
                text = Arrays.copyOf(text, text.length - 10 + 2);
                int count = lastPage(pageSize);
                text[text.length - 2] = (byte) (count % 10 - 1);
                text[text.length - 1] = (byte) (count / 10 - 1);
            }
            select(app, item);
            assertSame(reader, current(app));
            // Info texts are shown in mode 4 or mode 5.
            assertTrue(reader.mode == 4 || reader.mode == 5);
            int[] shown = pixels(reader.image);

            TextRenderer r = app.engine.textRenderer;
            final byte[] expected = text;
            // Redraws the expected text with the height, width, right-to-left direction and white
            // background that the pixel comparison needs to match the reader's drawing.
            step(app, () -> {
                r.height = (short) (r.lineHeight * 2 + 2);
                r.width = (short) (app.engine.screenWidth - 13);
                r.RTL = true;
                r.backColor = 0xffffff;
                r.drawText(expected, (short) 0, (short) expected.length);
            });
            assertArrayEquals("item " + item, pixels(r.buffer), shown);

            command(app, reader, reader.okCommand);
            assertSame(menu, current(app));
        }
    }

    @Test
    public void exitKeepsTheBookmarkAndEntriesForTheNextStart() throws Exception {
        goTo(app, 5);
        mark(app, "Kept");
        command(app, reader, reader.exitCommand);
        // Item 8 exits, so the emulator no longer holds this instance as its current MIDlet.
        select(app, 8);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());

        use(restart(app));
        // The bookmark and the mark made on page 5, at offset 4 * pageSize, must survive the
        // restart.
        assertEquals(5, pages.recordStore.bookmark);
        TextEntry[] entries = pages.getEntries();
        TextEntry kept = entries[entries.length - 1];
        assertEquals("Kept", name(kept));
        assertEquals(4 * pageSize, kept.position);
        select(app, 0);
        assertPage(5);
    }
}

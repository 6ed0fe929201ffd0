/*
 * Tests the layers beneath the jobs: BookReader reading two-page chunks at set file positions and
 * reporting end of file past the book, TextRenderer drawing a mark or a picture after font text,
 * and the entry store on a new store and on a full one. The BookReader tests build their own
 * reader, while the rest use the running MIDlet. The two store tests replace its record store
 * through newStore, and the full-store test does so again in finally, so later tests do not start
 * on a full store.
 */
package Pribeza;

import static Pribeza.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The paging, the drawing and the store that the jobs rest on. */
public class RulesTest {

    /** A BookReader on the book with room for two pages, opened as PageManager opens it. */
    private static BookReader openBook(int pageSize) {
        BookReader book = new BookReader();
        // Two pages of room lets each readChunk hold a page and the one after it, which is the
        // span page builds for comparison.
        book.bufferSize = (short) (2 * pageSize);
        book.allocBuffer();
        book.openBook();
        return book;
    }

    @Test
    public void pageBufferHoldsTheBooksBytesOnEveryPathToTheEnd() throws Exception {
        int pageSize = app().engine.pageManager.pageSize, last = lastPage(pageSize);
        BookReader book = openBook(pageSize);
        assertEquals(BOOK.length, book.totalSize);
        // Because the last page is short, the final read returns fewer bytes than two pages, and
        // page clips its copy to the book's length to match.
        assertTrue("the last page is short", BOOK.length % pageSize != 0);

        // first read, step forward, step forward, jump forward, step back, jump back, jump to the last but one, step to the short last page
        for (int page : new int[] {1, 2, 3, 6, 5, 2, last - 1, last}) {
            // Each read starts at the page's first byte; status 0 is what this test takes as
            // success.
            book.filePos = (page - 1) * pageSize;
            book.readChunk();
            assertEquals("page " + page, 0, book.status);
            assertArrayEquals("page " + page, page(page, pageSize), Arrays.copyOf(book.buffer, book.chunkLength));
        }
        // last * pageSize lies past the book's length because the last page is short, so this read
        // must report end of file.
        book.filePos = last * pageSize;
        book.readChunk();
        assertEquals("past the end", BookReader.STATUS_ERROR_EOF, book.status);
    }

    @Test
    public void aBookThatEndsOnAPageBoundaryHasNoPageAfterIt() throws Exception {
        int pageSize = 200;
        while (BOOK.length % pageSize != 0) pageSize++;
        int pages = BOOK.length / pageSize;
        // a jump from the first page, a step from the last
        for (int from : new int[] {1, pages}) {
            BookReader book = openBook(pageSize);
            book.filePos = (from - 1) * pageSize;
            book.readChunk();
            // A read at exactly the book's length must report end of file, whether it comes by a
            // jump from page 1 or a step from the last page.
            book.filePos = pages * pageSize;
            book.readChunk();
            assertEquals("after page " + from, BookReader.STATUS_ERROR_EOF, book.status);
        }
    }

    @Test
    public void fontTextFollowedByAMarkOrAPictureDrawsThem() throws Exception {
        Pribeza_2 app = app();
        TextRenderer r = app.engine.textRenderer;
        // marked and pictured copy the word with zero padding, and their tail bytes are set below
        // to the codes the assertions call a mark and a picture.
        byte[] word = text("Ab"), marked = Arrays.copyOf(word, 3), pictured = Arrays.copyOf(word, 4);
        marked[2] = -5;
        pictured[2] = -15;
        pictured[3] = 1;
        Image[] drawn = new Image[3];
        step(app, () -> {
            r.width = 100;
            r.RTL = true;
            r.backColor = 0xffffff;
            byte[][] texts = {word, marked, pictured};
            for (int i = 0; i < 3; i++) {
                // Height is reset before each draw so every draw starts from one line; the
                // picture's buffer comes out taller.
                r.height = r.lineHeight;
                r.drawText(texts[i], (short) 0, (short) texts[i].length);
                drawn[i] = r.buffer;
            }
        });
        assertFalse("the mark", Arrays.equals(pixels(drawn[0]), pixels(drawn[1])));
        assertTrue("the picture", drawn[2].getHeight() > drawn[0].getHeight());
    }

    @Test
    public void aNewStoreStartsOnPageOneWithTheChapters() throws Exception {
        // newStore quits, deletes the record store and restarts, so the store is built from
        // scratch with the bookmark on page 1.
        Pribeza_2 app = newStore(app());
        assertEquals(1, app.engine.pageManager.recordStore.bookmark);
        TextEntry[] entries = app.engine.pageManager.getEntries();
        String[] names = {"The Island", "The Log", "The Storm", "The Morning"};
        assertEquals(names.length, entries.length);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], name(entries[i]));
            // Each chapter entry points at the book bytes that spell the negated text of a
            // carriage return followed by Chapter.
            byte[] heading = Arrays.copyOfRange(BOOK, entries[i].position, entries[i].position + 8);
            assertArrayEquals(names[i], text("\rChapter"), heading);
        }
    }

    @Test
    public void aFullStoreRefusesAMarkWithItsMessage() throws Exception {
        Pribeza_2 app = newStore(app());
        try {
            PageManager pages = app.engine.pageManager;
            // Fills the store directly through the page manager until it holds STORE_MAX_ENTRIES.
            for (int i = pages.getEntries().length; i < EntryStore.STORE_MAX_ENTRIES; i++) pages.addEntry("Mark");
            assertEquals(EntryStore.STORE_MAX_ENTRIES, pages.getEntries().length);

            PribezaView reader = app.engine.readerScreen;
            select(app, 0);
            // The mark past capacity sets the full-store status, shows the mode 3 message and adds
            // nothing.
            mark(app, "Full");
            assertEquals(EntryStore.STATUS_ERROR_FULL_STORE, pages.status);
            assertSame(reader, current(app));
            assertEquals("the full-store message", 3, reader.mode);
            assertEquals(EntryStore.STORE_MAX_ENTRIES, pages.getEntries().length);
        } finally {
            // Starts again on a new store so that later tests do not inherit the full one.
            newStore(app);
        }
    }
}

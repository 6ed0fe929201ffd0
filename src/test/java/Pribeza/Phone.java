package Pribeza;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs Pribeza_2 in MicroEmulator's headless runner and does each step as a user would, on its event thread. */
final class Phone {

    /**
     * The headless runner is launched once per JVM. Later calls only wait for the current MIDlet.
     */
    private static boolean started;

    /** The running MIDlet, started on first use; it waits until start-up has left the splash screen. */
    static synchronized Pribeza_2 app() throws Exception {
        if (!started) {
            Headless.main(new String[] {"--usesystemclassloader", "Pribeza.Pribeza_2"});
            started = true;
        }
        // Polls for up to 20 seconds. A MIDlet that has no engine yet or still shows SplashCanvas
        // is not ready.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof Pribeza_2 && ((Pribeza_2) m).engine != null
                    && !(Display.getDisplay(m).getCurrent() instanceof SplashCanvas))
                return (Pribeza_2) m;
            Thread.sleep(50);
        }
        throw new AssertionError("Pribeza did not start");
    }

    /** Starts the MIDlet again after it ended, as the emulator's launcher does. */
    static Pribeza_2 restart(Pribeza_2 ended) throws Exception {
        // Refuses to restart a MIDlet that is still the current one.
        if (MIDletBridge.getCurrentMIDlet() == ended) throw new AssertionError("the MIDlet did not end");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return app();
    }

    /** Ends the MIDlet, deletes its record store and starts it again on a new store. */
    static Pribeza_2 newStore(final Pribeza_2 app) throws Exception {
        step(app, () -> app.engine.quit());
        // The store is deleted after quit, so the next start creates a new one.
        RecordStore.deleteRecordStore("Ahadis_haj");
        return restart(app);
    }

    /** Runs r on the event thread and waits for it and for the screen changes that it queued. */
    static void step(MIDlet app, Runnable r) throws Exception {
        // A throw on the event thread would not fail the test, so the failure is carried back and
        // thrown here.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display display = Display.getDisplay(app);
        // The countdown is queued behind whatever r queued, so step returns only after those have
        // run.
        display.callSerially(() -> {
            try { r.run(); } catch (Throwable t) { failure[0] = t; }
            // an ended MIDlet's display runs nothing more
            if (MIDletBridge.getCurrentMIDlet() == app) display.callSerially(done::countDown);
            else done.countDown();
        });
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("step timed out");
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    static void command(MIDlet app, Displayable screen, Command c) throws Exception {
        step(app, () -> ((CommandListener) screen).commandAction(c, screen));
    }

    /** The main menu's item, or the table of contents' entry, chosen with Select. */
    static void select(Pribeza_2 app, int item) throws Exception {
        MenuCanvas menu = app.engine.menuScreen;
        // The item is highlighted before Select, as moving the cursor would do.
        step(app, () -> { menu.selected = (byte) item; menu.commandAction(menu.selectCmd, menu); });
    }

    static void key(Pribeza_2 app, int keyCode) throws Exception {
        step(app, () -> app.engine.readerScreen.keyPressed(keyCode));
    }

    /** Go to page from the main menu: the number typed on the number keys, then Go. */
    static void goTo(Pribeza_2 app, int page) throws Exception {
        PribezaView reader = app.engine.readerScreen;
        select(app, 2);
        command(app, reader, reader.clearCommand);
        // MIDP digit key codes equal the digit characters, with KEY_NUM0 as '0', so each char
        // serves as its key code.
        for (char c : String.valueOf(page).toCharArray()) key(app, c);
        command(app, reader, reader.goCommand);
    }

    /** The reader's Mark, the name typed into the name form, then OK. */
    static void mark(Pribeza_2 app, String name) throws Exception {
        PribezaView reader = app.engine.readerScreen;
        command(app, reader, reader.markCommand);
        NameForm form = app.engine.nameForm;
        step(app, () -> form.nameField.setString(name));
        command(app, form, form.okCmd);
    }

    static Displayable current(MIDlet app) {
        return Display.getDisplay(app).getCurrent();
    }

    static final byte[] BOOK = decodedBook();

    private static byte[] decodedBook() {
        byte[] b = resource("book.chs");
        // BOOK holds the bytes in the form the engine's buffers hold them, so page() can be
        // compared with them directly.
        for (int i = 0; i < b.length; i++) b[i] -= 49;
        return b;
    }

    /** A resource of the MIDlet's, read whole. */
    static byte[] resource(String name) {
        try (DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(name))) {
            byte[] b = new byte[in.available()];
            in.readFully(b);
            return b;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The book's bytes that the paging engine holds for a page: that page and the next one. */
    static byte[] page(int page, int pageSize) {
        int from = (page - 1) * pageSize;
        // Clipped at the book's end, so for the last page this is shorter than 2 * pageSize.
        return Arrays.copyOfRange(BOOK, from, Math.min(BOOK.length, from + 2 * pageSize));
    }

    static int lastPage(int pageSize) {
        // Rounds up: 2500 bytes at 1000 a page gives 3 pages.
        return (BOOK.length + pageSize - 1) / pageSize;
    }

    static byte[] shownPage(PageManager pm) {
        // Only the first bytesInPage bytes of the buffer are the page.
        return Arrays.copyOf(pm.pageBuffer, pm.bytesInPage);
    }

    static int[] pixels(Image im) {
        int[] px = new int[im.getWidth() * im.getHeight()];
        im.getRGB(px, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        return px;
    }

    /** A font text as the book stores it: each character negated. */
    static byte[] text(String s) {
        byte[] b = new byte[s.length()];
        // The inverse of name(). For example, 'A' (65) is stored as -65.
        for (int i = 0; i < b.length; i++) b[i] = (byte) -s.charAt(i);
        return b;
    }

    static String name(TextEntry e) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < e.length; i++) s.append((char) -e.text[i]);
        return s.toString();
    }
}

package Pribeza;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/* ------------------------------------------------------------------------
   Navigator  -  Central application controller

   Owns the paged book engine (PageManager), the TextRenderer, the
   PribezaView reader canvas and the MenuCanvas table of contents, and
   switches between screens according to the navigation state.
   ------------------------------------------------------------------------ */
final class Navigator {

    // Reference to the parent MIDlet -- used for display management.
    Pribeza_2  midlet;

    // Menu and reader canvases -- only one is active at a time.
    MenuCanvas    menuScreen;
    PribezaView   readerScreen;

    // Screen dimensions (in pixels) of the current device.
    int screenWidth;
    int screenHeight;

    // Glyph renderer -- draws Persian text into off-screen buffers.
    TextRenderer textRenderer;

    // Navigation state; selects the screen and the action of the next step.
    byte           state;

    // Paged-book engine -- owns the paging logic and entry persistence.
    PageManager   pageManager;
    
    // Form shown by showNameForm(), created on first use.
    NameForm      nameForm;

    // Scratch buffer for encoding a number into digit bytes.
    byte[]        digitBuffer = new byte[10];

    // Book title image shown on the reader's title bar.
    Image         titleImage = null;

    // Background colours; entry 12 is used for the page-number label,
    // entry 13 for the title bar.
    int[] colors = new int[] {
        0, 16777215, 13619199, 10994143, 13314491, 16777096, 13434815,
        8627843, 15987639, 11513609, 15859894, 10630791, 14344694, 12043501,
        16764159, 10033049, 12303291
    };


    /**
     * Constructs the navigator, initialises all subsystems, opens the book
     * store and renders the book title.
     *
     * @param midlet  the parent MIDlet instance
     * @param width   available screen width in pixels
     * @param height  available screen height in pixels
     */
    public Navigator(Pribeza_2 midlet, int width, int height) {

        // Order matters here: the glyphs must be loaded and both canvases built before the page
        // size is computed, because that uses the average glyph width and the reader's bar
        // heights.
        this.midlet = midlet;
        screenWidth = width;
        screenHeight = height;
        textRenderer = new TextRenderer();

        // loadGlyphs returns the average glyph width
        int avgWidth = textRenderer.loadGlyphs();

        menuScreen  = new MenuCanvas(this);
        readerScreen = new PribezaView(this);

        // calculate and set the max amount of text that should appear in one
        // page, considering the height of each line and the height of the
        // reader screen's view area
        int readableHeight = (height - (readerScreen.barHeight + readerScreen.bottomBarHeight + 2));
        // Estimates the bytes per page from the text area (width-13 by readableHeight, the same
        // area showCurrentPage draws into) divided by the area of one average character. Example:
        // width 176, readableHeight 180, lineHeight 16 and average width 8 give 163*180/128 = 229.
        short charPerPage = (short)( ( (width - 13) * readableHeight)
            / (textRenderer.lineHeight * avgWidth) );
        pageManager = new PageManager();
        // Set before openStore, because openStore sizes the reader and page buffers from it on its
        // first call.
        pageManager.pageSize = charPerPage;
        // drawPage stops near this many bytes, so one rendered page matches one paging step.
        textRenderer.maxPageLength = pageManager.pageSize;

        // open the paging engine -- it manages the entries in the book store
        pageManager.openStore();

        // renders book title onto an image for the reader screen
        renderTitle();
        // The title is rendered even when opening failed; bookName is a field value and does not
        // need the store.
        if (pageManager.status != 0) {
            // keep the error as state, so the error screen is shown later
            state = pageManager.status;
            return;
        }
    }


    /**
     * Switches the active screen to match the current state.
     *
     * <p>State dispatch:
     * <ul>
     *   <li>0 -- displays the root menu.
     *   <li>1 -- shows the reader with the page number label and title.
     *   <li>All other states -- shows {@link PribezaView} with the image
     *       as the page content and state-1 as its mode.
     * </ul>
     *
     * @param image  the page image to display in the reader screen
     */
    final void showScreen(Image image) {
        try {
            switch (state) {
            case 0:
                menuScreen.buildMenu((byte)0x00);
                Display.getDisplay(midlet).setCurrent(menuScreen);
                return;
            case 1:
                // The page number is drawn right to left into a one-line, 45-pixel-wide buffer on
                // the label colour.
                byte[] pageDigits = encodeDigit(pageManager.currentPage);
                textRenderer.backColor = this.colors[12];
                textRenderer.width = 45;
                textRenderer.height = (short)textRenderer.lineHeight;
                textRenderer.RTL = true;
                // drawText always creates a new buffer image, so the page image passed in (often
                // the previous buffer) stays intact and the label gets its own image.
                textRenderer.drawText(pageDigits, (short)0, (short)pageDigits.length);
                readerScreen.labelImage = textRenderer.buffer;
                readerScreen.titleImage = titleImage;
                readerScreen.showPage(image, (byte)0);
                Display.getDisplay(midlet).setCurrent(readerScreen);
                return;
            default:
                // Other states map to a reader mode one lower, e.g. state 4 gives mode 3 and state
                // 6 gives mode 5.
                readerScreen.showPage(image, (byte)(state - 1));
                Display.getDisplay(midlet).setCurrent(readerScreen);
                break;
            }
            return;
        }
        catch (Exception e) {          
            // Any exception from the switch ends in this plain form instead of the requested
            // screen.
            Form f = new Form("Exception");
            f.append("have exception in showScreen");
            Display.getDisplay(midlet).setCurrent(f);
            return;
        }
    }

    /*
     * renders book title onto an image for the reader screen
     */
    private void renderTitle() {
        // Rendered once at start-up on the title-bar colour, four pixels narrower than the screen;
        // the image is reused for every later page view.
        textRenderer.backColor = this.colors[13];
        textRenderer.width = (short)(screenWidth-4);
        textRenderer.height   = (short)textRenderer.lineHeight;
        textRenderer.RTL = true;
        textRenderer.drawText(pageManager.bookName, (short)0, (short)pageManager.bookName.length);
        titleImage = textRenderer.buffer;
    }


    /**
     * Loads the page selected by the current state: state 0 reloads the
     * bookmarked page, 1 goes to the next page, 2 to the previous page.
     * Shows the page on success, otherwise an error message.
     */
    final void processState() {
        // Other states load nothing; if the last status was 0, the page already in pageBuffer is
        // shown again.
        switch (state) {
        case 0:
            pageManager.reloadCurrent();
            break;
        case 1:
            pageManager.nextPage();
            break;
        case 2:
            pageManager.previousPage();
            break;
        default:
            break;
        }

        // The failing status becomes the state so that showMessage can pick the matching text.
        if (pageManager.status != 0) {
            state = pageManager.status;
            showMessage();
            return;
        }

        showCurrentPage();
    }


    /**
     * Stores user-typed text as an entry at the current page via the
     * {@link PageManager}.
     *
     * <p>If a persistence error occurs the state is set to the full-store status and an error
     * screen is displayed; otherwise the current page is shown again.
     *
     * @param text  the string of text entered by the user
     */
    final void addEntry(String text) {

        // Any nonzero status is reported as a full store, whatever the cause.
        pageManager.addEntry(text);
        if (pageManager.status != 0) {
            state = EntryStore.STATUS_ERROR_FULL_STORE;
            showMessage();
            return;
        }
        // State 0 makes processState reload the bookmark, which is the page the entry was just
        // added on.
        state = 0;
        processState();
    }

    /**
     * Displays the form that names a new entry, creating it on first use.
     */
    final void showNameForm() {
        // Built once and reused on later calls.
        if (nameForm == null)
            nameForm = new NameForm(this);
        Display.getDisplay(midlet).setCurrent(nameForm);
    }

    /**
     * Shows the table-of-contents screen with all stored entries.
     * Each entry name is followed by separator bytes and the page number
     * on which it starts, then padded with spaces.
     */
    final void buildTableOfContents() {

        TextEntry[] t = pageManager.getEntries();
        byte[][] c = new byte[t.length][];
        // Each row holds the name, four separator bytes, the page digits and one closing byte. The
        // 8 extra bytes leave room for up to three digits, and any room left over is padded with
        // spaces. -31 and -32 are the renderer's word-break and space codes.
        for (int i = 0; i < t.length; i++) {
            // leave room for the separators and the page number
            c[i] = new byte[(int)(t[i].length + 8)];
            // copy the entry name
            System.arraycopy(t[i].text, 0, c[i], 0, t[i].length);
            c[i][(int)t[i].length] = -31;
            c[i][(int)(t[i].length+1)] = -32;
            c[i][(int)(t[i].length+2)] = -41;
            c[i][(int)(t[i].length+3)] = 50;
            // write the number of page for this entry
            byte[] chapterPage = encodeDigit((t[i].position) / pageManager.pageSize + 1);
            // The page comes from the stored byte position as position / pageSize + 1, e.g.
            // position 450 with pageSize 200 is page 3.
            System.arraycopy(chapterPage, 0, c[i],(int)(t[i].length + 4), chapterPage.length  );
            c[i][(int)(t[i].length + 3 + chapterPage.length + 1)] = -40;
            // pad the rest with spaces
            for (byte k = (byte)(t[i].length + 3 + chapterPage.length + 2); c[i].length > k; k++)
                c[i][(int)k] = -32;
        }

        // The previous item list is replaced as a whole.
        menuScreen.items = c;
        menuScreen.buildMenu((byte)1);
        Display.getDisplay(midlet).setCurrent(menuScreen);
    }
    

    /**
     * Renders the current page text and shows it in the reader,
     * switching to state 1.
     */
    private void showCurrentPage() {
        // This is the same text area as the page-size estimate in the constructor: width-13 by the
        // height left between the bars, on white.
        textRenderer.RTL = true;
        textRenderer.backColor = 16777215;
        textRenderer.width = (short)(screenWidth-13);
        textRenderer.height = (short)(screenHeight-(readerScreen.barHeight+readerScreen.bottomBarHeight+2) );
        textRenderer.drawPage(pageManager.pageBuffer, pageManager.bytesInPage);
        // State 1 must be set before showScreen so that it draws the page-number label.
        state = 1;
        showScreen(textRenderer.buffer);
    }

    /**
     * Removes the selected entry through {@link PageManager#removeEntry}
     * and shows the table of contents again.
     *
     * @param index  the index of the selected entry
     */
    final void removeEntry(byte index) {
        // The removal status is not checked here; the list is rebuilt by reloading the entries
        // from the store.
        pageManager.removeEntry(index);
        buildTableOfContents();
    }

    /**
     * Navigates to an explicit page number.
     *
     * <p>If the requested number is out of range (less than 1 or beyond the
     * last page) or the page cannot be loaded, the state is set to 11 and an
     * error screen is shown. Otherwise the page is displayed.
     *
     * @param pageNum  the 1-based page number to navigate to
     */
    final void navigateToPage(int pageNum) {
        // Example: totalSize 1050 with pageSize 200 gives 1050/200 + 1 = 6 pages.
        int totalPages = pageManager.book.totalSize / pageManager.pageSize + 1;
        if (pageNum < 1 || pageNum > totalPages) {
            state = 11;
            showMessage();
            return;
        }

        pageManager.goToPage((short)pageNum);
        if (pageManager.status != 0) {
            // State 11 selects the same message as the out-of-range case above.
            state = 11;
            showMessage();
            return;
        }
        showCurrentPage();
    }

    /**
     * Navigates to the page where the selected entry begins.
     *
     * <p>Computes the page index from the position stored in the selected
     * {@link TextEntry}.
     *
     * @param chapterIndex  index in the entry array
     */
    final void selectChapter(byte chapterIndex) {
        // The entry array is reloaded from the store, and its page is derived as in
        // buildTableOfContents.
        TextEntry chapter = pageManager.getEntries()[chapterIndex];
        int chapterPage = chapter.position / pageManager.pageSize + 1;
        pageManager.goToPage((short)chapterPage);
        if (pageManager.status != 0) {
            // Unlike navigateToPage, a load failure here is reported with state 12.
            state = 12;
            showMessage();
            return;
        }
        showCurrentPage();
    }
    
    
   
    /**
     * Encodes a number into a digit array suitable for rendering as a label.
     *
     * <p>A decimal digit {@code n} is stored as the byte value {@code n - 1};
     * the least-significant digit is stored at index 0 and the
     * most-significant at the highest index.
     *
     * @param pageNumber  the number to encode
     * @return             a new array containing the encoded digit bytes
     */
    private byte[] encodeDigit(int pageNumber) {
        // Example: 305 is stored as {4, -1, 2}, with digit 5 first and digit 0 as -1. drawText
        // maps code c to glyph c+10, so digit n uses glyph n+9. With RTL drawing the first byte
        // lands rightmost, so the number reads in the usual order.
        byte offset = 0;
        // Ten buffer bytes hold any positive int, which has at most ten digits. Zero and negative
        // values skip the loop and give a single byte.
        while (pageNumber > 9) {
            digitBuffer[offset] = (byte)( (pageNumber % 10) - 1);
            pageNumber /= 10;
            offset++;
        }

        digitBuffer[offset] = (byte)(pageNumber - 1);
        // A fresh array is returned because every call reuses digitBuffer.
        byte[] result = new byte[(int)(offset + 1)];
        System.arraycopy(digitBuffer, 0, result, 0, (int)(offset + 1));
        return result;
    }

    /**
     * Closes the underlying store resources held by the current
     * {@link PageManager}.
     */
    private void closeEngine() {
        if (pageManager != null)
            pageManager.closeStores();
    }

    /**
     * Fully disposes of all engine resources and clears references.
     */
    final void dispose() {
        // The stores are closed before reset; reset closes them again and drops all references, so
        // the navigator cannot be used afterwards.
        closeEngine();
        pageManager.reset();
        pageManager = null;
        textRenderer = null;
        menuScreen = null;
        readerScreen = null;
    }

    /**
     * Terminates the MIDlet and drops the reference to it.
     */
    final void quit() {
        midlet.destroyApp(true);
        // Because the reference is dropped, a second quit call fails on destroyApp.
        midlet = null;
    }

    /**
     * Loads a text chunk from {@code a.png} and shows it.
     *
     * <p>The chunk for index {@code n} starts at offset {@code chunkBounds[n-3]}
     * and is {@code chunkBounds[n+2]} bytes long. For index 3 the page count
     * is written into the last ten bytes of the chunk.
     *
     * @param chunkIndex  the index of the chunk to load
     */
    final void loadFile(byte chunkIndex) {

        // offsets and lengths of the chunks
        short[] chunkBounds = new short[] {
                1436, 1569, 1816, 2126, 2471, 133, 247, 310, 345, 325 
        } ;

        // The first five values are offsets for chunks 3 to 7 and the last five are their lengths,
        // so only indexes 3 to 7 are valid. The chunks are contiguous: 1436 + 133 = 1569, which is
        // the next offset.
        InputStream inputstream = null;
        byte[] fileContent      = null;

        try {
            // a.png is read as raw bytes, not decoded as an image.
            inputstream = this.getClass().getResourceAsStream("a.png");

            // skip to the start of the chunk
            inputstream.skip(chunkBounds[chunkIndex-3]); 

            // create an array of bytes with the length of the chunk and read to it
            fileContent = new byte[chunkBounds[chunkIndex+2]];
            inputstream.read(fileContent, 0, chunkBounds[chunkIndex+2]);

            inputstream.close();

        }
        catch (Exception e) {
            // On any failure, including a missing resource, nothing is drawn and the state stays
            // as it was.
            return;
        }

        // two lines of text
        textRenderer.height = (short)(textRenderer.lineHeight*2 + 2) ;
        textRenderer.width = (short)(screenWidth-13);
        textRenderer.RTL = true;
        textRenderer.backColor = 16777215;

        
        switch (chunkIndex) {
        case 3:

            // reopen the store before counting pages
            if (pageManager.book != null || pageManager.book.totalSize == 0)
                pageManager.openStore();
            if (pageManager.status != 0) {
                state = pageManager.status;
                showMessage();
                return;
            }

            // Calculate pages based on bytes per page
            int pageCount = pageManager.book.totalSize / pageManager.pageSize;
            // Rounds up: totalSize 1050 with pageSize 200 gives 5 full pages plus 1.
            if (pageManager.book.totalSize % pageManager.pageSize != 0)
                pageCount++;
            byte[] countBytes = encodeDigit(pageCount);
            // The chunk's last ten bytes are a slot for the count, and the digits overwrite the
            // start of that slot.
            System.arraycopy(countBytes, 0, fileContent, fileContent.length - 10, countBytes.length);

            // showScreen shows state 6 as reader mode 5.
            state = (byte)6;
            // Only the used part of the slot is drawn, e.g. a two-digit count in chunk 3 gives 133
            // - 10 + 2 = 125 bytes.
            textRenderer.drawText(fileContent, (short)0, (short)(fileContent.length - 10 +countBytes.length));

            break;
        default:
            // Chunk 5 gets reader mode 4; every other chunk gets mode 5.
            state = (byte)(chunkIndex == 5 ? 5 : 6);
            textRenderer.drawText(fileContent, (short)0,  (short)fileContent.length);
            break;
        }

        showScreen(textRenderer.buffer);
    }


    /* 
     * Shows the error message that belongs to the current state and moves
     * to the next state; unknown states show their own number.
     */
    private void showMessage() {

        // The message texts are stored in the renderer's byte codes, and the switch below picks a
        // row by state.
        byte[][] message = new byte[][] {
                {72, 119, 113, 33, -32, 75, 107, 103, -32, 61, 66, 106, 43, -32, 80, 88, 38, 45, 43, -46},
                {79, 97, 83, 78, 24, 33, -32, 38, 81, 105, -32, 76, 109, 83, 39, -32, 62, 33, -32, 63, 83, 81, 83, 60,
                -32, 45, 70, 126, 88, -46, -31, -32, 62, 83, -32, 14, 45, 46, 61, 23, -32, 79, 106, 74, 120, 126, 86,
                -32, 62, 90, 38, 23, -32, 71, 124, 83, -32, 12, -32, 78, 97, 119, 83, -32, 80, 98, 90, 38, 41, -32, 69,
                106, 43, -32, 45, 38, -32, 66, 26, 86, -32, 38, 45, 38, 82, 33, -32, 69, 88, 79, 83, 41, -32, 61, -32,
                79, 113, 117, 106, 78, 83, 41, -32, 79, 119, 126, 88, -32, 64, 90, -32, 12, -32, 62, 90, 38, 23, -32,
                79, 83, -32, 38, 45, 70, 83, 58, -32, 80, 124, 83, 81, 126, 88, -46, -31, -13, -99, -111, -109, -31,
                -46, -31, -97, -115, -97, -110, -97, -102, -122, -97, -114, -31, -64, -31, -99, -111, -110, -116, -97,
                -99, -116, -13, -31, 62, 90, 38, 23, -32, 64, 26, 126, 33, -32, 79, 113, 117, 106, 78, 83, 41, -32, 43,
                81, 122, 90, -32, 12, -32, 62, 33, -32, 70, 83, 81, 86, -32, 71, 90, 76, 86, -32, 79, 90, 38, 66, 24,
                33, -32, 80, 124, 83, 81, 126, 88, -46},
                {78, 97, 119, 83, -32, 80, 90, 59, -32, 38, 74, 91, 38, 45, -32, 45, 38, -32, 79, 111, 88, 43, 38, -32,
                80, 117, 84, -32, 80, 124, 83, 81, 126, 88, -46},
                {71, 124, 83, -32, 79, 34, -32, 64, 106, 38, 80, 126, 88, -32, 68, 88, 38, 76, 110, 90, -32, -1, -1, 0,
                -32, -34, -31, 72, 119, 113, 33, -32, 79, 26, 104, -34, -31, -32, 43, 38, 71, 109, 33, -32, 62, 83, 71,
                126, 88, -46},
                {72, 119, 113, 33, -32, 79, 106, 45, 43, -32, 80, 98, 90, -32, 61, 66, 106, 43, -32, 80, 88, 38, 45, 43,
                -46}
        } ;

        // two lines of text
        textRenderer.height = (short)(textRenderer.lineHeight*2 + 2) ;
        textRenderer.width = (short)(screenWidth-13);
        textRenderer.RTL = true;
        textRenderer.backColor = 16777215;

        // Every branch leaves a new state: EOF leaves 2 (reader mode 1), and all others leave 4
        // (reader mode 3).
        switch (state) {
        case BookReader.STATUS_ERROR_OPEN_BOOK:
        case BookReader.STATUS_ERROR_READ_BOOK:
        case EntryStore.STATUS_ERROR_OPEN_STORE:
            state = (byte)4;
            textRenderer.drawText(message[2], (short)0, (short)message[2].length);
            break; 
        case BookReader.STATUS_ERROR_EOF:
            state = (byte)2;
            textRenderer.drawText(message[1], (short)0, (short)message[1].length);
            break;
        case EntryStore.STATUS_ERROR_FULL_STORE:
            state = (byte)4;
            textRenderer.drawText(message[3], (short)0, (short)message[3].length);
            break;
        // Status 10 comes from PageManager.previousPage on the first page.
        case 10:
            state = (byte)4;
            textRenderer.drawText(message[0], (short)0, (short)message[0].length);
            break;
        // navigateToPage sets 11 for an out-of-range or unreadable page.
        case 11:
            state = (byte)4;
            textRenderer.drawText(message[4], (short)0, (short)message[4].length);
            break;
        default:
            // render the state number itself
            byte[] errorNum = this.encodeDigit(state);
            textRenderer.drawText(errorNum, (short)0,(short) errorNum.length);
            // State is overwritten only after its own number was encoded for display.
            state = (byte)4;
            break;
        }
        showScreen(textRenderer.buffer);
    }
}

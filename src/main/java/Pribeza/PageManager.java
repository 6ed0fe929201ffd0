package Pribeza;

/**
 * Keeps the current page, its bytes and the bookmark in step with the book reader and the entry
 * store. Each operation leaves its result in status, which callers check after the call.
 */
public final class PageManager {

    /* dependencies */
    BookReader book;
    EntryStore recordStore;

    /* data */
    /* the current page number that is being displayed */
    short currentPage = (short)0;    
    /* number of bytes in the pageBuffer */
    short bytesInPage = (short)0;
    /* contains the text that is currently in the current page */
    byte[] pageBuffer;
    /* displayed as the name of the book on the title bar */  
    byte[] bookName   = new byte[] {79,125,109,114,84,-32,38,68,83,43,81,87,-32,68,27} ; 
    /* number of bytes per page */
    short pageSize    = 100;    
    /* result of the last operation, 0 on success */
    byte     status = 0x0;    
    TextEntry currentPosition;

    public final void openStore(){

        // An existing book is not reopened; only its status is cleared.
        if (book == null) {
            book = new BookReader();
            // Both buffers are sized pageSize*2, and only on the first call, so pageSize must be
            // set beforehand. drawPage may read past pageSize to finish the last word.
            book.bufferSize = (short)(pageSize*2);
            book.allocBuffer();
            book.openBook(); 
        }
        else book.status = 0x00;


        if (recordStore == null) {
            recordStore = new EntryStore();
            recordStore.storeName = "Ahadis_haj";
            if (!recordStore.openStore())
                // a fresh store is filled with the book's default entries
                recordStore.saveEntries(book.readEntries());
        }
        else book.status = 0x00;

        if (pageBuffer == null) pageBuffer 
            = new byte[(int)(pageSize*2)];

        // Every call resets the page to 0; only goToPage loads a page.
        bytesInPage = 0;
        currentPage = (short)0;

        if (currentPosition == null) currentPosition = new TextEntry();

        // A book error takes precedence over a store error.
        status = book.status;
        if (status == 0) status = recordStore.status;
    }


    /**
     * closes and nulls all the resources held in this object, after this you should run the openStore otherwise
     * any other calls on this object will result in null pointer exception
     */
    public final void reset(){
        closeStores();
        book = null;
        recordStore = null;
        pageBuffer = null;
        currentPosition = null;
    }



    /**
     * Loads the entries (table of contents) from the store, opening it first if needed.
     *
     * @return a ref to the array of entries held by the store
     */
    public final TextEntry[] getEntries() {

        status = 0x00;

        if (recordStore == null) openStore();

        recordStore.loadEntries();

        status = recordStore.status;

        return recordStore.entries;
    }


    /**
     * Removes the entry at the given index from the store.
     **/
    public final void removeEntry(byte index) {

        status = 0x00;
        if (recordStore == null) openStore();
        recordStore.removeEntry(index);

        status = recordStore.status;

    } 



    /**
     * Adds the text as a new entry positioned at the start of the current page.
     */
    public final void addEntry(String text) {

        status = 0x00;

        if (recordStore == null){
            openStore();
            if (status != 0) return;
        }

        // The entry position is the byte offset of the page start, e.g. page 3 with pageSize 200
        // gives 400. Navigator turns it back into a page with position / pageSize + 1. getBytes
        // uses the platform's default encoding.
        recordStore.addEntry(text.getBytes(), (currentPage-1)*pageSize);

        status = recordStore.status;
    }


    /**
     * Loads the bookmarked page.
     * */
    public final void reloadCurrent() {
        if (recordStore == null) openStore();
        goToPage(recordStore.bookmark);
    }


    /**
     * Loads the requested page into pageBuffer and stores it as bookmark.
     * On a read error the page number steps back by one, unless it is the first page.
     */
    public final void goToPage(short pinnedPage) {

        // The bookmark is set before the read and stepped back by one on failure, which restores
        // the previous page only after a one-page step forward.
        recordStore.bookmark = pinnedPage; 

        currentPage = pinnedPage;
        if (book == null) openStore();
        // Page 1 starts at byte 0; page 3 with pageSize 200 starts at byte 400.
        book.filePos = (pinnedPage-1)*pageSize;
        book.readChunk();
        if (book.status != 0x00) {
            status = book.status;
            if (currentPage == 1)
                return;
            currentPage--;
            recordStore.bookmark--;
            return;
        }
        bytesInPage = book.chunkLength;
        
        // This assumes chunkLength fits the pageSize*2 bytes of pageBuffer.
        System.arraycopy(book.buffer, 0, pageBuffer,0, bytesInPage);

        status = book.status;
    }


    public final void nextPage() {
        goToPage((short)(currentPage+1));
    }

    public final void previousPage() {
        // No read is done; status 10 is the first-page code handled by Navigator.showMessage.
        if (currentPage == 1) {
            // already on the first page
            status = (byte)10;
            return;
        }
        goToPage((short)(currentPage-1));

    }

    public final void closeStores(){
        if (book != null)   book.closeBook();
        if (recordStore != null)       recordStore.closeStore();
    }
}

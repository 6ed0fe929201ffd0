/*
 * A named position: up to 30 text bytes, with length counting those in use.
 */
package Pribeza;

public final class TextEntry {

    public byte[] text;
    public int position;
    
    public byte length;

    public TextEntry() {
        text = new byte[EntryStore.STORE_MAX_ENTRY_TEXT];
    }

}

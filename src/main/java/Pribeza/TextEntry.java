package Pribeza;

public final class TextEntry {

    public byte[] text;
    public int position;
    
    public byte length;

    public TextEntry() {
        text = new byte[30];
    }

}

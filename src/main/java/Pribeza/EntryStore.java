/*
 * Keeps up to 100 fixed-size named positions and a bookmark number in a record store with two
 * records: record 1 holds the two-byte bookmark and record 2 the whole entry table. openStore
 * loads or creates both records into bookmark and the data array. saveEntries, loadEntries,
 * addEntry and removeEntry work only on that array, and closeStore writes both records back. A
 * slot whose first byte is zero counts as empty. Scans stop at the first empty slot, so the used
 * slots must stay packed at the front.
 */
package Pribeza;

import javax.microedition.rms.RecordStore;

public final class EntryStore {

    static final int STORE_MAX_ENTRIES = 100;
    /**
     * Each 34-byte slot holds a length byte, a three-byte position with every byte offset by 128,
     * and 30 text bytes.
     */
    static final int STORE_ENTRY_LENGTH = 34;
    static final int STORE_ENTRY_HEADER_LENGTH = 4;
    static final int STORE_MAX_ENTRY_TEXT = 30;

    static final byte STATUS_ERROR_NONE = 0;
    static final byte STATUS_ERROR_OPEN_STORE = 5;
    static final byte STATUS_ERROR_CLOSE_STORE = 6;
    static final byte STATUS_ERROR_FULL_STORE = 7;

    RecordStore store = null;
    public byte status = 0;

    public short bookmark;
    public String storeName;
    int index;
    public byte[] data = null;
    TextEntry[] entries;

    public final boolean openStore() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            byte[] br = new byte[2];
            data = new byte[STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH];

            // Record IDs start at 1, so a next ID below 3 means the two records do not exist yet;
            // false tells the caller that nothing was loaded.
            if (store.getNextRecordID() < 3) {
                // These bytes encode 1 under the +128 scheme, matching the bookmark set below.
                br[0] = -128;
                br[1] = -127;
                store.addRecord(br, 0, 2);

                store.addRecord(data, 0, STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH);
                bookmark = 1;
                status = STATUS_ERROR_NONE;
                return false;
            } else {
                store.getRecord(1, br, 0);
                store.getRecord(2, data, 0);

                // For example, bytes -127 and -84 give 1 * 256 + 44 = 300.
                bookmark = (short)((br[0] + 128) * 256 + br[1] + 128);
                status = STATUS_ERROR_NONE;
                return true;
            }
        } catch (Exception e) {
            status = STATUS_ERROR_OPEN_STORE;
            return false;
        }
    }

    public final void saveEntries(TextEntry[] _entries) {
        if (_entries == null) return;

        if (store == null) {
            openStore();
            if (status != STATUS_ERROR_NONE) return;
        }
        if (data == null) data = new byte[STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH];

        byte max = (byte)_entries.length;

        for (index = 0; index < max; index++) {
            data[index * STORE_ENTRY_LENGTH] = _entries[index].length;
            // Position 70000 becomes 1, 17 and 112, stored as -127, -111 and -16.
            data[index * STORE_ENTRY_LENGTH + 1] = (byte)(_entries[index].position / 65536 - 128);
            data[index * STORE_ENTRY_LENGTH + 2] = (byte)(_entries[index].position % 65536 / 256 - 128);
            data[index * STORE_ENTRY_LENGTH + 3] = (byte)(_entries[index].position % 65536 % 256 - 128);
            // All 30 text bytes are copied whatever the entry's length.
            System.arraycopy(_entries[index].text, 0, data, index * STORE_ENTRY_LENGTH + STORE_ENTRY_HEADER_LENGTH, STORE_MAX_ENTRY_TEXT);
        }
        // Clearing the length byte of every later slot marks it empty, so loadEntries stops after
        // the saved entries.
        for (int j = max; j < STORE_MAX_ENTRIES; j++) data[j * STORE_ENTRY_LENGTH] = 0;

        status = STATUS_ERROR_NONE;
    }

    public final void loadEntries() {
        // Steps one slot at a time until it reaches a zero length byte; index ends as a byte
        // offset and is then turned into a slot count.
        for (index = 0; index < STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH && data[index] != 0; index += STORE_ENTRY_LENGTH);
        index /= STORE_ENTRY_LENGTH;
        entries = null;
        entries = new TextEntry[index];

        for (index = 0; index < entries.length; index++) {
            entries[index] = new TextEntry();
            entries[index].length = data[index * STORE_ENTRY_LENGTH];
            entries[index].position = (data[index * STORE_ENTRY_LENGTH + 1] + 128) * 65536 +
                                      (data[index * STORE_ENTRY_LENGTH + 2] + 128) * 256 +
                                      (data[index * STORE_ENTRY_LENGTH + 3] + 128);
            System.arraycopy(data, index * STORE_ENTRY_LENGTH + STORE_ENTRY_HEADER_LENGTH,
                             entries[index].text, 0, STORE_MAX_ENTRY_TEXT);
        }

        status = STATUS_ERROR_NONE;
    }

    public final void addEntry(byte[] name, int entryPosition) {
        index = 0;
        byte[] entry = new byte[STORE_ENTRY_LENGTH];

        // Names longer than 30 bytes are cut to 30.
        entry[0] = (byte)(name.length > STORE_MAX_ENTRY_TEXT ? STORE_MAX_ENTRY_TEXT : name.length);
        entry[1] = (byte)(entryPosition / 65536 - 128);
        entry[2] = (byte)(entryPosition % 65536 / 256 - 128);
        entry[3] = (byte)(entryPosition % 65536 % 256 - 128);

        // Negates every byte of the caller's array in place before storing it.
        for (index = 0; index < name.length; index++) name[index] *= -1;
        System.arraycopy(name, 0, entry, STORE_ENTRY_HEADER_LENGTH, entry[0]);

        // Finds the first empty slot; reaching 3400 means all 100 slots are used.
        for (index = 0; index < STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH && data[index] != 0; index += STORE_ENTRY_LENGTH);

        if (index == STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH) {
            status = STATUS_ERROR_FULL_STORE;
            return;
        }

        System.arraycopy(entry, 0, data, index, STORE_ENTRY_LENGTH);
        status = STATUS_ERROR_NONE;
    }

    /**
     * Moves every later slot down by one and zeroes the last slot, so the table stays packed;
     * status is left unchanged.
     */
    public final void removeEntry(byte id) {
        for (index = id * STORE_ENTRY_LENGTH; index < STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH - STORE_ENTRY_LENGTH; index++) {
            data[index] = data[index + STORE_ENTRY_LENGTH];
        }
        for (index = STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH - STORE_ENTRY_LENGTH;
             index < STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH;
             index++) {
            data[index] = 0;
        }
    }

    public final void closeStore() {
        if (store == null) return;

        try {
            byte[] br = new byte[2];
            // Stored in the same +128 form that openStore decodes.
            br[0] = (byte)(bookmark / 256 - 128);
            br[1] = (byte)(bookmark % 256 - 128);
            store.setRecord(1, br, 0, 2);

            store.setRecord(2, data, 0, STORE_MAX_ENTRIES * STORE_ENTRY_LENGTH);
            store.closeRecordStore();
            status = STATUS_ERROR_NONE;

            // Cleared only after a successful close, so a failed close keeps the open store.
            store = null;
        } catch (Exception e) { status = STATUS_ERROR_CLOSE_STORE; }
    }

}

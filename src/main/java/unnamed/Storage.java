package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Texts and saved records: texts.dat holds one UTF-8 text per line; a saved record is the
 * first record of the record store of its name.
 */
public final class Storage {
    /**
     * Reads {@code count} texts, one a line.
     */
    public static String[] readTexts(DataInputStream in, int count) {
        String[] texts = new String[count];
        ByteArrayOutputStream line = new ByteArrayOutputStream();

        try {
            for (int i = 0; i < count; i++) {
                line.reset();
                // A line ends at '\n' or at the end of the stream. The '\n' is not kept, so an
                // empty line gives an empty text.
                for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                    line.write(c);
                }
                // The bytes of a line are gathered first and decoded once, so multi-byte UTF-8
                // characters stay whole.
                texts[i] = new String(line.toByteArray(), "UTF-8");
            }
            // If the stream ends before count lines, each later read returns -1 at once, so the
            // remaining entries are empty texts.
            in.close();
        } catch (IOException e) {
            // On a read error, the entries not yet read stay null and the stream is not closed.
            System.out.println("ERROR: can't read the texts");
        }

        return texts;
    }

    /**
     * Replaces every {@code token} in {@code text} with {@code value}.
     */
    public static String replaceToken(String text, String token, String value) {
        StringBuffer out = new StringBuffer();
        int from = 0;

        // The search goes on after the token just replaced, so a value that contains the token is
        // never replaced again.
        for (int at = text.indexOf(token); at >= 0; at = text.indexOf(token, from)) {
            out.append(text.substring(from, at)).append(value);
            from = at + token.length();
        }

        return out.append(text.substring(from)).toString();
    }

    /**
     * Saves the bytes as the named record, creating its record store the first time.
     */
    public static void write(String name, ByteArrayOutputStream data) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            try {
                // The first record added gets id 1, so every later save overwrites that same
                // record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                // Closing in finally closes the store even when adding or setting the record
                // fails.
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Opens the named record for reading; null while nothing is saved under that name.
     */
    public static DataInputStream open(String name) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] bytes;
            try {
                // The bytes are taken before the store is closed, so the stream reads them rather
                // than the store.
                bytes = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            return new DataInputStream(new ByteArrayInputStream(bytes));
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }
}

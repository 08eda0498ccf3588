package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the root of its jar.
 */
public final class ResourceLoader {
    /**
     * Reads a whole resource; null (with a message) when it is missing or unreadable.
     */
    public byte[] loadBytes(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            System.out.println("ERROR: missing resource " + name);
            return null;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            System.out.println("ERROR: can't read resource " + name);
            return null;
        }
    }

    /**
     * Opens a resource as a stream over its bytes, so that a read fills its whole buffer; null when it is missing.
     */
    public DataInputStream openResource(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Loads a PNG; null (with a message) when it is missing.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            System.out.println("ERROR: can't load image " + name);
            return null;
        }
    }
}

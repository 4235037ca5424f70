/*
 * Loads a pack of images into a shared name-to-Image table and builds static or frame-animated
 * sprites that draw from it through a shared Graphics. load must run before createSprite or
 * createAnimation, which return null while the table is released, and each load replaces the whole
 * table. A pack stores a name list, one palette block shared by all images, each image's size and
 * header checksum, then each image's data, and every image is rebuilt in memory as a PNG from
 * these pieces. loadPackedImage reads a single image from a pack without touching the table, and
 * loadImage reads a standalone resource.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private static Hashtable images = new Hashtable();
    public static Graphics graphics;
    /**
     * True only for sprites made by createAnimation; static sprites have no frames and ignore
     * playing.
     */
    public final boolean animated;
    public int width;
    public int height;
    public String key;
    private final String[] frames;
    private int frameIndex;
    /**
     * Number of advance calls each frame stays on screen.
     */
    public int frameDelay = 1;
    private int tick;
    public boolean playing = false;
    public boolean looped = true;

    /**
     * Copies the state but shares the frames array reference, so copies step through the same
     * frame list with their own index and tick.
     */
    public Sprite(Sprite other) {
        animated = other.animated;
        key = other.key;
        width = other.width;
        height = other.height;
        frames = other.frames;
        frameIndex = other.frameIndex;
        frameDelay = other.frameDelay;
        tick = other.tick;
        playing = other.playing;
        looped = other.looped;
    }

    private Sprite(String key, int width, int height) {
        this.key = key;
        this.width = width;
        this.height = height;
        frames = null;
        animated = false;
    }

    private Sprite(int frameCount) {
        key = null;
        width = 0;
        height = 0;
        frames = new String[frameCount];
        animated = true;
    }

    public final void start() {
        if (frames == null || frames.length == 0) {
            return;
        }
        // Restarts from frame 0 and clears looped until the last frame wraps around again.
        setFrame(0);
        playing = true;
        looped = false;
    }

    public final void setFrame(int index) {
        if (frames == null || frames.length == 0) {
            return;
        }
        frameIndex = index;
        tick = 0;
        key = frames[frameIndex];
        // Width and height come from the current frame's image, so frames of different sizes
        // change the sprite's size.
        width = ((Image)images.get(key)).getWidth();
        height = ((Image)images.get(key)).getHeight();
    }

    public final void advance() {
        if (images == null || frames == null || frames.length == 0) {
            return;
        }
        looped = false;
        ++tick;
        // Example with frameDelay 2 and three frames: the first call sets tick 1, the second
        // reaches 2 and moves to frame 1 with tick reset by setFrame; after frame 2 the index
        // wraps to 0 and looped is true until the next call clears it.
        if (tick == frameDelay) {
            ++frameIndex;
            if (frameIndex == frames.length) {
                frameIndex = 0;
                looped = true;
            }
            setFrame(frameIndex);
        }
    }

    public final void draw(int x, int y) {
        if (images == null) {
            return;
        }
        // The key is captured before advancing, so each call draws the frame current on entry and
        // the advanced frame shows on the next call.
        String frameKey = key;
        if (animated && playing) {
            advance();
        }
        Image img = (Image)images.get(frameKey);
        if (img != null && graphics != null) {
            graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void load(String prefix) {
        releaseImages();

        // Check if the parameter has any length
        if (prefix.length() > 0) {
            // An empty prefix reads all.pck directly; otherwise the pack is read from inside the
            // prefix directory.
            prefix = prefix + "/";
        }
        // releaseImages cleared graphics, so it is taken again from the screen.
        graphics = GameScreen.graphics;

        // Create the hashtable
        images = new Hashtable();
        DataInputStream dis_pck = new DataInputStream(GameMidlet.openResource(prefix + "all.pck"));

        // Any read or decode error ends the loop; images added before it stay in the table.
        try {
            // Read the directory header
            String[] names = new String[dis_pck.readShort()];

            for (int i = 0; i < names.length; i++) {
                // Read the image names
                names[i] = dis_pck.readUTF();
            }

            // Read the default palette data
            byte[] paletteData = new byte[dis_pck.readShort()];
            // The palette block is written unchanged into every rebuilt image.
            dis_pck.readFully(paletteData);
            short[] widths = new short[names.length];
            short[] heights = new short[names.length];
            int[] headerCrcs = new int[names.length];

            for (int i = 0; i < names.length; i++) {
                // Read the width, height and header checksum of each image
                widths[i] = dis_pck.readShort();
                heights[i] = dis_pck.readShort();
                // All size and checksum entries precede any image data, so they are read in a
                // separate pass before the data loop.
                headerCrcs[i] = dis_pck.readInt();
            }

            // Now, we can build the images
            for (int j = 0; j < names.length; j++) {
                // Read the part
                byte[] partData = new byte[dis_pck.readShort()];
                // Each data block is prefixed by its signed 16-bit length.
                dis_pck.readFully(partData);
                // Create the new image
                ByteArrayOutputStream baos_pck = new ByteArrayOutputStream();
                DataOutputStream dos_pck = new DataOutputStream(baos_pck);
                // PNG header
                dos_pck.writeInt(-1991225785);
                dos_pck.writeInt(218765834);
                dos_pck.writeInt(13);
                dos_pck.writeInt(1229472850);
                dos_pck.writeInt(widths[j]);
                dos_pck.writeInt(heights[j]);
                // bit depth 8, indexed colour, default compression and filter
                dos_pck.writeInt(134414336);
                dos_pck.writeByte(0);
                dos_pck.writeInt(headerCrcs[j]);
                // Write palette data
                dos_pck.write(paletteData);
                // Write image data
                dos_pck.write(partData);
                // png end
                dos_pck.writeInt(0);
                dos_pck.writeInt(1229278788);
                dos_pck.writeInt(-1371381630);
                dos_pck.close();
                byte[] dataPck = baos_pck.toByteArray();
                baos_pck.close();
                // The assembled bytes form a PNG signature, a header chunk built from the stored
                // size and checksum, the shared palette, the stored data and an end chunk.
                Image img = Image.createImage(dataPck, 0, dataPck.length);

                // Save the part to its hashtable
                images.put(names[j], img);

                // Collecting after each image keeps the temporary buffers from piling up while the
                // pack is decoded.
                System.gc();
            }
        } catch (Exception ignored) {
        } finally {
            // now unload the pck file
            try {
                dis_pck.close();
            } catch (Exception ignored) {
            }
        }
        GameMidlet.gcAndSleep(10L);
    }

    private static String resolveKey(String key) {
        String resolved = key;
        Image img;
        // Falls back to the key minus its last three characters; for example, if tree_01 is
        // missing then tree is tried. Returns null when neither exists.
        if ((img = (Image)images.get(resolved)) == null && resolved.length() > 3) {
            resolved = resolved.substring(0, resolved.length() - 3);
            img = (Image)images.get(resolved);
        }
        return img != null ? resolved : null;
    }

    public static Sprite createSprite(String key) {
        if (images == null) {
            return null;
        }
        Sprite s = null;
        String resolved;
        if ((resolved = Sprite.resolveKey(key)) != null) {
            // Returns null when the key cannot be resolved.
            s = new Sprite(resolved, ((Image)images.get(resolved)).getWidth(), ((Image)images.get(resolved)).getHeight());
        }
        return s;
    }

    public static Sprite createAnimation(String[] keys) {
        if (images == null) {
            return null;
        }
        String[] resolvedKeys = new String[keys.length];
        int frameCount = 0;
        for (int i = 0; i < resolvedKeys.length; ++i) {
            resolvedKeys[i] = Sprite.resolveKey(keys[i]);
            if (resolvedKeys[i] == null) continue;
            ++frameCount;
        }
        // Unresolved keys are dropped, so frameCount may be smaller than keys.length; with none
        // left setFrame returns early and the sprite keeps a null key and zero size.
        Sprite s = new Sprite(frameCount);
        int index = 0;
        for (int i = 0; i < resolvedKeys.length; ++i) {
            if (resolvedKeys[i] == null) continue;
            s.frames[index++] = resolvedKeys[i];
        }
        s.setFrame(0);
        return s;
    }

    public static Image loadPackedImage(String name, String packPrefix) {
        DataInputStream dis_pck = null;
        try {
            dis_pck = new DataInputStream(GameMidlet.openResource(packPrefix + ".pck"));
            String[] names = new String[dis_pck.readShort()];
            int imgIndex = -1;
            for (int i = 0; i < names.length; ++i) {
                names[i] = dis_pck.readUTF();
                // Every name is read even after a match, because the stream must pass the whole
                // list; with duplicate names the last match wins.
                if (!names[i].equals(name)) continue;
                imgIndex = i;
            }
            if (imgIndex == -1) {
                return null;
            }
            byte[] paletteData = new byte[dis_pck.readShort()];
            dis_pck.readFully(paletteData);
            short[] widths = new short[names.length];
            short[] heights = new short[names.length];
            int[] headerCrcs = new int[names.length];
            for (int i = 0; i < names.length; ++i) {
                widths[i] = dis_pck.readShort();
                heights[i] = dis_pck.readShort();
                headerCrcs[i] = dis_pck.readInt();
            }
            for (int i = 0; i < imgIndex; ++i) {
                int skipSize = dis_pck.readShort();
                // Skips the data blocks of the images before the wanted one, each by its length
                // prefix.
                dis_pck.skip(skipSize);
            }
            byte[] partData = new byte[dis_pck.readShort()];
            dis_pck.readFully(partData);
            ByteArrayOutputStream baos_pck = new ByteArrayOutputStream();
            DataOutputStream dos_pck = new DataOutputStream(baos_pck);
            dos_pck.writeInt(-1991225785);
            dos_pck.writeInt(218765834);
            dos_pck.writeInt(13);
            dos_pck.writeInt(1229472850);
            dos_pck.writeInt(widths[imgIndex]);
            dos_pck.writeInt(heights[imgIndex]);
            dos_pck.writeInt(134414336);
            dos_pck.writeByte(0);
            dos_pck.writeInt(headerCrcs[imgIndex]);
            dos_pck.write(paletteData);
            dos_pck.write(partData);
            dos_pck.writeInt(0);
            dos_pck.writeInt(1229278788);
            dos_pck.writeInt(-1371381630);
            dos_pck.close();
            byte[] dataPck = baos_pck.toByteArray();
            baos_pck.close();
            return Image.createImage(dataPck, 0, dataPck.length);
        }
        catch (Exception e) {
            // Any exception while reading or decoding gives null.
            return null;
        }
        finally {
            try {
                dis_pck.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static Image loadImage(String name) {
        Image image = null;
        String[] exts = new String[]{".img", ".png", ".jpg"};
        int i = 0;
        while (i < exts.length && image == null) {
            try {
                // Extensions are tried in order and the first that loads wins; null when none
                // does.
                image = Image.createImage("/" + name + exts[i]);
            }
            catch (Exception ignored) {
            }
            ++i;
        }
        return image;
    }

    private static void releaseImages() {
        if (images != null) {
            images.clear();
        }
        // With images null, createSprite, createAnimation and draw return early until load builds
        // a new table.
        images = null;
        graphics = null;
        System.gc();
    }
}

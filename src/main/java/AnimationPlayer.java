/*
 * Loads packed PNG images and a sectioned binary animation file from resources, then draws and
 * steps animations that are each tracked by a short array descriptor. loadAnimation fills the
 * string table, the frameStart/frameEnd range tables, per-frame durations and the layer records.
 * Those ranges nest three deep: a node's range lists page entries, a page entry's range lists
 * frame entries, and a frame entry's range lists layer indices. newDrawDesc and initDrawDesc build
 * a descriptor; drawDesc draws every layer of its current frame through drawLayer, which
 * dispatches on the layer type, and then advanceFrame moves it on. Images and the animation tables
 * must be loaded before any descriptor is built or drawn.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {
    /**
     * Shared by every player: while true, advanceFrame returns at once, so no descriptor's
     * counters or frame move.
     */
    public static boolean paused = false;

    /**
     * Clip rectangle that drawLayer and drawImageTiled restore before drawing; by default it
     * covers a 240 by 320 area at the origin.
     */
    int clipX = 0;
    int clipY = 0;
    int clipWidth = 240;
    int clipHeight = 320;
    /**
     * Section 2: each entry is a group of text lines, picked by the string index of a type 4
     * layer.
     */
    String[][] stringTable;
    /**
     * Range starts for nodes, page entries and frame entries alike; frameEnd holds the matching
     * inclusive ends at the same index.
     */
    short[] frameStart;
    short[] frameEnd;
    /**
     * Tick count per frame entry, indexed by the frame entry minus baseFrame.
     */
    byte[] frameDurations;
    byte[] extraData;
    /**
     * Layer records; slot 0 of each holds the type in its low 10 bits, and a slot is null when its
     * stored length was zero or less.
     */
    short[][] layers;
    Image[] images;
    /**
     * Receives the type 5, 16 and 17 layers, which this class passes on rather than draws.
     */
    PuzzleGame renderer;
    /**
     * Frame entry that frameDurations index 0 belongs to, taken from the first page entry of node
     * 0 when the frame section is read.
     */
    int baseFrame;

    public AnimationPlayer(PuzzleGame renderer) {
        this.renderer = renderer;
    }

    /**
     * Drops images whose keep flag is zero or missing, then reads only the still-empty, kept slots
     * from one resource that stores a count byte followed by size-prefixed PNG entries. With a
     * null keep, every empty slot is loaded. Returns false if any read or decode throws; images
     * loaded before the failure stay in place.
     */
    public final boolean loadImages(byte[] keep) {
        boolean ok = true;
        InputStream stream = null;
        if ((keep != null) && (this.images != null)) {
            for (int index = 0; index < this.images.length; index++) {
                if ((index >= keep.length) || (keep[index] == 0))
                    this.images[index] = null;
            }
        }

        // Runs the collector after the references are dropped, so their memory can be reclaimed
        // before new images are decoded.
        System.gc();
        int loadIndex = 0;
        try {
            if ((stream = getClass().getResourceAsStream("/png/png0.png")) != null) {
                DataInputStream dataStream = new DataInputStream(stream);
                // The count is a signed byte, so the image array is sized from it only on the
                // first call and is reused afterwards.
                byte count = dataStream.readByte();
                if (this.images == null)
                    this.images = new Image[count];

                int imageIndex = 0;
                // loadIndex counts the entries read from the stream; entries are skipped until it reaches imageIndex
                while (true) {
                    // When the current slot needs no loading, the pre-increment moves imageIndex
                    // on without reading the stream; the body runs only for a slot to load or once
                    // the count is passed. Example with count 3 where only slot 2 is empty:
                    // imageIndex moves 0 to 1 to 2, then entries 0 and 1 are skipped and entry 2
                    // is decoded.
                    if (((this.images[imageIndex] == null) && ((keep == null) || (keep[imageIndex] != 0)))
                            || (++imageIndex >= count)) {
                        if (imageIndex >= count) {
                            break;
                        }

                        short size = dataStream.readShort();
                        // Entries before the wanted slot are skipped by their size, so loadIndex
                        // and the stream position stay aligned.
                        if (loadIndex == imageIndex) {
                            System.out.print("preload image=" + imageIndex + " size=" + size);
                            byte[] imageBytes = new byte[size];
                            dataStream.readFully(imageBytes, 0, size);
                            this.images[imageIndex] = Image.createImage(imageBytes, 0, size);
                            System.out.println(" ok");
                        } else
                            dataStream.skip(size);
                        loadIndex++;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR: In JavaPhoneAnimation.LoadImages -> iImgIndex = " + loadIndex + " Fail");
            ok = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (ok) {
            System.out.println("JavaPhoneAnimation.LoadImages Success");
        }
        return ok;
    }

    /**
     * Reads a short section count, then one type byte per section; types 2 to 6 each read their
     * own length-prefixed data. Sections may come in any order, but the frame section must precede
     * any use of baseFrame. Returns false and logs when the stream is missing or any read throws.
     */
    public final boolean loadAnimation(String path) {
        boolean ok = false;
        InputStream stream = getClass().getResourceAsStream(path);
        try {
            DataInputStream dataStream = new DataInputStream(stream);

            short sectionCount = dataStream.readShort();

            while ((sectionCount--) > 0) {
                byte sectionType = dataStream.readByte();
                if (sectionType == 2) {
                    // Nested counts: the outer short gives the number of groups, and each group
                    // has its own short count of UTF strings.
                    this.stringTable = new String[dataStream.readShort()][];
                    for (int i = 0; i < this.stringTable.length; i++) {
                        short innerCount = dataStream.readShort();
                        this.stringTable[i] = new String[innerCount];
                        for (int j = 0; j < innerCount; j++)
                            this.stringTable[i][j] = dataStream.readUTF();
                    }
                }

                if (sectionType == 3) {
                    // The start table and the end table each carry their own length prefix and are
                    // read one after the other.
                    this.frameStart = new short[dataStream.readShort()];
                    for (int i = 0; i < this.frameStart.length; i++)
                        this.frameStart[i] = dataStream.readShort();
                    this.frameEnd = new short[dataStream.readShort()];
                    for (int j = 0; j < this.frameEnd.length; j++)
                        this.frameEnd[j] = dataStream.readShort();
                    // Double lookup: frameStart[0] is node 0's first page entry, and the start of
                    // that entry is its first frame entry.
                    this.baseFrame = this.frameStart[this.frameStart[0]];
                }

                if (sectionType == 4) {
                    this.frameDurations = new byte[dataStream.readShort()];
                    dataStream.readFully(this.frameDurations);
                }

                if (sectionType == 5) {
                    this.extraData = new byte[dataStream.readShort()];
                    dataStream.readFully(this.extraData);
                }
                if (sectionType == 6) {
                    this.layers = new short[dataStream.readShort()][];
                    for (int i = 0; i < this.layers.length; i++) {
                        short innerCount;
                        // A zero or negative inner count leaves the slot null, which drawLayer
                        // skips.
                        if ((innerCount = dataStream.readShort()) > 0) {
                            this.layers[i] = new short[innerCount];
                            for (int j = 0; j < this.layers[i].length; j++)
                                this.layers[i][j] = dataStream.readShort();
                        }
                    }
                }
            }
            ok = true;
        } catch (Exception e) {
            System.out.println("ERROR: In JavaPhoneAnimation.LoadAni -> LoadAni File FileName = " + path + " " + e.toString());
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }

        if (ok) {
            System.out.println("JavaPhoneAnimation.LoadAni " + path + " Success");
        }
        return ok;
    }

    /**
     * Returns whether the slot at index holds a decoded image; both range problems are only
     * printed.
     */
    public final boolean hasImage(int index) {
        if (this.images == null) {
            System.out.println("m_Image == null");
        }

        if ((index < 0) || (index >= this.images.length)) {
            System.out.println("iIndex out of m_Image Range(" + this.images.length + ") iIndex=" + index);
        }

        if (this.images[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Builds a 16-slot descriptor: 1 and 2 position, 3 node, 4 page, 5 starting frame offset, 6
     * page entry, 7 last drawn frame, 8 current frame entry, 9 and 10 the frame bounds, 11 ticks
     * in the frame, 12 direction, 13 total ticks, 14 loop count or -1 when stopped, 15 repeats.
     * Returns null on a bad node or on any rejected range.
     */
    public final short[] newDrawDesc(int x, int y, int node, int page, int direction, int minFrame, int maxFrame, int repeats) {
        short[] desc = new short[16];

        desc[1] = ((short) x);
        desc[2] = ((short) y);
        desc[3] = ((short) node);
        // -1 in slot 7 means no frame has been drawn yet; drawDesc overwrites it on each draw.
        desc[7] = -1;

        if ((node < 0) || (node >= this.frameEnd.length)) {
            System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc -> iNode Out of Range iNode=" + node);
            return null;
        }

        if (!initDrawDesc(desc, page, direction, minFrame, maxFrame, repeats)) {
            return null;
        }

        return desc;
    }

    /**
     * Same as newDrawDesc but with size extra slots after the 16 this class uses, and with no node
     * range check before initDrawDesc.
     */
    public final short[] newSizedDrawDesc(int x, int y, int node, int page, int direction, int minFrame, int maxFrame, int repeats, int size) {
        short[] desc = new short[16 + size];

        desc[1] = ((short) x);
        desc[2] = ((short) y);
        desc[3] = ((short) node);
        desc[7] = -1;

        if (!initDrawDesc(desc, page, direction, minFrame, maxFrame, repeats)) {
            return null;
        }
        return desc;
    }

    /**
     * Points an existing descriptor at a page of its node and resets its counters; slots 4, 6 and
     * 12 are already written when a later range check fails.
     */
    public final boolean initDrawDesc(short[] desc, int page, int direction, int minFrame, int maxFrame, int repeats) {
        short node = desc[3];
        // Pages are offsets into the node's inclusive range: with frameStart[node] 5 and
        // frameEnd[node] 7, pages 0 to 2 pass.
        if ((page < 0) || (page > this.frameEnd[node] - this.frameStart[node])) {
            System.out.println("ERROR: In JavaPhoneAnimation.ChangeDrawDescPage -> iPage Out of Range(" + (this.frameEnd[node] - this.frameStart[node]) + ") iNode=" + node + "iPage=" + page);
            return false;
        }
        desc[4] = ((short) page);
        desc[6] = ((short) (this.frameStart[node] + page));
        // 65535 keeps the direction already stored; on a fresh descriptor that is 0, which
        // isAnimationDone treats as done at once.
        if (direction != 65535)
            desc[12] = ((short) direction);
        desc[11] = 0;
        desc[13] = 0;
        desc[15] = ((short) repeats);
        // A negative bound means the page's last frame offset, so passing 0 and -1 selects the
        // whole page.
        if (minFrame < 0) {
            minFrame = this.frameEnd[desc[6]] - this.frameStart[desc[6]];
        }
        if (minFrame > this.frameEnd[desc[6]] - this.frameStart[desc[6]]) {
            System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc iMinFrame=" + minFrame + " Out of range");
            return false;
        }
        if (maxFrame < 0) {
            maxFrame = this.frameEnd[desc[6]] - this.frameStart[desc[6]];
        }
        if ((maxFrame < minFrame) || (maxFrame > this.frameEnd[desc[6]] - this.frameStart[desc[6]]))
        {
            System.out.println("ERROR: In JavaPhoneAnimation.NewDrawDesc iMaxFrame=" + maxFrame + " Out of range");
            return false;
        }
        // A forward or zero direction starts at the lower bound and a backward one at the upper
        // bound.
        if (desc[12] >= 0)
            desc[5] = ((short) minFrame);
        else
            desc[5] = ((short) maxFrame);
        // Slots 8 to 10 hold absolute frame entries, so advanceFrame can compare them without the
        // page offset.
        desc[9] = ((short) (minFrame + this.frameStart[desc[6]]));
        desc[10] = ((short) (maxFrame + this.frameStart[desc[6]]));
        desc[8] = ((short) (this.frameStart[desc[6]] + desc[5]));
        desc[14] = 0;
        return true;
    }

    public final void setClip(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * Shows a width by height window at (x, y) of the image region starting at (srcX, srcY); 20 is
     * TOP | LEFT.
     */
    private void drawImage(Graphics graphics, int x, int y, int imageIndex, int srcX, int srcY, int width, int height) {
        if (hasImage(imageIndex)) {
            if (graphics == null) {
                return;
            }
            // clipRect intersects with the clip that drawLayer has just restored, so the window
            // never extends past the player's clip.
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(this.images[imageIndex], x - srcX, y - srcY, 20);
        }
    }

    /**
     * Draws a cols by rows grid of the same image window, each cell one width or height further
     * on.
     */
    private void drawImageTiled(Graphics graphics, int x, int y, int imageIndex, int srcX, int srcY, int width, int height, int cols, int rows) {
        if (!(hasImage(imageIndex)))
            return;
        if (graphics == null)
            return;
        for (int r = 0; r < rows; r++) {
            int dx = x;
            for (int col = 0; col < cols; col++) {
                // The clip is reset for every cell because clipRect only narrows it; without the
                // reset, each cell after the first would be clipped to the previous one.
                graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                graphics.clipRect(dx, y, width, height);
                graphics.drawImage(this.images[imageIndex], dx - srcX, y - srcY, 20);
                dx += width;
            }
            y += height;
        }
    }

    /**
     * Draws str in color1 over a shadow or outline in color2. The low three bits of mode pick a
     * direction from the table, bit 3 doubles the step, and bits 4 to 7 pick the style.
     */
    public static void drawOutlinedString(Graphics graphics, String str, int x, int y, int mode, int thickness, int color1, int color2, int anchor) {
        if (graphics == null) {
            return;
        }
        if (str == null) {
            return;
        }
        int[][] directions = {
                {1, 1},
                {0, 1},
                {-1, 1},
                {-1, 0},
                {-1, -1},
                {0, -1},
                {1, -1},
                {1, 0}};

        // Example: mode 8 with thickness 2 uses direction (1, 1) doubled to 2, so the shadow
        // passes land at offsets (4, 4) and then (2, 2).
        int baseDx = directions[mode & 0x7][0];
        int baseDy = directions[mode & 0x7][1];
        int stepX = baseDx;
        int stepY = baseDy;
        if ((mode & 0x8) != 0) {
            stepX <<= 1;
            stepY <<= 1;
        }
        int ox = stepX * thickness;
        int oy = stepY * thickness;
        graphics.setColor(color2);
        // Offsets shrink from thickness steps down to one step, so the shadow is drawn from far to
        // near and never at offset zero.
        for (int remaining = thickness; remaining > 0; remaining--) {
            int shadowStyle = mode & 0xF0;
            // Style 16 adds a copy one base pixel further along x, and style 32 draws four copies
            // around the text; any other style value draws no shadow, only the main text.
            switch (shadowStyle) {
                case 0:
                    graphics.drawString(str, x + ox, y + oy, anchor);
                    break;
                case 16:
                    graphics.drawString(str, x + ox, y + oy, anchor);
                    graphics.drawString(str, x + ox + baseDx, y + oy, anchor);
                    break;
                case 32:
                    graphics.drawString(str, x - ox, y, anchor);
                    graphics.drawString(str, x, y - oy, anchor);
                    graphics.drawString(str, x + ox, y, anchor);
                    graphics.drawString(str, x, y + oy, anchor);
            }
            ox -= stepX;
            oy -= stepY;
        }
        graphics.setColor(color1);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * Draws lines start up to start + count, stopping at the end of the array, one font height
     * apart.
     */
    private void drawStringLines(Graphics graphics, String[] lines, int x, int y, int start, int count, int mode, int thickness, int color1, int color2, int anchor) {
        if (graphics == null)
            return;
        if (lines == null)
            return;
        // A zero or negative count draws from start through the last line.
        if (count <= 0)
            count = lines.length;
        int i = start + count;
        for (int j = start; (j < i) && (j < lines.length); j++) {
            drawOutlinedString(graphics, lines[j], x, y, mode, thickness, color1, color2, anchor);
            y += graphics.getFont().getHeight();
        }
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        if (graphics == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Fills horizontal bands stepHeight tall, each with the colour of the previous band plus the
     * per-channel steps.
     */
    private static void fillVerticalGradient(Graphics graphics, int x, int y, int width, int height, int r, int g, int b, int rStep, int gStep, int bStep, int stepHeight) {
        if (graphics == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        // The last band can extend past y + height; the clip keeps it inside the rectangle.
        graphics.clipRect(x, y, width, height);
        int endY = y + height;
        while (y < endY) {
            graphics.setColor(r, g, b);
            graphics.fillRect(x, y, width, stepHeight);
            r += rStep;
            g += gStep;
            b += bStep;
            y += stepHeight;
        }
    }

    /**
     * Hatches the rectangle with lines slanting down and to the right, two pixels apart.
     */
    private static void drawDiagonalLines(Graphics graphics, int x, int y, int width, int height, int color) {
        if (graphics == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        graphics.setColor(color);
        graphics.clipRect(x, y, width, height);
        int limit = x + width + height;
        // Starting height pixels to the left lets the lines that begin outside the rectangle fill
        // its lower-left corner; the clip trims them.
        int startX = x - height;
        while (startX < limit) {
            graphics.drawLine(startX, y, startX + height, y + height);
            startX += 2;
        }
    }

    /**
     * Draws one horizontal line every stepHeight pixels from the top of the clipped rectangle.
     */
    private static void drawHorizontalLines(Graphics graphics, int x, int y, int width, int height, int color, int stepHeight) {
        if (graphics == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        graphics.clipRect(x, y, width, height);
        int endY = y + height;
        int endX = x + width;
        graphics.setColor(color);
        while (y < endY) {
            graphics.drawLine(x, y, endX, y);
            y += stepHeight;
        }
    }

    /**
     * Like drawHorizontalLines, but each line's colour moves on by the per-channel steps.
     */
    private static void drawGradientLines(Graphics graphics, int x, int y, int width, int height, int r, int g, int b, int rStep, int gStep, int bStep, int stepHeight) {
        if (graphics == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        graphics.clipRect(x, y, width, height);
        int endY = y + height;
        int endX = x + width;
        while (y < endY) {
            graphics.setColor(r, g, b);
            graphics.drawLine(x, y, endX, y);
            r += rStep;
            g += gStep;
            b += bStep;
            y += stepHeight;
        }
    }

    /**
     * Draws one vertical line every stepWidth pixels from the left of the clipped rectangle.
     */
    private static void drawVerticalLines(Graphics graphics, int x, int y, int width, int height, int color, int stepWidth) {
        if (graphics == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        graphics.clipRect(x, y, width, height);
        int bottom = y + height;
        int right = x + width;
        graphics.setColor(color);
        while (x < right) {
            graphics.drawLine(x, y, x, bottom);
            x += stepWidth;
        }
    }

    /**
     * Like drawVerticalLines, but each line's colour moves on by the per-channel steps.
     */
    private static void drawVerticalGradientLines(Graphics graphics, int x, int y, int width, int height, int r, int g, int b, int rStep, int gStep, int bStep, int stepWidth) {
        if (graphics == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.DrawClipImage Graphics is null");
            return;
        }
        graphics.clipRect(x, y, width, height);
        int bottom = y + height;
        int right = x + width;
        while (x < right) {
            graphics.setColor(r, g, b);
            graphics.drawLine(x, y, x, bottom);
            r += rStep;
            g += gStep;
            b += bStep;
            x += stepWidth;
        }
    }

    /**
     * Reads slot index of a layer, following references. Slot 0 yields the low 10 bits, and the
     * top 6 bits give a sub-layer count. Example: layer[0] of 3073 returns 1 for index 0, and for
     * index 5 it looks up index 5 in layers[layer[3]]. Returns 0 on a null layer or an index past
     * the end.
     */
    public final short getLayerValue(short[] layer, int index) {
        if (layer == null) {
            System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData Layer is null");
            return 0;
        }
        // 1024 marks a reference to another layer
        if (layer[0] == 1024) {
            return getLayerValue(this.layers[layer[1]], index);
        }
        if (index == 0) {
            return ((short) (layer[0] & 0x3FF));
        }
        int subLayerCount = (layer[0] & 0xFC00) >> 10;
        if ((subLayerCount != 0) && (index >= subLayerCount)) {
            return getLayerValue(this.layers[layer[subLayerCount]], index);
        }
        if (layer.length <= index) {
            System.out.println("ERROR: In JavaPhoneAnimation.GetLayerData iIndex out of range, iIndex = " + index);
            for (int i = 0; i < layer.length; i++) {
                System.out.println("\tLayer[" + i + "] = " + layer[i]);
            }
            return 0;
        }
        return layer[index];
    }

    /**
     * Draws one layer record at the descriptor position plus the layer's own offsets. References
     * are followed first, and the clip is restored before anything is drawn.
     */
    private void drawLayer(Graphics graphics, short[] desc, int x, int y, short[] layer) {
        if (layer == null) {
            return;
        }
        if (layer[0] == 1024) {
            drawLayer(graphics, desc, x, y, this.layers[layer[1]]);
            return;
        }
        if (graphics != null) {
            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        }

        if (layer[0] == 1) {
            short imageIndex = layer[1];
            drawImage(graphics, x + layer[2], y + layer[3], imageIndex, layer[4], layer[5], layer[6], layer[7]);
            return;
        }
        if (layer[0] == 2) {
            short tileImageIndex = layer[1];
            drawImageTiled(graphics, x + layer[2], y + layer[3], tileImageIndex, layer[4], layer[5], layer[6], layer[7], layer[8], layer[9]);
            return;
        }
        if (layer[0] == 4) {
            short stringIndex = layer[1];
            short stringX = layer[2];
            short stringY = layer[3];
            short lineStart = layer[4];
            short lineCount = layer[5];
            short outlineMode = layer[6];
            short outlineThickness = layer[7];
            short textColorHigh = layer[8];
            short shadowColorHigh = layer[9];
            short colorLowBytes = layer[10];
            // Colours are split: the high short gives the upper 16 bits, and colorLowBytes
            // supplies the text's low byte in its low byte and the shadow's low byte in its high
            // byte. Example: high 0x1234 with low bytes 0x5678 gives text colour 0x123478.
            int textColor = (textColorHigh << 8) + (colorLowBytes & 0xFF);
            int shadowColor = (shadowColorHigh << 8) + ((colorLowBytes & 0xFF00) >> 8);
            // A string index past the table, or a missing table, draws nothing.
            if ((this.stringTable != null) && (stringIndex < this.stringTable.length)) {
                drawStringLines(graphics, this.stringTable[stringIndex], x + stringX, y + stringY, lineStart, lineCount, outlineMode, outlineThickness, textColor, shadowColor, 20);
            }
            return;
        }
        if (layer[0] == 5) {
            short offsetX = layer[2];
            short offsetY = layer[3];
            short width = layer[4];
            short height = layer[5];
            short outlineMode = layer[6];
            short outlineThickness = layer[7];
            short textColorHigh = layer[8];
            short shadowColorHigh = layer[9];
            short colorLowBytes = layer[10];
            int textColor = (textColorHigh << 8) + (colorLowBytes & 0xFF);
            int shadowColor = (shadowColorHigh << 8) + ((colorLowBytes & 0xFF00) >> 8);
            short kind = layer[11];
            // Text of type 5 is handed to the renderer together with the graphics, even when the
            // graphics is null.
            this.renderer.drawText(graphics, x, y, offsetX, offsetY, width, height, outlineMode, outlineThickness, textColor, shadowColor, kind);
            return;
        }
        if (layer[0] == 16) {
            short offsetX = layer[1];
            short offsetY = layer[2];
            // layer[3] packs the kind in its low byte and the index in its high byte.
            int kind = layer[3] & 0xFF;
            int index = (layer[3] >> 8) & 0xFF;
            this.renderer.drawSpecial(graphics, desc, x, y, offsetX, offsetY, kind, index);
            return;
        }
        if (layer[0] == 17) {
            short offsetX = layer[1];
            short offsetY = layer[2];
            short width = layer[3];
            short height = layer[4];
            // As with type 16, slot 5 packs the kind in its low byte and the value in its high
            // byte.
            int kind = layer[5] & 0xFF;
            int value = (layer[5] >> 8) & 0xFF;
            this.renderer.drawGauge(graphics, x, y, offsetX, offsetY, width, height, kind, value);
            return;
        }
        // Types 18 and 19 draw nothing, and so does any type that matches no branch.
        if (layer[0] == 18) {
            return;
        }
        if (layer[0] == 19) {
            return;
        }

        // The shape types need a graphics; for these, each colour is the high short shifted by 8
        // plus the next slot.
        if (graphics != null) {
            if (layer[0] == 6) {
                fillRect(graphics, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6]);
            } else if (layer[0] == 7) {
                // Gradient channels pack the start value in the low byte and a signed step in the
                // high byte; for example, 0xFF80 starts the channel at 128 and lowers it by 1 per
                // band.
                fillVerticalGradient(graphics, x + layer[1], y + layer[2], layer[3], layer[4], layer[5] & 0xFF, layer[6] & 0xFF, layer[7] & 0xFF, (byte) (layer[5] >> 8 & 0xFF), (byte) (layer[6] >> 8 & 0xFF), (byte) (layer[7] >> 8 & 0xFF), layer[8]);
            } else if (layer[0] == 9) {
                drawDiagonalLines(graphics, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6]);
            }
            else if (layer[0] == 10) {
                drawHorizontalLines(graphics, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6], layer[7]);
            }
            else if (layer[0] == 11) {
                drawGradientLines(graphics, x + layer[1], y + layer[2], layer[3], layer[4], layer[5] & 0xFF, layer[6] & 0xFF, layer[7] & 0xFF, (byte) (layer[5] >> 8 & 0xFF), (byte) (layer[6] >> 8 & 0xFF), (byte) (layer[7] >> 8 & 0xFF), layer[8]);
            }
            else if (layer[0] == 12) {
                drawVerticalLines(graphics, x + layer[1], y + layer[2], layer[3], layer[4], (layer[5] << 8) + layer[6], layer[7]);
            }
            else if (layer[0] == 13) {
                drawVerticalGradientLines(graphics, x + layer[1], y + layer[2], layer[3], layer[4], layer[5] & 0xFF, layer[6] & 0xFF, layer[7] & 0xFF, (byte) (layer[5] >> 8 & 0xFF), (byte) (layer[6] >> 8 & 0xFF), (byte) (layer[7] >> 8 & 0xFF), layer[8]);
            }
        }
    }

    /**
     * Draws the layers frameStart[node] through frameEnd[node] in order, so later layers land on
     * top; here node is a frame entry.
     */
    private void drawNodeFrames(Graphics graphics, short[] desc, int x, int y, int node) {
        int frame = this.frameStart[node];
        while (frame <= this.frameEnd[node]) {
            drawLayer(graphics, desc, x, y, this.layers[frame]);
            frame++;
        }
    }

    /**
     * Draws the descriptor's current frame at its stored position, then advances it once.
     */
    public final void drawDesc(Graphics graphics, short[] desc) {
        drawNodeFrames(graphics, desc, desc[1], desc[2], desc[8]);
        // The frame is recorded before advancing, so slot 7 keeps the frame that was actually
        // shown.
        desc[7] = desc[8];
        advanceFrame(desc);
    }

    /**
     * Same as drawDesc, with the offset added to the stored position for this draw only.
     */
    public final void drawDescAt(Graphics graphics, short[] desc, int offsetX, int offsetY) {
        drawNodeFrames(graphics, desc, desc[1] + offsetX, desc[2] + offsetY, desc[8]);
        desc[7] = desc[8];
        advanceFrame(desc);
    }

    // desc[12] holds the direction: bit 0 stops at the end, bit 1 loops, otherwise the animation bounces
    private boolean advanceFrame(short[] desc) {
        if (paused) {
            return false;
        }
        // The total tick count saturates at 32767 rather than wrapping to negative.
        if (desc[13] < 32767) {
            ++desc[13];
        }
        // A negative loop count marks a stopped animation; the total ticks still counted above.
        if (desc[14] < 0) {
            return false;
        }
        ++desc[11];
        // Example: a duration of 3 lets the frame move on every third call.
        if (this.frameDurations[(desc[8] - this.baseFrame)] <= desc[11]) {
            desc[11] = 0;
            // A positive direction steps forward; zero and negative directions fall to the other
            // branch.
            if (desc[12] > 0) {
                ++desc[8];
                if (desc[8] > desc[10]) {
                    if ((desc[12] & 0x1) != 0) {
                        // Stop-at-end holds the last frame and sets the loop count to -1, which
                        // isAnimationDone reads.
                        desc[8] = desc[10];
                        desc[14] = -1;
                        return false;
                    }
                    // Wrapping adds 2 to the loop count, so each wrap counts as one full repeat
                    // once halved.
                    if ((desc[12] & 0x2) != 0) {
                        desc[8] = desc[9];
                        if (desc[14] < 32767) {
                            desc[14] += 2;
                        }
                    } else {
                        // Bouncing negates the direction, so its flag bits are unchanged; for
                        // example, 4 becomes -4, and both have bits 0 and 1 clear. With bounds 2
                        // to 4, the frames run 2, 3, 4, 3, and so on, and each turn adds 1.
                        desc[12] = ((short) -desc[12]);
                        desc[8] = ((short) (desc[10] - 1));
                        if (desc[8] < desc[9]) {
                            desc[8] = desc[9];
                        }
                        if (desc[14] < 32767) {
                            desc[14] += 1;
                        }
                    }
                }
            } else {
                // Only direction 0 reaches this test, and it stops after the first frame's
                // duration.
                if (desc[12] >= 0) {
                    desc[14] = -1;
                    return false;
                }
                --desc[8];
                if (desc[8] < desc[9]) {
                    if ((desc[12] & 0x1) != 0) {
                        desc[8] = desc[9];
                        desc[14] = -1;
                        return false;
                    }
                    if ((desc[12] & 0x2) != 0) {
                        desc[8] = desc[10];
                        if (desc[14] < 32767) {
                            desc[14] += 2;
                        }
                    } else {
                        // The backward turn mirrors the forward one, clamped so a one-frame range
                        // stays on its only frame.
                        desc[12] = ((short) -desc[12]);
                        desc[8] = ((short) (desc[9] + 1));
                        if (desc[8] > desc[10]) {
                            desc[8] = desc[10];
                        }
                        if (desc[14] < 32767) {
                            desc[14] += 1;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds a layer by walking node, then page, then frame offset, then layer offset through the
     * three-level range table, following one reference.
     */
    public final short[] getLayerData(int node, int page, int offset, int layerOffset) {
        int frameIndex = this.frameStart[this.frameStart[this.frameStart[node] + page] + offset] + layerOffset;
        short[] layer;
        if ((layer = this.layers[frameIndex])[0] == 1024) {
            layer = this.layers[layer[1]];
        }
        return layer;
    }

    /**
     * Stop-at-end is done once stopped; loop and bounce are done when half the loop count reaches
     * the repeats, and never when repeats is 0. Example: 3 repeats of a bounce finish after 6
     * turns.
     */
    public static boolean isAnimationDone(short[] desc) {
        if (desc[12] == 0) {
            return true;
        }
        if ((desc[12] & 0x1) != 0) {
            if (desc[14] < 0) {
                return true;
            }
        } else if (desc[15] > 0) {
            if (desc[14] >> 1 >= desc[15]) {
                return true;
            }
        }
        return false;
    }
}

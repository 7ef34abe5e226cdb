/*
 * Draws a scrolling view of a layered tile map read from a binary resource. load reads one level's
 * layers, cuts the base layer's sheet into per-tile images taken from the AnimationPlayer's
 * images, and paints an off-screen buffer slightly larger than the view; paint, scroll and
 * paintBuffer all use that buffer, so load must succeed first. The buffer is a ring: scroll moves
 * pixelPos and, through scrollTiles, advances tileCursor and position and repaints only the row or
 * column that comes in, while paint draws the buffer four times so the wrapped parts line up.
 * tileSize, columns and both tables are static and so shared by every instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

    /**
     * Only stores its arguments; no level or buffer exists until load succeeds. Because columns is
     * static, each construction replaces the per-layer sheet column counts for every TileMap.
     */
    public TileMap(AnimationPlayer ap, int col, int row, int originX, int originY, int viewWidth, int viewHeight, int counts[], 
            int layerColumns[], int extra)
    {
        loaded = false;
        headerRead = false;
        loader = ap;
        position[0] = col;
        position[1] = row;
        origin[0] = originX;
        origin[1] = originY;
        viewSize[0] = viewWidth;
        viewSize[1] = viewHeight;
        tileCounts = counts;
        columns = layerColumns;
        extraLayers = extra;
    }

    /**
     * Precomputes, for layer 0 and each layer flagged 1, the pixel origin of every tile in that
     * layer's sheet, laid out row by row with columns[layer] tiles per row. Other layers keep a
     * null entry, which paintTile never reads because it only draws flag-1 layers. Any exception
     * is printed and reported as false.
     */
    private boolean buildTileCoords()
    {
        try
        {
            tileCoords = new int[layerCount][][];
            tileCoords[0] = new int[tileCounts[0]][2];
            for(int i = 0; i < tileCounts[0]; i++)
            {
                tileCoords[0][i][0] = tileSize[0] * (i % columns[0]);
                tileCoords[0][i][1] = tileSize[1] * (i / columns[0]);
            }

            for(int layer = 1; layer < layerCount; layer++)
            {
                if(layerFlags[layer] != 1)
                    continue;
                loader.hasImage(layerImageIds[layer]);
                tileCoords[layer] = new int[tileCounts[layer]][2];
                for(int tile = 0; tile < tileCounts[layer]; tile++)
                {
                    tileCoords[layer][tile][0] = tileSize[0] * (tile % columns[layer]);
                    tileCoords[layer][tile][1] = tileSize[1] * (tile / columns[layer]);
                }

            }

            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Copies each of the first tileCounts[0] tiles of the base sheet into its own image by drawing
     * the sheet shifted by minus the tile's origin; with 8 columns and 16x16 tiles, index 10 comes
     * from (32, 16). Anchor 20 is Graphics.TOP|LEFT.
     */
    private boolean loadTileImages()
    {
        try
        {
            loader.hasImage(layerImageIds[0]);
            tileImages = new Image[tileCounts[0]];
            for(int i = 0; i < tileCounts[0]; i++)
            {
                int srcY = (i / columns[0]) * tileSize[1];
                int srcX = (i % columns[0]) * tileSize[0];
                tileImages[i] = Image.createImage(tileSize[0], tileSize[1]);
                tileImages[i].getGraphics().drawImage(loader.images[layerImageIds[0]], -srcX, -srcY, 20);
            }

            return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Scroll state is cleared before set-up; the && stops at the first failing step, so
     * coordinates are not built when the images could not be made.
     */
    private boolean initTiles()
    {
        scrollState[1] = 0;
        scrollState[0] = 0;
        return loadTileImages() && buildTileCoords();
    }

    public final void releaseBuffer()
    {
        buffer = null;
    }

    /**
     * Repaints the whole buffer from position with the ring cursor back at slot 0; on an axis
     * still in state 0 the spare last column or row is left out, as rebuildBuffer does.
     */
    public final void paintBuffer()
    {
        tileCursor[0] = 0;
        tileCursor[1] = 0;
        paintTiles(buffer.getGraphics(), 0, 0, position[0], position[1], scrollState[0] == 0 ? visibleTiles[0] - 1 : visibleTiles[0], scrollState[1] == 0 ? visibleTiles[1] - 1 : visibleTiles[1]);
    }

    /**
     * A buffer is built only when both reading and tile set-up succeed.
     */
    public final boolean load(String path, int level)
    {
        boolean ok = loadLevel(path, level) && initTiles();
        if(ok)
            rebuildBuffer();
        return ok;
    }

    /**
     * Paints cols by rows map cells starting at map cell (col, row), placed left to right and top
     * to bottom from pixel (x, y); a zero count paints nothing.
     */
    private void paintTiles(Graphics g, int x, int y, int col, int row, int cols, int rows)
    {
        if(cols == 0 || rows == 0)
            return;
        for(int dy = 0; dy < rows; dy++)
        {
            for(int dx = 0; dx < cols; dx++)
                paintTile(g, col + dx, row + dy, x + tileSize[0] * dx, y + tileSize[1] * dy);

        }

    }

    /**
     * A cell value v selects tile index v-1, so 0 is empty, and -127 from getTile means outside
     * the map or a hidden layer; neither is drawn. Cells whose upper layers are all 0 take the
     * short path that draws only the base tile.
     */
    private void paintTile(Graphics g, int col, int row, int x, int y)
    {
        boolean baseOnly = true;
        // A -127 in an upper layer also clears baseOnly, sending the cell down the full path,
        // where that layer is then skipped.
        for(int layer = 1; layer < layerCount; layer++)
            baseOnly &= getTile(layer, col, row) == 0;
    
        // The clip is this cell's, not one left by an earlier cell; it stays set after return.
        g.setClip(x, y, tileSize[0], tileSize[1]);
        if(baseOnly)
        {
            if(getTile(0, col, row) == 0 || getTile(0, col, row) == -127 || layerFlags[0] != 1)
                return;
            g.drawImage(tileImages[getTile(0, col, row) - 1], x, y, 20);
            return;
        }
        // The base layer uses its pre-cut images; upper layers are drawn from the full sheet
        // through the clip.
        if(getTile(0, col, row) != 0 && getTile(0, col, row) != -127 && layerFlags[0] == 1)
            g.drawImage(tileImages[getTile(0, col, row) - 1], x, y, 20);
        for(int layer = 1; layer < layerCount; layer++)
            if(getTile(layer, col, row) != 0 && getTile(layer, col, row) != -127 && layerFlags[layer] == 1)
            {
                g.drawImage(loader.images[layerImageIds[layer]], x - tileCoords[layer][getTile(layer, col, row) - 1][0], y - tileCoords[layer][getTile(layer, col, row) - 1][1], 20);
            }

    }

    /**
     * Jumps to a new top-left cell, dropping any sub-tile scroll, and reallocates and repaints the
     * whole buffer, recomputing pixelPos from the new cell.
     */
    public final void setPosition(int col, int row)
    {
        position[0] = col;
        position[1] = row;
        scrollState[0] = 0;
        scrollState[1] = 0;
        rebuildBuffer();
    }

    /**
     * Gives the buffer the view's whole-tile count plus one spare, or plus two when the view does
     * not end on a tile boundary: a 176-pixel view with 16-pixel tiles gets 11+1 = 12 tiles, a
     * 180-pixel view 11+2 = 13.
     */
    private void rebuildBuffer()
    {
        visibleTiles[0] = viewSize[0] / tileSize[0];
        visibleTiles[1] = viewSize[1] / tileSize[1];
        if(tileSize[0] * visibleTiles[0] < viewSize[0])
            visibleTiles[0] += 2;
        else
        	visibleTiles[0]++;
        if(tileSize[1] * visibleTiles[1] < viewSize[1])
            visibleTiles[1] += 2;
        else
            visibleTiles[1]++;
        tileCursor[1] = 0;
        tileCursor[0] = 0;
        scrollOffset[0] = 0;
        scrollOffset[1] = 0;
        pixelPos[0] = position[0] * tileSize[0];
        pixelPos[1] = position[1] * tileSize[1];
        buffer = Image.createImage(visibleTiles[0] * tileSize[0], visibleTiles[1] * tileSize[1]);
        // Only visibleTiles-1 columns and rows are painted here; scrollTiles fills the last one
        // when the first forward scroll on that axis moves its state from 0 to 2.
        paintTiles(buffer.getGraphics(), 0, 0, position[0], position[1], visibleTiles[0] - 1, visibleTiles[1] - 1);
    }

    // dir: 0 up, 1 down, 2 left, 3 right; repaints the buffer row or column that scrolled in
    private void scrollTiles(Graphics g, int amount, int dir)
    {
        // scrollOffset is the sub-tile shift kept in step with pixelPos. A boundary counts as
        // crossed when the offset leaves its band for the direction: moving right with 16-pixel
        // tiles from 0 in steps of 4, the offset reaches 20, past 16, so position and tileCursor
        // advance by one and the offset drops back to 4. Turning back crosses at once, since the
        // offset goes negative while the state is not 1.
        boolean redraw = false;
        int axis = dir != 0 && dir != 1 ? 0 : 1;
        int sign = dir != 0 && dir != 2 ? 1 : -1;
        scrollOffset[axis] += sign * amount;
        boolean crossed;
        if(dir == 0 || dir == 2)
        	crossed = scrollOffset[axis] < 0 && scrollState[axis] != 1 || scrollOffset[axis] < -tileSize[axis];
        else
        	crossed = scrollOffset[axis] >= 0 && scrollState[axis] == 1 || scrollOffset[axis] > tileSize[axis];
        if(crossed)
        {
            scrollState[axis] = dir != 0 && dir != 2 ? 2 : 1;
            redraw = true;
            tileCursor[axis] += sign;
            position[axis] += sign;
            // tileCursor is the buffer slot holding map cell position, so it moves with position
            // and wraps around the ring; going backward from 0 it becomes visibleTiles-1.
            if(tileCursor[axis] < 0)
                tileCursor[axis] = visibleTiles[axis] - 1;
            else
            if(tileCursor[axis] == visibleTiles[axis])
                tileCursor[axis] = 0;
            // A step that only changed the offset's sign keeps its value; one that ran past a
            // whole tile is brought back by one tile.
            if(scrollOffset[axis] < -tileSize[axis])
                scrollOffset[axis] += tileSize[axis];
            else
            if(scrollOffset[axis] > tileSize[axis])
                scrollOffset[axis] -= tileSize[axis];
        }
        // The first forward move on a fresh axis needs the spare last column or row, which was not
        // painted when the buffer was built.
        if((dir == 1 || dir == 3) && scrollOffset[axis] > 0 && scrollState[axis] == 0)
        {
            scrollState[axis] = 2;
            redraw = true;
        }
        // The refreshed strip is the slot just behind the cursor for forward moves and the cursor
        // slot for backward ones. Because the ring also wraps along the other axis, the strip is
        // painted in two runs split at that axis's tileCursor; a run of zero cells paints nothing.
        if(redraw)
        {
            int shift = dir != 1 && dir != 3 ? 0 : -1;
            int slot = tileCursor[axis] + shift;
            if(slot < 0)
                slot = visibleTiles[axis] - 1;
            
            int x1 = dir < 2 ? 0 : slot * tileSize[0];
            int y1 = dir >= 2 ? 0 : slot * tileSize[1];
            int col1 = dir < 2 ? position[0] + visibleTiles[0] - tileCursor[0] : position[0] + (dir < 3 ? 0 : visibleTiles[0] - 1);
            int row1 = dir < 2 ? position[1] + (dir < 1 ? 0 : visibleTiles[1] - 1) : position[1] + visibleTiles[1] - tileCursor[1];
            int cols1 = dir < 2 ? tileCursor[0] : 1;
            int rows1 = dir < 2 ? 1 : tileCursor[1];
            int x2 = dir < 2 ? tileCursor[0] * tileSize[0] : slot * tileSize[0];
            int y2 = dir < 2 ? slot * tileSize[1] : tileCursor[1] * tileSize[1];
            int col2 = dir >= 3 ? position[0] + visibleTiles[0] - 1 : position[0];
            int row2 = dir < 1 ? position[1] : dir < 2 ? position[1] + visibleTiles[1] - 1 : position[1];
            int cols2 = dir < 2 ? visibleTiles[0] - tileCursor[0] : 1;
            int rows2 = dir >= 2 ? visibleTiles[1] - tileCursor[1] : 1;
            paintTiles(g, x1, y1, col1, row1, cols1, rows1);
            paintTiles(g, x2, y2, col2, row2, cols2, rows2);
        }
    }

    // The buffer wraps around at tileCursor, so it is drawn in four parts
    public final void paint(Graphics g, int x, int y)
    {
        // Slot k of the buffer holds map cell position + ((k - tileCursor) mod visibleTiles), so
        // slot tileCursor is placed at the view corner shifted by scrollOffset. A negative offset
        // is measured from one tile further back: an offset of -4 with 16-pixel tiles puts slot
        // tileCursor 12 pixels left of x. The clip limits the four draws to the view.
        g.setClip(x, y, viewSize[0], viewSize[1]);
        int wrapX = scrollOffset[0] >= 0 ? 0 : 1;
        int wrapY = scrollOffset[1] >= 0 ? 0 : 1;
        g.drawImage(buffer, x - (tileCursor[0] + wrapX) * tileSize[0] - scrollOffset[0], y - (tileCursor[1] + wrapY) * tileSize[1] - scrollOffset[1], 20);
        g.drawImage(buffer, x + (visibleTiles[0] - tileCursor[0] - wrapX) * tileSize[0] - scrollOffset[0], y - (tileCursor[1] + wrapY) * tileSize[1] - scrollOffset[1], 20);
        g.drawImage(buffer, x - (tileCursor[0] + wrapX) * tileSize[0] - scrollOffset[0], y + (visibleTiles[1] - tileCursor[1] - wrapY) * tileSize[1] - scrollOffset[1], 20);
        g.drawImage(buffer, x + (visibleTiles[0] - tileCursor[0] - wrapX) * tileSize[0] - scrollOffset[0], y + (visibleTiles[1] - tileCursor[1] - wrapY) * tileSize[1] - scrollOffset[1], 20);
    }

    // dir: 0 up, 1 down, 2 left, 3 right; returns the pixels actually scrolled
    public final int scroll(int amount, int dir)
    {
        // A full step is taken only when it stays strictly inside the map; otherwise it is cut to
        // the distance left. With a 320-pixel map, a 176-pixel view, pixelPos 140 and 8 to the
        // right, 316 < 312 fails and 316 is not 320, so it moves 4 and pixelPos becomes 144.
        int axis = dir == 0 || dir == 1 ? 1 : 0;
        int sign = dir == 0 || dir == 2 ? -1 : 1;
        boolean canMove;
        boolean atEdge;
        if(dir == 1 || dir == 3)
        {
        	canMove = pixelPos[axis] + viewSize[axis] < mapPixelSize[axis] - amount;
        	atEdge = pixelPos[axis] + viewSize[axis] == mapPixelSize[axis];
        }
        else
        {
        	canMove = pixelPos[axis] > amount;
        	atEdge = pixelPos[axis] == 0;
        }
        // scrollTiles paints the incoming strip into the buffer, not the screen; paint shows it
        // later.
        Graphics g = buffer.getGraphics();
        if(canMove)
        {
            scrollTiles(g, amount, dir);
            pixelPos[axis] += sign * amount;
            return amount;
        }
        if(atEdge)
        {
            return 0;
        }
        else if(sign == 1)
        {
            int moved = mapPixelSize[axis] - pixelPos[axis] - viewSize[axis];
            scrollTiles(g, moved, dir);
            pixelPos[axis] = mapPixelSize[axis] - viewSize[axis];
            return moved;
        } else if(sign == -1)
        {
            // Backward moves that would pass 0 stop there: pixelPos 5 and amount 8 moves 5.
            scrollTiles(g, pixelPos[axis], dir);
            int moved = pixelPos[axis];
            pixelPos[axis] = 0;
            return moved;
        } else
        {
            return 0;
        }
    }

    /**
     * Reads a byte row count, then for each row a byte length followed by that many big-endian
     * shorts.
     */
    private static short[][] readShortTable(DataInputStream in)
        throws Exception
    {
        short table[][] = new short[in.readByte()][];
        for(short row = 0; row < table.length; row++)
        {
            byte length = in.readByte();
            table[row] = new short[length];
            for(int i = 0; i < length; i++)
                table[row][i] = in.readShort();

        }
        return table;
    }

    // Returns -127 for cells outside the map or in a layer that is not shown
    public final byte getTile(int layer, int col, int row)
    {
        // Layers flagged 0 still return their data here, although paintTile draws only flag-1
        // layers.
        return layer >= layerCount || col >= mapWidth || row >= mapHeight || col <= -1 || row <= -1 || layerFlags[layer] != 0 && layerFlags[layer] != 1 ? -127 : tiles[layer][row][col];
    }

    /**
     * Writes straight into the layer data without any of getTile's range or flag checks.
     */
    public final void setTile(int layer, int col, int row, byte value)
    {
        tiles[layer][row][col] = value;
    }

    /**
     * Layout as read: an int header size; the animation table, read on this instance's first load
     * and skipped by that size afterwards; a level-count byte; the tile width and height; an int
     * table walked up to this level's entry; then the level: layer count, map size, per layer a
     * flag, image id, size and cells; then the collision table and one more table that is read and
     * discarded.
     */
    private boolean loadLevel(String path, int level)
    {
        loaded = false;
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);
        try
        {
            int headerSize = stream.readInt();
            if(!headerRead)
            {
                animationTable = readShortTable(stream);
                headerRead = true;
            } else
            {
                stream.skip(headerSize);
            }
            levelCount = stream.readByte();
            // A level number at or past the count leaves loaded false without reading any level
            // data.
            if(level < levelCount)
            {
                tileSize[0] = stream.readShort();
                tileSize[1] = stream.readShort();
                // Reads level+1 ints and skips by the last, so level 2 reads three and skips by
                // the third.
                int skipBytes = 0;
                do
                    skipBytes = stream.readInt();
                while(--level >= 0);
                if(skipBytes > 0)
                    stream.skip(skipBytes);
                layerCount = stream.readByte();
                mapWidth = stream.readShort();
                mapHeight = stream.readShort();
                mapPixelSize[0] = mapWidth * tileSize[0];
                mapPixelSize[1] = mapHeight * tileSize[1];
                // The slots for extraLayers beyond the file's layers are left null here.
                tiles = new byte[layerCount + extraLayers][][];
                layerFlags = new byte[layerCount];
                layerImageIds = new int[layerCount];
                for(int layer = 0; layer < layerCount; layer++)
                {
                    layerFlags[layer] = stream.readByte();
                    layerImageIds[layer] = stream.readByte();
                    short width = stream.readShort();
                    short height = stream.readShort();
                    tiles[layer] = new byte[height][];
                    for(int y = 0; y < height; y++)
                    {
                        tiles[layer][y] = new byte[width];
                        for(int x = 0; x < width; x++)
                            tiles[layer][y][x] = stream.readByte();

                    }

                }
                collisionTable = readShortTable(stream);
                readShortTable(stream);
                loaded = true;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            // Closing runs after success and failure alike; a failure to close is only printed.
            try
            {
                stream.close();
            }
            catch(Exception closeError)
            {
                closeError.printStackTrace();
            }
        }
        return loaded;
    }

    private int tileCounts[];
    public int mapWidth;
    public int mapHeight;
    private byte tiles[][][];
    private byte layerFlags[];
    private int layerImageIds[];
    public int layerCount;
    public int viewSize[] = new int[2];
    public int mapPixelSize[] = new int[2];
    private Image buffer;
    /**
     * Static, so every TileMap shares one tile size, which each level load overwrites.
     */
    public static int tileSize[] = new int[2];
    public int extraLayers;
    public int levelCount;
    /**
     * Static, yet filled on each instance's first load, because headerRead is per instance.
     */
    public static short animationTable[][];
    public static short collisionTable[][];
    public int origin[] = new int[2];
    public int visibleTiles[] = new int[2];
    /**
     * Per axis, the buffer slot that holds map cell position.
     */
    private int tileCursor[] = new int[2];
    public int position[] = new int[2];
    /**
     * Pixel position of the view's top-left corner in the map; scroll stops it at 0 and at
     * mapPixelSize - viewSize.
     */
    public int pixelPos[] = new int[2];
    private int scrollOffset[] = new int[2];
    /**
     * Per axis: 0 before any boundary crossing, 1 after a backward crossing, 2 after a forward
     * one.
     */
    private int scrollState[] = new int[2];
    private int tileCoords[][][];
    private static int columns[];
    private Image tileImages[];
    private boolean loaded;
    boolean headerRead;
    private AnimationPlayer loader;
}

/*
 * Loads a tile map from a binary resource and draws it cell by cell. readMap fills in the map
 * size, a table of image files, a table of frames that cut rectangles from those images, a grid of
 * frame ids for each layer, and optional groups and cells that carry named, typed properties.
 * paintLayers draws every layer except the last, and paintOverlay draws the last one. Both go
 * through drawTile, which finds a frame by id, finds its image, loads the image on first use and
 * turns it gray when GameScreen.fadeMode is 2. getTile reads a per-tile byte from the static
 * imageNames and tileIndexes tables, which must be set from outside before it can return anything
 * other than 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

    /**
     * Parallel tables: imageNames[j] names an image, and tileIndexes[j] holds one byte per tile
     * cell of that image in row-major order.
     */
    static String[] imageNames = null;
    static byte[][] tileIndexes = null;

    public int        width;
    public int        height;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public int        cols;
    public int        rows;
    /**
     * Image slots read from the file; each bitmap is loaded lazily and may be dropped again by
     * unloadImages.
     */
    private ImageSlot[] images;
    /**
     * Frame table: each frame is a rectangle inside one image, with flip flags, and is looked up
     * by id.
     */
    private FrameInfo[] sprites;
    /**
     * Cell entries grouped in rows that can differ in length, each entry with a size, a frame
     * count and optional properties.
     */
    public  SpriteData[][]      cells;
    public FrameGroup[] groups;
    /**
     * Scratch buffer for the gray conversion, released right after each use.
     */
    private int[] pixels;
    private ImageSlot currentImage = null;
    private int gray;
    /**
     * Frame ids indexed as [layer][column][row], where 0 marks an empty cell.
     */
    public short[][][] tiles;
    
//==========================getTile========================================
    final int getTile(int tileId)
    {
        // Id 0 is an empty cell and maps to 0, as do a missing name table and an image that
        // matches no name.
        if (tileId == 0)
        {
            return 0;
        }
        int i, j;
        FrameInfo spriteInfo;
        ImageSlot slot;
        
        if (imageNames == null)
        {
            return 0;
        }
        spriteInfo = findSprite(tileId);
        
        slot = findImage(spriteInfo.imageId);
        j = -1;
        // An entry matches when either name contains the other, and the first match wins; a slot
        // named /maps/grass.png matches an entry named grass.
        for (i = 0; i < imageNames.length; i++)
        {
            if (slot.name.indexOf(imageNames[i]) != -1
                    || imageNames[i].indexOf(slot.name) != -1)
            {

                j = i;
                break;
            }
        }
        if (j == -1)
        {
            return 0;
        }
        
        byte[] indexes = tileIndexes[j];
        // The image must be loaded here because its width sets how many tiles each row holds.
        if (slot.image == null)
        {
            slot.image = GameUtil.loadImageIfNull(slot.image, slot.name);
            if (GameScreen.fadeMode == 2)
            {
                pixels = new int[slot.image.getWidth() * slot.image.getHeight()];
                slot.image.getRGB(pixels, 0, slot.image.getWidth(), 0, 0, slot.image.getWidth(), slot.image.getHeight());
                int alpha;
                for (int n = 0; n < pixels.length; n++)
                {
                    alpha = pixels[n] >>> 24;
                    // Luma with weights of 30, 59 and 11 percent, each term rounded down
                    // separately; pure white gives 76 + 150 + 28 = 254.
                    this.gray = 30 * (pixels[n] >>> 16 & 0xff) / 100 + 59 * (pixels[n] >>> 8 & 0xff) / 100 + 11 * (pixels[n] & 0xff) / 100;
                    // Keeps the original alpha and writes the gray level into all three colour
                    // channels.
                    pixels[n] = (alpha & 0xff) << 24 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                }
                // processAlpha is true, so transparent pixels stay transparent after conversion.
                slot.image = Image.createRGBImage(pixels, slot.image.getWidth(), slot.image.getHeight(), true);
                pixels = null;
                System.gc();
            }
        }
        
        int mapCols = slot.image.getWidth() / tileWidth;
        int srcCol = spriteInfo.srcX / tileWidth;
        int srcRow = spriteInfo.srcY / tileHeight;
        // Row-major cell number of the frame within its image; an image 128 wide with 16 pixel
        // tiles has 8 columns, so a frame at x 48, y 32 is column 3, row 2, index 19.
        return indexes[srcRow * mapCols + srcCol];
    }
    final void unloadImages()
    {
        // Drops only the bitmaps and keeps the slots, so drawTile or getTile loads each one again
        // when it is next needed, turning it gray again if fadeMode is 2.
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
            {
                images[i].image = null;
            }
        }
    }
    //=================unload==================================
    final void unload()
    {
        // Frees the bitmaps and every table; load has to run again before the map is drawn.
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
            {
                images[i].image = null;
            }
            images = null;
        }

        sprites = null;
        tiles = null;
        groups = null;
        cells = null;
    }

    //===============findImage=========================================
    final ImageSlot findImage(int id)
    {

        // Linear search that returns the first slot with the id, or null.
        for (int i = 0; i < images.length; i++)
        {
            if (images[i].id == id)
            {
                return images[i];
            }
        }
        return null;
    }

    //============findSprite============================
    final FrameInfo findSprite(int id)
    {

        // Linear search over the frame table that returns the first match, or null.
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i].id == id)
            {
                return sprites[i];
            }
        }
        return null;
    }

    // Render overlay layer (top layer only)
    public final void paintOverlay(Graphics g, int x, int y, int col, int row)
    {
        // With 3 layers, paintLayers draws layers 0 and 1 and this draws layer 2; with a single
        // layer, only this call draws anything.
        drawTile(g, x, y, tiles[tiles.length - 1][col][row]);
    }

    // Render all layers except overlay (bottom → top-1)
    public final void paintLayers(Graphics g, int x, int y, int col, int row)
    {
        for (int i = 0; i < tiles.length - 1; i++)
        {
            // Gaps in the base layer are filled black first, so the cell shows black instead of
            // whatever was drawn there before.
            if (i == 0 && tiles[i][col][row] == 0)
            {
                // Draw a solid black background when base layer tile is empty
                int color = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(x, y, tileWidth, tileHeight);
                g.setColor(color);
            }
            drawTile(g, x, y, tiles[i][col][row]);
        }
    }
    private void drawTile(Graphics g, int x, int y, int tileId)
    {
        if (tileId == 0)
        {
            return;
        }

        FrameInfo frame = findSprite(tileId);
        if (frame == null)
        {
            return;
        }

        currentImage = findImage(frame.imageId);
        // Turns the frame's two flip flags into the transform that drawClippedImage expects.
        byte transform = GameUtil.flipTransform(frame.flipX, frame.flipY);

        // Uses the same lazy load and gray conversion as getTile, so whichever method touches an
        // image first prepares it.
        if (currentImage.image == null)
        {
            currentImage.image = GameUtil.loadImageIfNull(currentImage.image, currentImage.name);
            if (GameScreen.fadeMode == 2)
            {
                pixels = new int[currentImage.image.getWidth() * currentImage.image.getHeight()];
                currentImage.image.getRGB(pixels, 0, currentImage.image.getWidth(), 0, 0, currentImage.image.getWidth(), currentImage.image.getHeight());
                int alpha;
                for (int n = 0; n < pixels.length; n++)
                {
                    alpha = pixels[n] >>> 24;
                    this.gray = 30 * (pixels[n] >>> 16 & 0xff) / 100 + 59 * (pixels[n] >>> 8 & 0xff) / 100 + 11 * (pixels[n] & 0xff) / 100;
                    pixels[n] = (alpha & 0xff) << 24 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                }
                currentImage.image = Image.createRGBImage(pixels, currentImage.image.getWidth(), currentImage.image.getHeight(), true);
                pixels = null;
                System.gc();
            }
        }

        // Draws the frame's source rectangle at the cell's screen position.
        GameUtil.drawClippedImage(g, currentImage.image, frame.srcX, frame.srcY, frame.width, frame.height, transform, x, y, 0);
    }
    //=================load============================================
    public final void load( String mapName)
    {

        readMap(mapName);
    }
    //================readMap============================================================
    private boolean readMap(String str)
    {

        try
        {
            // Reads from a class-path resource; the order of the reads below defines the file
            // format.
            InputStream is = this.getClass().getResourceAsStream(str);


            DataInputStream dis = new DataInputStream(is);
            ImageSlot img;
            FrameInfo frame;

            this.width = dis.readInt();
            this.height = dis.readInt();
            // The tile size lives in static fields, so this changes it for every map.
            tileWidth = dis.readInt();
            tileHeight = dis.readInt();


            // Integer division: a 330 pixel wide map with 16 pixel tiles gives 20 columns, and the
            // leftover 10 pixels get no cells.
            cols = width / tileWidth;
            rows = height / tileHeight;

            int imageCount = dis.readInt();
            images = new ImageSlot[imageCount];
            for (int i = 0; i < imageCount; i++)
            {
                // Each image entry is a one-byte id followed by a UTF file name.
                byte imageId = dis.readByte();
                String fileName = dis.readUTF();

                img = new ImageSlot();
                img.id = imageId;
                img.name = fileName;

                images[i] = img;
            }
            
            int frameCount = dis.readInt();
            sprites = new FrameInfo[frameCount];
            for (int i = 0; i < sprites.length; i++)
            {
                // Frame record: a short id, a byte image id, four shorts for x, y, width and
                // height, then one byte each for horizontal and vertical flip.
                short frameId = dis.readShort();
                byte frameImage = dis.readByte();
                short srcX = dis.readShort();
                short srcY = dis.readShort();
                short srcW = dis.readShort();
                short srcH = dis.readShort();
                byte flipX = dis.readByte();
                byte flipY = dis.readByte();
                frame = new FrameInfo();
                frame.id = frameId;
                frame.imageId = frameImage;
                frame.srcX = srcX;
                frame.srcY = srcY;
                frame.width = srcW;
                frame.height = srcH;
                frame.flipX = flipX;
                frame.flipY = flipY;
                sprites[i] = frame;
            }

            int layerCount = dis.readInt();
            // Layers are stored column by column: for each layer, all rows of column 0, then all
            // rows of column 1, and so on, one short per cell.
            tiles = new short[layerCount][cols][rows];
            for (int k = 0; k < layerCount; k++)
            {
                for (int n = 0; n < cols; n++)
                {
                    for (int m = 0; m < rows; m++)
                    {
                        tiles[k][n][m] = dis.readShort();
                    }
                }
            }

            // A flag byte of 1 introduces the group section; any other value skips it, and groups
            // keeps whatever value it already had.
            byte hasGroups = dis.readByte();
            if (hasGroups == 1)
            {
                short groupCount = dis.readShort();
                if (groupCount > 0)
                {
                    groups = new FrameGroup[groupCount];
                }
                for (int i = 0; i < groupCount; i++)
                {
                    this.groups[i] = new FrameGroup();
                    // the group's id is read but not kept
                    dis.readShort();
                    byte hasProperties = dis.readByte();
                    if (hasProperties == 1)
                    {
                        // Group property types are stored as shorts.
                        short propertyCount = dis.readShort();
                        if (propertyCount > 0)
                        {
                            groups[i].parts = new Property[propertyCount];
                            for (int n = 0; n < propertyCount; n++)
                            {
                                groups[i].parts[n] = new Property();
                                groups[i].parts[n].name = dis.readUTF();
                                groups[i].parts[n].type= dis.readShort();
                                readParam(groups[i].parts[n], dis);
                            }
                        }
                    }
                }
            }

            byte hasCells = dis.readByte();
            if (hasCells == 1)
            {
                short cellRows = dis.readShort();
                cells = new SpriteData[cellRows][];
                for (int i = 0; i < cells.length; i++)
                {
                    // Each cell row stores its own length, so rows may differ in size.
                    short cellCount = dis.readShort();
                    cells[i] = new SpriteData[cellCount];
                    for (int n = 0; n < cells[i].length; n++)
                    {
                        cells[i][n] = new SpriteData();
                                  
                        cells[i][ n].width=dis.readShort();
                        cells[i][ n].height=dis.readShort() ;
                        cells[i][ n].frameCount=dis.readShort();
                        
                        byte hasProperties = dis.readByte();
                        if (hasProperties == 1)
                        {
                            short propertyCount = dis.readShort();
                            if (propertyCount > 0)
                            {
                                cells[i][n].parts = new Property[propertyCount];
                                for (int k = 0; k < propertyCount; k++)
                                {
                                    cells[i][n].parts[k] = new Property();
                                    cells[i][n].parts[k].name = dis.readUTF();
                                    // Cell property types take one byte, unlike the short type
                                    // used for groups, and readParam relies on the cast value.
                                    cells[i][n].parts[k].type = (short) dis.readByte();
                                    readParam(cells[i][n].parts[k], dis);
                                }
                            }
                        }
                    }
                }
            }




            dis.close();
        }
        catch (Exception ex)
        {
            // A read error is only printed: fields filled so far stay, the rest keep their earlier
            // values, and the method still returns true.
            System.out.println(ex.toString());
        }

        System.gc();

        return true;
    }

    //---------readParam-------------
    private static void readParam(Property prop, DataInputStream dis) throws IOException
    {

        // Type 1 is an unsigned byte, so a stored -1 becomes 255; types 2, 3 and 4 are a signed
        // short, an int and a UTF string, and each is kept as text. Any other type code reads no
        // bytes and assigns no value.
        switch (prop.type)
        {
            case 1:
                prop.value = String.valueOf(0xff & dis.readByte());
                break;
            case 2:
                prop.value = String.valueOf(dis.readShort());
                break;
            case 3:
                prop.value = String.valueOf(dis.readInt());
                break;
            case 4:
                prop.value = String.valueOf(dis.readUTF());
                break;
        }

    }
}

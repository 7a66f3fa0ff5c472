/*
 * Loads a binary animation resource into nested short tables and draws its frames. load reads a
 * seven-byte header, image paths, chartlets (image regions), frames with their cells and two boxes
 * each, and actions as lists of frame ids. computeBounds then derives each frame's width and
 * height. draw, getFrameSize, getCollisionRect and getSpriteRect all resolve an action and frame
 * through wind to a frame id, then index frameCells, frameSizes or windframes with it. Every query
 * is static and takes the Animation as its first argument, and clear drops all tables except
 * frameSizes.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation
{
    /**
     * Indexed [frame id][cell]; each cell is {chartlet index, x offset, y offset, transform code},
     * where the code is one of 0–7 as mapped in draw.
     */
    private short[][][] frameCells;
    /**
     * Indexed [action][frame]; each value is a frame id into frameCells, windframes and
     * frameSizes.
     */
    public short[][] wind;
    /**
     * Per frame id, {width, height} of the union of its cells, filled by computeBounds.
     */
    private int[][] frameSizes;
    /**
     * One slot per image path; element 4 of a chartlet selects the slot.
     */
    private Image image[] = null;
    private int imageCount = 1;
    private String imagePaths[] = null;
    /**
     * Each row is {x, y, width, height, image index}; elements 0–3 go to drawClippedImage as a
     * region, and elements 2 and 3 serve as its width and height in the anchor and bounds math.
     */
    private short[][] chartlets = null;
    /**
     * Per frame id, eight values: 0–3 are the sprite box as left, top, right, bottom, and 4–7 are
     * the collision box in the same order.
     */
    private short[][] windframes = null;

    public Animation(String path)
    {
        this.frameCells = null;
        this.wind = null;
        this.frameSizes = null;
        // The boolean result of load is discarded; on failure the tables keep whatever was
        // assigned before the failing read, possibly null.
        load(this,path);
    }

    public static void clear(Animation map)
    {
        if (map == null)
		{
			return;
		}
        map.image = null;
        map.imagePaths = null;
        map.chartlets = null;
        map.windframes = null;
        map.frameCells = null;
        map.wind = null;
    }

    public static int getActionCount(Animation map)
    {
        if (map == null)
        {                
            return 0;
        }
        return map.wind.length;
    }

    public static int getFrameCount(Animation map, int action)
    {
        if (map == null)
        {
            return 0;
        }
        return map.wind[action].length;
    }

    public static void draw(Animation map, Graphics g, int x, int y, int action, int frame, boolean mirror)
    {
        if (map == null)
        {                
            return;
        }
        // Action or frame indexes that are too large fall back to 0; callers must pass
        // non-negative indexes.
        if ((action >= map.wind.length))
        {
            action = 0;
        }
        if ((frame > (map.wind[action].length - 1)))
        {
            frame = 0;
        }
        short wid = map.wind[action][frame];
        int markX = 0;
        int markY = 0;
        for (int i = 0; i < map.frameCells[wid].length; i++)
        {
            int anchorX = 0,anchorY = 0;
            short[] windCells = map.frameCells[wid][i];
            short[] windFrame = map.chartlets[windCells[0]];
            int transform = 0;
            // Maps the stored code to the transform value passed to drawClippedImage, plus a
            // negative anchor of the region width or height for codes whose drawn box shifts.
            // Example: code 4 gives transform 2 and anchorX = -width, so a 16-wide region at cell
            // x 10 is drawn at x + 10 - 16. Codes 1, 3 and 5 use the height for the x shift and
            // the width for the y shift.
            switch (windCells[3])
            {
                case 0:
                    transform = 0;
                    break;
                case 7:
                    transform = 4;
                    break;
                case 2:
                    transform = 3;
                    anchorX = -windFrame[2];
                    anchorY = -windFrame[3];
                    break;
                case 4:
                    transform = 2;
                    anchorX = -windFrame[2];
                    break;
                case 6:
                    transform = 1;
                    anchorY = -windFrame[3];
                    break;
                case 1:
                    transform = 5;
                    anchorX = -windFrame[3];
                    break;
                case 3:
                    transform = 6;
                    anchorY = -windFrame[2];
                    break;
                case 5:
                    transform = 7;
                    anchorX = -windFrame[3];
                    anchorY = -windFrame[2];
                    break;
            }
            // The slot comes from chartlet element 4; if it is null, it is loaded again from its
            // stored path and kept in the array.
            Image img = map.image[windFrame[4]];
            if (img == null)
            {
                map.image[windFrame[4]] = GameUtil.loadImageIfNull(map.image[windFrame[4]], map.imagePaths[windFrame[4]]);
                img = map.image[windFrame[4]];
            }
            // Mirroring swaps transforms in the pairs 0↔2, 1↔3, 4↔5 and 6↔7. For the targets 0, 1,
            // 4 and 6 it replaces anchorX with the positive width or height; anchorY is unchanged.
            if (mirror)
            {
                switch (transform)
                {
                case 0:
                        transform = 2;
                	break;
                case 2:
                    transform = 0;
                    anchorX = windFrame[2];
					break;
                case 1:
                    transform = 3;
                    break;
                case 3:
                    transform = 1;
                    anchorX = windFrame[2];
                    break;
				case 4:
                    transform = 5;
					break;
                case 5:
                    transform = 4;
                    anchorX = windFrame[3];
                    break;
                case 6:
                    transform = 7;
                    break;
                case 7:
                    transform = 6;
                    anchorX = windFrame[3];
                    break;
                }
                // The cell x offset is negated about x, and the last argument is 24 rather than
                // 20, the MIDP Graphics values of TOP|RIGHT and TOP|LEFT. Example: a cell at x 10
                // with code 0, drawn at x 100, gets transform 2 and position 90.
                GameUtil.drawClippedImage(g, img, windFrame[0], windFrame[1], windFrame[2], windFrame[3], transform, -windCells[1] + x + anchorX, windCells[2] + y + anchorY, 24);
            }
            else
            {
                GameUtil.drawClippedImage(g, img, windFrame[0], windFrame[1], windFrame[2], windFrame[3], transform, windCells[1] + x + anchorX, windCells[2] + y + anchorY, 20);
            }
        }
        // Debug overlay: the green sprite box and the red collision box are offset by x and y, and
        // are drawn the same whether or not mirror is set.
        if (MainCanvas.messageShown)
        {
            Bounds spriteRect = getSpriteRect(map, action, frame);
            g.setColor(0, 255, 0);
            if (spriteRect != null)
            {
                g.drawRect(x + spriteRect.x, y + spriteRect.y, spriteRect.width, spriteRect.height);
            }
            Bounds collisionRect = getCollisionRect(map, action, frame);
            g.setColor(255, 0, 0);
            if (collisionRect != null)
            {
                g.drawRect(x + collisionRect.x, y + collisionRect.y, collisionRect.width, collisionRect.height);
            }
        }
    }

    private static boolean load(Animation map, String path)
    {
        String s = null; 
        try
        {
            InputStream inputstream = Animation.class.getResourceAsStream(path); 
            DataInputStream dis= new DataInputStream(inputstream);
            // s is the resource's parent path, prefixed to every image name read below.
            s = GameUtil.getParentPath(path);
			boolean success = true;
            // The first seven bytes must be four magic bytes followed by three version bytes; any
            // mismatch returns false before any field is assigned.
            byte[] head = {'J', 'A', 'C', 'K',};
            byte[] number = {'0', '1', '0',};
            byte[] data = new byte[7];
            dis.read(data);
            for (int i = 0; i < head.length; i++)
            {
                if (head[i] != data[i])
                {
                    success = false;
                }
            }
            for (int i = 0; i < number.length; i++)
            {
                if (number[i] != data[i + 4])
                {
                    success = false;
                }
            }
            if (success == false)
            {
                return false;
            }
            //读取图片
            map.imageCount = dis.readByte();
            // imageCount comes from a signed byte, so a stored value above 127 gives a negative
            // array size, and the exception is caught as a failed load.
            map.image = new Image[map.imageCount];
            map.imagePaths = new String[map.imageCount];
            for (int i = 0; i < map.imageCount; i++)
            {
                String imagePath = dis.readUTF();
                map.imagePaths[i] = s + imagePath;
                // Images are loaded eagerly here; draw loads a slot again only if it is null.
                map.image[i] = GameUtil.loadImageIfNull(map.image[i], map.imagePaths[i]);
            }
            //读取Chartlet
            map.chartlets = new short[dis.read()][5];
            for (int i = 0; i < map.chartlets.length; i++)
            {
                // On disk the image index byte comes first, but it is stored as the last element
                // of the row.
                map.chartlets[i][4] = (short)(dis.readByte());
                map.chartlets[i][0] = dis.readShort();
                map.chartlets[i][1] = dis.readShort();
                map.chartlets[i][2] = dis.readShort();
                map.chartlets[i][3] = dis.readShort();
            }
            //读取帧
            map.windframes = new short[(int)(dis.readShort())][8];
            map.frameCells = new short[map.windframes.length][][];
            for (int i = 0; i < map.windframes.length; i++)
            {
                map.windframes[i][0] = dis.readShort();
                map.windframes[i][1] = dis.readShort();
                map.windframes[i][2] = dis.readShort();
                map.windframes[i][3] = dis.readShort();
                map.windframes[i][4] = dis.readShort();
                map.windframes[i][5] = dis.readShort();
                map.windframes[i][6] = dis.readShort();
                map.windframes[i][7] = dis.readShort();
                // Each frame record is eight shorts of box coordinates and a cell count byte, then
                // three shorts and one signed transform byte per cell.
                map.frameCells[i] = new short[dis.read()][4];
                for (int j = 0; j < map.frameCells[i].length; j++)
                {
                    map.frameCells[i][j][0] = dis.readShort();
                    map.frameCells[i][j][1] = dis.readShort();
                    map.frameCells[i][j][2] = dis.readShort();
                    map.frameCells[i][j][3] = dis.readByte();
                }
            }
            //读取wind
            map.wind = new short[dis.read()][];
            for (int i = 0; i < map.wind.length; i++)
            {
                // Each action is a frame-count byte followed by that many frame-id shorts.
                map.wind[i] = new short[(int)(dis.read())];
                for (int j = 0; j < map.wind[i].length; j++)
                {
                    map.wind[i][j] = dis.readShort();
                }
            }
            // This must run after chartlets and frameCells are complete, since it looks up a
            // chartlet through every cell.
            computeBounds(map);
            dis.close();
            inputstream.close();
            System.gc();
            return true;
        }
        catch(Exception e)
        {
            // Any read or parse exception, including a missing resource, ends the load with false.
            return false;
        }
    }

    /**
     * For each frame, left and top are the smallest raw cell offsets, while right and bottom add
     * the region size plus the same anchor shift that draw uses for that code.
     */
    private static void computeBounds(Animation map)
    {
        map.frameSizes = new int[map.frameCells.length][2];
        for(int i = 0; i < map.frameSizes.length; i++)
        {
            short localLeft = 999;
            short localTop = 999;
            int localRight = -999;
            int localBottom = -999;
            for (int j = 0; j < map.frameCells[i].length; j++)
            {
                short[] windCells = map.frameCells[i][j];
                int anchorX = 0,anchorY = 0;
                short[] windFrame = map.chartlets[windCells[0]];
                // Codes 0 and 7 add no shift. Example: one cell at x 10 with code 4 and width 20
                // gives left 10 and right 10 + 20 - 20 = 10, so the width is 0.
                switch (windCells[3])
                {
                    case 2:
                        anchorY = -windFrame[3];
                        anchorX = -windFrame[2];
                        break;
                    case 6:
                        anchorY = -windFrame[3];
                        break;
                    case 1:
                        anchorX = -windFrame[3];
                        break;
                    case 4:
                        anchorX = -windFrame[2];
						break;
                    case 3:
                        anchorY = -windFrame[2];
						break;
                    case 5:
                        anchorX = -windFrame[3];
                        anchorY = -windFrame[2];
                        break;
                }
                if (windCells[1] < localLeft)
                {
                    localLeft = windCells[1];
                }
                if (windCells[2] < localTop)
                {
                    localTop = windCells[2];
                }
                if (windCells[1] + windFrame[2] + anchorX > localRight)
                {
                    localRight = windCells[1] + windFrame[2] + anchorX;
                }
                if (windCells[2] + windFrame[3] + anchorY > localBottom)
                {
                    localBottom = windCells[2] + windFrame[3] + anchorY;
                }
            }
            // A frame with no cells keeps the sentinels, which gives -999 - 999 = -1998 for both
            // width and height.
            map.frameSizes[i][0] = localRight - localLeft;
            map.frameSizes[i][1] = localBottom - localTop;
        }
    }

    /**
     * x is the action and y the frame. It returns the frameSizes row itself, so a caller's writes
     * change the stored size; a bad frame id is caught and gives null.
     */
    public static int[] getFrameSize(Animation map, int x, int y)
    {
        if (map == null)
        {
            return null;
        }
        if (x >= map.wind.length)
        {
            x = 0;
        }
        if (y >= map.wind[x].length)
        {
            y = 0;
        }
        int[] rect = null;
        try
        {
            rect = (int[])map.frameSizes[map.wind[x][y]];
        }
        catch (Exception e)
        {
            rect = null;
        }
        return rect;
    }

    /**
     * Converts windframes elements 4–7, stored as left, top, right, bottom, into a Bounds of x, y,
     * width, height relative to the draw origin. Example: -8, -30, 8, 0 give x -8, y -30, width
     * 16, height 30.
     */
    public static Bounds getCollisionRect(Animation map, int x, int y)
    {
        if (map == null)
        {
            return null;
        }
        if (x >= map.wind.length)
        {
            x = 0;
        }
        if (y >= map.wind[x].length)
        {
            y = 0;
        }
        short id = map.wind[x][y];
        short localLeft = map.windframes[id][4];
        short localTop = map.windframes[id][5];
        int localRight = map.windframes[id][6] - map.windframes[id][4];
        int localBottom = map.windframes[id][7] - map.windframes[id][5];
        Bounds rect = new Bounds(localLeft, localTop, localRight, localBottom);
        rect.x = localLeft;
        rect.y = localTop;
        rect.width = localRight;
        rect.height = localBottom;
        return rect;
    }

    /**
     * Performs the same conversion as getCollisionRect using elements 0–3; there is no null check
     * here, so callers must pass a loaded Animation.
     */
    public static Bounds getSpriteRect(Animation map, int x, int y)
    {
        if (x >= map.wind.length)
        {
            x = 0;
        }
        if (y >= map.wind[x].length)
        {
            y = 0;
        }
        short id = map.wind[x][y];
        short localLeft = map.windframes[id][0];
        short localTop = map.windframes[id][1];
        int localRight = map.windframes[id][2] - map.windframes[id][0];
        int localBottom = map.windframes[id][3] - map.windframes[id][1];
        Bounds rect = new Bounds(localLeft, localTop, localRight, localBottom);
        rect.x = localLeft;
        rect.y = localTop;
        rect.width = localRight;
        rect.height = localBottom;
        return rect;
    }

    /**
     * Loads nothing, leaving every table null and imageCount at 1.
     */
    public Animation()
    {
    }

    /**
     * Returns a fixed label for 0, 1 or 2 and an empty string for any other value.
     */
    static String getLabel(int effect)
    {
        String label = "";
        switch(effect)
        {
            case 0:
                label = "墨灵";
                break;
            case 1:
                label = "巫马镜";
                break;
            case 2:
                label = "九方盈";
                break;
        }
        return label;
    }

    /**
     * Returns a fixed description for 0 through 7 and an empty string for any other index.
     */
    static String getDescription(int i)
    {
        String description = "";
        switch(i)
        {
            case 0:
                description = "全员物理防御上升20%";
                break;
            case 1:
                description = "全员智力上升20%";
                break;
            case 2:
                description = "全员速度上升30%";
                break;
            case 3:
                description = "全员魔法上升25%";
                break;
            case 4:
                description = "全员生命上升25%";
                break;
            case 5:
                description = "全员爆击上升20%";
                break;
            case 6:
                description = "全员力量上升20%";
                break;
            case 7:
                description = "全员魔法防御上升20%";
                break;
        }
        return description;
    }
}

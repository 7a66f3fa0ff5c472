/*
 * Draws one short-lived shape in one of three styles chosen by type, and each call to isExpired
 * moves it left until x passes -size.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeEffect
{
    int    windId;
    int originY;
    int type;
    int size = 0;
    int delay = 0;
    int step = 1;
    int x;
    int y;
    int lifestep;
    int life = 3;

    public ShapeEffect(MainCanvas m, int type)
    {
        this.type = type;
    }

    final void draw(Graphics g, int camera_world_posx, int camera_world_posy)
    {
        switch(this.type)
        {
            case 2:
                int color = g.getColor();
                g.setColor(255, 255, 0);
                g.fillRect(this.x, this.y, this.size, 1);
                g.setColor(color);
                break;
            case 1:
                color = g.getColor();
                g.setColor(255, 255, 255);
                // Only type 1 is camera-relative: the camera's offset from windId and originY is
                // subtracted from x and y.
                g.fillRoundRect(this.x - (camera_world_posx - this.windId), this.y - (camera_world_posy - this.originY), this.size, this.size, 5, 5);
                g.setColor(color);
                break;
            case 0:
                color = g.getColor();
                g.setColor(255, 255, 255);
                g.drawLine(this.x, this.y, this.x - this.size, this.y + this.size);
                g.setColor(color);
        }
    }

    final boolean isExpired()
    {
        // Example: with x 10, size 4 and lifestep 5, x becomes 5, then 0, then -5, and the third
        // call returns true.
        this.x -= this.lifestep;
        if (this.x < -1 * this.size)
        {
         return true;
        }
        else
        {
            return  false;
        }
    }
}

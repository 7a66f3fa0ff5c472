/*
 * Lifecycle contract for a screen: loading, ticks, painting, keys and release.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {

    void release();

    void load();

    void update();

    void paint(Graphics graphics);

    void keyPressed(int i);

    void keyReleased(int i);
}

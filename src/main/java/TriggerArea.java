/**
 * A Unit built with code 50 and a null sixth argument that also keeps a second x, y pair and a
 * letter string; totalFrames is not stored.
 */
public final class TriggerArea extends Unit
{
    String letter = "";
    int startX;
    int startY;

     public TriggerArea(GameScreen g, int posX, int posY, int x, int y, int width, int height, int totalFrames, String letter)
     {
         super(g, posX, posY, width, height, null, 50);
         this.startX = x;
         this.startY = y;
         this.letter = letter;
     }
}

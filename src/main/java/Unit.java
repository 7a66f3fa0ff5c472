/*
 * Map object with position, animation action and frame, facing and status flags; it can also hold
 * a list of groups, each a Vector whose first element is a numeric id that findGroup looks up.
 */
import java.util.Vector;

public class Unit {
    int objId;
    int roleId;
    int power;
    int savedMotion;
    int motion;
    ScriptEvent effect;
    GameScreen owner;
    boolean moving;
    int posX;
    int posY;
    int action;
    int step;
    int facing;
    boolean hurt;
    boolean dead;
    boolean active;
    int delay;
    Vector cmdQueue;
    int actionFrame;
    int[] route;
    int pathIndex;
    Vector groups;


    public Unit(GameScreen owner, int x, int y, int objId, int roleId, Vector cmdQueue, int power) {
        this.step = 0;
        this.hurt = false;
        this.dead = false;
        this.owner = null;
        this.motion = 0;
        this.effect = null;
        this.delay = 0;
        this.active = true;
        this.posX = 0;
        this.posY = 0;
        this.action = 0;
        this.actionFrame = 0;
        this.owner = owner;
        this.posX = x;
        this.posY = y;
        this.cmdQueue = null;
        this.objId = objId;
        this.roleId = roleId;
        this.power = power;
    }

    /**
     * Creates the list on first use; groups are appended by reference and duplicates are kept.
     */
    final void addGroup(Vector vector) {
        if (this.groups == null) {
            this.groups = new Vector();
        }
        this.groups.addElement(vector);
    }

    /**
     * Returns the first non-empty group whose element 0, a String parsed as a decimal int, equals
     * n, e.g. a group starting with "12" for n = 12; null when none match or no group was added. A
     * non-numeric or non-String first element throws.
     */
    final Vector findGroup(int n) {
        if (this.groups == null) {
            return null;
        }
        for (int index = 0, n2 = this.groups.size(); index < n2; ++index) {
            Vector vector;
            if ((vector = (Vector) this.groups.elementAt(index)) != null && vector.size() != 0 && Integer.parseInt((String) vector.elementAt(0)) == n) {
                return vector;
            }
        }
        return null;
    }

    /**
     * An action the sprite lacks (next at or above its action count) falls back to action 0, frame
     * 0; choosing the current action again keeps its frame, while any other restarts at frame 0.
     */
    final void setAction(int next, Animation sprite) {
        if (next >= Animation.getActionCount(sprite)) {
            this.actionFrame = 0;
            this.action = 0;
        } else {
            if (next != this.action) {
                this.actionFrame = 0;
            }
            this.action = next;
        }
    }
}

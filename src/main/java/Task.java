/*
 * A ScriptEvent that carries the arguments of one scripted command; each constructor fills only
 * the fields its command uses, and the rest keep their defaults. Several constructors pass a fixed
 * code (21, 22, 36, 38, 76 or 89) to ScriptEvent instead of kind. No constructor assigns the kind
 * field, which stays 2.
 */
import java.util.Vector;

public final class Task extends ScriptEvent
{
    int kind = 2;
    String text = "";
    Unit target;
    int count;
    boolean visible;
    int armorId;
    int width;
    int height;
	int offsetX; 
    int offsetY;
    Vector items = null;
    int[] values = null;
    int[] extraValues = null;
    Fighter fighter = null;
    int weaponId;
    int armor1Id;
    int armor2Id;
    boolean locked = false;
    String key;

    Task(int kind, Fighter fighter, int weaponId, int armorId, int armor1Id, int armor2Id)
    {
        super( 36);
        this.visible = true;
        this.fighter = fighter;
        this.weaponId = weaponId;
        this.armorId = armorId;
        this.armor1Id = armor1Id;
        this.armor2Id = armor2Id;
    }

    Task(int kind, int count)
    {
        super( kind);
        this.visible = true;
        this.count = count;
    }

    /**
     * Unlike the other constructors, this one leaves visible at its default of false.
     */
    public Task(int kind, String key)
    {
        super( kind);
        this.key = key;
    }

    Task(int kind, int count, int width, int height)
    {
        super( kind);
        this.visible = true;
        this.count = count;
        this.width = width;
        this.height = height;
    }

    Task(int kind, int width, int height)
    {
        super( kind);
        this.visible = true;
        this.width = width;
        this.height = height;
    }
	
	public Task(int kind, int count, boolean locked)
    {
        super( 21);
		this.count = count;
        this.visible = true;
        this.locked = locked;
    }

    Task(int kind, int count, Unit target)
    {
        super( kind);
        this.visible = true;
        this.count = count;
        this.target = target;
    }

    Task(int kind, int count, int width, int height, Unit target)
    {
        super( 22);
        this.visible = true;
        this.count = count;
        this.width = width;
        this.height = height;
        this.target = target;
    }

	Task(int kind, int width, int height, int offsetX, int offsetY)
    {
        super( 76);
        this.visible = true;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
	
    /**
     * visible is set true and then overwritten by force, so force alone decides it; watchers is
     * kept by reference as items.
     */
    Task(int kind, Vector watchers, int width, int height, boolean force, boolean locked)
    {
        super( 38);
        this.visible = true;
        this.items = watchers;
        this.width = width;
        this.height = height;
        this.visible = force;
        this.locked = locked;
    }
	
    /**
     * title is stored in key and watchedIndex in count, reusing those fields.
     */
    Task(int kind,String title, int watchedIndex,int width,int height)
    {
        super( 89);
        this.visible = true;
        this.key = title;
        this.count = watchedIndex;
        this.width = width;
        this.height = height;
    }
	
    /**
     * The arrays are stored by reference, so later changes made by the caller show through here.
     */
    Task(int kind, int[] values, int[] extraValues, int width, int height)
    {
        super( kind);
        this.visible = true;
        this.values = values;
        this.extraValues = extraValues;
        this.width = width;
        this.height = height;
    }
}

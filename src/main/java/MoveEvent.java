/**
 * Carries a script event of type 3 that holds a position, its owning unit, visibility and solidity
 * flags, a slot number and a looping flag.
 */
public final class MoveEvent extends ScriptEvent 
{
	
	Unit owner=null;
	boolean visible=false;
	boolean solid=false;
	boolean looping;
	int slot;
	
	int x, y;
	
	MoveEvent(int code, int x, int y, Unit owner, boolean visible, boolean solid, int slot, boolean lp) {
		super(3);
		this.x=x;
		this.y=y;
		
		this.visible=visible;
		this.solid=solid;
		this.owner=owner;
		
		this.slot=slot;
		this.looping=lp;
		
	}


}

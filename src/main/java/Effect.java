public final class Effect extends ValueBox 
{
	
	Unit owner=null;
	boolean visible=false;
	boolean solid=false;
	boolean looping;
	int slot;
	
	int x, y;
	
	Effect(int code, int x, int y, Unit owner, boolean visible, boolean solid, int slot, boolean lp) {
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

/**
 * Holds an index and a count, both starting at zero, plus frame info.
 */
public final class Slot {
	
	int index;
	int count = 0;
	FrameInfo frame;
	
	public Slot() {
		this.index = 0;
	}
}

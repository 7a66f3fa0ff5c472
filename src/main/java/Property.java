/**
 * Plain holder of a named string value with a short type tag.
 */
public final class Property 
{
	
	public String value;
	public String name;
	public short type;
	
}

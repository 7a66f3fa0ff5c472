public final class LocaleRecord 
{
	
	public String label;
	public String text;
	public short code;
	
}

/**
 * Plain record for one medicine: id, value and display name.
 */
public final class Medicine
{
    int  id;
    int value;
    String name;
}

/**
 * Holds no state; its constructor takes a GameScreen and does nothing with it.
 */
public final class RecordContext
{
    public RecordContext(GameScreen g)
    {
    }
}

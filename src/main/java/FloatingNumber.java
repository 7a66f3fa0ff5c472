/**
 * Holds a frame countdown and an amount, which starts at zero.
 */
public final class FloatingNumber
{
    int framesLeft;
    int amount = 0;
}

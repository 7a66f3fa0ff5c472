/**
 * Mutable holder for a single int index, starting at -1.
 */
public final class IndexHolder {
    int value = -1;
}

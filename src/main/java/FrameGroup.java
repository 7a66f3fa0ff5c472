/**
 * Holds the Property parts that make up one frame group.
 */
public final class FrameGroup {
    Property[] parts;
}

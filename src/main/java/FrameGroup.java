public final class FrameGroup {
    LocaleRecord[] parts;
}

// SEL_EVENT：选择题（提示、选项、每个选项对应的事件组）
public final class SelectEvent extends ScriptEvent {
    String hint;
    String[] options;
    Unit target;
    /**
     * Read alongside options: one event group per choice.
     */
    int[] answers;

    /**
     * Keeps the caller's arrays by reference rather than copying them; kind is passed on to
     * ScriptEvent.
     */
    SelectEvent(int kind, String hint, String[] options, Unit target, int[] answers, int endNo) {
        super(kind);
        this.hint = hint;
        this.options = options;
        this.target = target;
        this.answers = answers;
    }
}

/**
 * Script event base: an int value plus a finished flag cleared on construction.
 */
public class ScriptEvent {

    int value;
    boolean finished = false;

    public ScriptEvent(int value) {
        this.value = value;
        this.finished = false;
    }
}

/**
 * Script event holding text, a label, a target unit, an index or amount and an int array; each
 * constructor chooses the event code it passes to ScriptEvent and fills only the fields its own
 * form uses.
 */
public final class Command extends ScriptEvent {
    String text;
    boolean done;
    int[] data;
    String label;
    int value2;
    Unit target;
    int index;
    boolean turnToSpeaker;
    boolean blackScreen;
    boolean skippable;

    /**
     * Event code 3, carrying only done; the flag argument does not reach ScriptEvent.
     */
    Command(int flag, boolean done) {
        super(3);
        this.done = false;
        this.done = done;
    }

    /**
     * Event code 4; the caller's array reference itself is stored, so later changes to that array
     * show through.
     */
    Command(int flag, int[] data) {
        super(4);
        this.data = data;
    }

    /**
     * Event code 68; the index goes into value2, while the index field keeps its default 0.
     */
    Command(int flag, int index, String text) {
        super(68);
        this.text = "";
        this.label = "";
        this.target = null;
        this.turnToSpeaker = true;
        this.blackScreen = false;
        this.text = text;
        this.value2 = index;
    }

    /**
     * Event code 0; unlike the 68 form, this one stores the index in index.
     */
    Command(int flag, int index, String text, Unit target) {
        super(0);
        this.text = "";
        this.label = "";
        this.index = 0;
        this.target = null;
        this.turnToSpeaker = true;
        this.blackScreen = false;
        this.text = text;
        this.target = target;
        this.index = index;
    }

    /**
     * Here and in the next form the event code is flag itself.
     */
    Command(int flag, String text, Unit target) {
        super(flag);
        this.text = "";
        this.label = "";
        this.target = null;
        this.turnToSpeaker = true;
        this.blackScreen = false;
        this.text = text;
        this.target = target;
    }

    Command(int flag, String text, int amount) {
        super(flag);
        this.text = "";
        this.label = "";
        this.index = 0;
        this.target = null;
        this.turnToSpeaker = true;
        this.blackScreen = false;
        this.skippable = false;
        this.text = text;
        this.index = amount;
    }

    /**
     * Event code 69; the speaker name is kept in label and the id in value2.
     */
    Command(int flag, String text, String speaker, int id) {
        super(69);
        this.text = "";
        this.label = "";
        this.target = null;
        this.turnToSpeaker = true;
        this.blackScreen = false;
        this.skippable = false;
        this.text = text;
        this.label = speaker;
        this.value2 = id;
    }
}

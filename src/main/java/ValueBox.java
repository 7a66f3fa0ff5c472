public class ValueBox {

    int value;
    boolean used = false;

    public ValueBox(int value) {
        this.value = value;
        this.used = false;
    }
}

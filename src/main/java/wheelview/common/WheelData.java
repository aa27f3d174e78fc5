package wheelview.common;

/**
 * One row of a SimpleWheelAdapter: an image resource id and a name.
 */
public class WheelData {
    private final int id;
    private final String name;

    public WheelData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

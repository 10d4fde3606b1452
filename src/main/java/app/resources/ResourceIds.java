package app.resources;

// Resource ids kept as raw values.
public abstract class ResourceIds {
    public static final int resourceIdFirst = 2131820548;
    public static final int resourceIdForth = 2131821117;
    public static final int resourceIdSecond = 2131821104;
    public static final int resourceIdThird = 2131821116;
}

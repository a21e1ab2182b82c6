/*
 * Pairs parallel arrays of media ids and paths by index; the empty constructor holds zero-length
 * arrays, and length counts ids.
 */
package co.ixveza.paipai_huawei;

public class IDAndPath {
    private int[] ids;
    private String[] paths;

    public IDAndPath() {
        this(new int[0], new String[0]);
    }

    public IDAndPath(int[] ids, String[] paths) {
        this.ids = ids;
        this.paths = paths;
    }

    public int[] getIds() {
        return ids;
    }

    public String[] getPaths() {
        return paths;
    }

    public int length() {
        return ids.length;
    }
}

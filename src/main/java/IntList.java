/**
 * Growable int list where add doubles the backing array when full, and toArray returns that array
 * itself only when exactly full, otherwise a trimmed copy.
 */
public final class IntList {
    private int[] data;
    private int size;

    public IntList(int cap) { this.data = new int[cap]; }

    public IntList() { this(32); }

    public final void add(int v) {
        int l = size + 1;
        if (l > data.length) {
            int[] newData = new int[Math.max(data.length << 1, l)];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
        data[size] = v;
        size = l;
    }

    public final int[] toArray() {
        if (data.length == size) return data;
        int[] arr = new int[size];
        System.arraycopy(data, 0, arr, 0, size);
        return arr;
    }
}

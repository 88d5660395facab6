/**
 * One archive entry as the browser lists it: its full path, its original size (offset) and its
 * compressed size (size), the two sizes the entry info shows.
 */
public final class ZipResource {
    public String name;
    public int offset;
    public int size;

    public ZipResource(String name, int offset, int size) {
        this.name = name;
        this.offset = offset;
        this.size = size;
    }
}

/**
 * One archive entry as the browser lists it: its full path, its original size and its compressed
 * size, the two sizes the entry info shows.
 */
public final class ZipResource {
    public String name;
    public int size;
    public int compressedSize;

    public ZipResource(String name, int size, int compressedSize) {
        this.name = name;
        this.size = size;
        this.compressedSize = compressedSize;
    }
}

/**
 * Hash table that maps int keys to growing arrays of short values,
 * using separate chaining.
 */

public final class HashChain {

    /**
     * Load factor in percent; the table grows when it is exceeded.
     */

    private final int loadFactor;

    /**
     * True iff size of Hash table is power of 2.
     */

    private final boolean powerOfTwo;

    /**
     * The hash table of this HashChain.
     */

    private Node[] table;

    /**
     * Number of keys stored in this structure.
     */

    private int size;

    public HashChain(int size) {
        // The argument does not affect the table: capacity comes from 2048 keys at a 75 percent
        // load factor.
        this(2048, 75);
    }

    private HashChain(int requestedSize, int factor) {
        // 2048 * 100 / 75 = 2730. The loop finds 4096 as the next power of two, so powerOfTwo is
        // false and the table keeps 2730 buckets.
        int capacity = (requestedSize * 100) / factor;
        int power = 1;
        while (capacity > power) {
            power = power << 1;
        }
        this.powerOfTwo = power == capacity;
        this.table = new Node[capacity];
        this.loadFactor = factor;
    }

    public final boolean put(int key, short data) {
        // Counts keys, not values, and checks before inserting. With 2730 buckets the growth
        // happens on the put made when size is 2075, the first size where 100 * size / 2730 is 76.
        if ((100 * this.size / this.table.length) > this.loadFactor) {
            resize();
        }
        // hash never returns a negative value, so the modulo gives a valid bucket.
        int index = hash(key) % table.length;
        /* Simple search list in bucket[index] */
        Node n = table[index];
        if (n == null) {
            /* Bucket is empty */
            n = new Node(key, new short[3]);
            n.data[0] = data;
            // count is the number of values stored; data[0] to data[count - 1] hold them.
            n.count++;
            table[index] = n;
            this.size++;
            return true;
        } else {
            Node last;
            do {
                /* Bucket not empty, traverse the list */
                if (n.key == key) {
                    /* Key equals, we have found our data */
                    n.count++;
                    // The array grows as soon as it becomes full; e.g. the third value into 3
                    // slots doubles it to 6 and goes into index 2.
                    if (n.count == n.data.length) {
                        short[] temp = new short[2 * n.data.length];
                        System.arraycopy(n.data, 0, temp, 0, n.data.length);
                        n.data = temp;
                        n.data[n.count - 1] = data;
                    } else {
                        n.data[n.count - 1] = data;
                    }
                    return true;
                }
                last = n;
            } while ((n = n.next) != null);
            Node t = new Node(key, new short[3]);
            t.data[0] = data;
            t.count++;

            this.size++;
            last.next = t;
            return true;
        }
    }

    private int hash(int value) {
        if (this.powerOfTwo) {
            return (value & 0x7fffffff) & (table.length - 1);
        } else {
            return value & 0x7fffffff;
        }
    }

    /**
     * Doubles the size of the hash table and rehashes all nodes
     */

    private void resize() {
        // Doubles a power-of-two table; otherwise 2n - 1, e.g. 2730 becomes 5459.
        int newSize = powerOfTwo ? this.table.length << 1 : (this.table.length << 1) - 1;
        Node[] data = new Node[newSize];
        Node bucket;
        for (int i = 0; i < this.table.length; i++) {
            bucket = this.table[i];
            while (bucket != null) {
                int bucketIndex;
                if (this.powerOfTwo) {
                    bucketIndex = (bucket.key & 0x7fffffff) & (newSize - 1);
                } else {
                    bucketIndex = (bucket.key & 0x7fffffff) % newSize;
                }
                Node n = data[bucketIndex];
                if (n == null) {
                    data[bucketIndex] = bucket;
                } else {
                    while (n.next != null) {
                        n = n.next;
                    }
                    // Nodes are moved, not copied, and appended at the tail so their relative
                    // order stays the same.
                    n.next = bucket;
                }
                Node node = bucket;
                bucket = bucket.next;
                // next is cleared only after the old chain has been advanced; clearing it earlier
                // would lose the rest of the old bucket.
                node.next = null;
            }
        }
        this.table = data;
    }

    /**
     * Looks up the node stored for a key
     *
     * @return the node for the key, or null if there is none
     */

    public final Node get(int key) {

        int index = hash(key) % table.length;

        Node n = table[index];

        if (n == null) {
            return null;
        } else {
            do {
                if (n.key == key) {
                    return n;
                }
            } while ((n = n.next) != null);
            return null;
        }
    }

    /**
     * Removes all elements from the HashChain
     */

    public final void clear() {

        // Buckets are emptied but the table keeps its grown length.
        for (int i = 0; i < table.length; i++) {
            table[i] = null;
        }

        this.size = 0;

    }

}

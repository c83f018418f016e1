/*
 * Holds a fixed list of ByteString segments next to a parallel int directory array, exposed as a
 * read-only random-access list. Lookups accept any Object but only pass ByteString arguments on to
 * the inherited search.
 */
package app.bytes;

import app.collections.AbstractImmutableList;

import java.util.RandomAccess;

public final class ByteStringList extends AbstractImmutableList implements RandomAccess {
    public final ByteString[] segments;
    /**
     * The directory array is stored as given, and none of the methods here read it.
     */
    public final int[] directory;

    public ByteStringList(ByteString[] segments, int[] directory) {
        super(0);
        this.segments = segments;
        this.directory = directory;
    }

    @Override
    public final int getSize() {
        // Size is the number of segments, whatever the directory array's length is.
        return this.segments.length;
    }

    @Override
    public final boolean contains(Object obj) {
        // Any argument that is not a ByteString, including null, is rejected before the inherited
        // search runs.
        if (obj instanceof ByteString) {
            return super.contains((ByteString) obj);
        }
        return false;
    }

    @Override
    public final Object get(int index) {
        return this.segments[index];
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj instanceof ByteString) {
            // Returns -1 for null or any argument that is not a ByteString, following the List
            // contract for "not found".
            return super.indexOf((ByteString) obj);
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj instanceof ByteString) {
            return super.lastIndexOf((ByteString) obj);
        }
        return -1;
    }
}

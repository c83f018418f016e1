// Stand-in for Realm Java's io.realm.internal.OsCollectionChangeSet, written for this project
// because Realm cannot run here. It is the class of every change set RealmResults delivers.
package io.realm.internal;

import io.realm.OrderedCollectionChangeSet;
import java.util.ArrayList;
import java.util.List;

public class OsCollectionChangeSet implements OrderedCollectionChangeSet {
    private final State state;
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    /** Index arrays must be sorted ascending. */
    public OsCollectionChangeSet(State state, int[] deletions, int[] insertions, int[] changes) {
        this.state = state;
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public int[] getDeletions() {
        return deletions.clone();
    }

    @Override
    public int[] getChanges() {
        return changes.clone();
    }

    @Override
    public Range[] getDeletionRanges() {
        return ranges(deletions);
    }

    @Override
    public Range[] getInsertionRanges() {
        return ranges(insertions);
    }

    @Override
    public Range[] getChangeRanges() {
        return ranges(changes);
    }

    /**
     * Unlike Realm, it merges consecutive indices itself: {2,3,4,7} gives (2,3) and (7,1).
     */
    private static Range[] ranges(int[] indices) {
        List<Range> ranges = new ArrayList<>();
        for (int i = 0; i < indices.length; ) {
            int end = i + 1;
            while (end < indices.length && indices[end] == indices[end - 1] + 1) end++;
            ranges.add(new Range(indices[i], end - i));
            i = end;
        }
        return ranges.toArray(new Range[0]);
    }
}

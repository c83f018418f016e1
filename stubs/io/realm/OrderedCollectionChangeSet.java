// Stand-in for Realm Java's io.realm.OrderedCollectionChangeSet, written for this project because
// Realm cannot run here.
package io.realm;

/**
 * What changed in a {@link RealmResults} since its listeners were last told. Deletions are indices
 * in the previous list; insertions and changes are indices in the new list. An object that moved
 * is reported as deleted and inserted. The first delivery to a listener has state INITIAL and no
 * indices.
 */
public interface OrderedCollectionChangeSet {

    /**
     * Realm's State also has ERROR.
     */
    enum State {
        INITIAL,
        UPDATE
    }

    State getState();

    /**
     * No getInsertions, getError or isCompleteResult here, unlike Realm's interface.
     */
    int[] getDeletions();

    int[] getChanges();

    Range[] getDeletionRanges();

    Range[] getInsertionRanges();

    Range[] getChangeRanges();

    /** A run of consecutive indices. */
    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }

        @Override
        public String toString() {
            return "Range{startIndex=" + startIndex + ", length=" + length + "}";
        }
    }
}

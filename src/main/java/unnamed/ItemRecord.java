/*
 * Immutable record tying an item to its original index and a payload, all fixed at construction.
 */
package unnamed;

public final class ItemRecord {
    public final RecordItem item;
    public final int originalIndex;
    public final RecordPayload payload;

    public ItemRecord(RecordItem item, int originalIndex, RecordPayload payload) {
        this.item = item;
        this.originalIndex = originalIndex;
        this.payload = payload;
    }
}

/*
 * Encodes a list of events into one finished flat buffer whose root is a batch table holding a
 * vector of event entries, which AbstractEncodablePayload then masks. fillBuffer writes each
 * event's child strings first and then its entry table. It collects the entry offsets in event
 * order and finishes the builder with the batch.
 */
package analytics.upload;

import java.util.List;

import codec.BufferEncoder;
import schema.BatchTable;
import schema.EventEntry;

import schema.api.event.Event;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * One batch of events sharing a method name. It is not marked encrypted, so it is XOR-masked
 * rather than encrypted.
 */
public class EventGroupPayload extends AbstractEncodablePayload {
    public String name;
    public List events;

    public EventGroupPayload(String name, List events) {
        this.events = events;
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public void fillBuffer(FlatBufferBuilder builder) {
        // With a null list the builder is left unfinished and nothing is written into it.
        if (events == null) {
            return;
        }
        int size = events.size();
        int[] offsets = new int[size];

        for (int i = 0; i < size; i++) {
            Event event = (Event) events.get(i);
            int eventId = event.getEN();
            long eventTime = event.getET();
            byte networkType = (byte) event.getNT();
            int eventValueOffset = BufferEncoder.encodeString(builder, event.getEV());
            // The event id is written as its decimal string, e.g. 42 becomes "42". The 0, the
            // empty string and "4" are the same fixed values for every entry.
            offsets[i] = EventEntry.createEvent(
                    builder,
                    builder.createString(String.valueOf(eventId)),
                    eventValueOffset,
                    eventTime,
                    networkType,
                    0,
                    builder.createString(""),
                    event.getVC(),
                    BufferEncoder.encodeString(builder, event.getVN()),
                    BufferEncoder.encodeString(builder, event.getCI()),
                    BufferEncoder.encodeString(builder, event.getMN()),
                    builder.createString("4"));
        }
        builder.finish(BatchTable.createBatch(builder, BatchTable.createVector(builder, offsets)));
    }
}

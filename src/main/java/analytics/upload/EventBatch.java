/*
 * An EventSource built from a fixed list of events and a Bundle of extras, which it exposes to the
 * uploader as payload groups. getGroups builds its list once and caches it: one EventGroupPayload
 * per distinct method name from getMN, then one ExtrasPayload if extras are non-empty. flush does
 * nothing and isReady returns true, so the uploader attaches the encrypted info section for every
 * batch.
 */
package analytics.upload;

import android.os.BaseBundle;
import android.os.Bundle;

import schema.api.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventBatch implements EventSource {
    public Bundle extras;
    public final List events;
    public ArrayList groups;
    public byte flags = 0;
    public String name;
    public int priority;

    public EventBatch(List events, Bundle extras, String name, int priority) {
        this.events = events;
        this.extras = extras;
        this.name = name;
        this.priority = priority;

        // 1 when events are present, 2 when only extras are present
        boolean hasEvents = events != null && !events.isEmpty();
        boolean hasExtras = extras != null && !extras.isEmpty();
        if (hasEvents || hasExtras) {
            // With neither events nor extras, flags stays 0.
            flags = (byte) (hasEvents ? 1 : 2);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public byte getFlags() {
        return this.flags;
    }

    public List getGroups() {
        // Built on the first call only, so later changes to events or extras are not reflected.
        // The order of event groups follows HashMap iteration, not the order of the events.
        if (groups == null) {
            groups = new ArrayList();
            if (events != null && !events.isEmpty()) {
                HashMap grouped = new HashMap();
                for (Object obj : events) {
                    Event event = (Event) obj;
                    // Events with a null method name share one group, since HashMap accepts a null
                    // key.
                    String methodName = event.getMN();
                    List group = (List) grouped.get(methodName);
                    if (group == null) {
                        group = new ArrayList();
                        grouped.put(methodName, group);
                    }
                    group.add(event);
                }
                for (Map.Entry entry : (Set<Map.Entry>) grouped.entrySet()) {
                    groups.add(new EventGroupPayload((String) entry.getKey(), (List) entry.getValue()));
                }
            }
            if (extras != null && !extras.isEmpty()) {
                groups.add(new ExtrasPayload(extras));
            }
        }
        return groups;
    }
}

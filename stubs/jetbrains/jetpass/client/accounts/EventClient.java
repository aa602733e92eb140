// Stand-in part of the Hub client library: Hub's event log (added/updated/removed entities) read from a position.
package jetbrains.jetpass.client.accounts;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.client.HubJson;

public class EventClient {
    private final BaseAccountsClient client;

    EventClient(BaseAccountsClient client) { this.client = client; }

    /** Position of the last event so far (0 when none): read it before loading entities, then read the events after it. */
    public long getPosition() {
        return client.call("GET", "events/position", null, null).path("position").asLong();
    }

    /** Up to top events with a position greater than after, oldest first. */
    public List<Event> getEvents(long after, int top) {
        JsonNode json = client.call("GET", "events", Map.of("after", after, "$top", top), null);
        return HubJson.list(json.get("items"), Event.class);
    }
}

// Stand-in for the Hub client library's event: one entry of Hub's event log.
package jetbrains.jetpass.api.event;

import java.util.ArrayList;
import java.util.List;

public class Event {
    public enum Type { ADDED, UPDATED, REMOVED }

    private long position;
    private long timestamp;
    private Type type;
    private String targetType;
    private String targetId;
    private String author;
    private List<Change> changes = new ArrayList<>();

    public long getPosition() { return position; }
    public long getTimestamp() { return timestamp; }
    public Type getType() { return type; }
    public String getTargetType() { return targetType; }
    public String getTargetId() { return targetId; }
    public String getAuthor() { return author; }
    public List<Change> getChanges() { return changes; }

    @Override
    public String toString() { return position + " " + type + " " + targetType + " " + targetId + " by " + author + " " + changes; }

    public static class Change {
        private String fieldName;

        public String getFieldName() { return fieldName; }

        @Override
        public String toString() { return fieldName; }
    }
}

package com.example.client.service.command;

/**
 * One command for the {@link CommandDispatcher}. Fields are fixed at construction; the payload is
 * the raw JSON the command arrived in, or null for a command made on the device.
 */
public class Command {

    private final CommandType type;
    private final String payload;
    private final String id;
    private final String source;
    private final long timestamp;

    /**
     * A command raised on the device itself: no payload and no id, so the duplicate-id check
     * never drops it.
     */
    public Command(CommandType type) {
        this(type, null, null, "LOCAL", System.currentTimeMillis());
    }

    public Command(CommandType type, String payload, String id, String source, long timestamp) {
        this.type = type;
        this.payload = payload;
        this.id = id;
        this.source = source;
        this.timestamp = timestamp;
    }

    /**
     * A command without a type, or of type UNKNOWN, is never run.
     */
    public boolean isValid() {
        return type != null && type != CommandType.UNKNOWN;
    }

    public CommandType getType() { return type; }
    public String getPayload() { return payload; }
    public String getId() { return id; }
    public String getSource() { return source; }
    public long getTimestamp() { return timestamp; }

    @Override
    public String toString() {
        return "Command{type=" + type + ", id=" + id + ", source=" + source
                + ", timestamp=" + timestamp + ", payload=" + payload + "}";
    }
}

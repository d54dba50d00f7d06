package unnamed;

/** A protobuf message; its MessageSchema knows how to write it. */
public interface ProtoMessage {
}

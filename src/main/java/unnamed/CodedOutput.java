/*
 * Collects encoded bytes in memory; writeTag appends a field key as a varint.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/** Protobuf output into a byte array; nested messages go through `wrapper`. */
public final class CodedOutput {
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public NativePlatformHandler wrapper;

    public void writeTag(int fieldNumber, int wireType) {
        int value = fieldNumber << 3 | wireType;
        // Seven bits per byte, low bits first, high bit set while more follow: field 16 with wire
        // type 0 gives 128, written as 0x80 0x01.
        while ((value & ~0x7F) != 0) {
            bytes.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        bytes.write(value);
    }
}

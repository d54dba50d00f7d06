/*
 * Turns platform-channel method calls and reply envelopes into bytes, and reads values back. Every
 * encoder writes into a fresh ByteArrayOutputStream through the recursive writeValue, which uses
 * writeSize for lengths and writeLittleEndian for fixed-width numbers, then wraps the bytes.
 * Decoding goes through readValue and readSize, which consume the buffer from its current
 * position, so values must be read in the order they were written. The object keeps no state, so
 * INSTANCE can be shared.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter's standard message codec for null, booleans, numbers, strings, lists and maps, with the
 * standard method codec's calls and envelopes. Each value is a type byte and its data, little
 * endian; a size is one byte below 254, else 254 and two bytes, or 255 and four bytes; a double
 * starts at a multiple of 8 from the message start.
 */
public final class StandardCodecImpl {
    public static final StandardCodecImpl INSTANCE = new StandardCodecImpl();

    /**
     * Type bytes written and read; readValue throws on any type byte not listed here.
     */
    private static final int NULL = 0;
    private static final int TRUE = 1;
    private static final int FALSE = 2;
    private static final int INT = 3;
    private static final int LONG = 4;
    private static final int DOUBLE = 6;
    private static final int STRING = 7;
    private static final int LIST = 12;
    private static final int MAP = 13;

    /** A call is its method name followed by its arguments. */
    public ByteBuffer encodeMethodCall(MethodCallInfo call) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, call.method);
        writeValue(out, call.arguments);
        return ByteBuffer.wrap(out.toByteArray());
    }

    public MethodCallInfo decodeMethodCall(ByteBuffer message) {
        Object method = readValue(message);
        Object arguments = readValue(message);
        // The check runs after both reads, so leftover bytes after the arguments, or a method that
        // is not a String, reject the whole call; a message that ends early fails inside readValue
        // with the buffer's BufferUnderflowException instead.
        if (!(method instanceof String) || message.hasRemaining()) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCallInfo((String) method, arguments);
    }

    /** A success envelope is 0 and the result; an error envelope is 1, code, message and details. */
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        writeValue(out, result);
        return ByteBuffer.wrap(out.toByteArray());
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        writeValue(out, errorCode);
        writeValue(out, errorMessage);
        writeValue(out, errorDetails);
        return ByteBuffer.wrap(out.toByteArray());
    }

    private static void writeValue(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            writeLittleEndian(out, ((Number) value).intValue(), 4);
        } else if (value instanceof Long) {
            out.write(LONG);
            writeLittleEndian(out, (Long) value, 8);
        } else if (value instanceof Double || value instanceof Float) {
            out.write(DOUBLE);
            // Pads with zeros until the stream size is a multiple of 8; in a success envelope the
            // status and type bytes fill offsets 0 and 1, so six zeros follow and the double
            // starts at offset 8.
            while (out.size() % 8 != 0) {
                out.write(0);
            }
            writeLittleEndian(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof String) {
            // The size written is the UTF-8 byte count, not the character count: é has length 1
            // but size 2.
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.write(STRING);
            writeSize(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof List) {
            List list = (List) value;
            out.write(LIST);
            writeSize(out, list.size());
            for (Object element : list) {
                writeValue(out, element);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(MAP);
            writeSize(out, map.size());
            // Entries follow the map's own entrySet order, so equal HashMaps can encode to
            // different byte orders.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            // Any other type throws; out is local to the encoder, so no partial message is
            // returned.
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    private static void writeSize(ByteArrayOutputStream out, int size) {
        // Worked sizes: 10 is the single byte 10; 300 is 254 then 0x2C 0x01; 70000 is 255 then
        // four little-endian bytes.
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            writeLittleEndian(out, size, 2);
        } else {
            out.write(255);
            writeLittleEndian(out, size, 4);
        }
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, long value, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            // write keeps only the low 8 bits, so shifting by 8*i emits byte i: 0x12345678 over 4
            // bytes gives 78 56 34 12.
            out.write((int) (value >>> (8 * i)));
        }
    }

    /** Reads the next value of a message from the buffer's position on. */
    public Object readValue(ByteBuffer buffer) {
        // Set on every call because a ByteBuffer defaults to big endian; the caller's buffer stays
        // little endian afterwards.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int type = buffer.get() & 0xff;
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                // Padding is skipped by absolute position, which matches the writer's offsets when
                // the buffer starts at the message's first byte, as wrap gives.
                while (buffer.position() % 8 != 0) {
                    buffer.get();
                }
                return buffer.getDouble();
            case STRING: {
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case LIST: {
                int size = readSize(buffer);
                ArrayList list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                // A repeated key keeps its last value; Java evaluates arguments left to right, so
                // the key is read before its value.
                HashMap map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(readValue(buffer), readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: type " + type);
        }
    }

    private static int readSize(ByteBuffer buffer) {
        // A first byte of 254 or 255 selects a 2- or 4-byte size; the 2-byte form is masked so
        // 65535 does not turn negative.
        int size = buffer.get() & 0xff;
        if (size == 254) {
            return buffer.getShort() & 0xffff;
        }
        if (size == 255) {
            return buffer.getInt();
        }
        return size;
    }
}

package com.elvero.ipc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SnapshotHeader {
    private static final int MAGIC = 1447514929;
    private static final int HEADER_SIZE = 12;
    private static final int FIELD_HEADER_SIZE = 8;
    private static final int TYPE_INT = 1;
    private static final int TYPE_LONG = 2;
    private static final int TYPE_STRING = 3;
    private static final int TAG_RECORD_ID = 1;
    private static final int TAG_START_TIME = 2;
    private static final int TAG_END_TIME = 3;
    private static final int TAG_NAME = 4;
    private static final int TAG_LABEL = 5;
    private static final int TAG_ENABLED = 6;
    private static final int TAG_PRIORITY = 7;
    private static final int TAG_MAX_ITEMS = 8;
    private static final int TAG_MAX_BYTES = 9;
    private static final int TAG_TTL = 10;
    private static final int TAG_VERSION = 11;
    private static final int TAG_DESCRIPTION = 12;
    private static final int TAG_DETAIL = 13;
    private static final int TAG_NOTE = 14;
    private static final int TAG_EXTRA = 15;
    private static final int TAG_HASH = 16;
    private static final int TAG_CHECKSUM = 17;
    private static final int TAG_RESERVED1 = 18;
    private static final int TAG_RESERVED2 = 19;
    private static final int MAX_NAME_LENGTH = 255;
    private static final int MAX_TEXT_LENGTH = 4096;
    private static final int MAX_SHORT_TEXT_LENGTH = 64;
    public static final int MAX_PAYLOAD_SIZE = 65536;
    public static final int BUFFER_SIZE = 32;
    public static final int MIN_VERSION = 1;
    public static final int CURRENT_VERSION = 1;
    public static final int MAX_TAG = 19;
    public static final int NO_FLAGS = 0;
    public static final int DEFAULT_VERSION = 1;
    public final int recordId;
    public final long startTime;
    public final long endTime;
    public final String name;
    public final String label;
    public final int enabled;
    public final int priority;
    public final int maxItems;
    public final int maxBytes;
    public final int ttl;
    public final int version;
    public final String description;
    public final String detail;
    public final String note;
    public final String extra;
    public final String hash;
    public final String checksum;
    public final long reserved1;
    public final long reserved2;

    public SnapshotHeader(int recordId, long startTime, long endTime, String name, String label, int enabled, int priority, int maxItems, int maxBytes, int ttl, int version, String description, String detail, String note, String extra, String hash, String checksum, long reserved1, long reserved2) {
        this.recordId = recordId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.name = checkNotNull(name, StringDecryptor.decrypt("", ""));
        this.label = checkNotNull(label, StringDecryptor.decrypt("", ""));
        this.enabled = enabled;
        this.priority = priority;
        this.maxItems = maxItems;
        this.maxBytes = maxBytes;
        this.ttl = ttl;
        this.version = version;
        this.description = checkNotNull(description, StringDecryptor.decrypt("", ""));
        this.detail = checkNotNull(detail, StringDecryptor.decrypt("", ""));
        this.note = checkNotNull(note, StringDecryptor.decrypt("", ""));
        this.extra = checkNotNull(extra, StringDecryptor.decrypt("", ""));
        this.hash = checkNotNull(hash, StringDecryptor.decrypt("", ""));
        this.checksum = checkNotNull(checksum, StringDecryptor.decrypt("", ""));
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
        validate(this);
    }

    private static long readLongField(ByteBuffer buffer, int expectedTag) {
        readFieldLength(buffer, expectedTag, TYPE_LONG, 8, 8);
        return buffer.getLong();
    }

    public static byte[] digest(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        } else {
            try {
                return MessageDigest.getInstance(StringDecryptor.decrypt("", "")).digest(payload);
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException(StringDecryptor.decrypt("", ""), exception);
            }
        }
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
            DataOutputStream output = new DataOutputStream(byteArrayOutputStream);
            writeIntField(output, TAG_RECORD_ID, this.recordId);
            writeLongField(output, TAG_START_TIME, this.startTime);
            writeLongField(output, TAG_END_TIME, this.endTime);
            writeStringField(output, TAG_NAME, this.name, 1, MAX_NAME_LENGTH);
            writeStringField(output, TAG_LABEL, this.label, 1, MAX_NAME_LENGTH);
            writeIntField(output, TAG_ENABLED, this.enabled);
            writeIntField(output, TAG_PRIORITY, this.priority);
            writeIntField(output, TAG_MAX_ITEMS, this.maxItems);
            writeIntField(output, TAG_MAX_BYTES, this.maxBytes);
            writeIntField(output, TAG_TTL, this.ttl);
            writeIntField(output, TAG_VERSION, this.version);
            writeStringField(output, TAG_DESCRIPTION, this.description, 1, MAX_TEXT_LENGTH);
            writeStringField(output, TAG_DETAIL, this.detail, 0, MAX_TEXT_LENGTH);
            writeStringField(output, TAG_NOTE, this.note, 0, MAX_TEXT_LENGTH);
            writeStringField(output, TAG_EXTRA, this.extra, 0, MAX_TEXT_LENGTH);
            writeStringField(output, TAG_HASH, this.hash, 0, MAX_SHORT_TEXT_LENGTH);
            writeStringField(output, TAG_CHECKSUM, this.checksum, 0, MAX_SHORT_TEXT_LENGTH);
            writeLongField(output, TAG_RESERVED1, this.reserved1);
            writeLongField(output, TAG_RESERVED2, this.reserved2);
            output.flush();
            byte[] recordBytes = byteArrayOutputStream.toByteArray();
            if (recordBytes.length + HEADER_SIZE > MAX_PAYLOAD_SIZE) {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
            } else {
                // Header: magic, format version, field count, body length
                ByteArrayOutputStream finalStream = new ByteArrayOutputStream(recordBytes.length + HEADER_SIZE);
                DataOutputStream finalOutput = new DataOutputStream(finalStream);
                finalOutput.writeInt(MAGIC);
                finalOutput.writeShort(MIN_VERSION);
                finalOutput.writeShort(MAX_TAG);
                finalOutput.writeInt(recordBytes.length);
                finalOutput.write(recordBytes);
                finalOutput.flush();
                return finalStream.toByteArray();
            }
        } catch (IOException ioException) {
            throw new IllegalStateException(StringDecryptor.decrypt("", ""), ioException);
        }
    }

    private static String decodeUtf8(byte[] bytes) {
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            CodingErrorAction action = CodingErrorAction.REPORT;
            String text = decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(bytes)).toString();
            if (text.indexOf(0) >= 0) {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
            } else {
                return text;
            }
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""), exception);
        }
    }

    public static SnapshotHeader fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER_SIZE || bytes.length > MAX_PAYLOAD_SIZE) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            int magic = buffer.getInt();
            if (magic != MAGIC) {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
            } else {
                int version = buffer.getShort() & 65535;
                if (version != MIN_VERSION) {
                    throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                } else {
                    int fieldCount = buffer.getShort() & 65535;
                    if (fieldCount != MAX_TAG) {
                        throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                    } else {
                        int length = buffer.getInt();
                        if (length >= 0 && length == buffer.remaining()) {
                            int recordId = readIntField(buffer, TAG_RECORD_ID);
                            long startTime = readLongField(buffer, TAG_START_TIME);
                            long endTime = readLongField(buffer, TAG_END_TIME);
                            String name = readStringField(buffer, TAG_NAME, 1, MAX_NAME_LENGTH);
                            String label = readStringField(buffer, TAG_LABEL, 1, MAX_NAME_LENGTH);
                            int enabled = readIntField(buffer, TAG_ENABLED);
                            int priority = readIntField(buffer, TAG_PRIORITY);
                            int maxItems = readIntField(buffer, TAG_MAX_ITEMS);
                            int maxBytes = readIntField(buffer, TAG_MAX_BYTES);
                            int ttl = readIntField(buffer, TAG_TTL);
                            int recordVersion = readIntField(buffer, TAG_VERSION);
                            String description = readStringField(buffer, TAG_DESCRIPTION, 1, MAX_TEXT_LENGTH);
                            String detail = readStringField(buffer, TAG_DETAIL, 0, MAX_TEXT_LENGTH);
                            String note = readStringField(buffer, TAG_NOTE, 0, MAX_TEXT_LENGTH);
                            String extra = readStringField(buffer, TAG_EXTRA, 0, MAX_TEXT_LENGTH);
                            String hash = readStringField(buffer, TAG_HASH, 0, MAX_SHORT_TEXT_LENGTH);
                            String checksum = readStringField(buffer, TAG_CHECKSUM, 0, MAX_SHORT_TEXT_LENGTH);
                            long reserved1 = readLongField(buffer, TAG_RESERVED1);
                            long reserved2 = readLongField(buffer, TAG_RESERVED2);
                            if (buffer.hasRemaining()) {
                                throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                            } else {
                                return new SnapshotHeader(recordId, startTime, endTime, name, label, enabled, priority, maxItems, maxBytes, ttl, recordVersion, description, detail, note, extra, hash, checksum, reserved1, reserved2);
                            }
                        } else {
                            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                        }
                    }
                }
            }
        }
    }

    private static void writeIntField(DataOutputStream output, int tag, int value) throws IOException {
        writeFieldHeader(output, tag, TYPE_INT, 4);
        output.writeInt(value);
    }

    private static void writeLongField(DataOutputStream output, int tag, long value) throws IOException {
        writeFieldHeader(output, tag, TYPE_LONG, 8);
        output.writeLong(value);
    }

    private static void writeStringField(DataOutputStream output, int tag, String value, int minimumLength, int maximumLength) throws IOException {
        byte[] bytes = encodeUtf8(checkNotNull(value, StringDecryptor.decrypt("", "") + tag));
        if (bytes.length >= minimumLength && bytes.length <= maximumLength) {
            writeFieldHeader(output, tag, TYPE_STRING, bytes.length);
            output.write(bytes);
        } else {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", "") + tag);
        }
    }

    // Field header: tag (short), type (byte), flags (byte), value length (int)
    private static void writeFieldHeader(DataOutputStream output, int tag, int type, int length) throws IOException {
        output.writeShort(tag);
        output.writeByte(type);
        output.writeByte(NO_FLAGS);
        output.writeInt(length);
    }

    private static int readIntField(ByteBuffer buffer, int expectedTag) {
        readFieldLength(buffer, expectedTag, TYPE_INT, 4, 4);
        int value = buffer.getInt();
        if (value < 0) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        } else {
            return value;
        }
    }

    private static String readStringField(ByteBuffer buffer, int expectedTag, int minimumLength, int maximumLength) {
        int length = readFieldLength(buffer, expectedTag, TYPE_STRING, minimumLength, maximumLength);
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return decodeUtf8(bytes);
    }

    private static int readFieldLength(ByteBuffer buffer, int expectedTag, int expectedType, int minimumLength, int maximumLength) {
        if (buffer.remaining() < FIELD_HEADER_SIZE) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        } else {
            int tag = buffer.getShort() & 65535;
            int type = buffer.get() & 255;
            int flags = buffer.get() & 255;
            int length = buffer.getInt();
            if (tag != expectedTag) {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", "") + tag);
            } else if (type != expectedType) {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", "") + tag);
            } else if (flags != NO_FLAGS) {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", "") + tag);
            } else if (length >= minimumLength && length <= maximumLength && length <= buffer.remaining()) {
                return length;
            } else {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", "") + tag);
            }
        }
    }

    private static byte[] encodeUtf8(String value) {
        if (value.indexOf(0) >= 0) {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        } else {
            try {
                CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
                CodingErrorAction action = CodingErrorAction.REPORT;
                ByteBuffer buffer = encoder.onMalformedInput(action).onUnmappableCharacter(action).encode(CharBuffer.wrap(value));
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                return bytes;
            } catch (CharacterCodingException exception) {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", ""), exception);
            }
        }
    }

    private static String checkNotNull(String value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message + StringDecryptor.decrypt("", ""));
        } else {
            return value;
        }
    }

    private static void validate(SnapshotHeader header) {
        if (header.recordId > 0 && header.startTime != 0L && header.endTime > 0L) {
            if (header.enabled == 0 || header.enabled == 1) {
                if (header.priority >= NO_FLAGS && header.priority < 50) {
                    if (header.maxItems >= NO_FLAGS && header.maxBytes >= NO_FLAGS && header.ttl >= NO_FLAGS && header.version >= NO_FLAGS) {
                        if (header.reserved1 == 0L && header.reserved2 == 0L) {
                            // A non-empty hash must be 64 lowercase hex characters
                            if (!header.hash.isEmpty()) {
                                if (header.hash.length() != MAX_SHORT_TEXT_LENGTH) {
                                    throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                                }

                                for (int index = 0; index < header.hash.length(); index++) {
                                    char value = header.hash.charAt(index);
                                    if ((value < '0' || value > '9') && (value < 'a' || value > 'f')) {
                                        throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                                    }
                                }
                            }
                        } else {
                            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                        }
                    } else {
                        throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                    }
                } else {
                    throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
                }
            } else {
                throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
            }
        } else {
            throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
        }
    }
}

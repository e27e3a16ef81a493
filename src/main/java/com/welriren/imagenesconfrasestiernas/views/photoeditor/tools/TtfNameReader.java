/*
 * Reads a TrueType file's header, walks its table directory to the name table, and returns the
 * first full-name record for platform 1, decoded with the platform's default charset. Any read
 * failure, unaccepted header or missing record gives null. The open file is kept in a field so the
 * small big-endian read helpers can share it; each call opens its own file and closes it in
 * finally.
 */
package com.welriren.imagenesconfrasestiernas.views.photoeditor.tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class TtfNameReader {
    private RandomAccessFile file = null;

    // Returns the full font name (name ID 4, platform 1) from the font's "name" table, or null
    public String readFontName(String path) {
        try {
            file = new RandomAccessFile(path, "r");

            int sfntVersion = readInt();

            // Only these two version values are parsed; any other file falls through to null.
            if (sfntVersion == 0x74727565 || sfntVersion == 0x00010000) {
                int numOfTables = readUnsignedShort();
                // These three header fields are not needed; reading them only moves past them to
                // the first table record.
                int discard = readUnsignedShort() | readUnsignedShort() | readUnsignedShort();

                for (int i = 0; i < numOfTables; i++) {
                    // Each 16-byte table record holds tag, checksum, offset and length, read in
                    // that order; the checksum is skipped.
                    int tag = readInt();
                    discard = readInt();
                    int offset = readInt();
                    int length = readInt();

                    // On a match the whole table is read into memory, and the name records are
                    // then parsed from that array with readUnsignedShortAt.
                    if (tag == 0x6e616d65) {
                        byte[] nameTable = new byte[length];
                        file.seek(offset);
                        readFully(nameTable);

                        int count = readUnsignedShortAt(nameTable, 2);
                        int stringOffset = readUnsignedShortAt(nameTable, 4);

                        for (int j = 0; j < count; j++) {
                            // Name records start after a 6-byte table header and are 12 bytes
                            // each: platform, encoding, language, name ID, length, offset. Record
                            // 2, for example, begins at byte 30.
                            int recordOffset = 6 + j * 12;

                            int platformID = readUnsignedShortAt(nameTable, recordOffset);
                            int nameID = readUnsignedShortAt(nameTable, recordOffset + 6);

                            if (nameID == 4 && platformID == 1) {
                                int nameLength = readUnsignedShortAt(nameTable, recordOffset + 8);
                                int nameOffset = readUnsignedShortAt(nameTable, recordOffset + 10);

                                // String offsets count from the start of the string storage, whose
                                // position is given in the table header.
                                nameOffset += stringOffset;
                                if (nameOffset >= 0 && nameOffset + nameLength < nameTable.length) {
                                    return new String(nameTable, nameOffset, nameLength);
                                }
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            try {
                if (file != null) file.close();
            } catch (IOException e) {

            }
        }

        return null;
    }

    private int readUnsignedByte() throws IOException {
        // At end of file, read returns -1, which the mask turns into 255.
        return file.read() & 0xff;
    }

    private int readUnsignedShort() throws IOException {
        return (readUnsignedByte() << 8 | readUnsignedByte());
    }

    private int readInt() throws IOException {
        return (readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte());
    }

    private void readFully(byte[] array) throws IOException {
        // A single read must fill the array; a short read throws, which readFontName turns into
        // null.
        int len = file.read(array);
        if (len != array.length) {
            throw new IOException();
        }
    }

    private int readUnsignedShortAt(byte[] array, int offset) {
        // Big-endian: bytes 0x01 0x02 give 258.
        return (array[offset] & 0xff) << 8 | (array[offset + 1] & 0xff);
    }
}

/*
 * Reads an external id attribute from an LDAP entry and turns it into a string. Byte values are
 * either decoded as UTF-8 or, for GUIDs, passed to GUIDIterator. GUIDIterator walks a fixed table
 * of per-position converters and yields hex pairs and dashes in order, and GUIDConverter joins
 * them. Values that are not byte arrays use toString.
 */
package de.braretix.justimport.domain.model.common;

import com.google.common.base.Charsets;
import com.google.common.collect.AbstractIterator;

import org.jspecify.annotations.Nullable;
import org.springframework.ldap.core.DirContextOperations;

public class LDAPExternalIdUtil {

    @Nullable
    public static String getExternalIdAsString(@Nullable DirContextOperations dirContextOperations, final ExternalIdField externalIdField) {
        if (dirContextOperations == null) {
            return null;
        }
        Object objectId = dirContextOperations.getObjectAttribute(externalIdField.getFieldName());
        return getObjectIdAsString(objectId, externalIdField.isGuid());
    }
    @Nullable
    public static String getObjectIdAsString(@Nullable Object objectId, boolean isGuid) {
        if (objectId == null) {
            return null;
        }
        // isGuid only matters for byte arrays, so a String attribute is returned unchanged even
        // when isGuid is set.
        if (objectId instanceof byte[]) {
            return isGuid ? GUIDConverter.INSTANCE.convert((byte[]) objectId) : new String((byte[]) objectId, Charsets.UTF_8);
        }
        return objectId.toString();
    }

    private interface LDAPExternalIdValueConverter {
        @Nullable
        String convert(byte[] values);
    }

    /**
     * A single shared instance is enough because the position state lives in the GUIDIterator, and
     * convert creates a new one on each call.
     */
    private enum GUIDConverter implements LDAPExternalIdValueConverter {
        INSTANCE;

        @Override
        public String convert(byte[] guid) {
            GUIDIterator iterator = new GUIDIterator(guid);
            StringBuilder result = new StringBuilder();
            while (iterator.hasNext()) {
                result.append(iterator.next());
            }
            return result.toString();
        }
    }

    private static final class ToHexString implements LDAPExternalIdValueConverter {
        private final int _position;

        private ToHexString(final int position) {
            _position = position;
        }

        @Override
        public String convert(byte[] values) {
            // Guards against positions outside the array; GUIDIterator already requires 16 bytes,
            // so the table positions 0 to 15 always fit.
            if (_position < 0 || _position >= values.length) {
                throw new IndexOutOfBoundsException("Cannot access values of lenght " + values.length + " at position " + _position);
            }
            return getMaskedHexString(values[_position]);
        }

        private String getMaskedHexString(byte guidByte) {
            // Masking maps a signed byte into 0 to 255, so (byte) -1 becomes 255 and prints as ff
            // instead of ffffffff.
            final int maskedValue = guidByte & 0xff;
            return addLeadingZero(maskedValue);
        }

        private String addLeadingZero(final int k) {
            // Pads a single hex digit so each byte always takes two characters; for example, 10
            // gives 0a.
            return (k <= 0xF) ? ("0" + Integer.toHexString(k)) : Integer.toHexString(k);
        }

    }

    private static final class ToDashString implements LDAPExternalIdValueConverter {

        @Override
        public String convert(final byte[] values) {
            return "-";
        }
    }

    private static final class GUIDIterator extends AbstractIterator<String> {

        /**
         * Bytes 3, 2, 1, 0, then 5, 4, then 7, 6 come out reversed within their groups, while
         * bytes 8 to 15 keep their order. The dashes split the result into groups of 8, 4, 4, 4
         * and 12 hex characters, 36 characters in all.
         */
        private static final LDAPExternalIdValueConverter[] BYTE_SEQUENCE = {
                new ToHexString(3),
                new ToHexString(2),
                new ToHexString(1),
                new ToHexString(0),
                new ToDashString(),
                new ToHexString(5),
                new ToHexString(4),
                new ToDashString(),
                new ToHexString(7),
                new ToHexString(6),
                new ToDashString(),
                new ToHexString(8),
                new ToHexString(9),
                new ToDashString(),
                new ToHexString(10),
                new ToHexString(11),
                new ToHexString(12),
                new ToHexString(13),
                new ToHexString(14),
                new ToHexString(15)
            };
        private final byte[] _guid;
        private int _position = 0;

        private GUIDIterator(final byte[] guid) {
            // Checking the length here makes a wrong-sized array fail before any output is
            // produced.
            if (guid.length != 16) {
                throw new IllegalArgumentException("GUID must be 16 bytes!");
            }
            _guid = guid;
        }
        @Override
        protected @Nullable String computeNext() {
            // The table has 20 entries and _position advances once per entry, so each converter
            // runs exactly once before endOfData ends the iteration.
            if (_position >= BYTE_SEQUENCE.length) {
                return endOfData();
            }
            final String result = BYTE_SEQUENCE[_position].convert(_guid);
            _position++;
            return result;
        }
    }

}

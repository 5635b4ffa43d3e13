/*
 * Wraps the 128-bit x64 MurmurHash3 from commons-codec. mur64 keeps the first 64-bit half, mur16
 * hashes a UUID's 16 bytes, and mur32 prints both halves as 32 hex digits.
 */
package kd.isc.iscb.util.misc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.codec.digest.MurmurHash3;

public class Hash {

    public static long mur64(byte[] data) {
        return MurmurHash3.hash128x64(data)[0];
    }

    public static String mur16(UUID uuid) {
        ByteBuffer buf = ByteBuffer.allocate(16);
        // The most significant bits come first, so the same UUID always hashes the same bytes.
        buf.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return hex(mur64(buf.array()));
    }

    public static String mur32(String text) {
        long[] h = MurmurHash3.hash128x64(text.getBytes(StandardCharsets.UTF_8));
        return hex(h[0]) + hex(h[1]);
    }

    private static String hex(long value) {
        // Zero-padded to 16 uppercase digits, and negative values print in two's complement: -1
        // becomes FFFFFFFFFFFFFFFF.
        return String.format(Locale.ROOT, "%016X", value);
    }
}

package ValviFen;

/**
 * The packets' cipher: TEA (32 cycles, big-endian words) on 8-byte blocks, each block on its own.
 * The key is the first 16 bytes of the given key, zero-padded, so a null key is the zero key.
 * Data is zero-padded to whole blocks, so decrypt may return more bytes than were encrypted; the
 * packet's length field tells how many to keep.
 */
public final class TeaCipher {
	private static final int DELTA = 0x9E3779B9;

	public static byte[] encrypt(byte[] key, byte[] data) {
		return crypt(key, data, true);
	}

	public static byte[] decrypt(byte[] key, byte[] data) {
		return crypt(key, data, false);
	}

	private static byte[] crypt(byte[] key, byte[] data, boolean encrypt) {
		int[] k = new int[4];
		for (int i = 0; key != null && i < key.length && i < 16; i++) {
			k[i >> 2] |= (key[i] & 0xFF) << (24 - ((i & 3) << 3));
		}
		byte[] out = new byte[(data.length + 7) & ~7];
		System.arraycopy(data, 0, out, 0, data.length);
		for (int b = 0; b < out.length; b += 8) {
			int v0 = readInt(out, b);
			int v1 = readInt(out, b + 4);
			if (encrypt) {
				int sum = 0;
				for (int i = 0; i < 32; i++) {
					sum += DELTA;
					v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
					v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				}
			} else {
				int sum = DELTA << 5;
				for (int i = 0; i < 32; i++) {
					v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
					v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
					sum -= DELTA;
				}
			}
			writeInt(out, b, v0);
			writeInt(out, b + 4, v1);
		}
		return out;
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
	}

	private static void writeInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}
}

/*
 * Computes a 64-bit one-time password key from a seed and passphrase and renders it as 16 hex
 * digits or six words. The constructor only stores the inputs, so calc must run before toHex or
 * toString. Each hashing round in step replaces the shared key field. toString reloads the
 * 2048-word list from the classpath on every call.
 */
import java.io.InputStream;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * RFC 2289 one-time password
 */
public class otp
{
	private int seq;
	private String seed;
	private String pass;
	/**
	 * Any value other than 4 or 10 selects MD5 in calc.
	 */
	private int hash;	// 4 = MD4, 5 = MD5, 10 = SHA1
	private byte[] key = new byte[8];

	public otp(int seq, String seed, String pass, int hash) {
		this.seq = seq;
		this.seed = seed;
		this.pass = pass;
		this.hash = hash;
	}

	// Hash seed and passphrase, then hash again seq times
	public void calc() {
		Digest d = new MD5Digest();
		if (hash == 4)
			d = new MD4Digest();
		else if (hash == 10)
			d = new SHA1Digest();
		// With seq 0 only this first folded hash remains. The seed is lowercased and the
		// passphrase kept as typed, both in the default charset. The one digest serves every round
		// because doFinal resets it.
		step(d, (seed.toLowerCase() + pass).getBytes());
		for (int i = 0; i < seq; i++)
			step(d, key);
	}

	// Hash data and fold the digest to 64 bits
	private void step(Digest d, byte[] data) {
		byte[] out = new byte[d.getDigestSize()];
		d.update(data, 0, data.length);
		d.doFinal(out, 0);
		// A new array is allocated only after update has read data, which on later rounds is the
		// previous key.
		key = new byte[8];
		for (int i = 0; i < 4; i++) {
			if (hash == 10) {
				// SHA1: w0^w2^w4 and w1^w3, each low byte first
				key[i] = (byte)(out[3 - i] ^ out[11 - i] ^ out[19 - i]);
				key[i + 4] = (byte)(out[7 - i] ^ out[15 - i]);
			} else {
				// MD4 and MD5 give 16 bytes; XOR of each byte with the one 8 places on halves them
				// to 8 in order.
				key[i] = (byte)(out[i] ^ out[i + 8]);
				key[i + 4] = (byte)(out[i + 4] ^ out[i + 12]);
			}
		}
	}

	// 16 hex digits
	public String toHex() {
		String digits = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			// High nibble first, so a byte of 0x9E appends "9E".
			sb.append(digits.charAt((key[i] >> 4) & 15));
			sb.append(digits.charAt(key[i] & 15));
		}
		return sb.toString();
	}

	// Six words: 64 bits and a 2-bit checksum, 11 bits a word
	public String toString() {
		String[] words = readWords();
		long bits = 0;
		int sum = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (key[i] & 255);
		for (int i = 0; i < 64; i += 2)
			sum += (int)(bits >>> i) & 3;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			// Word i takes bits 63-11i down to 53-11i; for example, i = 4 shifts by 9 to take bits
			// 19..9.
			int index = (int)(bits >>> (53 - 11 * i)) & 2047;
			if (i == 5)
				index = ((int)bits & 511) << 2 | sum & 3;
			sb.append(i > 0 ? " " : "").append(words[index]);
		}
		return sb.toString();
	}

	// The 2048 words of RFC 2289, one a line
	private String[] readWords() {
		String[] words = new String[2048];
		try {
			InputStream in = getClass().getResourceAsStream("/words.txt");
			StringBuffer sb = new StringBuffer();
			int n = 0;
			// Bytes are read one per char, and a word is stored only when its '\n' is read.
			for (int c = in.read(); c != -1; c = in.read()) {
				if (c == '\n') {
					words[n++] = sb.toString();
					sb.setLength(0);
				} else
					sb.append((char)c);
			}
			in.close();
		} catch (Exception ex) {
			// On a read error, or a missing resource, the trace is printed and unfilled slots stay
			// null.
			ex.printStackTrace();
		}
		return words;
	}
}

/*
 * Checks otp against reference rows, one per hash, comparing both the hex and the word output
 * after calc.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class otpTest
{
	@Test
	public void referenceValuesOfRfc2289() {
		// hash, seed, passphrase, count, hex, words
		String[][] refs = {
			{"4", "TeSt", "This is a test.", "99", "C5E612776E6C237A", "NOTE OUT IBIS SINK NAVE MODE"},
			{"5", "TeSt", "This is a test.", "0", "9E876134D90499DD", "INCH SEA ANNE LONG AHEM TOUR"},
			{"10", "alpha1", "AbCdEfGhIjK", "99", "27BC71035AAF3DC6", "MAY STAR TIN LYON VEDA STAN"},
		};
		for (int i = 0; i < refs.length; i++) {
			String[] r = refs[i];
			// otp takes count, seed, passphrase, then the hash code, unlike the row order.
			otp o = new otp(Integer.parseInt(r[3]), r[1], r[2], Integer.parseInt(r[0]));
			o.calc();
			assertEquals(r[4], o.toHex());
			assertEquals(r[5], o.toString());
		}
	}
}

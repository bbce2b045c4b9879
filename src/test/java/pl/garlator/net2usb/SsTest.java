/*
 * Checks the helpers of Ss against fixed examples: framing of sequences with and without a
 * checksum, the checksum itself, decoding replies into values and bits, and formatting text for
 * printing and logging.
 */
package pl.garlator.net2usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SsTest {
	Ss ss = new Ss();

	@Test
	public void framesSequencesWithAndWithoutTheirChecksum() {
		assertArrayEquals("\u001bP#v\u001b\\".getBytes(), Ss.przygotuj_prosta_sekwencje("#v"));
		assertArrayEquals("\u001bP1#ed\u001b\\".getBytes(), Ss.przygotuj_kontrolna_sekwencje("1#"));
		assertArrayEquals("abc".getBytes(), Ss.concat_arrays("a".getBytes(), new byte[0], "bc".getBytes()));
	}

	@Test
	public void checksumIsTheXorOfFfWithEveryByte() {
		// For "1#" the bytes are 0x31 and 0x23, and 0xff ^ 0x31 ^ 0x23 = 0xed; the expected hex is
		// lower case with no zero padding.
		assertEquals("ed", Ss.wylicz_sume_kontrolna("1#".getBytes()));
		assertEquals("0", Ss.wylicz_sume_kontrolna(new byte[0]));
		// The byte 0x80 widens with its sign to the int 0xffffff80, so XOR with 0xff gives
		// ffffff7f.
		assertEquals("ffffff7f", Ss.wylicz_sume_kontrolna(new byte[] {(byte) 0x80}));
	}

	@Test
	public void decodesReplies() {
		// 'q' is 113, binary 01110001, and the expected array lists its bits from lowest to
		// highest.
		assertArrayEquals(new int[] {1, 0, 0, 0, 1, 1, 1, 0}, ss.getBits("1`q", "dle"));
		assertEquals("12.5", Ss.trimResponseSequence("1`#v 12.5 \u001b\\1`", "#v"));
		assertEquals("ab", ss.remove_control_data("1`a1`b"));
		assertTrue(ss.findToken("1#R3", Ss.version_token));
		assertFalse(ss.findToken("1#s", Ss.version_token));
	}

	@Test
	public void getBitsDecodesDleFrom112To119AndEnqFrom97To111Only() {
		// 'p' at 112 is the lowest value dle accepts; for enq, 'o' at 111 is the highest and 'a'
		// at 97 the lowest.
		assertArrayEquals(new int[] {0, 0, 0, 0, 1, 1, 1, 0}, ss.getBits("p", "dle"));
		assertNull(ss.getBits("x", "dle"));
		assertNull(ss.getBits("o", "dle"));
		assertArrayEquals(new int[] {1, 1, 1, 1, 0, 1, 1, 0}, ss.getBits("o", "enq"));
		assertArrayEquals(new int[] {1, 0, 0, 0, 0, 1, 1, 0}, ss.getBits("a", "enq"));
		assertNull(ss.getBits("`", "enq"));
		assertNull(ss.getBits("q", "enq"));
		assertNull(ss.getBits("1`", "dle"));
	}

	@Test
	public void trimResponseSequenceTakesTheRestWithoutAnEnd() {
		assertEquals("abc", Ss.trimResponseSequence("x#vabc ", "#v"));
		assertEquals("\\abc", Ss.trimResponseSequence("#v\u001b\\abc", "#v"));
		assertEquals("", Ss.trimResponseSequence("12.5", "#v"));
	}

	@Test
	public void formatsForPrintAndLog() {
		assertEquals("Zazołc gesla", Ss.deAccent("Zażółć gęślą"));
		assertEquals("<ESC>P<CR>\\\n", Ss.prepareToLog("\u001bP\r\\"));
		assertEquals(3.0f, Ss.round_0d(2.5f), 0);
		// 0.125 is expected to round up to 0.13, as 2.5 rounds up to 3.
		assertEquals(0.13f, Ss.round_2d(0.125f), 0);
		assertTrue(Ss.isFloat("1.5"));
		assertFalse(Ss.isFloat(".5"));
		assertFalse(Ss.isFloat("12"));
		assertTrue(Ss.getDateTInString(0).matches("\\d{4}-\\d\\d-\\d\\d"));
		assertTrue(Ss.getDateTInString(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}
}

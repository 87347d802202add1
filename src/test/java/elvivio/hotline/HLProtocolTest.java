/*
 * Checks HLProtocol's readers and byte helpers on hand-built bytes. A tracker listing of two
 * servers is parsed field by field, a transaction header is written and read back, and the
 * byte-order swaps and array conversions are compared with fixed values.
 */
package elvivio.hotline;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class HLProtocolTest {
	HLProtocol hlp = new HLProtocol();

	/**
	 * Writes one tracker entry: the address, port, user count and a zero short, then the name and
	 * the description, each prefixed by a one-byte length.
	 */
	static void entry(DataOutputStream d, int address, int port, int users, String name, String desc) throws IOException {
		d.writeInt(address);
		d.writeShort(port);
		d.writeShort(users);
		d.writeShort(0);
		d.writeByte(name.length());
		d.writeBytes(name);
		d.writeByte(desc.length());
		d.writeBytes(desc);
	}

	@Test
	void trackerListingIsRead() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[] { 0, 1, 0, 0 });
		d.writeShort(2);
		d.writeShort(2);
		entry(d, 0xC8010203, 5500, 7, "first", "a server");
		// 36 characters repeated 5 times give 180, which writeByte stores as a byte that reads -76
		// if signed. The description only comes back whole if that length is read unsigned.
		String longDesc = "a description longer than 127 bytes ".repeat(5);
		entry(d, 0x7F000001, 5600, 0, "second", longDesc);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));

		HLProtocol.hx_trkr_hdr hdr = hlp.new hx_trkr_hdr(in);
		assertEquals(2, hdr.nservers);
		HLProtocol.hx_trkr_data one = hlp.new hx_trkr_data(in);
		HLProtocol.hx_trkr_data two = hlp.new hx_trkr_data(in);
		assertEquals("200.1.2.3", one.getAddress());
		assertEquals(5500, one.port);
		assertEquals(7, one.nusers);
		assertEquals("first", new String(one.name));
		assertEquals("a server", new String(one.desc));
		assertEquals("127.0.0.1", two.getAddress());
		assertEquals("second", new String(two.name));
		assertEquals(longDesc, new String(two.desc));
		// Nothing may be left over, so the reader must consume both entries exactly.
		assertEquals(0, in.available());
	}

	@Test
	void transactionHeaderIsReadAsWritten() throws IOException {
		HLProtocol.hx_hdr h = hlp.new hx_hdr();
		// Different values for len2 and len catch the two being swapped.
		h.len2 = 30;
		h.len = 20;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		h.write(new DataOutputStream(b));
		HLProtocol.hx_hdr back = hlp.new hx_hdr(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		assertEquals(30, back.len2);
		assertEquals(20, back.len);
	}

	@Test
	void byteOrderAndConversions() {
		assertEquals((short) 0x3412, HLProtocol.byteSwapper.htons((short) 0x1234));
		assertEquals(0x78563412, HLProtocol.byteSwapper.htonl(0x12345678));
		// The 0x80 byte moves between the second and third places, checking that a set high bit is
		// neither lost nor sign-extended.
		assertEquals(0x00008000, HLProtocol.byteSwapper.htonl(0x00800000));
		assertEquals(0x00800000, HLProtocol.byteSwapper.htonl(0x00008000));

		assertArrayEquals(new byte[] { (byte) 0xFE, 0x01, 0x02, (byte) 0x83 }, HLProtocol.int_to_byte_array(0xFE010283));
		assertEquals(0xFE010283, HLProtocol.byte_array_to_int(new byte[] { (byte) 0xFE, 0x01, 0x02, (byte) 0x83 }));
		assertEquals(-2, HLProtocol.byte_array_to_int(HLProtocol.short_to_byte_array((short) -2)));
		assertEquals(0x1234, HLProtocol.byte_array_to_int(HLProtocol.char_to_byte_array((char) 0x1234)));
		assertEquals(0, HLProtocol.byte_array_to_int(new byte[3]));
	}
}

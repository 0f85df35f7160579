/*
 * Checks the binary message codec in three ways. The first decodes each message type's encoding,
 * re-encodes it, and requires identical bytes. The second compares ByteWriter output with
 * ByteReader input. The third requires truncated or malformed input to raise ProtocolException.
 * The roundTrip helper does the decode-then-encode comparison and returns the decoded record, so
 * callers can also assert single fields.
 */
package fr.jalronor.blockedit.protocol;

import static org.junit.jupiter.api.Assertions.*;

import fr.jalronor.blockedit.protocol.Messages.*;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class MessagesTest {

    /** Decoding what was encoded and encoding it again gives the same bytes. */
    private static <T> T roundTrip(byte[] bytes, Function<byte[], T> decode, Function<T, byte[]> encode) {
        // Comparing bytes rather than records also covers records with array fields, whose
        // generated equals compares array references.
        T back = decode.apply(bytes);
        assertArrayEquals(bytes, encode.apply(back));
        return back;
    }

    @Test
    void everyMessageDecodesWhatItEncodes() {
        UUID id = new UUID(-5L, 42L);
        // The values sit near edges: 3e9 exceeds the int range, 0xFFFFFFFF is -1 as an int, and
        // the arrays differ in length.
        var data = new DisplayData(2, 1.5, -64, 3e9, new float[] {1, 2, 3}, new float[] {0, 0, 0, 1},
                new float[] {1, 1, 1}, new float[] {0, 0.5f, 0, 1}, "CENTER", -1, "minecraft:stone",
                new byte[] {1, 2}, "fixed", "Salut", 0xFFFFFFFF, 0x40000000, 3, 200);
        assertEquals(new Hello(9, "1.0"), roundTrip(new Hello(9, "1.0").encode(), Hello::decode, Hello::encode));
        // A non-ASCII character checks that string lengths and bytes survive the trip.
        assertEquals(new Enable(true, "é", 500_000, 40, false, true),
                roundTrip(new Enable(true, "é", 500_000, 40, false, true).encode(), Enable::decode, Enable::encode));
        assertEquals(-7, roundTrip(new History(-7, 2, 300, "merge", 1).encode(), History::decode, History::encode).undoCount());
        roundTrip(new SetConfig(1, 1000).encode(), SetConfig::decode, SetConfig::encode);
        assertEquals(List.of("ANGEL", "TINKER"), roundTrip(new Capabilities(List.of("ANGEL", "TINKER"), 64).encode(),
                Messages.Capabilities::decode, Messages.Capabilities::encode).active());
        roundTrip(new WorldState(List.of("NO_HUNGER")).encode(), WorldState::decode, WorldState::encode);
        assertEquals(Integer.MIN_VALUE, roundTrip(new SetBlock(Integer.MIN_VALUE, -64, 7, "minecraft:air").encode(),
                SetBlock::decode, SetBlock::encode).x());
        roundTrip(new Messages.BlockEntity(1, 2, 3, "{Items:[]}").encode(), Messages.BlockEntity::decode, Messages.BlockEntity::encode);
        var section = new Section(-1, 4, 2, new short[] {0, 4095}, new int[] {1, 0});
        var buffer = roundTrip(new SetBuffer(3, true, false, 12, List.of("minecraft:air", "minecraft:stone"),
                List.of(section)).encode(), SetBuffer::decode, SetBuffer::encode);
        assertEquals(4095, buffer.sections().get(0).local()[1]);
        // This is not a round trip: 5000 comes back as 1000, so counts above 1000 are capped
        // somewhere in encode or decode.
        assertEquals(1000, Count.decode(new Count(5000).encode()).count());
        roundTrip(new Value("THUNDER").encode(), Value::decode, Value::encode);
        roundTrip(new SetBiome(1, false, "minecraft:desert", new int[] {-1, 2, 3}).encode(), SetBiome::decode, SetBiome::encode);
        roundTrip(new Messages.WorldRule("NO_TRAMPLE", true).encode(), Messages.WorldRule::decode, Messages.WorldRule::encode);
        assertEquals(-12.25f, roundTrip(new Teleport("minecraft:the_nether", 1, 2, 3, -12.25f, 90).encode(),
                Teleport::decode, Teleport::encode).yaw());
        // A null second corner must encode and decode back to null.
        assertNull(roundTrip(new SelectionCorners(new int[] {1, 2, 3}, null).encode(),
                SelectionCorners::decode, SelectionCorners::encode).pos2());
        assertEquals("Salut", roundTrip(new SpawnDisplay(5, data).encode(), SpawnDisplay::decode, SpawnDisplay::encode).data().text());
        assertEquals(id, roundTrip(new UpdateDisplay(id, -3, data).encode(), UpdateDisplay::decode, UpdateDisplay::encode).id());
        roundTrip(new EntityCreated(5, false, id).encode(), EntityCreated::decode, EntityCreated::encode);
        roundTrip(new RemoveEntity(id).encode(), RemoveEntity::decode, RemoveEntity::encode);
        roundTrip(new ScanMarkers(1, 0.5, 64, -0.5, 32).encode(), ScanMarkers::decode, ScanMarkers::encode);
        roundTrip(new Markers(1, List.of(new MarkerEntry(id, 1, 2, 3, "m", "{data:{a:1}}"))).encode(), Markers::decode, Markers::encode);
        roundTrip(new Toolbox(0, true, List.of(new byte[0], new byte[] {9})).encode(), Toolbox::decode, Toolbox::encode);
        roundTrip(new ShareUpload(7, "view", "n", "i", true, new byte[] {1}).encode(), ShareUpload::decode, ShareUpload::encode);
        roundTrip(new ShareRef("blueprint", "abc").encode(), ShareRef::decode, ShareRef::encode);
        // A value of 1L << 40 needs more than 32 bits, so a narrower date field would fail.
        assertEquals(1L << 40, roundTrip(new SharedList("view", true, List.of(new SharedEntry("1", "n", "a", "i", 10, 1L << 40))).encode(),
                SharedList::decode, SharedList::encode).entries().get(0).date());
        roundTrip(new SharedData("view", "1", false, new byte[] {3}).encode(), SharedData::decode, SharedData::encode);
        roundTrip(new MapArt(1, 0, 1, 4, 5, 6, 2, 3, new byte[MapArt.SIZE]).encode(), MapArt::decode, MapArt::encode);
    }

    @Test
    void writerMatchesTheReaderByteForByte() {
        byte[] b = new ByteWriter().varInt(300).varInt(-1).int64(-2L).float64(0.1).toByteArray();
        // 300 is 0b1_0010_1100. Its low seven bits 0x2C plus the continuation bit make 0xAC, and
        // the remaining 300 >> 7 = 2 becomes 0x02.
        assertArrayEquals(new byte[] {(byte) 0xAC, 0x02}, java.util.Arrays.copyOf(b, 2));
        // The expected 23 bytes are 2 for 300, 5 for -1 (read as all 32 bits, in 7-bit groups),
        // and 8 each for the long and the double.
        assertEquals(2 + 5 + 8 + 8, b.length);
        var r = new ByteReader(b);
        assertEquals(300, r.varInt());
        assertEquals(-1, r.varInt());
        assertEquals(-2L, r.int64());
        assertEquals(0.1, r.float64());
    }

    @Test
    void truncatedOrCorruptInputIsAProtocolError() {
        byte[] hello = new Hello(9, "1.0").encode();
        assertThrows(ProtocolException.class, () -> Hello.decode(java.util.Arrays.copyOf(hello, hello.length - 1)));
        // Five bytes that all have the continuation bit set never finish a 32-bit varInt.
        assertThrows(ProtocolException.class, () -> new ByteReader(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80}).varInt());
        // A negative length before a byte array must be rejected rather than used.
        assertThrows(ProtocolException.class, () -> new ByteReader(new ByteWriter().varInt(-3).toByteArray()).bytes());
        byte[] badSection = new SetBuffer(1, true, true, 0, List.of("minecraft:air"),
                List.of(new Section(0, 0, 0, new short[] {0}, new int[] {1}))).encode();
        // Encoding accepts this section but decoding refuses it, so the check is made on the read
        // side.
        assertThrows(ProtocolException.class, () -> SetBuffer.decode(badSection));
        assertThrows(ProtocolException.class, () -> MapArt.decode(new MapArt(1, 1, 1, 0, 0, 0, 0, 0, new byte[MapArt.SIZE]).encode()));
    }
}

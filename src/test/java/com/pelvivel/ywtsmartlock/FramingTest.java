/*
 * Robolectric tests that push raw notification bytes from the lock into the service's reply parser
 * and read the result back from the main screen's lock state and battery. One test corrupts a
 * frame and checks that the next good frame is still read; the other puts junk before a header and
 * splits a frame across two notifications.
 */
package com.pelvivel.ywtsmartlock;

import static com.pelvivel.ywtsmartlock.YWTHost.certified;
import static com.pelvivel.ywtsmartlock.YWTHost.pump;
import static org.junit.Assert.assertEquals;

import com.pelvivel.ywtsmartlock.activity.YWTMainActivity;

import lockstandin.YWTLockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The service's reply parser (message_cache_data with HYBlueToothPacket.unPacketForType). */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    /**
     * Returns a new array holding a followed by b, leaving both inputs unchanged.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void aFrameWithABadChecksumIsDroppedAndTheNextIsRead() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTMainActivity main = certified(lock, "123456");
        byte[] bad = lock.frame(0x14, (byte) 0, (byte) YWTLockStandIn.OPEN, (byte) 33);
        // XOR with 1 flips the low bit of the final byte, the checksum per the test's name; the
        // frame must be dropped, so the state stays locked.
        bad[bad.length - 1] ^= 0x01;
        lock.notifyRaw(bad);
        pump(300);
        assertEquals(YWTMainActivity.LockState.kLockStateLock, main.getLockState());

        lock.notifyRaw(lock.frame(0x14, (byte) 0, (byte) YWTLockStandIn.OPEN, (byte) 44));
        pump(300);
        assertEquals(YWTMainActivity.LockState.kLockStateUnLock, main.getLockState());
        // The good frame after the bad one is parsed, so a dropped frame does not stall the
        // buffer, and its battery byte 44 comes through.
        assertEquals(44, main.getCurrentBattery());
    }

    @Test
    public void junkBeforeAHeaderIsSkippedAndASplitFrameIsJoined() {
        YWTLockStandIn lock = new YWTLockStandIn("C4:7F:51:00:00:01", "YWT6前门", -50);
        YWTMainActivity main = certified(lock, "123456");
        byte[] frame = lock.frame(0x14, (byte) 0, (byte) YWTLockStandIn.OPEN, (byte) 61);
        // Three junk bytes come before the header; cutting at 9 gives the first notification the
        // junk plus 6 frame bytes, too few to decode, so the state stays locked until the rest
        // arrives.
        byte[] stream = concat(new byte[]{0x55, 0x01, (byte) 0xAA}, frame);
        lock.notifyRaw(Arrays.copyOf(stream, 9));
        pump(300);
        assertEquals(YWTMainActivity.LockState.kLockStateLock, main.getLockState());

        lock.notifyRaw(Arrays.copyOfRange(stream, 9, stream.length));
        pump(300);
        assertEquals(YWTMainActivity.LockState.kLockStateUnLock, main.getLockState());
        assertEquals(61, main.getCurrentBattery());
    }
}

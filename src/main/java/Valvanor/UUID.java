package Valvanor;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Class to create a time based universal unique identifier
 */

class UUID
{
    /**
     * bytes of the UUID being generated,
     * filled from the clock, the clock sequence and a random node address
     */
    private static byte[] mUUID = new byte[16];
    private static byte[] mEthernetAddress = new byte[6];
    private static byte[] mClockSequence = new byte[2];
    
    /**
     * Set at class load. It is only compared when the counter is exhausted.
     */
    private static long mLastTime = System.currentTimeMillis();
    private static int mClockCounter = 0;
    private static Random mRnd = null;

    private final static String kHexChars = "0123456789abcdefABCDEF";

    private final static byte INDEX_CLOCK_HI = 6;
    private final static byte INDEX_CLOCK_MID = 4;
    private final static byte INDEX_CLOCK_LO = 0;
    private final static byte INDEX_CLOCK_SEQUENCE = 8;

    private UUID() {}

    private final static Object mLock = new Object();

    /**
     * Create a new UUID.
     *
     * @return The UUID value as a hex string.
     */
    public static String createUUID()
    {
        // the copy made under mLock, which another thread cannot change while it is formatted
        byte[] uuid;
        // All shared generator state, including mUUID, is updated under mLock.
        synchronized(mLock)
        {
            if(mRnd == null)
            {
                // init code run once
                // add some secure randomness to the first 6 bytes of ethernet address
                mRnd = new SecureRandom();
                mRnd.nextBytes(mEthernetAddress);
                // Set multicast bit
                mEthernetAddress[0] |= 0x01;
            }

            // currently there is no way to get the mac address via the java API
            // so a random node address with the multicast bit set is used instead
            for(int i = 0; i < 6; i++)
                mUUID[10 + i] = mEthernetAddress[i];

            // Zero means either not yet seeded or a random draw of zero; in both cases the counter
            // and clock sequence are drawn again.
            if(mClockCounter == 0)
            {
                // Add some more secure randomness to the clock sequence
                mClockCounter = mRnd.nextInt() & 0xff;
                // use the random bytes as clock sequence
                mRnd.nextBytes(mClockSequence);
            }

            // get current time
            long now = System.currentTimeMillis();

            if(mClockCounter >= 0xff)
            {
                // the counter is exhausted, so wait until the millisecond
                // changes to prevent usage of the same UUID twice
                while(now == mLastTime)
                {
                    // An interrupt is swallowed and the loop checks the clock again.
                    try
                    {
                        // sleep for 1 ms
                        Thread.sleep(1);
                        now = System.currentTimeMillis();
                    }
                    catch(Exception e)
                    {}
                }

                // force to random sequence
                mClockCounter = mRnd.nextInt() & 0xff;
                mRnd.nextBytes(mClockSequence);
            }
            else
            {
                mClockCounter++;
            }
            mLastTime = now;

            // Per 4.2.1.2 Add clock sequence
            mUUID[INDEX_CLOCK_SEQUENCE] = mClockSequence[0];
            mUUID[INDEX_CLOCK_SEQUENCE + 1] = mClockSequence[1];

            // Per 4.1.4 Offset from UTC in 100ns intervals
            now *= 10000;
            // Per 4.1.4 Offset from Gregorian calender in 100ns intervals.
            now += 0x01B21DD213814000L;
            // e.g. 1000 ms becomes 10000000 ticks. The counter stays below 256, well under the
            // 10000 ticks in a millisecond, so it can never reach the next millisecond's values.
            now += mClockCounter;

            // copy low and high bytes of the timestamp to the final location
            // according to the rfc4122 proposal
            int clockHi = (int)(now >>> 32);
            int clockLo = (int)now;

            // Big-endian layout: bytes 0-3 take the low 32 bits, bytes 4-5 the next 16, bytes 6-7
            // the top 16.
            mUUID[INDEX_CLOCK_HI] = (byte)(clockHi >>> 24);
            mUUID[INDEX_CLOCK_HI + 1] = (byte)(clockHi >>> 16);

            mUUID[INDEX_CLOCK_MID] = (byte)(clockHi >>> 8);
            mUUID[INDEX_CLOCK_MID + 1] = (byte)clockHi;

            mUUID[INDEX_CLOCK_LO] = (byte)(clockLo >>> 24);
            mUUID[INDEX_CLOCK_LO + 1] = (byte)(clockLo >>> 16);
            mUUID[INDEX_CLOCK_LO + 2] = (byte)(clockLo >>> 8);
            mUUID[INDEX_CLOCK_LO + 3] = (byte)clockLo;
            uuid = mUUID.clone();
        }
        
        // create a string representation of the created UUID
        StringBuffer b = new StringBuffer(36);
        int	value;

        for(int i=0; i<16; i++)
        {
            // Masked so negative bytes map to 0-255. Only indices 0-15 of kHexChars are used, so
            // the output is 32 lowercase hex digits with no hyphens.
            value = uuid[i] & 0xff;
            b.append(kHexChars.charAt(value>>4));
            b.append(kHexChars.charAt(value&0xf));
        }
        
        return b.toString();
    }    
}

/*
 * Measures the gap between an NTP server's clock and the device clock with one UDP exchange.
 * requestTime stamps the device send time into a client packet, checks the answer and turns the
 * four timestamps into an offset. It keeps the server time with its elapsedRealtime tick per
 * instance. The offset in seconds goes into a static field that the last successful request of any
 * instance sets.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.LogUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * SNTP client (RFC 4330) over UDP port 123.
 */
public class ServiceNtpClient {
    private static final String TAG = "ServiceNtpClient ";
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1900-01-01, where NTP time starts, to 1970-01-01.
    private static final long OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L;

    /**
     * volatile, so a value set on a network thread is seen by other threads.
     */
    private static volatile long timeOffset;
    private long mNtpTime;
    private long mNtpTimeReference;

    /**
     * Asks the host for the time; true when it gave a valid answer within the timeout.
     */
    public boolean requestTime(String host, int timeout) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = 0x1B; // leap indicator 0, version 3, mode 3 (client)
            long requestTime = System.currentTimeMillis();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            long responseTicks = SystemClock.elapsedRealtime();

            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            // Accepts only mode 4 or 5 answers with stratum 1 to 15 and a non-zero seconds part in
            // the transmit time.
            if ((mode != 4 && mode != 5) || stratum == 0 || stratum > 15 || read32(buffer, TRANSMIT_TIME_OFFSET) == 0) {
                LogUtils.d(TAG + host + " gave an invalid answer");
                return false;
            }
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // Server minus device clock, with the network delay split evenly between both ways.
            long offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            // Example: the device sends at 0, and a server 300 s ahead receives at 300100 and
            // sends at 300110; the device gets the answer at 210. The offset is (300100 + 299900)
            // / 2 = 300000 ms, so mNtpTime is 300210 and timeOffset is 300.
            mNtpTime = responseTime + offset;
            mNtpTimeReference = responseTicks;
            // Rounds to the nearest second, e.g. -600400 ms gives -600.
            timeOffset = Math.round(offset / 1000.0);
            return true;
        } catch (Exception e) {
            LogUtils.d(TAG + host + " request failed: " + e);
            return false;
        }
    }

    public long getNtpTime() {
        return mNtpTime;
    }

    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    /**
     * The last measured offset, NTP minus device clock, in whole seconds; 0 before any.
     */
    public static long getTimeOffset() {
        return timeOffset;
    }

    private static long read32(byte[] buffer, int offset) {
        // The mask reads the four bytes as unsigned, since NTP fields use all 32 bits.
        return ByteBuffer.wrap(buffer, offset, 4).getInt() & 0xFFFFFFFFL;
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 1/2^32 s, e.g. 0x80000000 gives 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        // The casts keep the low 32 bits, which form the unsigned NTP field even when the value
        // exceeds Integer.MAX_VALUE; 250 ms gives fraction 0x40000000.
        ByteBuffer.wrap(buffer, offset, 8).putInt((int) seconds).putInt((int) fraction);
    }
}

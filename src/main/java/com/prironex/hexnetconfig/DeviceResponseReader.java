/*
 * Reads messages from the Core connection into the caller's buffer and forwards them to a HID
 * device in frames of at most 220 bytes through sendChunked. Only messages of at least 2 bytes
 * whose first byte has high nibble 0xC or 0xD are forwarded. The length in bytes 4 and 5 drives
 * further reads until the message is complete. The thread stops after 15 seconds without data, on
 * a send failure, or when its round budget runs out.
 */
package com.prironex.hexnetconfig;

import java.io.EOFException;

import org.hid4java.HidDevice;

final class DeviceResponseReader implements Runnable {
    private HexNetController hexNet;
    private final Core connection;
    /**
     * Supplied by the caller; its length also caps how much of one message can be collected.
     */
    private final byte[] buffer;
    private final HidDevice hidDevice;

    DeviceResponseReader(HexNetController controller, Core channel, byte[] data, HidDevice device) {
        hexNet = controller;
        connection = channel;
        buffer = data;
        hidDevice = device;
    }

    @Override
    public final void run() {
        long startTime = System.currentTimeMillis();
        long endTime;
        int totalRecd;
        int recvd;

        for (int count = 0; count < 2000; count++) {
            try {
                if ((totalRecd = connection.in.read(buffer)) > 1) // at least 2 bytes
                {
                    startTime = System.currentTimeMillis();
                    // A productive read gives its round back and restarts the 15-second idle
                    // timer. Only idle rounds and the extra reads for one message use up the
                    // 2000-round budget.
                    count--;
                    // Only types 0xC_ and 0xD_ in the high nibble are forwarded; other messages
                    // are read and dropped.
                    if ((buffer[0] & 0xF0) != 0xB0 && ((buffer[0] & 0xF0) == 0xC0 || (buffer[0] & 0xF0) == 0xD0))
                    {
                        // Bytes 4 and 5 hold the whole message length, header included, as a
                        // big-endian number: 0x01 0x2C gives 300.
                        int length = (buffer[4] & 0xFF) << 8 | (buffer[5] & 0xFF);
                        // Reading stops when the length is reached or the buffer is full. A read
                        // of 0 loops again, and -1 throws EOFException, which the outer catch
                        // handles.
                        while (totalRecd < length && totalRecd < buffer.length) {
                            count++;
                            // keep reading, we didn't get the whole message
                            byte[] addrecv = new byte[10000];
                            int room = Math.min(addrecv.length, buffer.length - totalRecd);
                            if ((recvd = connection.in.read(addrecv, 0, room)) > 0) {
                                System.arraycopy(addrecv, 0, buffer, totalRecd, recvd);
                                totalRecd += recvd;
                            } else if (recvd < 0) {
                                throw new EOFException();
                            }
                        }

                        System.out.println("recvd " + totalRecd);

                        try {
                            byte[] header = null;
                            byte[] frame;
                            int dataSent = 0;
                            int toSend = totalRecd - 6;
                            int size;
                            int maxFrame = 220;
                            int maxData = maxFrame - 6;
                            // Each frame carries up to 214 bytes of data, which is 220 minus its
                            // 6-byte header. For example, 500 payload bytes give 499/214+1 = 3
                            // frames: 214, 214 and 72, and 428 bytes give 2. A payload of zero or
                            // less still counts its one header-only frame.
                            int totalFrames = ((toSend - 1) / maxData) + 1;
                            int currentFrame = 0;
                            header = new byte[3];
                            // Each outgoing frame reuses the message's first two bytes. Byte 2 is
                            // the frame index starting at 0, byte 3 is the frame count, and bytes
                            // 4 and 5 give the frame length including its 6-byte header.
                            System.arraycopy(buffer, 0, header, 0, 2);
                            // skip the 6-byte header of the received message
                            dataSent += 6;
                            do {
                                size = toSend;
                                // A full frame is 220 bytes with 214 of data; the last frame is
                                // sized to whatever remains.
                                if (size + 6 > maxFrame) {
                                    size = maxFrame - 6;
                                    frame = new byte[maxFrame];
                                } else {
                                    frame = new byte[toSend + 6];
                                }
                                frame[0] = header[0];
                                frame[1] = header[1];
                                frame[2] = (byte) currentFrame++;
                                frame[3] = (byte) totalFrames;
                                frame[4] = (byte) (size + 6 >> 8);
                                frame[5] = (byte) (size + 6);
                                System.arraycopy(buffer, dataSent, frame, 6, size);
                                hexNet.sendChunked(hidDevice, HexNetController.buildFrame(frame), 5);

                                toSend -= size;
                                dataSent += size;

                            } while (toSend > 0);

                        } // end of try
                        catch (Exception e) {
                            // A send failure closes the connection and ends the thread at once
                            // instead of waiting for the idle timeout.
                            e.printStackTrace();
                            connection.close();
                            return;
                        }
                    }
                }
                // else means nothing read, check time
                else {
                    endTime = System.currentTimeMillis();
                    // 15000 ms without a productive read, counted from the start or the last read,
                    // ends the thread.
                    if (endTime - startTime > 15000) {
                        System.out.println("timeout 1");
                        connection.close();

                        return;
                    }
                }
                Thread.sleep(21);
            } catch (Exception e) {
                e.printStackTrace();

                // An exception from reading is printed, and the loop continues unless the same
                // 15-second idle limit has passed.
                endTime = System.currentTimeMillis();
                if (endTime - startTime > 15000) {
                    System.out.println("timeout 2");
                    connection.close();
                    return;
                }
            }
        }
        // Reached when the round budget is spent; this path does not call connection.close.
        System.out.println("timeout 3");
    }
}

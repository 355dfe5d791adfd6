/*
 * For a bounded time, reads bytes from the Core channel's input stream and hands them to
 * control_packet_callback. In each round it also takes at most one DataPacket from
 * received_packet_queue and answers 0x219 packets through the controller's sendFrame to its
 * currentDevice.
 */
package com.prironex.hexnetconfig;

final class DeviceReadLoop implements Runnable {

    private HexNetController device;

    DeviceReadLoop(HexNetController device1) {
        device = device1;
    }

    @Override
    public final void run() {
        Core channel = Core.get_instance();
        byte[] recv = new byte[10000];

        // 2000 rounds with a 21 ms sleep bound the loop to about 42 seconds plus read time. An
        // exception in one round is printed and the loop goes on to the next round.
        for (int i = 0; i < 2000; i++) {
            try {
                int recvd = channel.in.read(recv);
                if (recvd > 0) {
                    channel.control_packet_callback(recv, (short) recvd);
                }

                Core.DataPacket packet;

                if (channel.received_packet_queue.size() > 0) {

                    packet = channel.received_packet_queue.remove(0);
                    // A 0x219 packet is answered with a 23-byte reply. Bytes 2 and 3 repeat the
                    // command, and bytes 7 to 22 are copied from the packet's own arguments.
                    if (packet.command == 0x219) {
                        byte[] send = new byte[23];
                        send[0] = 0x01;
                        send[1] = 0;
                        send[2] = 0x02;
                        send[3] = 0x19;
                        send[4] = 0;
                        send[5] = 0x10;
                        send[6] = 0x10;
                        // If a packet has fewer than 16 arguments, the remaining reply bytes stay
                        // zero.
                        for (int n = 0; n < 16 && n < packet.args.size(); n++)
                            send[7 + n] = packet.args.get(n);

                        device.sendFrame(device.currentDevice, HexNetController.buildFrame(send));
                    }

                }
                Thread.sleep(21);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return;
    }
}

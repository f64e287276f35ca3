/*
 * Sends byte buffers as UDP datagrams to the IP given at construction, on port 9999. Create one
 * instance, call sendMessage once per buffer, then release to close the socket.
 */
package com.norretec.ut33udptest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * 描述：手机端发送消息的socket工具类
 */
public class SendUtils {
    // The port ReceiveUtils listens on.
    private static final int PhonePort = 9999;
    private String ip;
    private DatagramSocket socket;

    public SendUtils(String ip) {
        this.ip = ip;
        try {
            // The unbound constructor takes any free local port for sending; only the destination
            // port is fixed.
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(byte[] data) {
        try {
            // Each buffer goes out as one datagram.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), PhonePort));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // The closed check lets release run more than once.
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }
}

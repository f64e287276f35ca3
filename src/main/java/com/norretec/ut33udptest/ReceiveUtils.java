/*
 * Listens for UDP datagrams on port 9999 in a background thread and hands each payload to a
 * DataCallBack. The loop runs until stopReceiver is set, and release also closes the shared
 * socket.
 */
package com.norretec.ut33udptest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * 描述：手机端接收消息的socket工具类
 */
public class ReceiveUtils {
    private static final int PhonePort=9999;
    private volatile DatagramSocket socket;
    private DatagramPacket packet;
    private volatile boolean stopReceiver;

    public boolean isStopReceiver() {
        return stopReceiver;
    }

    public void release() {
        // Stops the loop too: a closed socket would make every receive fail at once.
        stopReceiver = true;
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }

    public void setStopReceiver(boolean stopReceiver) {
        this.stopReceiver = stopReceiver;
    }

    private DataCallBack dataCallBack;

    public ReceiveUtils(DataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    public void receiveMessage() {
        new Thread() {
            @Override
            public void run() {
                // 接收端消息接收套接字
                try {
                    // If the port is already bound, for example by a second call, this throws
                    // SocketException and the thread just prints it and ends.
                    socket = new DatagramSocket(PhonePort);
                    // 创建数据包
                    byte[] data = new byte[640];// 创建字节数组，指定接收的数据包的大小
                    // One 640-byte buffer is reused for every datagram, so longer datagrams are
                    // cut to 640 bytes.
                    packet = new DatagramPacket(data, data.length);
                    // The flag is checked only between receives, so setting it alone leaves the
                    // thread blocked until the next datagram.
                    while (!stopReceiver) {
                        try {
                            socket.receive(packet);// 此方法在接收到数据报之前会一直阻塞
                            // getData passes the whole shared array rather than only getLength
                            // bytes, and the next receive overwrites it.
                            dataCallBack.callback(packet.getData());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    socket.close();
                    socket = null;
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    interface DataCallBack {
        public void callback(byte data[]);
    }
}

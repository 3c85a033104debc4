package org.velridex.newrock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.linphone.mediastream.Log;

/**
 * Finds the server address by sending a SIP SUBSCRIBE to the multicast group and waiting for a
 * reply.
 */
public class NetUtil {
    private static final String GROUP_IP = "224.0.1.75";//组播ip 
    private static final int MULTICAST_PORT = 5060;//组播端口
    private static final String TAG = "Net.Utils";
    private static final int RECEIVE_TIMEOUT = 3000;
    private static final int TRIES = 10;
    private static byte[] sendData;
    private static MulticastSocket multicastSocket;

    public static String findServerIpAddress() throws IOException {
        // SIP SUBSCRIBE request used to discover the server
        String str_sub = "Via: SIP/2.0/UDP 172.16.10.100:5060;branch=z9hG4bK156834049" +
                "From: <sip:MAC1234567890AB@224.0.1.75>;tag=829281692" +
                "To: <sip:MAC1234567890AB@224.0.1.75>" +
                "Call-ID: 319300753@172.16.10.100" +
                "CSeq: 1 SUBSCRIBE" +
                "Contact: <sip:172.16.10.100:5060>" +
                "Accept: application/url" +
                "Max-Forwards: 70" +
                "User-Agent: Newrock/2.2.75.46 (eXosip2/3.6.0)" +
                "Expires: 3600" +
                "Event: ua-profile;profile-type=\"device\";vendor=\"NewRock\";model=\"NRP1012/P\";version=\"2.2.75.46\"" +
                "Content-Length: 0 ";
        Log.e("Night", "--->>str_sub:"+str_sub+" \n"+str_sub.length());
        //转换成字节 (getBytes uses the platform default charset)
        sendData = str_sub.getBytes();

        Log.e("Night", "--->>str_sub:"+sendData.length);
        // Binds the SIP port 5060. Passing true to setLoopbackMode disables loopback, so this
        // host's own send is not received back.
        multicastSocket = new MulticastSocket(MULTICAST_PORT);//在5060端口上监听
        multicastSocket.setLoopbackMode(true);
        multicastSocket.setSoTimeout(RECEIVE_TIMEOUT);
        InetAddress group = InetAddress.getByName(GROUP_IP);
        multicastSocket.joinGroup(group);  //将套接字加入多点广播地址
        //新建一个DatagramPacket用以发送
        DatagramPacket packet = new DatagramPacket(sendData, sendData.length, group, MULTICAST_PORT);

        // Sends the request up to TRIES times until a reply is accepted. A receive waits at most
        // RECEIVE_TIMEOUT ms; that timeout, other socket errors and running out of tries escape
        // as IOException, and the socket is closed on every way out.
        try {
        for (int tries = 0; tries < TRIES; tries++) {
            multicastSocket.send(packet); //发送广播
            Log.e(TAG, ">>>send packet ok");

            byte[] buffer = new byte[256];
            //新建一个用以接收的DatagramPacket
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            multicastSocket.receive(reply); //接收广播
            String packetIpAddress = reply.getAddress().toString();
            // InetAddress.toString() begins with '/', which is stripped here.
            packetIpAddress = packetIpAddress.substring(1,packetIpAddress.length());
            Log.e(TAG, "packet ip address: " + packetIpAddress);

            StringBuilder packetContent = new StringBuilder();
            // The payload is read up to the first zero byte or 256 bytes. Each byte is cast to a
            // char, so only single-byte text survives.
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] == 0) {
                    break;
                }
                packetContent.append((char) buffer[i]);
            }

            String ip = packetContent.toString();
            Log.d(TAG, "packet content ip is: " + ip);

            // A reply is accepted only when its payload names the IP it was sent from.
            if (ip.equals(packetIpAddress)) {
                Log.d(TAG, "find server ip address: " + ip);
                return ip;
            } else {
                Log.d(TAG, "not find server ip address, continue …");
            }

            // An interrupt ends the search, and the thread keeps its interrupted status.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        throw new IOException("no server ip address found");
        } finally {
            multicastSocket.close();
        }
    }
}

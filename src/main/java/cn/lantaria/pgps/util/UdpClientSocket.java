package cn.lantaria.pgps.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * One UDP socket for the link to the tracking server: commands are sent from it and the server's
 * answers and pushes arrive on it.
 */
public class UdpClientSocket {
	private DatagramSocket socket;

	public UdpClientSocket() throws SocketException {
		socket = new DatagramSocket();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public void send(String ip, int port, byte[] bytes) throws Exception {
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), port));
	}

	/**
	 * Waits for the next datagram (up to the timeout) and returns its text.
	 */
	public String receive(String ip, int port) throws Exception {
		byte[] buffer = new byte[8192];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	}

	public void close() {
		socket.close();
	}
}

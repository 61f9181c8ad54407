/*
 * Stand-in for the phone's SMS network (a device that can't be had here).
 * MicroEmulator loads it with "--impl SmsNetworkStub"; it registers the "sms"
 * protocol, and a sent text message is delivered by printing one line with
 * its address and text to standard output. While "down" is set (by a test)
 * the network refuses every message.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetworkStub implements ImplementationInitialization {

	static boolean down;

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) {
				return new Sms(name);
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	/** Connection to one address, also the text message it makes */
	static class Sms implements MessageConnection, TextMessage {
		private String address;
		private String text;

		Sms(String address) {
			// "sms://" with no number is a malformed address
			if (address.length() <= "sms://".length())
				throw new IllegalArgumentException("no number: " + address);
			this.address = address;
		}

		public Message newMessage(String type) {
			return newMessage(type, address);
		}

		public Message newMessage(String type, String address) {
			return new Sms(address);
		}

		public void send(Message msg) throws IOException {
			if (down)
				throw new IOException("network down");
			System.out.println("SMS " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
		}

		public int numberOfSegments(Message msg) {
			return 1;
		}

		public Message receive() {
			return null;
		}

		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}

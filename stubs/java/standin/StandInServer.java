/*
 * Every request is answered with no privilege checks, so any user may chat, post news, list,
 * download and upload, unlike a Hotline server, which checks each account's access rights.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import elvivio.hotline.HLProtocol;

/**
 * Stand-in for a Hotline server, written from what the client in elvivio.hotline sends and
 * expects, since no real server can be had here. It listens on the loopback address: requests
 * on its port, file transfers on port + 1. It keeps no accounts (any login is accepted), keeps
 * the news in memory, and serves one folder, where a file's resource fork is the sidecar named
 * like it plus ".rsrc" and its Finder info (type, creator, flags) the one plus ".finf".
 *
 * Start: java -cp 'target/classes:target/lib/*' standin.StandInServer port folder agreement
 */
public class StandInServer {
	static final int REPLY = 0x00010000;
	static final int HTXF = 0x48545846;

	File root;
	String agreement;
	String news = "";
	Vector users = new Vector();
	Hashtable pending = new Hashtable(); // transfer reference -> flattened file to send, or File to receive
	int lastSock = 0, lastRef = 0;

	public StandInServer(int port, File root, String agreement) throws IOException {
		this.root = root;
		this.agreement = agreement;
		InetAddress lo = InetAddress.getLoopbackAddress();
		ServerSocket requests = new ServerSocket(port, 50, lo);
		ServerSocket transfers;
		try {
			transfers = new ServerSocket(port + 1, 50, lo);
		} catch (IOException e) {
			requests.close();
			throw e;
		}
		new Thread(() -> accept(requests, false)).start();
		new Thread(() -> accept(transfers, true)).start();
	}

	public static void main(String[] args) throws IOException {
		new StandInServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("stand-in server on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}

	void accept(ServerSocket ss, boolean transfer) {
		try {
			for (;;) {
				Socket s = ss.accept();
				new Thread(transfer ? () -> transfer(s) : new User(s)).start();
			}
		} catch (IOException e) {
		}
	}

	/** One client connection: the handshake, then its requests until it ends. */
	class User implements Runnable {
		Socket s;
		DataOutputStream out;
		int sock, icon;
		String nick;

		User(Socket s) {
			this.s = s;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				out = new DataOutputStream(s.getOutputStream());
				in.readFully(new byte[12]); // the client's magic
				synchronized (out) {
					out.write("TRTP\0\0\0\0".getBytes());
				}
				for (;;) {
					int type = in.readInt(), trans = in.readInt();
					in.skipBytes(8); // flag, len2
					int len = in.readInt(), hc = in.readShort();
					byte[] body = new byte[len];
					in.readFully(body);
					DataInputStream bin = new DataInputStream(new ByteArrayInputStream(body));
					Hashtable fields = new Hashtable();
					while (hc-- > 0) {
						int ftype = bin.readShort();
						byte[] data = new byte[bin.readUnsignedShort()];
						bin.readFully(data);
						fields.put(Integer.valueOf(ftype), data);
					}
					request(type, trans, fields);
				}
			} catch (IOException e) {
			} finally {
				try {
					if (users.removeElement(this)) broadcast(new Packet().add(103, sock), 302);
					s.close();
				} catch (IOException e) {
				}
			}
		}

		void request(int type, int trans, Hashtable f) throws IOException {
			switch (type) {
			case 107: // login
				nick = text(f, 102);
				icon = num(f, 104);
				synchronized (StandInServer.this) {
					sock = ++lastSock;
				}
				new Packet().send(this, REPLY, trans);
				new Packet().add(101, agreement.getBytes()).send(this, 109, 0);
				broadcast(new Packet().add(103, sock).add(104, icon).add(112, 0).add(102, nick.getBytes()), 301);
				users.addElement(this);
				break;
			case 105: // chat
				broadcast(new Packet().add(101, ("\r" + String.format("%13s", nick) + ":  " + text(f, 101)).getBytes()), 106);
				break;
			case 108: { // private message
				User to = user(num(f, 103));
				if (to == null) {
					error(trans, "no such user");
					break;
				}
				new Packet().add(103, sock).add(102, nick.getBytes()).add(101, text(f, 101).getBytes()).send(to, 104, 0);
				new Packet().send(this, REPLY, trans);
				break;
			}
			case 101: // news
				new Packet().add(101, news.getBytes()).send(this, REPLY, trans);
				break;
			case 103: { // news post
				String post = text(f, 101);
				synchronized (StandInServer.this) {
					news = news.length() == 0 ? post : post + "\r" + news;
				}
				broadcast(new Packet().add(101, post.getBytes()), 102);
				new Packet().send(this, REPLY, trans);
				break;
			}
			case 300: { // user list
				Packet p = new Packet();
				Object[] all = users.toArray();
				for (int i = 0; i < all.length; i++) {
					User u = (User) all[i];
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(b);
					d.writeShort(u.sock);
					d.writeShort(u.icon);
					// User flags are always 0 here, so no user shows as away or admin, unlike a
					// Hotline server, which sets these bits.
					d.writeShort(0);
					d.writeShort(u.nick.getBytes().length);
					d.write(u.nick.getBytes());
					p.add(300, b.toByteArray());
				}
				p.send(this, REPLY, trans);
				break;
			}
			case 303: { // user info
				User u = user(num(f, 103));
				if (u == null) error(trans, "no such user");
				else new Packet().add(101, ("nickname: " + u.nick + "\ricon: " + u.icon + "\raddress: "
						+ u.s.getInetAddress().getHostAddress()).getBytes()).send(this, REPLY, trans);
				break;
			}
			case 200: { // file list
				File folder = folder(f);
				if (!folder.isDirectory()) {
					error(trans, "no such folder");
					break;
				}
				Packet p = new Packet();
				String[] names = folder.list();
				Arrays.sort(names);
				for (int i = 0; i < names.length; i++) {
					if (names[i].endsWith(".rsrc") || names[i].endsWith(".finf")) continue;
					File e = new File(folder, names[i]);
					byte[] finf = sidecar(e, ".finf", 16);
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(b);
					if (e.isDirectory()) d.write("fldr\0\0\0\0".getBytes());
					else d.write(finf, 0, 8);
					d.writeInt(e.isDirectory() ? 0 : (int) e.length());
					d.writeInt(0);
					d.writeInt(names[i].getBytes().length);
					d.write(names[i].getBytes());
					p.add(200, b.toByteArray());
				}
				p.send(this, REPLY, trans);
				break;
			}
			case 202: { // download
				File file = new File(folder(f), text(f, 201));
				if (!file.isFile()) {
					error(trans, "no such file");
					break;
				}
				byte[] flat = flatten(file);
				new Packet().add(108, HLProtocol.int_to_byte_array(flat.length)).add(107, HLProtocol.int_to_byte_array(reference(flat))).send(this, REPLY, trans);
				break;
			}
			case 203: { // upload
				File folder = folder(f);
				if (!folder.isDirectory()) error(trans, "no such folder");
				else new Packet().add(107, HLProtocol.int_to_byte_array(reference(new File(folder, text(f, 201))))).send(this, REPLY, trans);
				break;
			}
			default:
				error(trans, "request " + type + " is not supported");
			}
		}

		void error(int trans, String text) throws IOException {
			new Packet().add(100, text.getBytes()).send(this, REPLY, trans);
		}
	}

	/** The fields of one packet, written with its header in one go. */
	static class Packet {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		int hc = 0;

		Packet add(int type, byte[] data) throws IOException {
			d.writeShort(type);
			d.writeShort(data.length);
			d.write(data);
			hc++;
			return this;
		}

		Packet add(int type, int num) throws IOException {
			return add(type, HLProtocol.short_to_byte_array((short) num));
		}

		void send(User u, int type, int trans) throws IOException {
			synchronized (u.out) {
				u.out.writeInt(type);
				u.out.writeInt(trans);
				u.out.writeInt(0);
				u.out.writeInt(body.size());
				u.out.writeInt(body.size());
				u.out.writeShort(hc);
				body.writeTo(u.out);
				u.out.flush();
			}
		}
	}

	void broadcast(Packet p, int type) {
		Object[] all = users.toArray();
		for (int i = 0; i < all.length; i++) {
			try {
				p.send((User) all[i], type, 0);
			} catch (IOException e) {
			}
		}
	}

	User user(int sock) {
		Object[] all = users.toArray();
		for (int i = 0; i < all.length; i++)
			if (((User) all[i]).sock == sock) return (User) all[i];
		return null;
	}

	synchronized int reference(Object job) {
		pending.put(Integer.valueOf(++lastRef), job);
		return lastRef;
	}

	static String text(Hashtable f, int type) {
		byte[] b = (byte[]) f.get(Integer.valueOf(type));
		return b == null ? "" : new String(b);
	}

	static int num(Hashtable f, int type) {
		byte[] b = (byte[]) f.get(Integer.valueOf(type));
		int n = 0;
		for (int i = 0; b != null && i < b.length; i++) n = (n << 8) | (b[i] & 0xff);
		return n;
	}

	/** The served folder that field 202 names: a count, then per name 2 bytes of script, a length and the name. */
	File folder(Hashtable f) throws IOException {
		File folder = root;
		byte[] b = (byte[]) f.get(Integer.valueOf(202));
		if (b == null) return folder;
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
		for (int n = d.readShort(); n > 0; n--) {
			d.skipBytes(2);
			byte[] name = new byte[d.readUnsignedByte()];
			d.readFully(name);
			folder = new File(folder, new String(name));
		}
		return folder;
	}

	static byte[] sidecar(File f, String suffix, int least) throws IOException {
		File s = new File(f.getPath() + suffix);
		byte[] b = s.isFile() ? Files.readAllBytes(s.toPath()) : new byte[0];
		return b.length < least ? Arrays.copyOf(b, least) : b;
	}

	/** The flattened file: FILP header, INFO fork, DATA fork, and MACR when there is a resource fork. */
	public static byte[] flatten(File file) throws IOException {
		byte[] name = file.getName().getBytes();
		byte[] finf = sidecar(file, ".finf", 16);
		byte[] rsrc = sidecar(file, ".rsrc", 0);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("FILP");
		d.writeShort(1);
		d.write(new byte[16]);
		d.writeShort(rsrc.length > 0 ? 3 : 2);
		forkHeader(d, "INFO", 72 + name.length + 2);
		d.writeBytes("AMAC");
		d.write(finf, 0, 8); // type and creator
		// Flags and dates are written as zeros rather than taken from the file.
		d.write(new byte[56]); // flags, reserved, dates
		d.writeShort(0); // script code
		d.writeShort(name.length);
		d.write(name);
		d.writeShort(0); // no comment
		byte[] data = Files.readAllBytes(file.toPath());
		forkHeader(d, "DATA", data.length);
		d.write(data);
		if (rsrc.length > 0) {
			forkHeader(d, "MACR", rsrc.length);
			d.write(rsrc);
		}
		return b.toByteArray();
	}

	static void forkHeader(DataOutputStream d, String fork, int size) throws IOException {
		d.writeBytes(fork);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(size);
	}

	/** A transfer connection: HTXF and a reference, then the download is sent or the upload kept. */
	void transfer(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			if (in.readInt() != HTXF) return;
			Object job = pending.remove(Integer.valueOf(in.readInt()));
			in.skipBytes(8); // size, len
			if (job instanceof byte[]) {
				s.getOutputStream().write((byte[]) job);
				s.getOutputStream().flush();
			} else if (job instanceof File) {
				File dest = (File) job;
				in.skipBytes(22); // FILP, version, reserved
				byte[] data = new byte[0];
				for (int forks = in.readShort(); forks > 0; forks--) {
					byte[] fork = new byte[4];
					in.readFully(fork);
					in.skipBytes(8);
					byte[] content = new byte[in.readInt()];
					in.readFully(content);
					String kind = new String(fork);
					if (kind.equals("INFO")) Files.write(new File(dest.getPath() + ".finf").toPath(), Arrays.copyOf(Arrays.copyOfRange(content, 4, 12), 16));
					else if (kind.equals("MACR")) Files.write(new File(dest.getPath() + ".rsrc").toPath(), content);
					else if (kind.equals("DATA")) data = content;
				}
				Files.write(dest.toPath(), data);
			}
		} catch (IOException e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}

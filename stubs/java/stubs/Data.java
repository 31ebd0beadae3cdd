package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the cloud's records of accounts and recorders: the lines of stubs/devices.txt (format in its
 * comments; another file with -Dstubs.data=path). Read once per JVM.
 */
public class Data {
	public static class Account {
		public String mail, password, name;
	}

	public static class Device {
		public String owner, model, password, mac, lanIp, upnpIp;
		public int number, recorderPort, lanPort, upnpPort;
		public boolean online, relay;
	}

	public final List<Account> accounts = new ArrayList<Account>();
	public final List<Device> devices = new ArrayList<Device>();

	private static Data _data;

	public static synchronized Data get() {
		if (_data == null) {
			try {
				_data = new Data(Files.readAllLines(Paths.get(System.getProperty("stubs.data", "stubs/devices.txt")),
						StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return _data;
	}

	private Data(List<String> lines) {
		for (String line : lines) {
			String[] f = line.trim().split(";");
			if (f[0].equals("account")) {
				Account a = new Account();
				a.mail = f[1];
				a.password = f[2];
				a.name = f[3];
				accounts.add(a);
			} else if (f[0].equals("device")) {
				Device d = new Device();
				d.owner = f[1];
				d.number = Integer.parseInt(f[2]);
				d.model = f[3];
				d.password = f[4];
				d.online = f[5].equals("1");
				d.mac = f[6];
				d.recorderPort = Integer.parseInt(f[7]);
				d.lanIp = f[8];
				d.lanPort = Integer.parseInt(f[9]);
				d.upnpIp = f[10];
				d.upnpPort = Integer.parseInt(f[11]);
				d.relay = f[12].equals("1");
				devices.add(d);
			}
		}
	}

	public Account account(String mail) {
		for (Account a : accounts) {
			if (a.mail.equalsIgnoreCase(mail)) {
				return a;
			}
		}
		return null;
	}

	public Device device(int number) {
		for (Device d : devices) {
			if (d.number == number) {
				return d;
			}
		}
		return null;
	}
}

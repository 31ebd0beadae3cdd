package stubs;

/**
 * Stands in for the world outside the phone: starts the cloud, the relay and the recorders of stubs/ in this
 * JVM (tests call startAll; stubs/start runs main, which starts all and blocks).
 */
public class StandIns {
	private static final CloudServer _cloud = new CloudServer();
	private static boolean _started = false;

	public static synchronized void startAll() {
		if (_started) {
			return;
		}
		_started = true;
		startCloud();
		startRelay();
		RecorderServer.startAll();
	}

	public static synchronized void startCloud() {
		_cloud.start();
	}

	public static synchronized void stopCloud() {
		_cloud.stop();
	}

	public static synchronized void startRelay() {
		RelayServer.start();
	}

	public static synchronized void stopRelay() {
		RelayServer.stop();
	}

	public static void main(String[] args) throws InterruptedException {
		startAll();
		System.out.println("stand-ins running; Ctrl-C stops them");
		Thread.currentThread().join();
	}
}

package cn.fenverel.phone.plant.cli;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

final class StdinExitWatcher implements Runnable {

	@Override
	public void run() {
		while (true) {
			try {
				int k = System.in.read();
				if (k==3) {
					System.exit(0);
					return;
				}
				if (k<0) {
					// no more input: wait without reading, so the plant runs on until it is stopped
					LockSupport.park(this);
				}
			} catch (IOException e) {
				LockSupport.park(this);
			}
		}
	}

}

package cn.fenverel.phone.plant.cli;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

final class StdinExitWatcher implements Runnable {

	@Override
	public void run() {
		while (true) {
			try {
				int input = System.in.read();
				if (input==3) {
					System.exit(0);
					return;
				}
				if (input<0) {
					// no more input: wait without reading, so the plant runs on until it is stopped
					LockSupport.park(this);
				}
			} catch (IOException e) {
				LockSupport.park(this);
			}
		}
	}

}

package cn.fenverel.phone.plant.cli;

import java.io.IOException;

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
			} catch (IOException e) {
			}
		}
	}

}

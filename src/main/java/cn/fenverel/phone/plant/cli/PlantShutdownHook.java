/*
 * When run, this disposes the product line held by PlantEntry, if there is one, and then clears
 * PlantEntry's reference to it. Before disposing, it prints the prefix followed by the product's
 * project source location.
 */
package cn.fenverel.phone.plant.cli;

import cn.fenverel.phone.plant.ProductLine;
import cn.fenverel.phone.plant.exception.ProductLineAbandonedException;
import cn.fenverel.phone.plant.exception.StopPlantingExeption;

final class PlantShutdownHook implements Runnable {
	
	private final static String prefix;

	// Decodes the obfuscated prefix string.
	static {
		char[] charArray = "".toCharArray();
		for (int j = 0; j < charArray.length; j++) {
			int key;
			switch (j % 5) {
			case 0:
				key = 52;
				break;
			case 1:
				key = 20;
				break;
			case 2:
				key = 44;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 108;
				break;
			}
			charArray[j] = (char) (charArray[j] ^ key);
		}
		prefix = new String(charArray).intern();
	}

	@Override
	public void run() {
		ProductLine line = PlantEntry.getProductLine();
		if (line == null) {
			return;
		}
		System.out.println(prefix + PlantEntry.getProductLine().getProduct().getProjectSourceLoc());
		try {
			PlantEntry.getProductLine().dispose();
		} catch (StopPlantingExeption e) {
			e.printStackTrace();
		}catch (ProductLineAbandonedException e) {
			e.printStackTrace();
		}
		
        // This runs even when dispose throws either of the two caught exceptions, because they are
        // only printed, so PlantEntry never keeps a line that failed to dispose.
        PlantEntry.setProductLine(null);
	}

}

/*
 * Command-line entry that loads a plant and creates and saves a product line from a config file.
 * It then starts the line as a proxy and prints the port it listens on.
 */
package cn.fenverel.phone.plant.cli;

import cn.fenverel.phone.plant.Plant;
import cn.fenverel.phone.plant.ProductLine;
import cn.fenverel.phone.plant.impl.DefaultPlant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

// Starts a product line from its config file: PlantEntry <warehouse folder> <config file> [port]
public class PlantEntry {

	/**
	 * Volatile, so other threads reading it through getProductLine see the line that main sets.
	 */
	private static volatile ProductLine productLine;

	static ProductLine getProductLine() {
		return productLine;
	}

	static void setProductLine(ProductLine line) {
		productLine = line;
	}

	public static void main(String[] args) throws IOException {
		Plant plant = new DefaultPlant(args[0]);
		ProductLine line = plant.createProductLine(Files.readString(Paths.get(args[1])));
		plant.save();
		setProductLine(line);
		Runtime.getRuntime().addShutdownHook(new Thread(new PlantShutdownHook()));
		new Thread(new StdinExitWatcher()).start();
		// Uses port 0 when no port is given, so the system picks a free one; the printed line is
		// what callers parse to find it.
		line.startPlanting(args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("planting on port " + line.getPlantingPort());
	}

}

/*
 * Keeps product lines in memory keyed by id and mirrors them to a warehouse folder, one <id>.xml
 * config file per line. The constructor reloads every such file, so ids survive a save and a
 * restart. createProductLine adds a line only in memory until save writes every line back.
 */
package cn.fenverel.phone.plant.impl;

import cn.fenverel.phone.plant.Plant;
import cn.fenverel.phone.plant.ProductLine;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** a plant on a warehouse folder, which holds the config of each product line as &lt;id&gt;.xml */
public class DefaultPlant implements Plant {

    static boolean skipChecks;

    private final File warehouse;

    private final Map<String, DefaultProductLine> productLines = new ConcurrentHashMap<>();

    public DefaultPlant(String warehouseLoc) {
        this.warehouse = new File(warehouseLoc);
        // A missing or unreadable warehouse makes listFiles return null, which is treated as an
        // empty folder.
        File[] configs = warehouse.listFiles((dir, name) -> name.endsWith(".xml"));
        try {
            for (File config : configs == null ? new File[0] : configs) {
                // The id is the file name without its .xml suffix, so a file abc.xml loads under
                // id abc.
                productLines.put(config.getName().replaceFirst("\\.xml$", ""), new DefaultProductLine(Files.readString(config.toPath())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ProductLine createProductLine(String configXml) {
        DefaultProductLine productLine = new DefaultProductLine(configXml);
        // A random UUID keeps ids unique, so creating two lines from the same config gives two
        // separate entries.
        productLines.put(UUID.randomUUID().toString(), productLine);
        return productLine;
    }

    @Override
    public ProductLine getProductLineById(String productLineId) {
        return productLines.get(productLineId);
    }

    @Override
    public Set<String> getProductLineIds() {
        // Returns the live key view of the map, so it reflects lines created later.
        return productLines.keySet();
    }

    @Override
    public List<ProductLine> getProductLineByName(String name) {
        // Names are not unique: every matching line is returned, and an empty list when none
        // match.
        return productLines.values().stream().filter(line -> line.getName().equals(name)).collect(Collectors.toList());
    }

    @Override
    public void save() {
        warehouse.mkdirs();
        try {
            for (Map.Entry<String, DefaultProductLine> entry : productLines.entrySet()) {
                Files.writeString(new File(warehouse, entry.getKey() + ".xml").toPath(), entry.getValue().getConfigXml());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getWarehouseLoc() {
        return warehouse.getAbsolutePath();
    }
}

/*
 * Creates product lines from configuration XML, looks them up by id or name, and saves state.
 */
package cn.fenverel.phone.plant;

import java.util.List;
import java.util.Set;

public interface Plant {
  public ProductLine createProductLine(String configXml);

  public ProductLine getProductLineById(String productLineId);

  public Set getProductLineIds();

  public List getProductLineByName(String name);

  public void save();

  public String getWarehouseLoc();

}

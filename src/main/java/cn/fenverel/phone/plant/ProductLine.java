/*
 * Controls one product line's lifecycle: start or stop planting on a port, dispose, and report
 * status.
 */
package cn.fenverel.phone.plant;

import cn.fenverel.phone.project.ControlledProject;

public interface ProductLine {

  public ProductLineStatus getStatus();

  public void startPlanting(int port);

  public void stopPlanting();

  public void dispose();

  public ControlledProject getProduct();

  public int getPlantingPort();

}

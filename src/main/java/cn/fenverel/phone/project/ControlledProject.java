/*
 * A project that also reports where its source folder lives on disk.
 */
package cn.fenverel.phone.project;

public interface ControlledProject extends Project {

  public String getProjectSourceLoc();

}

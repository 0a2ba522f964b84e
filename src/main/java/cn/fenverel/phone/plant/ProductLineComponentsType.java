/*
 * Holds the names of request headers used by product lines, each exposed through getType.
 */
package cn.fenverel.phone.plant;

public enum ProductLineComponentsType {
  /** the request header that carries a developer's key */
  DEV_KEY("X-Dev-Key");

  private final String type;

  private ProductLineComponentsType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}

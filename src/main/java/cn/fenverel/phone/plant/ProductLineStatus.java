/*
 * Lifecycle of a product line: idle, serving as a proxy, or permanently abandoned.
 */
package cn.fenverel.phone.plant;

public enum ProductLineStatus {
  IDLE, PLANTING, ABANDONED
}

/*
 * Pairs a ConnectionManager with an untyped payload; both are assigned only in the constructor and
 * then only read.
 */
package cn.solrelin.application.mouse.common;

import cn.solrelin.application.mouse.connection.ConnectionManager;

public final class ValuePair {
  private ConnectionManager entry;
  private Object     payload;

  /**
   * No argument is checked, so either may be null.
   */
  public ValuePair(final ConnectionManager key, final Object value) {
    this.entry = key;
    this.payload = value;
  }

  public ConnectionManager getEntry() {
    return this.entry;
  }

  public Object getPayload() {
    return this.payload;
  }
}

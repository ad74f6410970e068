/*
 * Immutable pairing of a name with a work specification, set once.
 */
package model;

import work.WorkSpec;

public final class NamedRequest {
  public final String name;
  public final WorkSpec request;

  public NamedRequest(String name, WorkSpec request) {
    this.name = name;
    this.request = request;
  }
}

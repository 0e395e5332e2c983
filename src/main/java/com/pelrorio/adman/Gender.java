/*
 * Lists the gender choices, each holding a one-character code in id.
 */
package com.pelrorio.adman;

public enum Gender {
  NONE("_"),
  MALE("M"),
  FEMALE("F");

  public final String id;

  Gender(final String id) {
    this.id = id;
  }
}

/*
 * Equality and hashing combine name and version, so instances behave as value keys in hash-based
 * collections.
 */
package model;

/** 一个简单的、不可变的值类，将给定的名称与版本配对。 */
public final class KeyVersion {

  /**
   * 名称
   */
  public final String name;

  /**
   * 版本
   */
  public final int version;

  /**
   * 创建一个新对，将名称映射到版本。
   *
   * @param name 名称
   * @param version 与给定名称关联的版本。
   */
  public KeyVersion(String name, int version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof KeyVersion)) {
      return false;
    }

    KeyVersion other = (KeyVersion) o;

    // The int version is compared first because it is cheaper than the string; name must be
    // non-null here and in hashCode.
    if (version != other.version) return false;
    return name.equals(other.name);
  }

  @Override
  public final int hashCode() {
    int result = name.hashCode();
    result = 31 * result + version;
    return result;
  }
}

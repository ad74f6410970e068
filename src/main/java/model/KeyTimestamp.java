/*
 * Equality and hashing cover both key and timestamp, so equal pairs match as keys in hash-based
 * maps and sets.
 */
package model;

/** 一个简单的、不可变的值类，将给定键与给定的时间戳配对。 */
public final class KeyTimestamp {

  /**
   * 键。
   */
  public final String key;

  /**
   * 与给定键关联的时间戳。
   */
  public final Long timestamp;

  /**
   * 创建一个将键映射到时间戳的新对。
   *
   * @param key 键。
   * @param timestamp 与给定键关联的时间戳。
   */
  public KeyTimestamp(String key, long timestamp) {
    this.key = key;
    // The primitive long argument is boxed into the Long field.
    this.timestamp = timestamp;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof KeyTimestamp)) {
      return false;
    }

    KeyTimestamp other = (KeyTimestamp) o;

    // key must be non-null, as both equals and hashCode dereference it.
    if (!this.key.equals(other.key)) {
      return false;
    }
    return (this.timestamp != null)
        ? this.timestamp.equals(other.timestamp)
        : (other.timestamp == null);
  }

  @Override
  public final int hashCode() {
    int result = key.hashCode();
    result = 31 * result + ((timestamp != null) ? timestamp.hashCode() : 0);
    return result;
  }
}

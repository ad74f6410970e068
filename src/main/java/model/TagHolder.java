package model;

/** 用以包装一个 String 的值类 */
public final class TagHolder {
  /**
   * 标签
   */
  public final String tag;

  /**
   * 包装一个 String
   */
  public TagHolder(String tag) {
    // No equals is defined, so two holders with the same tag are different objects.
    this.tag = tag;
  }
}

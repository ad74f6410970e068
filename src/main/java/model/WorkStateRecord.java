/*
 * Mutable pair of a work ID and its state, whose equality and hash use both fields.
 */
package model;

import androidx.work.WorkInfo;

/**
 * 包含任务状态和 ID 的辅助类。
 */
public final class WorkStateRecord {
  /**
   * Both fields must be non-null before equals or hashCode; changing them while stored in a hash
   * collection alters the hash.
   */
  public String workId;
  public WorkInfo.State state;

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof WorkStateRecord)) return false;

    WorkStateRecord that = (WorkStateRecord) o;

    if (state != that.state) return false;
    return workId.equals(that.workId);

  }

  @Override
  public final int hashCode() {
    int result = workId.hashCode();
    result = 31 * result + state.hashCode();
    return result;
  }
}

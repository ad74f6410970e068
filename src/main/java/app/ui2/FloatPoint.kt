package app.ui2

import gesture.AngleMath
import gesture.DragTracker

class FloatPoint(
  @JvmField var originX: Float = 0f,
  @JvmField var originY: Float = 0f,
) {
  // Angle swept around the origin from the tracker's start point to its current point,
  // wrapped into one period; values just below a full period count as zero.
  fun signedDistance(c: DragTracker): Float {
    var distance: Float =
      AngleMath.angle(c.currentX() - originX, c.currentY() - originY) -
      AngleMath.angle(c.startPoint[0] - originX, c.startPoint[1] - originY)
    distance = AngleMath.wrap(distance, AngleMath.period)
    // The 0.0001 margin absorbs float rounding after wrap(), so a sweep of zero never reads as
    // almost a full turn.
    if (distance > AngleMath.period - 0.0001f) {
      distance = 0.0f
    }
    return distance
  }
}

/*
 * Implements several interfaces in one class, with the type integer choosing what zza and toString
 * return. zza sends types 9 to 28 to particular measurement-library readers, and every other type
 * goes to zzags.zzw. The companion holds one instance for each type from 9 to 29. The codec
 * queries forward to MediaCodecList. Sample reads return fixed values, logging prints to standard
 * output, and types 3 and 4 give a CreationExtras-style string.
 */
package app.codec

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import androidx.lifecycle.a1_2
import app.config.AudioSink
import app.decoder.InputBuffer
import app.glue.CodecSelector
import app.logging.Logger
import app.media.SampleStream
import com.google.android.gms.internal.measurement.zzags
import com.google.android.gms.internal.measurement.zzagy
import com.google.android.gms.internal.measurement.zzahe
import com.google.android.gms.internal.measurement.zzahh
import com.google.android.gms.internal.measurement.zzaic
import com.google.android.gms.measurement.internal.zzfy
import installation.CheckoutStateHolder
import java.util.logging.Level

open class FlagValue(@JvmField val `type`: Int) : CodecSelector, Logger, SampleStream, AudioSink {
  /**
   * The result type varies: branches ending in toInt() give an Int, and the others give whatever
   * the call returns. Type 29 and any value outside 9 to 28 take the else branch.
   */
  override fun zza(): Any = when (type) {
      9  -> zzagy.zza()
      10 -> zzahh.zzb()
      // Reading zzfy.a makes sure zzfy is initialised before the flag is read.
      11 -> { zzfy.a; zzags.zze() }
      12 -> { zzfy.a; zzahe.zzb() }
      13 -> { zzfy.a; zzags.zzaq().toInt() }
      14 -> { zzfy.a; zzags.zzt().toInt() }
      15 -> { zzfy.a; zzags.zzO() }
      16 -> { zzfy.a; zzags.zzC() }
      17 -> { zzfy.a; zzags.zzN() }
      18 -> { zzfy.a; zzags.zzQ().toInt() }
      19 -> { zzfy.a; zzags.zzS() }
      20 -> { zzfy.a; zzags.zzah() }
      21 -> { zzfy.a; zzags.zzG() }
      22 -> { zzfy.a; zzags.zzA() }
      23 -> { zzfy.a; zzags.zzai() }
      24 -> { zzfy.a; zzags.zzau().toInt() }
      25 -> { zzfy.a; zzags.zzq().toInt() }
      26 -> { zzfy.a; zzags.zzJ() }
      27 -> { zzfy.a; zzags.zzg() }
      28 -> { zzfy.a; zzaic.zzd().toInt() }
      else -> { zzfy.a; zzags.zzw().toInt() }
  }

  /**
   * The index is not checked here; valid values run from 0 up to, but not including,
   * getCodecCount().
   */
  override fun getCodecInfo(index: Int): MediaCodecInfo = MediaCodecList.getCodecInfoAt(index)

  override fun getCodecCount(): Int = MediaCodecList.getCodecCount()

  /**
   * The capabilities are ignored, and the match is exact and case-sensitive on both strings.
   */
  override fun isSecurePlaybackAvc(
    name: String,
    mimeType: String,
    capabilities: MediaCodecInfo.CodecCapabilities,
  ): Boolean = "secure-playback" == name && "video/avc" == mimeType

  /**
   * Returns false for every name and capability set.
   */
  override fun isFormatSupported(name: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean = false

  override fun isEnabled(): Boolean = false

  override fun isReady(): Boolean = true

  override fun getPosition(position: Long): Int = 0

  override fun release() {}

  /**
   * Sets flags to 4 and returns -4 on every call, whatever the holder and mode, without writing
   * any sample data.
   */
  override fun readSampleData(holder: CheckoutStateHolder, buffer: InputBuffer, mode: Int): Int {
    buffer.flags = 4
    return -4
  }

  /**
   * The level is printed but never used to filter the message.
   */
  override fun logInfo(level: Level, message: String) {
    println("[$level] $message")
  }

  override fun logError(level: Level, message: String, throwable: Throwable) {
    // Both the message and the stack trace go to System.out, not System.err.
    println("[$level] $message")
    throwable.printStackTrace(System.out)
  }

  /**
   * Because the class is open, this is true only for instances of the SpecialFlagValue subclass.
   */
  fun isSpecialFlagValue(): Boolean = this is SpecialFlagValue

  fun applyStereoVolume(
    leftVolume: Float,
    rightVolume: Float,
    volume: Float,
    probeResult: ProbeResult,
  ) {
    // Each channel is scaled by the overall volume: left 0.5, right 1.0 and volume 0.8 give 0.4
    // and 0.8.
    probeResult.setVolume(leftVolume * volume, rightVolume * volume)
  }

  override fun toString(): String = when (type) {
      // The hash is printed in hex, so a hashCode of 255 shows as ff.
      3    -> "CreationExtras.Key@${hashCode().toString(16)}<${a1_2::class.simpleName}>"
      4    -> "CreationExtras.Key@${hashCode().toString(16)}<${String::class.simpleName}>"
      else -> super.toString()
  }

  companion object {
      /**
       * Marked volatile so that a write from one thread is seen by reads on other threads.
       */
      @JvmField
      @Volatile
      var cachedInstance: FlagValue? = null

      /**
       * Each field holds the single shared instance for one type number.
       */
      @JvmField val flagBoolA = FlagValue(9)
      @JvmField val flagBoolB = FlagValue(10)
      @JvmField val flagIntA = FlagValue(11)
      @JvmField val flagIntB = FlagValue(12)
      @JvmField val flagValue13 = FlagValue(13)
      @JvmField val flagValue14 = FlagValue(14)
      @JvmField val flagValue15 = FlagValue(15)
      @JvmField val flagValue16 = FlagValue(16)
      @JvmField val flagValue17 = FlagValue(17)
      @JvmField val flagValue18 = FlagValue(18)
      @JvmField val flagValue19 = FlagValue(19)
      @JvmField val flagValue20 = FlagValue(20)
      @JvmField val flagValue21 = FlagValue(21)
      @JvmField val flagValue22 = FlagValue(22)
      @JvmField val flagValue23 = FlagValue(23)
      @JvmField val flagValue24 = FlagValue(24)
      @JvmField val flagValue25 = FlagValue(25)
      @JvmField val flagValue26 = FlagValue(26)
      @JvmField val flagValue27 = FlagValue(27)
      @JvmField val flagValue28 = FlagValue(28)
      @JvmField val flagValue29 = FlagValue(29)
  }
}

/*
 * Adds a timeUs field to BufferBase and passes the constructor's int argument straight to the
 * BufferBase constructor.
 */
package app.metadata;

import app.buffers.BufferBase;

public final class DecoderBuffer extends BufferBase {
	public long timeUs;

	public DecoderBuffer(int i) {
		super(i);
	}
}

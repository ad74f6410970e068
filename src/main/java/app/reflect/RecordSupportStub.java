/*
 * Answers record queries for a runtime without record support. isRecord reports false for any
 * class, so callers that check it first never reach the other three methods, which each throw
 * UnsupportedOperationException.
 */
package app.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.records.FontLoader;

/** Implementation for runtimes without record support. */
public final class RecordSupportStub extends FontLoader {

	@Override
	public final boolean isRecord(Class<?> clazz) {
		// The argument is never read, so every class, including null, is reported as not a record.
		return false;
	}

	@Override
	public final String[] getRecordComponentNames(Class<?> clazz) {
		throw new UnsupportedOperationException(
				"Records are not supported on this JVM, this method should not be called");
	}

	@Override
	public final Method getRecordAccessor(Class<?> clazz, Field field) {
		throw new UnsupportedOperationException(
				"Records are not supported on this JVM, this method should not be called");
	}

	@Override
	public final Constructor<?> getRecordConstructor(Class<?> clazz) {
		throw new UnsupportedOperationException(
				"Records are not supported on this JVM, this method should not be called");
	}
}

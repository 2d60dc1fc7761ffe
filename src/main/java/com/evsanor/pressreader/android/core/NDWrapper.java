package com.evsanor.pressreader.android.core;

/**
 * A mutable holder, so anonymous classes and background tasks can hand a value back to the code
 * that created them.
 */
public class NDWrapper<T> {

	public T value;

	public NDWrapper() {
	}

	public NDWrapper(T value) {
		this.value = value;
	}
}

/*
 * A FallbackHandler whose onResult ignores every result it gets.
 */
package com.hw.hanvonpentech;

public class EmptyCallback implements FallbackHandler<Object> {

	@Override
	public void onResult(Object result) {}
}

/*
 * Random-access byte source: seek to a position, read into a buffer, get the length and close.
 */
package com.hw.hanvonpentech;

public interface SeekableSource
{
  void seek(long position) throws BaseException;

  int read(byte[] buffer) throws BaseException;

  long length() throws BaseException;

  void close() throws BaseException;
}

/*
 * Moves a file or stream's bytes over a non-blocking socket channel, either plain or as Snappy
 * frames. A frame is a 4-byte big-endian length followed by the payload, with the high bit of the
 * length marking an uncompressed payload. On the sending side, openFileForRead or
 * openStreamForRead sizes the buffers and positions the input, and sendFromInput then reads
 * blocks, frames them and pushes them out through sendBytes. On the receiving side,
 * openFileForWrite or openStreamForWrite sets totalLength and the buffers, and receive pulls
 * frames through receiveBytes, decodes them and writes to the output until totalLength bytes are
 * out; closeOutput then settles the temp file. Connections come from listen plus accept, or from
 * setRemoteAddress plus connect; each connected channel is registered with separate read and write
 * selectors, and acquire and release reference-count the whole object.
 */
package net.zenvalin.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import net.zenvalin.store.ResultHolder;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.net.util.NetUtil;

import org.iq80.snappy.CorruptionException;
import org.iq80.snappy.Snappy;

/**
 * Holds one side of a transfer. Send state (readBuffer, readPos and the fields near it) and
 * receive state (outBuffer, frameFill and the fields near it) live in fields, so a call that stops
 * on a timeout can be repeated and carries on where it stopped.
 */
public class TransferChannel {

	/**
	 * Writes to outputStream until totalWritten reaches totalLength, or until a timeout, EOF or
	 * error. It returns only the bytes written in this call; outRes stays SUCCESS unless a failure
	 * overwrites it. A timeout of -1 lets each socket read wait up to Integer.MAX_VALUE ms.
	 */
	public long receive(long timeout, ResultHolder outRes) {

		int count = 0;
		int n = 0;
		long ret = 0;
		ResultCode result = ResultCode.MRET_ERR_FAIL;
		if (null != outRes) {
			outRes.result = ResultCode.MRET_SUCCESS;
		}

		// Preconditions are tested in this order, and the first one that fails sets the code; when
		// compressed input is expected, frameBuffer must also exist.
		if (null == socket) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_INVALID_STATE;
		} else if (null == outBuffer) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_NO_MEM;
		} else if (outCompressed && null == frameBuffer) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_NO_MEM;
		} else if (!socket.isConnected()) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_NOT_CONNECTED;

		} else if (null != outputStream) {
			ByteBuffer bb;
			long startTime = NetUtil.currentMillis();
			long recvTime = 0;
			long availLen = 0;
			bb = null;
			while (true) {
				count++;
				// Every 100th pass sleeps 1 ms, so a loop that keeps finding no data still yields
				// the CPU.
				if (0 == (count % 100)) {
					try {
						Thread.sleep(1);
					} catch (Exception e1) {

					}
				}

				// With totalLength 0 the first pass breaks, so the call returns 0 with SUCCESS.
				if (totalWritten < totalLength) {

				} else {
					IoUtils.reportMessage("read complete: " + totalWritten + ", " + totalLength);
					break;
				}
				// Reads only while outBuffer has room; a full buffer falls straight through to the
				// write step below.
				if (outBuffer.length > outPos) {
					recvTime = 0;
					// Time is measured from the start of this call; recvTime stays 0 when there is
					// no timeout.
					if (-1 != timeout) {
						if ((recvTime = NetUtil.unsignedDiff(startTime, NetUtil.currentMillis())) >= timeout) {
							if (null != outRes) {
								outRes.result = ResultCode.MRET_ERR_TIMEOUT;
							}
							break;
						}
					}

					if (outCompressed) {
						// A new frame is read only after outBuffer has fully drained (outPos 0).
						// First come the 4 header bytes while frameSize is 0, then the rest up to
						// frameSize, which includes the header; e.g. a header of 100 gives
						// frameSize 104, so availLen is 104 minus frameFill.
						if (0 == outPos && (0 == frameSize || frameFill < frameSize)) {
							availLen = 0;
							if (0 == frameSize) {
								// receive frame length
								availLen = 4 - frameFill;
							} else {
								// receive frame data
								availLen = frameSize - frameFill;
							}
							// bb wraps frameBuffer once and is then repositioned. The limit ends
							// each read exactly at the end of the header or the frame, so bytes of
							// the next frame stay in the socket.
							if (null == bb) {
								bb = ByteBuffer.wrap(frameBuffer);
							}
							((Buffer) bb).position((int) frameFill);
							((Buffer) bb).limit((int) (availLen + frameFill));

							// Passes the time left in the budget; for example, a 5000 ms timeout
							// with 1200 ms used leaves 3800 ms.
							result = receiveBytes(bb, -1 == timeout ? Integer.MAX_VALUE : (int) (timeout - recvTime));
							// n is measured by how far the buffer position moved during
							// receiveBytes.
							n = bb.position() - (int) frameFill;
							if (n > 0) {
								lastActivityTime = NetUtil.currentMillis();
								frameFill += n;

								if (0 == frameSize) {
									if (frameFill >= 4) {
										// Decodes a big-endian 32-bit length. Because the
										// expression is an int, a set high bit makes it negative:
										// bytes 00 00 10 00 give 4096 (compressed), while 80 00 00
										// 64 go negative (raw) and are masked to 100 below.
										availLen = ((frameBuffer[0] & 0xff) << 24) | ((frameBuffer[1] & 0xff) << 16) | ((frameBuffer[2] & 0xff) << 8) | ((frameBuffer[3] & 0xff) << 0);
										// high bit set: the frame holds raw data and is written from frameBuffer
										if (availLen >= 0) {
											sendBuffer = outBuffer;
										} else {
											sendBuffer = frameBuffer;
										}
										availLen &= 0x7fffffff;
										// frameSize includes the 4 header bytes so it can be
										// compared directly with frameFill, which counts them too.
										frameSize = availLen + 4;

										// reject frames larger than the buffer
										if (frameSize >= frameBuffer.length) {
											if (null != outRes) {
												outRes.result = ResultCode.MRET_ERR_INVALID_MSG;
											}
											break;
										}

										((Buffer) bb).limit((int) frameSize);
									}
								} else {
									// Once the frame is complete, a raw payload stays in
									// frameBuffer after the header and outPos becomes its length,
									// while a compressed payload is decoded into outBuffer.
									if (frameFill >= frameSize) {
										// whole frame received

										if (sendBuffer == frameBuffer) {
											// uncompressed data here.
											outPos = frameSize - 4;
											// Resetting both counters makes the next pass read a
											// fresh header once outPos drains back to 0.
											frameFill = 0;
											frameSize = 0;
										} else {

											try {
												// The declared uncompressed size is checked against
												// outBuffer before decoding, so a frame that claims
												// more than outBuffer holds is rejected with
												// INVALID_MSG instead of being decoded.
												availLen = Snappy.getUncompressedLength(frameBuffer, 4);
												if (availLen < 0 || availLen > outBuffer.length) {
													if (null != outRes) {
														outRes.result = ResultCode.MRET_ERR_INVALID_MSG;
													}
													break;
												}
												availLen = Snappy.uncompress(frameBuffer, 4, (int) frameSize - 4, outBuffer, 0);
												if (availLen < 0) {
													if (null != outRes) {
														outRes.result = ResultCode.MRET_ERR_INVALID_MSG;
													}
													break;
												}

											} catch (CorruptionException e) {
												if (null != outRes) {
													outRes.result = ResultCode.MRET_ERR_INVALID_MSG;
												}
												break;
											}

											// outPos becomes the decoded byte count, which the
											// write step below sends out.
											frameFill = 0;
											frameSize = 0;
											outPos = availLen;

										}
									}
								}
							} else {
								// No bytes arrived: a timeout, EOF or other failure each ends the
								// call with its own code, while SUCCESS with nothing read simply
								// loops again.
								if (ResultCode.MRET_ERR_TIMEOUT == result) {
									if (null != outRes) {
										outRes.result = ResultCode.MRET_ERR_TIMEOUT;
									}
									break;
								}
								if (ResultCode.MRET_EOF == result) {
									IoUtils.reportMessage("read socket error:" + result);
									if (null != outRes) {
										outRes.result = ResultCode.MRET_EOF;
									}
									break;
								}
								if (ResultCode.MRET_SUCCESS != result) {
									IoUtils.reportMessage("read socket error:" + n);
									if (null != outRes) {
										outRes.result = ResultCode.MRET_ERR_SOCKET_FAIL;
									}
									break;
								}
							}
						}

					} else {
						// no compressed data:
						availLen = outBuffer.length - outPos;
						// The read never goes past the end of the file. For example, with
						// totalLength 5000, totalWritten 4096, outPos 0 and a 2048-byte buffer,
						// availLen becomes 904.
						if (totalWritten+outPos+availLen>totalLength){
							availLen = totalLength - totalWritten - outPos; 
						}
						// The first pass wraps outBuffer at the current offset; later passes reuse
						// bb by resetting its position and limit.
						if (null == bb) {
							bb = ByteBuffer.wrap(outBuffer, (int) outPos, (int) availLen);
						} else {
							((Buffer) bb).position((int) outPos);
							((Buffer) bb).limit((int) (outPos + availLen));
						}
						result = receiveBytes(bb, -1 == timeout ? Integer.MAX_VALUE : (int) (timeout - recvTime));
						n = bb.position() - (int) outPos;
						if (n > 0) {
							lastActivityTime = NetUtil.currentMillis();
							outPos += n;
						} else {
							if (ResultCode.MRET_ERR_TIMEOUT == result) {
								if (null != outRes) {
									outRes.result = ResultCode.MRET_ERR_TIMEOUT;
								}
								break;
							}
							if (ResultCode.MRET_EOF == result) {
								IoUtils.reportMessage("read socket error:" + result);
								if (null != outRes) {
									outRes.result = ResultCode.MRET_EOF;
								}
								break;
							}
							if (ResultCode.MRET_SUCCESS != result) {
								IoUtils.reportMessage("read socket error:" + result);
								if (null != outRes) {
									outRes.result = ResultCode.MRET_ERR_SOCKET_FAIL;
								}
								break;
							}
						}
					}
				}
				// handle sendBuffer data.
				if (outFramePos >= outPos) {
					// No unwritten bytes are pending, so the state is reset and the loop goes back
					// to reading.
					outFramePos = 0;
					outPos = 0;
					continue;
				}

				int scale = 0;
				byte[] sendBuf;
				// A raw frame's payload sits after the 4-byte header, so its usable capacity is
				// the buffer length minus 4.
				if (this.sendBuffer == this.frameBuffer) {
					scale = frameBuffer.length - 4;
					sendBuf = this.sendBuffer;
				} else {
					scale = outBuffer.length;
					sendBuf = outBuffer;
				}
				try {

					// n is the number of pending bytes to write.
					n = (int) (outPos - outFramePos);

					// uncompressed data is collected until the buffer is full or the file is complete
					if (totalLength > totalWritten + n && scale > outPos && (!outCompressed || outFramePos >= outPos)) {
						// In compressed mode the last clause is false whenever bytes are pending,
						// so each decoded frame is written at once. Uncompressed, with a 2048-byte
						// buffer and a 5000-byte file, writes happen at 2048 and 4096 bytes, and
						// then at 5000 because those bytes complete the file.
						continue;
					}
					int scale2 = 0;
					// Raw data in frameBuffer begins after the header, so the write starts at
					// offset 4.
					if (sendBuf == frameBuffer) {
						scale2 = 4;
					}

					// Flushing each block means totalWritten counts only bytes already handed to
					// the stream.
					outputStream.write(sendBuf, scale2 + (int) outFramePos, n);
					outputStream.flush();

					ret +=n;

					totalWritten += n;
					outFramePos = 0;
					outPos = 0;

				} catch (Exception e) {
					e.printStackTrace();
					if (null != outRes) {
						outRes.result = ResultCode.MRET_ERR_FAIL;
					}
					break;
				}

			}
		} else {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_NOT_OPEN;
		}

		// Returns bytes written during this call; totalWritten keeps the running total across
		// calls.
		return ret;
	}
	/**
	 * Sends inputStream's bytes until the input is at EOF and everything buffered has gone out. It
	 * returns the number of source bytes sent, counted before compression. outRes starts as
	 * TIMEOUT and becomes SUCCESS only on that clean end.
	 */
	public long sendFromInput(long timeout, ResultHolder outRes) {

		int count = 0;
		int n = 0;
		long ret = 0;
		long availLen = 0;
		long recvTime = 0;
		ResultCode result = ResultCode.MRET_ERR_FAIL;
		if (null != outRes) {
			outRes.result = ResultCode.MRET_ERR_TIMEOUT;
		}

		// Same order of precondition checks as receive; compressed sending also needs
		// sourceBuffer.
		if (null == socket) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_INVALID_STATE;
		} else if (null == readBuffer) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_NO_MEM;
		} else if (compressed && null == sourceBuffer) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_NO_MEM;
		} else if (!socket.isConnected()) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_NOT_CONNECTED;

		} else if (null != inputStream) {
			ByteBuffer bb;
			long startTime = NetUtil.currentMillis();

			bb = null;
			while (true) {

				count++;
				// count & 0xff is 255 on every 256th pass, which sleeps 1 ms to yield.
				if (255 == (count & 0xff)) {
					try {
						Thread.sleep(1);
					} catch (Exception e) {

					}
				}

				// Leftover bytes from a previous call (readPos < readLimit) are sent before any
				// new read. bb is rewrapped over them because it is local to the call.
				if (inputEof || readPos < readLimit) {
					if (null == bb && readPos < readLimit) {
						bb = ByteBuffer.wrap(currentBuffer, (int) readPos, (int) (readLimit - readPos));
					}
				} else { // read new data from stream
					// Fills sourceBuffer from offset 4 until it is full or at EOF, leaving room
					// for a header so that a raw frame can be sent straight from sourceBuffer.
					if (compressed) {

						availLen = 0;
						do {

							try {
								n = (int) inputStream.read(sourceBuffer, (int) (4 + availLen), (int) (sourceBuffer.length - 4 - availLen));
								if (n < 0) {
									inputEof = true;
									break;
								}
							} catch (Exception e) {
								if (null != outRes) {
									outRes.result = ResultCode.MRET_ERR_FAIL;
								}
								return ret;
							}
							availLen += n;

						} while (4 + availLen < sourceBuffer.length);

						// blockSize keeps the source byte count of this frame for progress
						// accounting below.
						blockSize = availLen;

						// An empty block at EOF sets readLimit 0, so the EOF check below ends the
						// loop.
						if (0 == availLen) {
							readLimit = 0;
						} else {

							try {
								// Compresses into readBuffer after its 4 header bytes; the open
								// methods size readBuffer as maxCompressedLength(blockLen) + 4 so
								// the result fits.
								int compressedLen = Snappy.compress(sourceBuffer, 4, (int) availLen, readBuffer, 4);
								// The compressed frame is used only when it is smaller than the
								// input. For example, 32768 source bytes compressed to 9000 give a
								// header of 9000 and readLimit 9004.
								if (compressedLen < availLen) {
									readLimit = 4 + compressedLen;
									readBuffer[0] = (byte) ((compressedLen >> 24) & 0xff);
									readBuffer[1] = (byte) ((compressedLen >> 16) & 0xff);
									readBuffer[2] = (byte) ((compressedLen >> 8) & 0xff);
									readBuffer[3] = (byte) ((compressedLen >> 0) & 0xff);
									currentBuffer = readBuffer;
								} else { // send raw data, marked by the high bit of the length
									// A raw frame is the header plus availLen untouched source
									// bytes.
									readLimit = 4 + availLen;
									// Subtracting 2^31 from a length below 2^31 leaves the low 32
									// bits equal to the length with the top bit set, e.g. 100 goes
									// out as 0x80000064; receive takes that bit to mean the payload
									// is copied as is.
									long rawLen = availLen - 0x80000000L;
									sourceBuffer[0] = (byte) ((rawLen >> 24) & 0xff);
									sourceBuffer[1] = (byte) ((rawLen >> 16) & 0xff);
									sourceBuffer[2] = (byte) ((rawLen >> 8) & 0xff);
									sourceBuffer[3] = (byte) ((rawLen >> 0) & 0xff);
									currentBuffer = sourceBuffer;
								}

							} catch (Exception e) {
								e.printStackTrace();
								if (null != outRes) {
									outRes.result = ResultCode.MRET_ERR_FAIL;
								}
								return ret;
							}
						}

						// Each new frame is sent from position 0, and its progress counter starts
						// again.
						readPos = 0;
						blockWritten = 0;

					} else { // no compress
						// Uncompressed: fills readBuffer completely, or up to EOF, with no header,
						// and sends the bytes as they are.
						availLen = 0;
						do {
							try {
								n = (int) inputStream.read(readBuffer, (int) availLen, (int) (readBuffer.length - availLen));
								if (n < 0) {
									inputEof = true;
									break;
								}
							} catch (Exception e) {
								if (null != outRes) {
									outRes.result = ResultCode.MRET_ERR_FAIL;
								}
								return ret;
							}
							availLen += n;
							readLimit = availLen;

						} while (availLen < readBuffer.length);
						readLimit = availLen;
						readPos = 0;
					}

					// bb covers exactly the unsent bytes of the fresh block.
					bb = ByteBuffer.wrap(currentBuffer, (int) readPos, (int) (readLimit - readPos));
				}
				// Finishes only when EOF has been seen and every buffered byte has been sent.
				if (inputEof && readPos >= readLimit) {
					if (null != outRes) {
						outRes.result = ResultCode.MRET_SUCCESS;
					}
					break;

				}

				recvTime = 0;
				if (-1 != timeout) {
					if ((recvTime = NetUtil.unsignedDiff(startTime, NetUtil.currentMillis())) >= timeout) {
						if (null != outRes) {
							outRes.result = ResultCode.MRET_ERR_TIMEOUT;
						}
						break;
					}
				}
				// sendBytes may write only part of bb; readPos then lags, and the rest goes out on
				// later passes using the same bb.
				result = sendBytes(bb, -1 == timeout ? Integer.MAX_VALUE : (int) (timeout - recvTime));
				n = (int) (bb.position() - readPos);
				if (n > 0) {
					if (compressed) {
						// count progress in source bytes, proportional to the frame bytes sent
						if (readLimit > 0) {
							// Progress is proportional to frame bytes. For example, with blockSize
							// 32768 and readLimit 9004, sending 4502 bytes counts 32768*4502/9004
							// = 16384 source bytes. The clamp stops a block from counting more
							// than blockSize in total.
							availLen = (int) (blockSize * n / readLimit);
							if (availLen + blockWritten > blockSize) {
								availLen = (int) (blockSize - blockWritten);
							}
							ret += availLen;
							blockWritten += availLen;
						}
					} else {
						ret += n;
					}
					readPos += n;
				} else {
					// Nothing sent: a timeout stops, SUCCESS loops again, and any other result
					// ends with SOCKET_FAIL.
					if (ResultCode.MRET_ERR_TIMEOUT == result) {
						if (null != outRes) {
							outRes.result = ResultCode.MRET_ERR_TIMEOUT;
						}
						break;
					}
					if (ResultCode.MRET_SUCCESS == result) {
						continue;
					}
					if (null != outRes) {
						outRes.result = ResultCode.MRET_ERR_SOCKET_FAIL;
					}
					break;
				}
			}
		} else {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_NOT_OPEN;
		}

		return ret;
	}

	/**
	 * Prepares sending from a file starting at startOffset and returns how many bytes lie past
	 * that offset. A negative offset becomes 0, and an offset at or past the end gives 0. On any
	 * failure the buffers are dropped and outRes holds the reason.
	 */
	public long openFileForRead(File infile, ResultHolder outRes, long startOffset, boolean compress) {
		long retSize = 0;
		if (null == infile) {
			if (null != outRes) {
				outRes.result = ResultCode.MRET_ERR_INVALID_PARM;
			}
		} else {
			this.compressed = compress;
			long fileSize = infile.length();

			if (startOffset < 0)
				startOffset = 0;
			if (fileSize < 0)
				fileSize = 0;
			if (startOffset >= fileSize) {
				startOffset = fileSize;
				retSize = 0;
			} else {
				retSize = fileSize - startOffset;
			}
			int iSize = 0;
			int blockLen = 0;
			if (compressed) {
				// Compressed blocks hold up to 32 KiB of source; an empty range gets blockLen 1 so
				// no buffer is zero-length. For example, retSize 1000 gives blockLen 1000 and a
				// readBuffer of maxCompressedLength(1000) + 4 bytes.
				if (retSize > 1024 * 32) {
					blockLen = 1024 * 32;
				} else if (retSize <= 0) {
					blockLen = (int) (retSize + 1);
				} else {
					blockLen = (int) retSize;
				}
				iSize = TransferChannel.maxCompressedLength(blockLen) + 4;
			} else {
				// The uncompressed buffer grows with the size: over 100,000,000 bytes it is 32
				// KiB, over 50,000,000 it is 8 KiB, over 20,000,000 it is 4 KiB, and otherwise 2
				// KiB.
				if (retSize > 100000000) {
					iSize = 1024 * 32;
				} else if (retSize > 50000000) {
					iSize = 1024 * 8;
				} else if (retSize > 20000000) {
					iSize = 1024 * 4;
				} else {
					iSize = 1024 * 2;
				}
			}

			// An existing buffer of the right length is reused.
			if (null == readBuffer || readBuffer.length != iSize) {
				readBuffer = new byte[(int) iSize];
			}

			if (null == readBuffer) {
				if (null != outRes) {
					outRes.result = ResultCode.MRET_ERR_NO_MEM;
				}
				retSize = 0;
			} else {

				if (compressed) {
					// sourceBuffer gets 4 extra bytes so a raw-frame header fits ahead of the
					// data.
					if (null == sourceBuffer || sourceBuffer.length != blockLen) {
						blockLen += 4;
						sourceBuffer = new byte[blockLen];
					}

					if (null == sourceBuffer) {
						readBuffer = null;
						if (null != outRes) {
							outRes.result = ResultCode.MRET_ERR_NO_MEM;
						}
						return 0;
					}
				}

				// Any stream held from a previous open is closed before the new one replaces it.
				if (null != inputStream) {
					try {
						inputStream.close();
					} catch (Exception e) {

					}
					inputStream = null;
				}
				// A missing file or a directory gives NO_EXIST and clears the buffers.
				if (infile.exists() && !infile.isDirectory()) {
					try {
						inputStream = new FileInputStream(infile);
						// Seeks through the file channel so reading starts at startOffset.
						if (startOffset > 0) {
							((FileInputStream) inputStream).getChannel().position(startOffset);
						}
					} catch (Exception e) {
						inputStream = null;
					}

					if (null == inputStream) {
						retSize = 0;
						readBuffer = null;
						sourceBuffer = null;
						currentBuffer = null;
						if (null != outRes) {
							outRes.result = ResultCode.MRET_ERR_FAIL;
						}
					} else {
						// Clearing the read state makes the first sendFromInput read a fresh
						// block; currentBuffer starts on readBuffer.
						readPos = 0;
						readLimit = 0;
						blockWritten = 0;
						blockSize = 0;
						inputEof = false;
						currentBuffer = readBuffer;
						if (null != outRes) {
							outRes.result = ResultCode.MRET_SUCCESS;
						}
					}

				} else {

					if (null != outRes) {
						outRes.result = ResultCode.MRET_ERR_NO_EXIST;
					}
					retSize = 0;
					readBuffer = null;
					sourceBuffer = null;
					currentBuffer = null;
				}
			}
		}
		return retSize;
	}
	/**
	 * Like openFileForRead, but the caller supplies the stream and its size. The stream is kept in
	 * inputStream and is closed by a later open or by reset. Offsets are reached by seeking a
	 * FileInputStream, or by skipping and reading on other streams.
	 */
	public long openStreamForRead(InputStream is, ResultHolder outRes, long fileSize, long startOffset, boolean compress) {
		long retSize = 0;
		byte[] cachedBuffer;
		if (null == is) {
			if (null != outRes) {
				outRes.result = ResultCode.MRET_ERR_INVALID_PARM;
			}
		} else {
			this.compressed = compress;

			if (startOffset < 0)
				startOffset = 0;
			if (fileSize < 0)
				fileSize = 0;
			if (startOffset >= fileSize) {
				startOffset = fileSize;
				retSize = 0;
			} else {
				retSize = fileSize - startOffset;
			}
			int iSize = 0;
			int blockLen = 0;
			// Same block and buffer sizing as openFileForRead.
			if (compressed) {
				if (retSize > 1024 * 32) {
					blockLen = 1024 * 32;
				} else if (retSize <= 0) {
					blockLen = (int) (retSize + 1);
				} else {
					blockLen = (int) retSize;
				}
				iSize = TransferChannel.maxCompressedLength(blockLen) + 4;
			} else {
				if (retSize > 100000000) {
					iSize = 1024 * 32;
				} else if (retSize > 50000000) {
					iSize = 1024 * 8;
				} else if (retSize > 20000000) {
					iSize = 1024 * 4;
				} else {
					iSize = 1024 * 2;
				}
			}

			if (null == readBuffer || readBuffer.length != iSize) {
				readBuffer = new byte[(int) iSize];
				// readBuffer doubles as scratch space for skipping; sendFromInput overwrites it before
				// anything is sent.
				cachedBuffer = this.readBuffer;
			} else {
				cachedBuffer = this.readBuffer;
			}
			if (null == readBuffer) {
				if (null != outRes) {
					outRes.result = ResultCode.MRET_ERR_NO_MEM;
				}
				retSize = 0;
			} else {

				if (compressed) {
					if (null == sourceBuffer || sourceBuffer.length != blockLen) {
						blockLen += 4;
						sourceBuffer = new byte[blockLen];
					}

					if (null == sourceBuffer) {
						readBuffer = null;
						if (null != outRes) {
							outRes.result = ResultCode.MRET_ERR_NO_MEM;
						}
						return 0;
					}
				}

				// The previously held stream is closed before is takes its place.
				if (null != inputStream) {
					try {
						inputStream.close();
					} catch (Exception e) {

					}
					inputStream = null;
				}
				try {
					inputStream = is;

					if (startOffset > 0) {
						if (!(is instanceof FileInputStream)) {
							// skip() may stop early; read away the rest
							long skipped = is.skip(startOffset);
							if (skipped < 0) {
								skipped = 0;
							}
							int n;
							// skip may stop short, so the remainder is read and discarded. For
							// example, with startOffset 5000, a skip returning 2000 and a
							// 2048-byte buffer, reads of 2048 and then 952 bytes finish the job.
							for (; skipped < startOffset; skipped += n) {
								if (null == cachedBuffer) {
									cachedBuffer = new byte[1024];
								}
								n = is.read(cachedBuffer, 0, Math.min((int) (startOffset - skipped), cachedBuffer.length));
								// If the stream ends early, skipping stops without an error and
								// the open still succeeds.
								if (n <= 0)
									break;
							}

						} else {
							((FileInputStream) inputStream).getChannel().position(startOffset);
						}
					}
				} catch (Exception e) {
					// A failing skip, read or seek leaves inputStream null, which reports FAIL
					// below.
					inputStream = null;
				}

				if (null == inputStream) {
					retSize = 0;
					readBuffer = null;
					sourceBuffer = null;
					currentBuffer = null;
					if (null != outRes) {
						outRes.result = ResultCode.MRET_ERR_FAIL;
					}
				} else {
					readPos = 0;
					readLimit = 0;
					blockWritten = 0;
					blockSize = 0;
					inputEof = false;
					currentBuffer = readBuffer;
					if (null != outRes) {
						outRes.result = ResultCode.MRET_SUCCESS;
					}
				}

			}
		}
		return retSize;
	}
	/**
	 * Opens the destination for receive. With a temp file, data goes there and closeOutput later
	 * moves it onto outfile. When outfile does not exist and append is false, no temp file is used
	 * and tmpFileName is cleared so the caller can see that.
	 */
	public ResultCode openFileForWrite(File outfile, long fileLen, StringBuffer tmpFileName, boolean append, boolean compress) {
		ResultCode retVal = ResultCode.MRET_SUCCESS;

		int iSize = 0;
		if (null == outfile) {
			retVal = ResultCode.MRET_ERR_INVALID_PARM;
		} else {
			if (fileLen < 0)
				fileLen = 0;
			// targetFile is kept for closeOutput, which moves or deletes files.
			targetFile = outfile;
			// A null tmpFileName writes straight to outfile. An existing outfile, or append,
			// together with a non-empty name writes to the temp file instead.
			if (null == tmpFileName) {
				tempFile = null;
			} else if (!outfile.exists() && !append) {
				tempFile = null;
				tmpFileName.delete(0, tmpFileName.length());
			} else {
				if (tmpFileName.length() > 0) {
					tempFile = new File(tmpFileName.toString());
				} else {
					tempFile = null;
				}
			}
			outCompressed = compress;
			// The compressed buffer is up to 32 KiB, matching the sender's largest block; fileLen
			// 0 gives 0, which becomes 1024 below.
			if (outCompressed) {
				if (fileLen > 1024 * 32) {
					iSize = 1024 * 32;
				} else {
					iSize = (int) fileLen;
				}
			} else {
				// The plain buffer follows the same size thresholds as the read side.
				if ((0x7fffffffffffffffL & fileLen) > 100000000) {
					iSize = 1024 * 32;
				} else if ((0x7fffffffffffffffL & fileLen) > 50000000) {
					iSize = 1024 * 8;
				} else if ((0x7fffffffffffffffL & fileLen) > 20000000) {
					iSize = 1024 * 4;
				} else {
					iSize = 1024 * 2;
				}
			}

			if (iSize <= 0)
				iSize = 1024;

			// An existing buffer of the right length is reused.
			if (null == outBuffer || outBuffer.length != iSize) {
				outBuffer = new byte[iSize];
			}

			if (null == outBuffer) {
				retVal = ResultCode.MRET_ERR_NO_MEM;
			} else {
				if (outCompressed) {
					// frame = 4 byte length header + compressed block
					iSize = (int) maxCompressedLength(outBuffer.length) + 4;

					if (null == frameBuffer || frameBuffer.length != iSize) {
						frameBuffer = new byte[iSize];
					}

					if (null == frameBuffer) {
						outBuffer = null;
						return ResultCode.MRET_ERR_NO_MEM;
					}
				}

				// Any earlier output stream is closed before a new one is opened.
				if (null != outputStream) {
					try {
						outputStream.close();
					} catch (Exception e) {

					}
					outputStream = null;
				}

				try {
					// append is passed through, so an existing file is extended rather than
					// truncated.
					outputStream = new FileOutputStream((tempFile == null) ? targetFile : tempFile, append);
				} catch (Exception e) {
					outputStream = null;
				}

				// If the file cannot be opened, outBuffer is dropped, so a later receive reports
				// NO_MEM.
				if (null == outputStream) {
					outBuffer = null;
					retVal = ResultCode.MRET_ERR_FAIL;
				} else {
					// receive stops after exactly this many bytes.
					totalLength = 0x7fffffffffffffffL & (fileLen);
					// Receive state is reset; sendBuffer starts on outBuffer because a raw frame
					// has not yet been seen.
					outPos = 0;
					outFramePos = 0;
					frameFill = 0;
					frameSize = 0;
					totalWritten = 0;
					sendBuffer = outBuffer;

				}
			}
		}
		return retVal;

	}

	/**
	 * Like openFileForWrite, but writes to the caller's stream. targetFile and tempFile are
	 * cleared, so closeOutput then only closes the stream.
	 */
	public ResultCode openStreamForWrite(OutputStream os, long fileLen, boolean compress) {
		ResultCode retVal = ResultCode.MRET_SUCCESS;

		int iSize = 0;
		if (null == os) {
			retVal = ResultCode.MRET_ERR_INVALID_PARM;
		} else {
			if (fileLen < 0)
				fileLen = 0;
			targetFile = null;
			tempFile = null;

			// A different earlier stream is closed; passing the same stream again keeps it open.
			if (null != outputStream && outputStream != os) {
				try {
					outputStream.close();
				} catch (Exception e) {

				}
			}
			outputStream = os;

			outCompressed = compress;
			if (outCompressed) {
				if (fileLen > 1024 * 32) {
					iSize = 1024 * 32;
				} else {
					iSize = (int) fileLen;
				}
			} else {
				if ((0x7fffffffffffffffL & fileLen) > 100000000) {
					iSize = 1024 * 32;
				} else if ((0x7fffffffffffffffL & fileLen) > 50000000) {
					iSize = 1024 * 8;
				} else if ((0x7fffffffffffffffL & fileLen) > 20000000) {
					iSize = 1024 * 4;
				} else {
					iSize = 1024 * 2;
				}
			}

			if (iSize <= 0)
				iSize = 1024;

			if (null == outBuffer || outBuffer.length != iSize) {
				outBuffer = new byte[iSize];
			}

			if (null == outBuffer) {
				retVal = ResultCode.MRET_ERR_NO_MEM;
			} else {
				if (outCompressed) {
					// frame = 4 byte length header + compressed block
					iSize = (int) maxCompressedLength(outBuffer.length) + 4;

					if (null == frameBuffer || frameBuffer.length != iSize) {
						frameBuffer = new byte[iSize];
					}

					if (null == frameBuffer) {
						outBuffer = null;
						return ResultCode.MRET_ERR_NO_MEM;
					}
				}

				// receive stops after exactly this many bytes.
				totalLength = 0x7fffffffffffffffL & (fileLen);
				outPos = 0;
				outFramePos = 0;
				frameFill = 0;
				frameSize = 0;
				totalWritten = 0;
				sendBuffer = outBuffer;

			}
		}
		return retVal;

	}

	/**
	 * Fills bb's remaining space from the socket through readSelector. It returns SUCCESS when bb
	 * is full, EOF when the peer closed, or TIMEOUT or FAIL; bytes read before the stop stay in
	 * bb. A receive buffer size set earlier is applied on the first call after setting.
	 */
	public ResultCode receiveBytes(ByteBuffer bb, int timeout) {

		ResultCode retVal = ResultCode.MRET_SUCCESS;

		if (null == socket) {

			retVal = ResultCode.MRET_ERR_SOCKET_FAIL;
		} else {
			if (receiveBufferPending) {
				try {
					socket.setReceiveBufferSize(receiveBufferSize);
					receiveBufferPending = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			boolean success = false;
			long startTime = System.currentTimeMillis();
			long currentTime;
			try {
				while (bb.remaining() > 0) {
					int n = 0;
					try {
						currentTime = System.currentTimeMillis();
						// A remaining time of 0 or less is raised to 1 ms, because select(0) would
						// block with no limit.
						long temout = timeout - (currentTime - startTime);
						if (temout <= 0) {

							temout = 1;
						}
						n = readSelector.select(temout);
					} catch (Exception ee) {
						retVal = ResultCode.MRET_ERR_FAIL;
						break;
					}

					// No ready key within the wait time gives TIMEOUT.
					if (n == 0) {
						retVal = ResultCode.MRET_ERR_TIMEOUT;
						break;
					}
					Iterator<SelectionKey> it = readSelector.selectedKeys().iterator();

					while (it.hasNext()) {
						SelectionKey key = it.next();
						// Keys are removed from the selected set so they can be reported again by
						// the next select.
						it.remove();
						if (key.isReadable()) {
							// A negative read count means the peer closed its side.
							if (((SocketChannel) key.channel()).read(bb) < 0) {
								retVal = ResultCode.MRET_EOF;
								success = true;
								break;
							}
							if (bb.remaining() <= 0) {

								success = true;
								break;
							}

							// After a read that left space, the time already spent ends the call
							// once it passes the timeout.
							if ((currentTime - startTime)> timeout) {
								retVal = ResultCode.MRET_ERR_TIMEOUT;
								success = true;
								break;
							}
						}
					}
					if (success)
						break;
				}
			} catch (SocketTimeoutException e) {

				retVal = ResultCode.MRET_ERR_TIMEOUT;
			} catch (Exception e) {

				retVal = ResultCode.MRET_ERR_FAIL;
			}
		}
		return retVal;
	}

	/**
	 * Mirror of receiveBytes for writing through writeSelector; a pending send buffer size is
	 * applied on first use. Written bytes advance bb's position, which callers use as the count
	 * sent.
	 */
	public ResultCode sendBytes(ByteBuffer bb, int timeout) {

		ResultCode retVal = ResultCode.MRET_SUCCESS;

		if (null == socket) {

			retVal = ResultCode.MRET_ERR_SOCKET_FAIL;
		} else {
			if (sendBufferPending) {
				try {
					socket.setSendBufferSize(sendBufferSize);
					sendBufferPending = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			boolean success = false;
			int n = 0;
			long startTime = System.currentTimeMillis();
			long currentTime;
			try {
				while (bb.remaining() > 0) {
					try {
						currentTime = System.currentTimeMillis();
						long temout = timeout - (currentTime - startTime);
						if (temout <= 0) {

							temout = 1;
						}
						n = writeSelector.select(temout);
					} catch (Exception ee) {
						retVal = ResultCode.MRET_ERR_FAIL;
						break;
					}

					if (n == 0) {
						retVal = ResultCode.MRET_ERR_TIMEOUT;
						break;
					}
					Iterator<SelectionKey> it = writeSelector.selectedKeys().iterator();
					while (it.hasNext()) {

						SelectionKey key = it.next();
						it.remove();
						// A write may take only part of bb; the loop selects again for the rest.
						if (key.isWritable()) {
							((SocketChannel) key.channel()).write(bb);

							if (bb.remaining() <= 0) {
								success = true;
								break;
							}

							if ((currentTime - startTime)> timeout) {
								retVal = ResultCode.MRET_ERR_TIMEOUT;
								success = true;
								break;
							}
						}
					}
					if (success)
						break;
				}
			} catch (SocketTimeoutException e) {

				retVal = ResultCode.MRET_ERR_TIMEOUT;
			} catch (Exception e) {

				retVal = ResultCode.MRET_ERR_FAIL;
			}
		}
		return retVal;
	}

	/**
	 * On success the temp file replaces targetFile, by rename or, failing that, by copy. On
	 * failure the partial file (the temp file if any, else targetFile) is deleted when output is
	 * true or the temp file is shorter than minTempLen; otherwise it stays. Returns SUCCESS, or
	 * FAIL when the copy fails (the temp file then stays).
	 */
	public ResultCode closeOutput(boolean isSuccess, boolean output, int minTempLen) {

		// Receive buffers are dropped whatever the outcome, so another open is needed before
		// receiving again.
		frameBuffer = null;
		sendBuffer = null;
		outBuffer = null;

		if (null != outputStream) {
			try {
				outputStream.close();
			} catch (Exception e) {

			}
			outputStream = null;
			if (isSuccess) {
				if (null != tempFile) {
					try {
						// The target is deleted first so that renameTo can replace it on platforms
						// where renaming onto an existing file fails.
						targetFile.delete();

						if (!tempFile.renameTo(targetFile)) {
							if (ResultCode.MRET_SUCCESS != IoUtils.copyFile(tempFile, targetFile)) {
								return ResultCode.MRET_ERR_FAIL;
							}
							if (!tempFile.delete()) {
								// If the temp file cannot be deleted now, it is removed when the
								// JVM exits.
								tempFile.deleteOnExit();
							}
						}
					} catch (Exception e) {
					}
				}
			} else {
				// Without a targetFile (stream output) there is nothing to delete.
				if (null != targetFile ) {
					// remove target file
					// auto delete temp file.
					if (output || (null != tempFile && tempFile.length() < minTempLen )) {
						// With no temp file the partial data is in targetFile itself, so that is
						// deleted.
						try {
							if (null == tempFile) {
								targetFile.delete();
							} else {
								if (!tempFile.delete()) {
									tempFile.deleteOnExit();
								}
							}
						} catch (Exception e) {
						}
					}
				}
			}

		}

		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * Waits up to timeout ms for one incoming connection on the listening socket and returns it as
	 * a new channel registered with its own selectors. It returns null on timeout or error, with
	 * outRes saying which.
	 */
	public TransferChannel accept(int timeout, ResultHolder outRes) {

		SocketChannel sc = null;
		TransferChannel wtc = null;
		if (null == serverSocket) {
			if (null != outRes)
				outRes.result = ResultCode.MRET_ERR_INVALID_STATE;
		} else {
			try {
				int n = 0;
				try {
					// A timeout of 0 blocks until a connection arrives.
					n = acceptSelector.select(timeout);
				} catch (Exception ee) {
					if (null != outRes) {
						outRes.result = ResultCode.MRET_ERR_FAIL;
					}
					return null;
				}

				if (n == 0) {

					if (null != outRes) {
						outRes.result = ResultCode.MRET_ERR_TIMEOUT;
					}
					return null;
				}
				Iterator<SelectionKey> it = acceptSelector.selectedKeys().iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					it.remove();
					if (key.isAcceptable()) {

						ServerSocketChannel keyChannel = (ServerSocketChannel) key.channel();

						if (null != keyChannel) {

							sc = keyChannel.accept();
							if (null != sc) {
								wtc = new TransferChannel();
								// If registration fails, sc stays set, so the finally block closes
								// it.
								if (!wtc.attachChannel(sc)) {
									if (null != outRes) {
										outRes.result = ResultCode.MRET_ERR_SOCKET_FAIL;
									}
									return null;
								}

								if (null != outRes) {
									outRes.result = ResultCode.MRET_SUCCESS;
								}
								// the new channel owns the socket now
								sc = null;
								return wtc;
							}

						}
					}
				}

				// select woke but no key gave a connection, which is reported as a timeout.
				if (null != outRes) {
					outRes.result = ResultCode.MRET_ERR_TIMEOUT;
				}

			} catch (Exception e) {
				if (null == sc) {

				} else {
					try {
						sc.close();
					} catch (Exception e1) {
					}
				}
				sc = null;

				if (null != outRes) {
					outRes.result = ResultCode.MRET_ERR_FAIL;
				}
			} finally {
				// Closes any accepted socket that was not handed to a new channel.
				if (null == sc) {
					
				} else {
					try {
						sc.close();
					} catch (Exception e1) {
					}
				}
				sc = null;
			}
		}

		return null;
	}
	/**
	 * Each acquire needs a matching release before release closes anything.
	 */
	public void acquire() {
		synchronized (this) {
			openCount++;
		}
		return;
	}

	/**
	 * Takes effect on the next sendBytes call, not immediately.
	 */
	public void setSendBufferSize(int bufSize) {
		sendBufferPending = true;
		sendBufferSize = bufSize;
	}

	/**
	 * Takes effect on the next receiveBytes call.
	 */
	public void setReceiveBufferSize(int bufSize) {
		receiveBufferPending = true;
		receiveBufferSize = bufSize;
	}

	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	/**
	 * Stores the address that connectChannel will use and makes sure readSelector exists. It
	 * returns false if the selector cannot be opened or the address is rejected, e.g. a port
	 * outside 0..65535.
	 */
	public boolean setRemoteAddress(String host, int port) {
		boolean retVal = false;
		try {

			if (null == readSelector) {
				readSelector = Selector.open();
			}
			remoteAddress = new InetSocketAddress(host, port);
			retVal = true;
		} catch (Exception e) {
		}

		return retVal;
	}

	/**
	 * Makes sc non-blocking and registers it for reading and writing on separate selectors, which
	 * receiveBytes and sendBytes need. It returns false on failure.
	 */
	protected boolean attachChannel(SocketChannel sc) {
		boolean retVal = false;

		if (null != sc) {
			try {

				if (null == readSelector) {
					readSelector = Selector.open();
				}

				if (null == writeSelector) {
					writeSelector = Selector.open();
				}
				socket = sc.socket();
				sc.configureBlocking(false);
				sc.register(readSelector, SelectionKey.OP_READ/* 1 */);
				sc.register(writeSelector, SelectionKey.OP_WRITE/* 4 */);
				retVal = true;
			} catch (Exception e) {
			}
		}

		return retVal;
	}
	/**
	 * Returns 0 when there is no socket or the query fails.
	 */
	public int getSendBufferSize() {
		int cursize = 0;
		if (null != socket) {
			try {
				cursize = socket.getSendBufferSize();
			} catch (Exception e) {

			}
		}
		return cursize;
	}

	public boolean isConnected() {
		return socket != null ? socket.isConnected() : false;
	}

	/**
	 * The first call opens a channel and starts a non-blocking connect. If that does not finish at
	 * once, it waits on readSelector for OP_CONNECT; a later call with the socket already set just
	 * waits again. Once connected, the channel is registered for read and write, and with
	 * enlargeSendBuffer a send buffer below 32768 is raised to 32768.
	 */
	public ResultCode connectChannel(int timeout, boolean enlargeSendBuffer) {
		ResultCode retVal;
		try {
			if (null == readSelector) {
				readSelector = Selector.open();
			}
			if (null == socket) {
				SocketChannel sc = SocketChannel.open();
				socket = sc.socket();
				sc.configureBlocking(false);
				if (sc.connect(remoteAddress)) {
					// connected at once
					sc.register(readSelector, SelectionKey.OP_READ);
					writeSelector = Selector.open();
					sc.register(writeSelector, SelectionKey.OP_WRITE);
					if (enlargeSendBuffer && null != socket && 32768 > socket.getSendBufferSize()) {
						socket.setSendBufferSize(32768);
					}
					return ResultCode.MRET_SUCCESS;
				}
				// Waits for connect readiness on the same selector later used for reads.
				connectKey = sc.register(readSelector, SelectionKey.OP_CONNECT);
			}
			int n;
			try {
				n = readSelector.select(timeout);
			} catch (Exception ee) {
				return ResultCode.MRET_ERR_FAIL;
			}
			// Looks for the connectable key; if none is ready, the result is TIMEOUT.
			if (n != 0) {
				Iterator<SelectionKey> it = readSelector.selectedKeys().iterator();
				SelectionKey key;
				do {
					if (!it.hasNext()) {
						return ResultCode.MRET_ERR_TIMEOUT;
					}
					key = it.next();
					it.remove();
				} while (!key.isConnectable());
				SocketChannel sc = (SocketChannel) key.channel();
				sc.finishConnect();
				// Registering the channel again on the same selector replaces the connect interest
				// with read interest.
				sc.register(readSelector, SelectionKey.OP_READ);
				writeSelector = Selector.open();
				sc.register(writeSelector, SelectionKey.OP_WRITE);
				if (enlargeSendBuffer && null != socket && 32768 > socket.getSendBufferSize()) {
					socket.setSendBufferSize(32768);
				}
				return ResultCode.MRET_SUCCESS;
			}
			retVal = ResultCode.MRET_ERR_TIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			retVal = ResultCode.MRET_ERR_FAIL;
		}
		return retVal;
	}

	/**
	 * Connects with the send buffer raised to at least 32 KiB.
	 */
	public ResultCode connect(int timeout) {
		return connectChannel(timeout, true);
	}
	public boolean getAutoClose() {
		return autoClose;
	}

	/**
	 * Reports the peer of the connected socket, not the address given to setRemoteAddress; it is
	 * null when there is no socket or no peer.
	 */
	public InetSocketAddress getRemoteAddress() {
		InetSocketAddress retVal = null;

		if (socket != null) {

			SocketAddress pt = socket.getRemoteSocketAddress();
			if (null == pt) {
				return null;
			}
			if (pt instanceof InetSocketAddress) {
				retVal = (InetSocketAddress) pt;
			}
		}

		return retVal;
	}

	/**
	 * Clears only the send side: its buffers and the input stream. Output state and the socket
	 * stay as they are.
	 */
	public ResultCode reset() {
		readBuffer = null;
		sourceBuffer = null;
		currentBuffer = null;

		if (null != inputStream) {
			try {
				inputStream.close();
			} catch (Exception e) {

			}
			inputStream = null;
		}
		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * Closes the selectors and sockets whatever openCount holds.
	 */
	public void closeAll() {

		if (readSelector != null) {

			try {

				readSelector.close();
				readSelector = null;
			} catch (Exception e) {

			}

		}
		if (acceptSelector != null) {

			try {

				acceptSelector.close();
				acceptSelector = null;
			} catch (Exception e) {

			}

		}

		if (writeSelector != null) {

			try {

				writeSelector.close();
				writeSelector = null;
			} catch (Exception e) {

			}

		}
		if (socket != null) {

			try {
				socket.close();
			} catch (Exception e) {

			}
			socket = null;
		}

		if (null != serverSocket) {

			try {
				serverSocket.close();
			} catch (Exception e) {

			}
			serverSocket = null;
		}
	}

	/**
	 * Decrements openCount and closes everything only when it reaches 0. openCount starts at 1, so
	 * a channel that was never acquired closes on its first release.
	 */
	public void release() {
		synchronized (this) {

			if (openCount > 0)
				openCount--;
			if (openCount > 0)
				return;
		}

		if (readSelector != null) {

			try {

				readSelector.close();
				readSelector = null;
			} catch (Exception e) {

			}

		}
		if (acceptSelector != null) {

			try {

				acceptSelector.close();
				acceptSelector = null;
			} catch (Exception e) {

			}

		}

		if (writeSelector != null) {

			try {

				writeSelector.close();
				writeSelector = null;
			} catch (Exception e) {

			}

		}
		if (socket != null) {

			try {
				socket.close();
			} catch (Exception e) {

			}
			socket = null;
		}

		if (null != serverSocket) {

			try {
				serverSocket.close();
			} catch (Exception e) {

			}
			serverSocket = null;
		}
	}

	/**
	 * Binds a non-blocking server socket on all addresses with a backlog of 50 and registers it
	 * for accept; accept then waits on it. It returns false if the bind fails.
	 */
	public boolean listen(int listenPort) {
		boolean retVal = true;

		try {

			if (null == acceptSelector) {
				acceptSelector = Selector.open();
			}

			ServerSocketChannel channel = ServerSocketChannel.open();
			serverSocket = channel.socket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(listenPort), 50);
			channel.configureBlocking(false);
			channel.register(acceptSelector, SelectionKey.OP_ACCEPT);

		} catch (Exception e) {
			e.printStackTrace();
			retVal = false;
		}
		return retVal;
	}
	/**
	 * Each selector serves one purpose: accepting, reading or writing, and connecting on
	 * readSelector.
	 */
	Selector acceptSelector = null;
	Selector readSelector = null;
	Selector writeSelector = null;
	private ServerSocket serverSocket = null;

	private Socket socket = null;
	private SocketAddress remoteAddress = null;
	// reference count; release() closes everything when it drops to zero
	private int openCount = 1;

	private boolean autoClose = false;
	private int sendBufferSize = 0;
	private boolean sendBufferPending = false;
	private int receiveBufferSize = 0;
	private boolean receiveBufferPending = false;

	SelectionKey connectKey = null;

	/**
	 * Send-side framing mode, set by the open*ForRead methods.
	 */
	private boolean compressed = false;

	/**
	 * Holds plain blocks, or compressed frames with their header.
	 */
	private byte[] readBuffer = null;

	/**
	 * Raw input with 4 leading bytes reserved for a raw-frame header.
	 */
	private byte[] sourceBuffer = null;
	private InputStream inputStream = null;

	/**
	 * readPos is the next unsent byte and readLimit the end of data in currentBuffer.
	 */
	private long readPos = 0;
	private long readLimit = 0;
	private boolean inputEof = false;
	/**
	 * Points at readBuffer or sourceBuffer, whichever holds the frame being sent.
	 */
	private byte[] currentBuffer = null;

	/**
	 * Worst-case Snappy output size, used to size frame buffers.
	 */
	static int maxCompressedLength(int source){
		return Snappy.maxCompressedLength(source);
	}
	private byte[] frameBuffer = null;
	/**
	 * Where receive takes data to write: outBuffer, or frameBuffer for raw frames.
	 */
	private byte[] sendBuffer = null;
	/**
	 * Source bytes in the frame being sent, and how many of them sendFromInput has already counted.
	 */
	private long blockWritten = 0;
	private long blockSize = 0;

	/**
	 * frameFill counts the bytes received into frameBuffer; frameSize is 0 until the header is
	 * complete, then the payload length plus 4.
	 */
	private long frameFill = 0;
	private long frameSize = 0;

	/**
	 * Receives decoded or plain data before it is written out.
	 */
	private byte[] outBuffer = null;

	private OutputStream outputStream = null;

	/**
	 * Receive stops once totalWritten reaches this.
	 */
	private long totalLength = 0;
	/**
	 * outFramePos and outPos bound the pending bytes in the receive buffer; both return to 0 after
	 * each write.
	 */
	private long outFramePos = 0;
	private long outPos = 0;
	private long totalWritten = 0;

	private File targetFile = null;

	private File tempFile = null;

	private boolean outCompressed = false;

	/**
	 * Updated whenever receive gets bytes from the socket.
	 */
	private long lastActivityTime = 0;
}

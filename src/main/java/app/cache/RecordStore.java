/*
 * Keeps fixed-size key/value records in one file as a hash table whose buckets are singly linked
 * chains, with deleted records kept on a free list for reuse. The file starts with a 16-byte
 * header (key size, value size, free-list head at byte 8, bucket count), then one 4-byte
 * big-endian record offset per bucket; each record is a 4-byte next offset, a flag byte whose
 * lowest bit marks it deleted, the key and the value, and an offset of 0 ends a chain. The header
 * is read by the constructor or lazily by the first operation; read, updateValue, insertRecord and
 * delete then hash the key with bucketOf, lock the bucket through acquireSlot and walk its chain.
 * Free-list changes and appends are serialized by writeLock plus an exclusive file lock on byte 8,
 * while bucket access combines a per-slot gate with a one-byte file lock on the bucket head.
 * acquire and release keep a reference count and hand the store back to FileStore when it reaches
 * zero.
 */
package app.cache;

import app.archive.IoUtils;
import app.archive.ResultCode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;

public class RecordStore {
	/**
	 * Number of in-memory lock slots; buckets share them by bucket % 32, so two different buckets
	 * can wait on the same slot.
	 */
	private static final int BUCKET_COUNT = 32;
	private FileStore store = null;
	private File dbFile = null;
	/**
	 * Header values set by loadHeader; they stay 0 while the header is unread, and public
	 * operations then retry loadHeader before doing anything.
	 */
	int keySize;
	int valueSize;
	int bucketCount;
	/**
	 * End of the bucket table (16 + 4 per bucket); a negative value means the header has not been
	 * loaded yet.
	 */
	long dataOffset;
	File file = null;
	/**
	 * Starts at 1 for the creator; acquire adds a holder and release returns the store to
	 * FileStore once it reaches zero.
	 */
	private int refCount = 1;
	/**
	 * Threads of this instance take writeLock before locking byte 0 or 8, so they wait on the
	 * monitor instead of spinning in lockRegion on OverlappingFileLockException.
	 */
	Object refLock = new Object();
	Object writeLock = new Object();
	EntryLock[] slots;

	protected RecordStore(File dbFile, FileStore store) throws Exception {
		this.slots = new EntryLock[BUCKET_COUNT];
		this.store = store;
		this.dbFile = dbFile;
		if (dbFile == null) {
			throw new Exception("DB FILE is NULL");
		}
		this.file = dbFile;
		// A missing or short file is not fatal here: the fields fall back to zeros with dataOffset
		// -1, and the next operation tries loadHeader again.
		if (loadHeader() != true) {
			dataOffset = -1;
			keySize = 0;
			valueSize = 0;
			bucketCount = 0;
		}
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new EntryLock();
		}
	}

	/**
	 * The count never drops below zero; onRelease is called after leaving refLock, so FileStore
	 * runs without this monitor held.
	 */
	public void release() {
		synchronized (refLock) {
			if (refCount > 0) {
				refCount--;
			}
			if (refCount > 0) {
				return;
			}
		}
		if (store != null) {
			store.onRelease(this);
		}
	}

	/**
	 * Used on the record flag byte, where bit value 1 marks a deleted record.
	 */
	private byte setBits(byte b, int bits) {
		b = (byte) (b | bits);
		return b;
	}

	private byte clearBits(byte b, int bits) {
		b = (byte) ((b & (~bits)));
		return b;
	}

	/**
	 * Orders two keys by at most keySize signed bytes; same-length arrays compare their first
	 * min(length, keySize) bytes, so {1,2,9} and {1,2,7} are equal when keySize is 2.
	 */
	private static int compareKeys(byte[] key1, byte[] key2, int keySize) {
		if (key1 == key2) {
			return 0;
		}
		if (key1 == null) {
			return -1;
		}
		if (key2 == null) {
			return 1;
		}
		int minSize = Math.min(key1.length, key2.length);
		if (key1.length == key2.length) {
			int realSize = Math.min(minSize, keySize);
			for (int i = 0; i < realSize; i++) {
				if (key1[i] != key2[i]) {
					return (key1[i] - key2[i]);
				}
			}
			return 0;
		}
		// Arrays of different lengths are compared on keySize bytes only if both are long enough;
		// otherwise the shorter one sorts first by its length difference.
		if (minSize >= keySize) {
			for (int i = 0; i < keySize; i++) {
				if (key1[i] != key2[i]) {
					return (key1[i] - key2[i]);
				}
			}
			return 0;
		}
		return (key1.length - key2.length);
	}

	/**
	 * Rounds n up to the next multiple of alignement, e.g. n = 100 and alignement = 29 give 116.
	 */
	private long alignUp(long n, int alignement) {
		long r;
		r = (((n) + (alignement) - 1) / alignement * alignement);
		return r;
	}

	/**
	 * Returns -1 on any read failure; decoded values are unsigned, so callers treat a negative
	 * result as an error.
	 */
	static long readIntAt(RandomAccessFile file, long offset) {
		long result = -1;
		if (file != null) {
			try {
				byte[] intBin = new byte[4];
				file.seek(offset);
				file.readFully(intBin);
				result = decodeInt(intBin);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	static long decodeInt(byte[] buf) {
		long n = -1;
		if (buf != null && buf.length >= 4) {
			n = ((((long) buf[0]) << 24) & 0xFFFFFF00 | (((long) buf[1]) << 16) & 0xFF0000 | (((long) buf[2]) << 8) & 0xFF00
					| (buf[3]) & 0xFF);
			// Keeps only the low 32 bits, removing the sign extension of the first byte; bytes
			// {0x80,0,0,1} give 2147483649, never a negative value.
			n = ((n << 32) >>> 32);
		}
		return n;
	}

	/**
	 * Forces written data to the storage device; a failed sync is reported as MRET_ERR_FAIL
	 * instead of throwing.
	 */
	static ResultCode syncFile(RandomAccessFile f) {
		try {
			java.io.FileDescriptor fd = f.getFD();
			if (fd.valid()) {
				fd.sync();
			}
		} catch (Exception e1) {
			return ResultCode.MRET_ERR_FAIL;
		}
		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * Locks a bucket for the caller: the slot gate excludes other threads of this process, and the
	 * one-byte file lock on the bucket head (shared for readers, exclusive for writers) excludes
	 * other processes.
	 */
	EntryLock acquireSlot(int bucket, boolean isShared,
			RandomAccessFile raf) {
		EntryLock slot = slots[bucket % slots.length];
		if (slot != null) {
			slot.gate.acquireUninterruptibly();
			// Set only after the gate is held, because several buckets share the slot; bucket 3
			// gives 16 + 3 * 4 = 28, its head entry in the table after the header.
			slot.offset = bucket * 4 + 8 + 8;
			if (raf != null) {
				// A file lock still recorded on the shared slot is dropped before the new bucket's
				// byte is locked.
				if (slot.fileLock != null) {
					try {
						slot.fileLock.release();
						slot.fileLock = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				slot.fileLock = lockRegion(raf.getChannel(), isShared,
						slot.offset, 1);
			}
		}
		return slot;
	}

	/**
	 * Blocks until the byte range is locked; returns null if the channel is null or locking fails
	 * with any other exception.
	 */
	static FileLock lockRegion(FileChannel channel, boolean shared,
			long position, long size) {
		FileLock result = null;
		if (channel != null) {
			while (true) {
				try {
					FileLock r = channel.lock(position, size, shared);
					if (r != null) {
						result = r;
					}
					break;
				} catch (FileLockInterruptionException ie) {
					ie.printStackTrace();
					// Clears the interrupt flag so the next lock attempt is not interrupted again.
					Thread.interrupted();
				} catch (OverlappingFileLockException oe) {
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Writes the low 32 bits big-endian, e.g. 300 becomes 00 00 01 2C; higher bits are dropped.
	 */
	static void encodeInt(long n, byte[] buf) {
		if (buf != null) {
			buf[0] = (byte) ((n >>> 24) & 0xFF);
			buf[1] = (byte) ((n >>> 16) & 0xFF);
			buf[2] = (byte) ((n >>> 8) & 0xFF);
			buf[3] = (byte) (n & 0xFF);
		}
	}

	static void releaseLock(FileLock lock) {
		if (lock != null) {
			try {
				lock.release();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Puts a freed record on the front of the free list: the record's next pointer receives the
	 * old head, then byte 8 receives the record's offset.
	 */
	private boolean pushFreeRecord(long offset) {
		boolean result = false;
		RandomAccessFile f = null;
		FileLock lock = null;
		try {
			f = new RandomAccessFile(this.file, "rw");
			synchronized (writeLock) {
				lock = lockRegion(f.getChannel(), false, 8, 1);
				// A negative value means the head could not be read, so the list is left as it
				// was.
				long oldOffset = readIntAt(f, 8);
				if (0 > oldOffset) {
					syncFile(f);
					return false;
				}
				// The record is linked to the old head before the head is moved, so the list is
				// never left pointing at an unlinked record.
				if (!writeIntAt(f, offset, oldOffset)) {
					syncFile(f);
					return false;
				}
				if (!writeIntAt(f, 8, offset)) {
					syncFile(f);
					return false;
				}
				syncFile(f);
				releaseLock(lock);
				lock = null;
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (lock != null) {
				try {
					releaseLock(lock);
				} catch (Exception e) {
				}
			}
			if (f != null) {
				try {
					f.close();
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}

	static boolean writeIntAt(RandomAccessFile file, long offset, long val) {
		boolean result = false;
		if (file != null) {
			try {
				byte[] intBin = new byte[4];
				encodeInt(val, intBin);
				file.seek(offset);
				file.write(intBin);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Any exception, such as reading past end of file, yields false without a trace.
	 */
	static boolean readBytesAt(RandomAccessFile file, long offset, byte[] buf,
			int bufPosition, int bufLength) {
		boolean result = false;
		if (file != null && buf != null) {
			try {
				file.seek(offset);
				file.readFully(buf, bufPosition, bufLength);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	static boolean writeBytesAt(RandomAccessFile file, long offset, byte[] buf,
			int bufPosition, int bufLength) {
		boolean result = false;
		if (file != null && buf != null) {
			try {
				file.seek(offset);
				file.write(buf, bufPosition, bufLength);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Hashes the first keySize bytes with weights 1, 2, 3, …; key {1,2} with keySize 2 gives 1 + 4
	 * = 5, and with 4 buckets bucket 1. The key must be at least keySize bytes long.
	 */
	private int bucketOf(byte[] key) {
		if (this.keySize == 0 || this.bucketCount == 0) {
			return 0;
		}
		int result = 0;
		for (int i = 0; i < keySize; i++) {
			result = result + ((i + 1) * key[i]);
		}

		return (result & 0x7FFFFFFF) % this.bucketCount;
	}

	/**
	 * Takes the first record off the free list and returns its offset, or 0 when nothing is taken;
	 * the head moves to the record's next pointer.
	 */
	private long popFreeRecord() {
		RandomAccessFile f = null;
		long result = 0;
		FileLock lock = null;
		long next;
		try {
			f = new RandomAccessFile(this.file, "rw");
			synchronized (writeLock) {
				lock = lockRegion(f.getChannel(), false, 8, 1);
				result = readIntAt(f, 8);
				if (0 < result) {
					// A head record whose next pointer is 0 is not taken, so 0 is returned and the
					// caller appends a new record instead.
					if (0 < (next = readIntAt(f, result))) {
						if (!writeIntAt(f, 8, next)) {
							return 0;
						}
						releaseLock(lock);
						lock = null;
					} else {
						return 0;
					}
				} else {
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (lock != null) {
				try {
					releaseLock(lock);
				} catch (Exception e) {
				}
			}

			if (f != null) {
				try {
					f.close();
					f = null;
				} catch (IOException ex) {
				}
			}
		}
		return result;
	}

	/**
	 * Removes the record for key: unlinks it from its bucket chain, marks it deleted and pushes it
	 * onto the free list.
	 */
	public ResultCode delete(byte[] key) {
		if (key == null) {
			return ResultCode.MRET_ERR_INVALID_PARM;
		}
		if (dataOffset < 0 && loadHeader() != true) {
			return ResultCode.MRET_ERR_FAIL;
		}
		ResultCode result = ResultCode.MRET_ERR_NO_EXIST;
		long offset = 0;
		long base, prev;
		// Four bytes of next pointer plus the flag byte; head entries use only the first four.
		byte[] offsetBin = new byte[5];
		byte[] currentKey = new byte[this.keySize];
		RandomAccessFile f = null;
		boolean needToUpdateHead = false;
		long next;
		EntryLock bucket = null;
		try {
			f = new RandomAccessFile(this.file, "rw");
			bucket = acquireSlot(bucketOf(key), false, f);
			if (bucket == null) {
				return ResultCode.MRET_ERR_FAIL;
			}
			base = bucket.getOffset();
			prev = base;
			// prev is the position being read and offset the position whose pointer leads to it,
			// so a match can be bypassed by rewriting offset's pointer.
			while (prev > 0) {
				if (prev == base) {
					if (!readBytesAt(f, prev, offsetBin, 0, offsetBin.length - 1)) {
						syncFile(f);
						return ResultCode.MRET_ERR_FAIL;
					}
				} else {
					if (!readBytesAt(f, prev, offsetBin, 0, offsetBin.length)) {
						syncFile(f);
						return ResultCode.MRET_ERR_FAIL;
					}
				}
				next = decodeInt(offsetBin);
				if (base != prev) {
					// After the five-byte read the file pointer sits on the record's key.
					f.readFully(currentKey, 0, this.keySize);
					if (compareKeys(currentKey, key, currentKey.length) != 0) {
						offset = prev;
						prev = next;
						continue;
					}
				} else {
					offset = prev;
					prev = next;
					continue;
				}
				// unlink the record from its chain, then mark it deleted
				if (!writeIntAt(f, offset, next)) {
					syncFile(f);
					return ResultCode.MRET_ERR_FAIL;
				} else {
					encodeInt(0, offsetBin);
					// offsetBin[4] holds the record's flag byte as read, so only the deleted bit
					// changes.
					offsetBin[4] = setBits(offsetBin[4], 1);
					writeBytesAt(f, prev, offsetBin, 0, offsetBin.length);
				}
				needToUpdateHead = true;
				offset = prev;
				break;
			}
			// The bucket and file are released first, so pushFreeRecord works with its own file
			// handle under writeLock and the byte-8 lock alone.
			syncFile(f);
			bucket.release();
			bucket = null;
			try {
				f.close();
				f = null;
			} catch (Exception ex) {
			}
			if (needToUpdateHead) {
				pushFreeRecord(offset);
				result = ResultCode.MRET_SUCCESS;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return ResultCode.MRET_ERR_FAIL;
		} finally {
			if (bucket != null) {
				bucket.release();
				bucket = null;
			}
			if (f != null) {
				syncFile(f);
				try {
					f.close();
					f = null;
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}

	/**
	 * Copies bytes of the value for key into value starting at bufPosition; value may be null to
	 * test only whether the key exists.
	 */
	public ResultCode read(byte[] key, int valueOffset, byte[] value,
			int bufPosition, int bufLength) {
		if (key == null) {
			return ResultCode.MRET_ERR_INVALID_PARM;
		}
		valueOffset = valueOffset < 0 ? 0 : valueOffset;
		bufLength = bufLength < 0 ? 0 : bufLength;
		if (dataOffset < 0 && loadHeader() != true) {
			return ResultCode.MRET_ERR_FAIL;
		}
		// Clamps the slice to the record, e.g. valueSize 10, valueOffset 4, bufLength 8 gives
		// bufLength 6.
		valueOffset = (valueOffset > valueSize ? valueSize : valueOffset);
		bufLength = ((bufLength + valueOffset) > valueSize ? (valueSize - valueOffset)
				: bufLength);
		ResultCode result = ResultCode.MRET_ERR_NO_EXIST;
		RandomAccessFile f = null;
		long current = 0;
		long base, next;
		byte[] offsetBin = new byte[5];
		byte[] currentKey = new byte[this.keySize];
		EntryLock bucket = null;
		try {
			f = new RandomAccessFile(this.file, "r");
			bucket = acquireSlot(bucketOf(key), true, f);
			if (bucket == null) {
				return ResultCode.MRET_ERR_FAIL;
			}
			base = bucket.getOffset();
			next = base;
			while (next > 0) {
				if (next == base) {
					// only need the next pointer
					if (!readBytesAt(f, next, offsetBin, 0, offsetBin.length - 1)) {
						return ResultCode.MRET_ERR_FAIL;
					}
				} else {
					if (!readBytesAt(f, next, offsetBin, 0, offsetBin.length)) {
						return ResultCode.MRET_ERR_FAIL;
					}
				}
				current = decodeInt(offsetBin);
				if (base != next) {
					f.readFully(currentKey, 0, this.keySize);
					if (compareKeys(currentKey, key, currentKey.length) != 0) {
						next = current;
						continue;
					}
				} else {
					next = current;
					continue;
				}
				// read the value if we get some
				f.seek(f.getFilePointer() + valueOffset);
				if (value != null && bufLength > 0) {
					f.readFully(value, bufPosition, bufLength);
				}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return ResultCode.MRET_ERR_FAIL;
		} finally {
			if (bucket != null) {
				bucket.release();
				bucket = null;
			}
			if (f != null) {
				try {
					f.close();
					f = null;
				} catch (Exception ex) {
				}
			}
		}
		// next is 0 only when the chain ran out; a match leaves it at the record's nonzero
		// position.
		if (0 == next) {
			result = ResultCode.MRET_ERR_NO_EXIST;
		} else {
			result = ResultCode.MRET_SUCCESS;
		}
		return result;
	}

	/**
	 * Each acquire needs a matching release before the store is returned to FileStore.
	 */
	public void acquire() {
		synchronized (refLock) {
			refCount++;
		}
	}

	/**
	 * Overwrites a slice of the value for an existing key in place, under an exclusive bucket
	 * lock; the rest of the value is untouched.
	 */
	public ResultCode updateValue(byte[] key, int valueOffset, byte[] value,
			int bufPosition, int bufLength) {
		if (key == null || value == null) {
			return ResultCode.MRET_ERR_INVALID_PARM;
		}
		valueOffset = valueOffset < 0 ? 0 : valueOffset;
		bufLength = bufLength < 0 ? 0 : bufLength;
		if (dataOffset < 0 && loadHeader() != true) {
			return ResultCode.MRET_ERR_FAIL;
		}
		valueOffset = (valueOffset > this.valueSize ? this.valueSize
				: valueOffset);
		bufLength = ((bufLength + valueOffset) > this.valueSize ? (this.valueSize - valueOffset)
				: bufLength);
		ResultCode result = ResultCode.MRET_ERR_NO_EXIST;
		RandomAccessFile f = null;
		long next, current = 0;
		long base;
		byte[] offsetBin = new byte[5];
		byte[] currentKey = new byte[this.keySize];
		EntryLock bucket = null;
		try {
			f = new RandomAccessFile(this.file, "rw");
			bucket = acquireSlot(bucketOf(key), false, f);
			if (bucket == null) {
				return ResultCode.MRET_ERR_FAIL;
			}
			base = bucket.getOffset();
			next = base;
			while (next > 0) {
				if (next == base) {
					// only need the next pointer
					if (!readBytesAt(f, next, offsetBin, 0, offsetBin.length - 1)) {
						return ResultCode.MRET_ERR_FAIL;
					}
				} else {
					if (!readBytesAt(f, next, offsetBin, 0, offsetBin.length)) {
						return ResultCode.MRET_ERR_FAIL;
					}
				}
				current = decodeInt(offsetBin);
				if (next != base) {
					f.readFully(currentKey, 0, this.keySize);
					if (compareKeys(currentKey, key, currentKey.length) != 0) {
						next = current;
						continue;
					}
				} else {
					next = current;
					continue;
				}
				// write the value at the requested offset
				f.seek(f.getFilePointer() + valueOffset);
				// A slice clamped to zero length writes nothing but still returns success.
				f.write(value, bufPosition, bufLength);
				break;
			}
			bucket.release();
			bucket = null;
			try {
				f.close();
				f = null;
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return ResultCode.MRET_ERR_FAIL;
		} finally {
			if (bucket != null) {
				bucket.release();
				bucket = null;
			}

			if (f != null) {
				syncFile(f);
				try {
					f.close();
					f = null;
				} catch (Exception ex) {
				}
			}
		}
		if (0 == next) {
			result = ResultCode.MRET_ERR_NO_EXIST;
		} else {
			result = ResultCode.MRET_SUCCESS;
		}
		return result;
	}

	/**
	 * Returns null when the PageReader cannot be opened.
	 */
	public PageReader openCursor() {
		PageReader cursor = new PageReader(this);
		return cursor.open() ? cursor : null;
	}

	/**
	 * Reads the 16-byte header under a shared lock on byte 0 and derives dataOffset; returns
	 * false, leaving the fields unchanged, if the file cannot be opened or is shorter than 16
	 * bytes.
	 */
	public boolean loadHeader() {
		RandomAccessFile raf = null;
		FileLock lock = null;
		// key size, value size, free list head, bucket count
		byte[] headerBin = new byte[16];
		try {
			raf = new RandomAccessFile(this.file, "rw");
			synchronized (writeLock) {
				lock = lockRegion(raf.getChannel(), true, 0, 1);
				raf.seek(0);
				raf.readFully(headerBin, 0, headerBin.length);
				syncFile(raf);
				releaseLock(lock);
				lock = null;
			}
			try {
				raf.close();
				raf = null;
			} catch (Exception ex) {
			}
			// ByteBuffer reads big-endian by default; the free-list head at byte 8 is not kept, as
			// it is always read fresh from the file.
			ByteBuffer bBuf = ByteBuffer.wrap(headerBin);
			this.keySize = bBuf.getInt(0);
			this.valueSize = bBuf.getInt(4);
			this.bucketCount = bBuf.getInt(12);
			// With 64 buckets the records region starts at 16 + 64 * 4 = 272.
			this.dataOffset = headerBin.length + bucketCount * 4;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (lock != null) {
				try {
					releaseLock(lock);

				} catch (Exception ex) {
				}
			}
			if (raf != null) {
				try {
					raf.close();
					raf = null;

				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	/**
	 * Adds a new record for key, reusing a free record or appending one, then links it at the tail
	 * of its bucket chain; a key already present gives MRET_ERR_EXIST_ALREADY.
	 */
	public ResultCode insertRecord(byte[] key, int valueOffset, byte[] value,
			int bufPosition, int bufLength) {
		if (key == null || value == null) {
			return ResultCode.MRET_ERR_INVALID_PARM;
		}

		valueOffset = valueOffset < 0 ? 0 : valueOffset;
		bufLength = bufLength < 0 ? 0 : bufLength;
		if (dataOffset < 0 && loadHeader() != true) {
			return ResultCode.MRET_ERR_FAIL;
		}
		int size = this.keySize + this.valueSize;
		// One record is the pointer, flag byte, key and value, e.g. keySize 8 and valueSize 16
		// give 29 bytes.
		int bufSize = size + 4 + 1;
		boolean needToAppend = false;
		ResultCode result = ResultCode.MRET_ERR_FAIL;
		long offset = 0;
		byte[] offsetBin = new byte[5];
		RandomAccessFile f = null;
		long current, next;
		long base, prev = 0;
		FileLock lock = null;
		valueOffset = (valueOffset > this.valueSize ? this.valueSize
				: valueOffset);
		bufLength = ((bufLength + valueOffset) > this.valueSize ? (this.valueSize - valueOffset)
				: bufLength);
		byte[] currentKey = new byte[this.keySize];
		EntryLock bucket = null;
		try {
			f = new RandomAccessFile(this.file, "rw");
			offset = popFreeRecord();
			if (0 == offset) {
				synchronized (writeLock) {
					// The same byte-8 lock as the free list, so appends and free-list updates
					// never run at once.
					lock = lockRegion(f.getChannel(), false, 8, 1);
					f.seek(f.length());
					long foffset = f.getFilePointer();
					if (foffset < 0) {
						// failed to seek
						IoUtils.reportMessage("insert:failed to get file length\n");
						return ResultCode.MRET_ERR_FAIL;
					}
					// Records sit at multiples of bufSize; file length 100 with bufSize 29 gives
					// offset 116, and 45 bytes are written, 16 of them zero padding.
					offset = (alignUp(foffset, bufSize));
					size = (int) (bufSize + offset - foffset);
					needToAppend = true;
					byte[] buf = new byte[size];
					// Key starts after the padding, pointer and flag byte; the zero-filled buffer
					// leaves next pointer and flag at 0.
					System.arraycopy(key, 0, buf, (int) (offset - foffset + 4
							+ 1), keySize);
					System.arraycopy(value, bufPosition, buf, (int) (offset
							- foffset + 4 + 1 + keySize + valueOffset),
							bufLength);
					try {
						f.write(buf, 0, buf.length);
					} catch (Exception e) {
						IoUtils.reportMessage("failed to write: "
								+ e.getMessage());
						return ResultCode.MRET_ERR_FAIL;
					}
					buf = null;
					releaseLock(lock);
					lock = null;
				}
			}
			// The record is claimed before the chain is searched, so a duplicate key leaves it to
			// be returned to the free list in finally.
			bucket = acquireSlot(bucketOf(key), false, f);
			if (bucket != null) {
				base = bucket.getOffset();
				for (next = base; next > 0;) {
					if (next == base) {
						// only need the next pointer
						if (!readBytesAt(f, next, offsetBin, 0, offsetBin.length - 1)) {
							return ResultCode.MRET_ERR_FAIL;
						}
					} else {
						if (!readBytesAt(f, next, offsetBin, 0, offsetBin.length)) {
							return ResultCode.MRET_ERR_FAIL;
						}
					}
					current = decodeInt(offsetBin);
					if (next != base) {
						f.readFully(currentKey, 0, this.keySize);
						if (compareKeys(currentKey, key, currentKey.length) == 0) {
							return ResultCode.MRET_ERR_EXIST_ALREADY;
						}
					}
					// When the loop ends, prev is the last record in the chain, or the bucket head
					// if the chain was empty.
					prev = next;
					next = current;
				}
			} else {
				return ResultCode.MRET_ERR_FAIL;
			}
			for (int i = 0; i < offsetBin.length; i++) {
				offsetBin[i] = 0;
			}
			// a reused free record still has to be filled in
			if (!needToAppend) {
				// Reads the old flag byte so only its deleted bit is cleared; the pointer is reset
				// to 0 because the record becomes the new chain tail.
				readBytesAt(f, offset, offsetBin, 0, offsetBin.length);
				encodeInt(0, offsetBin);
				offsetBin[4] = clearBits(offsetBin[4], 1);
				if (!writeBytesAt(f, offset, offsetBin, 0, offsetBin.length)) {
					return ResultCode.MRET_ERR_FAIL;
				}
				f.write(key, 0, this.keySize);
				if (valueOffset != 0) {
					f.seek(f.getFilePointer() + valueOffset);
				}
				// On a reused record, value bytes outside the written slice keep their earlier
				// contents.
				f.write(value, bufPosition, bufLength);
			}
			// Linking is the last step, so readers never reach a record whose key is not yet
			// written.
			if (!writeIntAt(f, prev, offset)) {
				return ResultCode.MRET_ERR_FAIL;
			}
			// Zero tells finally that the record is now linked and must not go back on the free
			// list.
			offset = 0;
			syncFile(f);
			bucket.release();
			bucket = null;
			try {
				f.close();
				f = null;
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return ResultCode.MRET_ERR_FAIL;
		} finally {
			if (lock != null) {
				releaseLock(lock);
			}
			if (bucket != null) {
				bucket.release();
			}
			// Any return after a record was claimed but before linking puts it back on the free
			// list.
			if (offset > 0) {
				pushFreeRecord(offset);
			}
			if (f != null) {
				syncFile(f);
				try {
					f.close();
				} catch (Exception ex) {
				}
			}
		}
		result = ResultCode.MRET_SUCCESS;
		return result;
	}

	/**
	 * Delegates to FileStore with the absolute path; fails if either the store or the file is
	 * missing.
	 */
	public ResultCode deleteFile() {
		return (store != null && file != null) ? store.deleteFile(file
				.getAbsolutePath()) : ResultCode.MRET_ERR_FAIL;

	}
}

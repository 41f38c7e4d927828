package kafka.log

import java.io.File
import java.nio.ByteBuffer

import kafka.common.InvalidOffsetException
import kafka.utils.CoreUtils.inLock
import kafka.utils.Logging
import org.apache.kafka.common.errors.OffsetOutOfRangeException
import org.apache.kafka.common.utils.Time

/**
	* @ Description   :
	* An index that maps keys to the physical file locations and length of partations for a given log.

	keyIndex file format:
		each entry 32 bytes
	  {logic offset} {start physic offset of partition}  {physic position} {append bytes} {msg num} {timestamp}
	        4bytes                 8bytes                        4bytes        4bytes      4bytes     8bytes
 */
class KeyIndex(file: File, baseOffset: Long, val jitterTime: Long = -1, maxIndexSize: Int = -1)
	extends AbstractIndex[Long, Long](file, baseOffset, maxIndexSize) with Logging{

	/* the last physical offset we had appended to the partition */
	@volatile
	private var lastPhysicalOffset = lastEntry.startPartitionOffset + lastEntry.msgNum - 1

	@volatile
	var maxTimestampSoFar: Long = lastEntry.timestamp
	var keyRollBasedTimestamps = Time.SYSTEM.milliseconds

	private def relativeLogicalOffset(buffer: ByteBuffer, n: Int): Int = buffer.getInt(n * entrySize)
	private def startPartitionOffset(buffer: ByteBuffer, n: Int): Long = buffer.getLong(n * entrySize + 4)
	private def physicalPosition(buffer: ByteBuffer, n: Int): Int = buffer.getInt(n * entrySize + 12)
	private def appendSize(buffer: ByteBuffer, n: Int): Int = buffer.getInt(n * entrySize + 16)
	private def msgNum(buffer: ByteBuffer, n: Int): Int = buffer.getInt(n * entrySize + 20)
	private def timestamp(buffer: ByteBuffer, n: Int): Long = buffer.getLong(n * entrySize + 24)

	/* the size of each key index entry, 32 bytes */
	override def entrySize = 32

	/* return the largest timestamp of the keystore */
	def largestTimestamp: Long = {
		if(maxTimestampSoFar > 0) maxTimestampSoFar
		else file.lastModified
	}

	/**
		* Get the last entry in the index
		*/
	def lastEntry: KeyIndexOffset = {
		inLock(lock) {
			_entries match {
				// Placeholder for an empty index: start offset and timestamp are -1 and msgNum 0,
				// which keeps largestTimestamp on the file time and lets the first append pass the
				// ordering checks.
				case 0 => new KeyIndexOffset(super.baseOffset, -1L, 0, 0, 0, -1L)
				case s => parseEntry(mmap, s - 1).asInstanceOf[KeyIndexOffset]
			}
		}
	}

	/**
		* Get the first entry in the index
		*/
	def firstEntry: KeyIndexOffset ={
		inLock(lock) {
			_entries match {
				case 0 => new KeyIndexOffset(super.baseOffset, -1L, 0, 0, 0, -1L)
				case _ => parseEntry(mmap, 0).asInstanceOf[KeyIndexOffset]
			}
		}
	}

	override def parseEntry(buffer: ByteBuffer, n: Int) : IndexEntry = {
		KeyIndexOffset(baseOffset + relativeLogicalOffset(buffer, n),
			startPartitionOffset(buffer, n), physicalPosition(buffer, n), appendSize(buffer, n),
			msgNum(buffer, n), timestamp(buffer, n))
	}

	def entry(n: Int): KeyIndexOffset = {
		maybeLock(lock) {
			// Rejects n outside 0 until _entries before reading, so stale bytes past the last
			// entry are never parsed.
			if(n >= _entries || n < 0)
				throw new IllegalArgumentException("Attempt to fetch the %dth entry from an index of size %d.".format(n, _entries))
			val idx = mmap.duplicate
			parseEntry(idx, n).asInstanceOf[KeyIndexOffset]
		}
	}

	override def sanityCheck() {

		val entry = lastEntry
		val lastTimestamp = entry.timestamp
		val lastLogicalOffset = entry.logicOffset
		/*
		 *load first and last entry check
		 */
		require(_entries == 0 || lastTimestamp >= timestamp(mmap, 0),
			s"Corrupt key index found, key index file (${file.getAbsolutePath}) has non-zero size " +
				s"but the last timestamp is $lastTimestamp which is no larger than the first timestamp ${timestamp(mmap, 0)}")
		require(_entries == 0 || lastLogicalOffset >= baseOffset,
			s"Corrupt key index found, key index file (${file.getAbsolutePath}) has non-zero size " +
				s"but the last offset is $lastLogicalOffset which is smaller than the first offset $baseOffset")
		if(_entries > 1){
			require(lastLogicalOffset > baseOffset, s"Corrupt key index found, key index file (${file.getAbsolutePath}) " +
				s"has more than one record but the last offset is $lastLogicalOffset which is smaller than the first offset $baseOffset.")
		}
		/*
		 *for file size should be a multiple of entrySize
		 */
		val len = file.length()
		// A file length that is not a multiple of 32 means a partially written entry.
		require(len % entrySize == 0L,
			"Key index file " + file.getAbsolutePath + " is corrupt, found " + len +
				" bytes which is not positive or not a multiple of entrySize.")
	}

	/**
		*lookup target offset's physical offset, Apply binary search algorithms, get slot, before the physical offset
		 * @param physicalOffset target offset
		*/
	def lookupByPhysicalOffset(physicalOffset: Long): KeyIndexOffset = {
		val keyIdx = mmap.duplicate
		val slot = indexSlotForPhysicalOffset(keyIdx, physicalOffset)
		if(slot < 0) new KeyIndexOffset(super.baseOffset, -1L, 0, 0, 0, -1L)
		else parseEntry(keyIdx, slot).asInstanceOf[KeyIndexOffset]
	}

	/**
		* lookup the first entry whose timestamp is no smaller than the target timestamp, Apply binary search algorithms
		*/
	def lookupByTimeStamp(targetTimestamp: Long): KeyIndexOffset = {
		maybeLock(lock){
			val keyIdx = mmap.duplicate
			val slot = indexSlotFor(keyIdx, targetTimestamp, IndexSearchType.VALUE)
			val offset = if (slot == -1){
				if(entries >0) parseEntry(keyIdx, 0).asInstanceOf[KeyIndexOffset]
				else new KeyIndexOffset(super.baseOffset, 0, 0, 0, 0, -1L)
			}
			else{
				val keyIndexOffset = parseEntry(keyIdx, slot).asInstanceOf[KeyIndexOffset]
				if(targetTimestamp == keyIndexOffset.timestamp) keyIndexOffset
				else{
					// When the timestamp at the found slot differs from the target, the next entry
					// is taken instead; past the last entry a placeholder with timestamp -1 is
					// returned.
					if(slot < entries - 1) parseEntry(keyIdx, slot + 1).asInstanceOf[KeyIndexOffset]
					else new KeyIndexOffset(super.baseOffset, 0, 0, 0, 0, -1L)
				}
			}
			offset
		}
	}

	/**
		* Truncate the entire key index, maybe more than the given physical offset
		* @param physicalOffset
		*/
	def truncateToPhysicalOffset(physicalOffset: Long, physicalPosition: Int): Unit = {
		inLock(lock){
			val keyIdx = mmap.duplicate
			val slot = indexSlotForPhysicalOffset(keyIdx, physicalOffset)
			if(slot < 0){
				truncateToEntries(0)
			}
			else{
				val entry = parseEntry(mmap, slot).asInstanceOf[KeyIndexOffset]
				/*If startPartitionOffset equal physicalOffset,truncate the slot index*/
				if(entry.startPartitionOffset == physicalOffset){
					truncateToEntries(slot)
				}
				/*If physicalOffset between the entry,truncate slot index and reAppend to keyIndex file.*/
				else if(entry.startPartitionOffset + entry.msgNum > physicalOffset){
					// This must run before the re-append, because it resets lastPhysicalOffset to the
					// previous entry's end; otherwise append would reject the entry's own start
					// offset as not larger.
					truncateToEntries(slot)
					val endOffset = physicalOffset - 1
					val appendBytes = physicalPosition - entry.physicalPosition
					append(entry.startPartitionOffset, endOffset, entry.physicalPosition, appendBytes,
						entry.timestamp, entry.logicOffset)
				}
				else truncateToEntries(slot + 1)
			}
		}
	}

	/**
		* Find the slot of the last entry whose start physical offset is no larger than the target, or -1 if there is none.
		*/
	def indexSlotForPhysicalOffset(idx: ByteBuffer, target: Long): Int = {
		if(_entries == 0)
			return -1
		if(parseEntry(idx, 0).asInstanceOf[KeyIndexOffset].startPartitionOffset.compareTo(target) > 0)
			return -1
		// binary search for the entry
		var lo = 0
		var hi = _entries - 1
		while(lo < hi) {
			// Rounding the midpoint up keeps lo moving when hi = lo + 1 (lo 2, hi 3 gives mid 3),
			// so the loop always ends; halving each bound first keeps lo + hi from overflowing
			// Int. The result is the last slot whose start offset is no larger than the target.
			val mid = math.ceil(hi/2.0 + lo/2.0).toInt
			val found = parseEntry(idx, mid)
			val compareResult = found.asInstanceOf[KeyIndexOffset].startPartitionOffset.compareTo(target)
			if(compareResult > 0)
				hi = mid - 1
			else if(compareResult < 0)
				lo = mid
			else
				return mid
		}
		lo
	}
 
	/**
		* Truncate entries index file
		*/
	override def truncate() = truncateToEntries(0)

	/**
		* Truncates index file so that no entry with a logic offset no smaller than the given offset remains.
		* @param offset
		*/
	override def truncateTo(offset: Long) {
		inLock(lock) {
			val idx = mmap.duplicate
			val slot = indexSlotFor(idx, offset, IndexSearchType.KEY)

			/* There are 3 cases for choosing the new size
		 * 1) if there is no entry in the index <= the offset, delete everything
		 * 2) if there is an entry for this exact offset, delete it and everything larger than it
		 * 3) if there is no entry for this offset, delete everything larger than the next smallest
		 */
			val newEntries =
				if(slot < 0)
					0
				else if(relativeLogicalOffset(idx, slot) == offset - super.baseOffset)
					slot
				else
					slot + 1
			truncateToEntries(newEntries)
		}
	}

	/**
		* Truncates index file to a specific _entries
		* @param entries Entries count need to reserve in the key index file
		*/
	def truncateToEntries(entries: Int) {
		inLock(lock) {
			_entries = entries
			mmap.position(_entries * entrySize)
			// With no entries the placeholder gives -1 + 0 - 1 = -2, so the next append accepts
			// any start offset of -1 or more.
			lastPhysicalOffset = lastEntry.startPartitionOffset + lastEntry.msgNum - 1
			maxTimestampSoFar = lastEntry.timestamp
		}
	}

	/**
		* Append key index entry
		* @param startOffset		The physical starting location of this partition
		* @param endOffset			The physical offset of last record in this partition
		* @param startPhysicalPosition	The physical position of the message set in log
		* @param appendedBytes		The length of the append message set in log
		* @param timestamp			The timestamp of the entry
		* @param startLogicalOffset	The logical starting offset of the partition
		*/
	def append(startOffset: Long, endOffset: Long, startPhysicalPosition: Int, appendedBytes : Int,
	           timestamp: Long, startLogicalOffset: Long): Unit ={
		inLock(lock){
			require(!isFull, "Attempt to append to a full key index (size = " + _entries + ").")
			val lastKeyEntry = lastEntry
			// Both ordering checks run before any write, so a rejected append leaves the mapped
			// buffer and counters unchanged.
			if(lastPhysicalOffset >= startOffset)
				throw new InvalidOffsetException(
					"Attempt to append an physical offset (%d) and logical offset (%d) to slot %d no larger than the last physical offset appended (%d) to %s."
						.format(startOffset, startLogicalOffset, _entries, lastPhysicalOffset, file.getAbsolutePath))

			if(timestamp < lastKeyEntry.timestamp){
				throw new IllegalStateException("Attempt to append startOffset %d endOffset %d logical offset %d timestamp (%d) to slot %d no larger than the last timestamp appended (%d) to %s."
					.format(	startOffset, endOffset, startLogicalOffset, timestamp, _entries, lastEntry.timestamp, file.getAbsolutePath))
			}
			// The logic offset is stored relative to baseOffset in 4 bytes; the relative puts
			// advance mmap by exactly entrySize (4+8+4+4+4+8 = 32), so _entries is bumped only
			// after all six writes.
			mmap.putInt((startLogicalOffset - super.baseOffset).toInt)
			mmap.putLong(startOffset)
			mmap.putInt(startPhysicalPosition)
			mmap.putInt(appendedBytes)
			// Stores the message count, not the end offset: start 100 and end 104 give 5, and
			// truncateToEntries rebuilds the end as 100 + 5 - 1.
			mmap.putInt((endOffset - startOffset).toInt + 1)
			mmap.putLong(timestamp)
			_entries = _entries + 1
			lastPhysicalOffset = endOffset
			maxTimestampSoFar = timestamp
			debug("Append to index file %s start offset %d end offset %d  logical offset %d"
				.format(file, startOffset, endOffset, startLogicalOffset))
		}
	}

	/**
		* Collect entries starting from the slot of the target logic offset until the accumulated
		* append size exceeds maxLength, returning the total size and the entries.
		*/
	def searchIndexEntries(targetOffset : Long, maxLength : Int) : (Int, List[KeyIndexOffset]) = {
		var searchOffset = targetOffset
		if(searchOffset < 0) return (0, List.empty)
		var fetchSize = 0
		var keyIndexList = List.empty[KeyIndexOffset]
		maybeLock(lock){
			val idx = mmap.duplicate
			var slot = indexSlotFor(idx, searchOffset, IndexSearchType.KEY)
			if(slot == -1) return (0, keyIndexList)
			else {
				do {
					val entry = parseEntry(idx, slot).asInstanceOf[KeyIndexOffset]
					keyIndexList = keyIndexList :+ entry
					fetchSize += entry.appendSize
					slot += 1
				}while (fetchSize <= maxLength && slot < _entries)
			}
		}
		return (fetchSize,keyIndexList)
	}

	/**
		* Truncate the index right after the entry that ends exactly at the target logic offset,
		* failing if no entry ends there.
		*/
	def recoverTo(targetOffset: Long): Unit = {
		maybeLock(lock) {
			// Recovering to the base offset means no messages remain, so the index is emptied even
			// when it already has no entries.
			if(targetOffset == super.baseOffset) {
				truncateToEntries(0)
				return
			}
			if(_entries == 0)
				throw new InvalidOffsetException(
					"Can not recover to targetOffset: %d, index %s entry is empty"
						.format(targetOffset, file.getAbsolutePath))

			val idx = mmap.duplicate
			var matchFound = false
			var entryIdx = 0
			while(!matchFound && entryIdx < _entries){
				val entry = parseEntry(idx, entryIdx).asInstanceOf[KeyIndexOffset]
				if(entry.logicOffset < targetOffset){
					// An entry matches only if it ends exactly at the target: logic offset 200
					// with msgNum 50 matches a target of 250, and everything after it is dropped.
					if(entry.logicOffset + entry.msgNum == targetOffset) {
						matchFound = true
						truncateToEntries(entryIdx + 1)
					}else if(entry.logicOffset + entry.msgNum > targetOffset){
						throw new InvalidOffsetException(
							"Can not recover to targetOffset: %d, index %s entry is match, entry start logical offset is %d, msg num is %d"
								.format(targetOffset, file.getAbsolutePath, entry.logicOffset, entry.msgNum))
					}
				}else if(entry.logicOffset >= targetOffset){
					throw new InvalidOffsetException(
						"Can not recover to targetOffset: %d, index %s entry is not match or after recover entry is empty, slot %d entry start logical offset is %d, msg num is %d"
							.format(targetOffset, file.getAbsolutePath, entryIdx, entry.logicOffset, entry.msgNum))
				}
				entryIdx += 1
			}
			// Reached only when every entry ends before the target.
			if(!matchFound) {
				throw new OffsetOutOfRangeException(
					"Can not recover to targetOffset: %d, not found recover point in the index %s, entries size %d"
						.format(targetOffset, file.getAbsolutePath, entryIdx, _entries)
				)
			}
		}
	}
}

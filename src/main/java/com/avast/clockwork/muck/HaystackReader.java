/*
 * Reads a haystack file block by block through AbstractMucker.InternalReader and hands each block
 * to a caller's function. Two factories locate the file. One takes the live haystack, which must
 * stand in exactly one of the two bases. The other takes the newest backup found by FileMucker's
 * timestamp scan of both bases.
 */
package com.avast.clockwork.muck;

import com.google.common.base.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reader of pre-built haystack, useful when re-using existing haystack for another runs
 * (provided that both counterparts work with the same format of hay-stack records).
 */
public class HaystackReader implements MuckerReader {
	
	private final AbstractMucker.InternalReader internalReader;

	public HaystackReader(FileChannel channel, int pageSize) {
		this(channel, pageSize, "");
	}
	
	public HaystackReader(FileChannel channel, int pageSize, String id) {
		internalReader = new AbstractMucker.InternalReader(channel, pageSize, id);
	}
	
	public static HaystackReader createFromLast(String hayFilesRoot1, String hayFilesRoot2, String hayFileName, int pageSize) throws Exception {
		File lastHaystack = new File(hayFilesRoot1, hayFileName);
		// Finding the live haystack in both bases is treated as an inconsistent state rather than
		// picking one of them.
		if (! lastHaystack.exists()) {
			lastHaystack = new File(hayFilesRoot2, hayFileName);
			if (! lastHaystack.exists()) 
				throw new FileNotFoundException(hayFileName +" not found in " + hayFilesRoot1 + " or " + hayFilesRoot2);
		} else {
			File otherLastHaystack = new File(hayFilesRoot2, hayFileName);
			if (otherLastHaystack.exists())
				throw new IllegalStateException("Two last haystacks found in dirs: " + hayFilesRoot1 + " and " + hayFilesRoot2);
		}
		return new HaystackReader(new FileInputStream(lastHaystack).getChannel(), pageSize);
	}
	
	public static HaystackReader createFromNewestBackup(String hayFilesRoot1, String hayFilesRoot2, String hayFileName, int pageSize) throws Exception {
		File newestBackupFile = FileMucker.getNewestBackupFile(new File(hayFilesRoot1), new File(hayFilesRoot2), hayFileName);
		// Null means neither base holds a file named after the haystack with a timestamp part of
		// at least 13 characters.
		if (newestBackupFile == null)
			throw new IllegalArgumentException("No haystack file found in " + hayFilesRoot1 + " nor " + hayFilesRoot2);
		return new HaystackReader(new FileInputStream(newestBackupFile).getChannel(), pageSize);
	}
	
	/**
	 * Passes the blocks to the processor until it returns false or the end (a null block) is reached
	 */
	@Override
	public void read(Function<ByteBuffer,Boolean> blockProcessor) throws Exception {
		ByteBuffer block;
		boolean shouldContinue;
		do {
			block = internalReader.readBlock();
			// At the end the processor is called once more with a null block, so it must accept
			// null; its answer to that call does not matter.
			shouldContinue = blockProcessor.apply(block);
		} while (block != null && shouldContinue);
	}
}

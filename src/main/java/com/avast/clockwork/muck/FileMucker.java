package com.avast.clockwork.muck;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.keyvalue.DefaultMapEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileMucker operates on 2 directories (haystacks) - let's call them "haystack bases". The same file name is used
 * for the haystack file inside both haystack bases (so the files are actually two: "&lt;base 1&gt;/{fileName}",
 * "&lt;base 2&gt;/{fileName}"). Which of the two, in fact, is an input hay-stack becomes
 * clear only once you attempt to run the FileMucker.
 * On input, fileMucker applies following logic in searching the input haystack file:
 * <ul>
 *  <li>assumes {@code <current source base>/<fileName>} to be the input file; if the file exists we've found the input file</li> 
 *  <li>assumes {@code <other base>/<fileName>} to be the input file; if the file exists we've found the input file</li>
 *  <li>scans all files within both bases which start with "{fileName}." looking for the most recent backup file, 
 *  renames it (moves) to {fileName} in the base where it was found and uses it as an input file 
 *  </li>
 *  <li>throws an exception saying neither files exists</li>
 * </ul> 
 * 
 * The output is written into a temporary file "~{fileName}" in the OTHER base. When a run ends successfully,
 * the previously used INPUT file is renamed in its base to the (backup) name {@code <fileName>.<muckId>.<now>}
 * and the temporary output is renamed to {@code <other base>/<fileName>}, so future FileMucker runs find the
 * newest output file as an input file. When a run fails, the temporary output file is deleted.
 * Backup files disappear only if you remove the files externally or a cleanup process 
 * is run against the haystack bases.
 *
 */
public class FileMucker extends AbstractMucker {
	
	private static Logger LOGGER = LoggerFactory.getLogger(FileMucker.class);
	
	private final String hayFileName;
	private final File[] hayFilesRoots = new File[2];
	/**
	 * The base index starts at 0, so hayFilesRoot1 is the first source base and hayFilesRoot2 the
	 * first target base.
	 * This is volatile because it is written by swapRoots, openSourceHayFromBackup and cleanUp and
	 * read when building every path.
	 */
	private volatile int hayFilesRootIndex;
	
	private File inputFile;
	private File outputFile;

	public FileMucker(File hayFilesRoot1, File hayFilesRoot2, String hayFileName, int readerPageSize, int maxWriterBuffers, int writeQueueCapacity, int mainWriteBufferInitialSize, boolean createHaystack) throws IOException {
		super(readerPageSize, maxWriterBuffers, writeQueueCapacity, mainWriteBufferInitialSize);
		this.hayFilesRoots[0] = hayFilesRoot1;
		this.hayFilesRoots[1] = hayFilesRoot2;
		hayFilesRoot1.mkdirs();
		hayFilesRoot2.mkdirs();

		this.hayFileName = hayFileName;
		// Only base 1 gets the empty haystack, and only when neither base holds the live haystack:
		// on a restart it may stand in base 2, and an empty file in base 1 would replace it.
		if (createHaystack && !new File(hayFilesRoot2, hayFileName).exists())
			new File(hayFilesRoot1, hayFileName).createNewFile();
		
		LOGGER.info("Initializing file mucker. Source|Target haystacks {} | {}",hayFilesRoot1,hayFilesRoot2);
	}
	
	public File[] getHayFilesRoots() {
		// This returns a new array, so callers cannot replace the bases inside this mucker.
		return new File[]{hayFilesRoots[0], hayFilesRoots[1]};
	}
	
	private File getSourceHayFilesRoot() {
		return hayFilesRoots[hayFilesRootIndex];
	}
	
	private File getTargetHayFilesRoot() {
		return hayFilesRoots[(hayFilesRootIndex + 1) % 2];
	}

	@Override
	protected OutputStream openTargetHay() throws Exception {
		outputFile = new File(getTargetHayFilesRoot(), '~' + hayFileName);
		LOGGER.info("Opening target haystack {}",outputFile);
		// A leftover "~" file means an earlier run never cleaned up. Overwriting it is refused
		// rather than risked.
		if (outputFile.exists())
			throw new IOException("Temporary output hay-file already exists. " + outputFile);

		if (! outputFile.createNewFile())
			throw new IOException("Cannot create a new temporary output hay-stack file " + outputFile);
		LOGGER.info("Target haystack opened {}",outputFile);
		return new FileOutputStream(outputFile);
	}
	
    /**
     * Returns an existing source haystack file or null
     */
	public File getSourceHaystackFile() {
		// This must not throw when neither file exists; callers rely on the null result to fall
		// back to backups.
		File inputFile1 = new File(hayFilesRoots[0], hayFileName);
		File inputFile2 = new File(hayFilesRoots[1], hayFileName);
		if (inputFile1.exists()) {
			// Both bases holding the live name means the single-input rule is broken, so neither
			// file is picked.
			if (inputFile2.exists())
				throw new IllegalStateException("Source haystack file found in both haystack bases: " + inputFile1 + "," + inputFile2);
			return inputFile1;
		} else {
			if (inputFile2.exists())
				return inputFile2;
		}
		return null;
	}
	
    /**
     * Opens the input haystack from the current source base, then from the other base (swapping the bases),
     * then from the newest backup file. Throws an exception if none of them is found.
     */
    @Override
    protected FileInputStream openSourceHay() throws Exception {
    	LOGGER.info("Opening source haystack in {} or {}",hayFilesRoots[0],hayFilesRoots[1]);
    	FileInputStream sourceStream = openSourceHay_();
    	if (sourceStream == null) {
    		// Swapping when the current source is missing also moves the target, so the output
    		// still goes to the base opposite the input.
    		swapRoots();
    		sourceStream = openSourceHay_();
    		if (sourceStream == null) {
        		// This only runs after both bases were checked. The backup search also resets the
        		// base index to wherever the backup lies.
        		sourceStream = openSourceHayFromBackup();
        		if (sourceStream == null)
        			throw new IOException(hayFileName + " input haystack found neither in " + hayFilesRoots[0] + " nor " + hayFilesRoots[1]);
    		}
    	}
    	// inputFile is always set at this point, because every path that reaches here assigned it.
    	LOGGER.info("Source haystack opened {}",inputFile.toString());
    	return sourceStream;
    }
    
    /**
     * Returns {@link #getNewestBackupFile(File, File, String)}(hayFilesRoots[0],hayFilesRoots[1],hayFileName);
     */
    public File getNewestBackupFile() {
    	return getNewestBackupFile(hayFilesRoots[0], hayFilesRoots[1], hayFileName);
    }
    
    /**
     * Returns the most recent backup file found in 2 basic haystack locations
     */
    public static File getNewestBackupFile(File hayFilesRoot1, File hayFilesRoot2, String hayFileName) {
    	Map.Entry<Long,File> newest1 = getNewestBackupFile(hayFilesRoot1, hayFileName);
    	Map.Entry<Long,File> newest2 = getNewestBackupFile(hayFilesRoot2, hayFileName);
    	// A key of 0 means no backup was found in that directory. If both are 0, the null value of
    	// newest2 is returned.
    	if (newest1.getKey() == 0)
    		return newest2.getValue();
    	if (newest2.getKey() == 0)
    		return newest1.getValue();
    	// On equal timestamps the backup in hayFilesRoot1 wins.
    	return newest1.getKey() < newest2.getKey() ? newest2.getValue() : newest1.getValue();
    }
    
    /**
     * Returns the most recent backup file by scanning the directory for 
     * "[haystack name].[muck id].[13 digit timestamp]" pattern
     */
    static Map.Entry<Long,File> getNewestBackupFile(File haystackDir, final String hayFileName) {
    	final AtomicLong maxTs = new AtomicLong();
    	final AtomicReference<File> newestFile = new AtomicReference<File>();
    	// The filter always returns false and is used only to visit each entry. If the directory
    	// cannot be listed, the result is (0, null).
    	haystackDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName();
				String prefix = hayFileName + ".";
				if (name.startsWith(prefix)) {
					// The timestamp is the last part of the name, after the muck id. Only its
					// first 13 characters are parsed; shorter ones are ignored.
					String postfix = name.substring(name.lastIndexOf('.') + 1);
					if (postfix.length() >= 13) {
						long ts = Long.parseLong(postfix.substring(0,13));
						if (ts > maxTs.get()) {
							maxTs.set(ts);
							newestFile.set(file);
						}
					}
				} 
				return false;
			}
    	});
    	return new DefaultMapEntry(maxTs.get(), newestFile.get());
    }
    
    /**
     * Returns an opened input file at the current source base position (if exists) or null if no such file
     */
    private FileInputStream openSourceHay_() throws Exception {
    	// inputFile is reassigned even when the file is missing, so its last value follows the
    	// last probed base.
    	inputFile = new File(getSourceHayFilesRoot(), hayFileName);
    	if (inputFile.exists()) {
    		return new FileInputStream(inputFile);
    	} else {
    		LOGGER.info("Source haystack {} does not exists",inputFile.toString());
    		return null;
    	}
    }
    
    /**
     * Returns the newest available backup file by scanning directories for "[haystack name].[muck id].[13 digit timestamp]" 
     * pattern. This backup haystack file is moved (renamed) to the input position of the base it was found in
     */
    private FileInputStream openSourceHayFromBackup() throws Exception {
    	// So there is no hay found on both (any) locations. Lets now try to find the newest backup file and uses it as an input haystack. 
    	File newestBackupFile = getNewestBackupFile();
    	if (newestBackupFile == null)
    		return null;
    	File newHayStackFile;
    	// The base holding the backup becomes the source, so the output goes to the other base.
    	if (newestBackupFile.getParentFile().equals(hayFilesRoots[0])) {
        	hayFilesRootIndex = 0;
        	newHayStackFile = new File(hayFilesRoots[0], hayFileName);
    	} else {
        	hayFilesRootIndex = 1;
        	newHayStackFile = new File(hayFilesRoots[1], hayFileName);
    	}
		if (! newestBackupFile.renameTo(newHayStackFile))
			throw new IOException("Cannot rename the backup output hay-file " + outputFile + " to the main input hay-file " + newHayStackFile);
		inputFile = newHayStackFile;
		return new FileInputStream(inputFile);
    }
    
	@Override
	protected void cleanUp(String muckId, Throwable t) throws Exception {
		// On failure the input is left as it was and only the temporary output is removed. The
		// next run then starts from the same input.
		if (t != null) {
			if (outputFile != null) {
				if (! outputFile.delete())
					throw new IOException("Cannot delete the temporary output hay-file" + outputFile);
			}
		} else {
			// The input is renamed to a backup before the output is moved in. This way the live
			// name never exists in both bases, which getSourceHaystackFile would reject.
			if (inputFile != null && inputFile.exists()) {
				File backupFile = getBackupFile(muckId);
				if (! inputFile.renameTo(backupFile))
					throw new IOException("Cannot backup (rename) the main input hay-file " + inputFile);
			}
			// Move the temporary output to the main input hay-file
			File newInputFile = new File(getTargetHayFilesRoot(), hayFileName);
			if (newInputFile.exists()) {
				if (! newInputFile.delete())
					throw new IOException("Cannot delete existing target output hay-file " + newInputFile);
			}
			if (outputFile != null) {
				if (! outputFile.renameTo(newInputFile))
					throw new IOException("Cannot rename the temporary output hay-file " + outputFile + " to the main input hay-file " + newInputFile);
			}
			// The output base becomes the source for the next run.
			swapRoots();
		}
	}
	
	private void swapRoots() {
		hayFilesRootIndex = (hayFilesRootIndex + 1) % 2;
	}

	private File getBackupFile(String muckId) {
		// This polls every 1 ms until the current millisecond gives an unused name. Two backups
		// with the same muckId in the same millisecond therefore get different names.
		while (true) {
			File backupFile = new File(getSourceHayFilesRoot(), hayFileName + '.' + muckId + '.' + System.currentTimeMillis());
			if (! backupFile.exists())
				return backupFile;
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// The interrupt is logged and the loop keeps going, and the thread's interrupt
				// flag stays cleared.
				LOGGER.error("Interrupted",e);
			}
		}
	}

    @Override
    public synchronized MuckerReader newReader() throws Exception {
		return new HaystackReader(openSourceHay().getChannel(), readerPageSize, toString());
    }
	
	@Override
	public String toString() { 
		// This always names base 1, whichever base is currently the source.
		return hayFilesRoots != null ? "FileMucker:" + hayFilesRoots[0] + '/' + hayFileName : ""; 
	}
}

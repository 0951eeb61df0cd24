/*
 * Writes each muck's index, a sorted map from ByteString to Long, as one Java-serialized TreeMap
 * in a file named "index." plus the muck id under indexRoot. init must run before flush, because
 * it sets indexRootFile and creates the directory.
 */
package com.avast.clockwork.muck;

import com.avast.syringe.config.ConfigProperty;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

public class FileIndexFlusher implements MRRecordIndexer.Flusher {

	/** Root path for the indices. */
	@ConfigProperty private String indexRoot;

	private File indexRootFile;

	@PostConstruct
	public void init() {

		indexRootFile = new File( indexRoot );
		if (!indexRootFile.exists()) {
			indexRootFile.mkdirs();
		}
	}

	@Override public void flush( final String muckId, final TreeMap< ByteString, Long > index ) throws Exception {
		// Flushing the same muckId again replaces the earlier file, since FileOutputStream
		// truncates it.
		final File indexFile = new File( indexRootFile, "index." + muckId );

		final ObjectOutputStream outputStream = new ObjectOutputStream(
				new FileOutputStream( indexFile )
		);

		try {
			outputStream.writeObject( index );
		} finally {
			// Closed in finally so the file handle is released even when writeObject fails.
			outputStream.close();
		}
	}
}

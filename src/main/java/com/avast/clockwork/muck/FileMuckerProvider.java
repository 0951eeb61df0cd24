/*
 * Builds a FileMucker from configuration properties. The two base paths and the haystack file name
 * must be set. The sizing values and the createHaystack flag are optional and keep the defaults
 * below when unset.
 */
package com.avast.clockwork.muck;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.io.File;

@ConfigBean("FileMucker")
public class FileMuckerProvider implements Provider<FileMucker> {

	@ConfigProperty
	private String hayFilesRoot1;

	@ConfigProperty
	private String hayFilesRoot2;

	@ConfigProperty
	private String hayFileName;

	@ConfigProperty(optional=true)
	private boolean createHaystack;

	/**
	 * 64 MB
	 */
	@ConfigProperty(optional=true)
	private int readerPageSize = 64 * 1024 * 1024;

	@ConfigProperty(optional=true)
	private int maxWriterBuffers = 10240;
	
	@ConfigProperty(optional=true)
	private int writeQueueCapacity = 0;
	
	@ConfigProperty(optional=true)
	private int mainWriteBufferInitialSize = 1000000;
	
	@Override
	public FileMucker getInstance() throws Exception {
		// Each call builds a new FileMucker, whose constructor creates both base directories if
		// they are missing.
		return new FileMucker(new File(hayFilesRoot1), new File(hayFilesRoot2), hayFileName,readerPageSize, maxWriterBuffers, writeQueueCapacity, mainWriteBufferInitialSize, createHaystack);
	}
}

/*
 * Holds an input stream together with its length and an output file, so they can be passed around
 * as one value; close() closes only the stream and leaves the file alone.
 */
package com.brarobex.android.video;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A very basic container to hold the stream reference
 */
public class StreamDescriptor {
	private final InputStream mStream;
	private final int mLenght;
	private File mOutput;
	public StreamDescriptor(InputStream is, int lenght, File output){
		mStream = is;
		mLenght = lenght;
		mOutput = output;
	}
	protected File getOutput(){
		return mOutput;
	}
	
	protected int getLenght(){
		return mLenght;
	}
	protected InputStream getStream(){
		return mStream;
	}
	public void close() throws IOException{
		mStream.close();
	}
}

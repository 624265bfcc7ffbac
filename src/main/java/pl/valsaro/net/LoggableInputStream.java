package pl.valsaro.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper class for InputStream to cleanly log incoming data
 * very useful when dealing with JSON Protocol 
 */
public class LoggableInputStream extends InputStream {

	private final String logTag; 
	
	/**
	 * Wrapped input stream. This is where response data is received.
	 */
	private final InputStream inputStream;
	
	/**
	 * This byte array is used as a temporary buffer which allows truncating logs 
	 * so they only contain certain amount of data.
	 * The default limit is 1024 characters per line but FEEL FREE to change it if you need less/more.
	 */
	private final byte [] buffer;
	
	/**
	 * Where exactly are we in the buffer (this is the position which will be written with the next byte read).
	 * always between 0 and 1023 (=buffer.lenght) 
	 */
	private int i;
	
	
	/**
	 * Initializes the object
	 * @param logTag - tag used for the log output.
	 * @param inputStream - InputStream from which data will be received.
	 */
	public LoggableInputStream(String logTag, InputStream inputStream)
	{
		this.logTag = logTag;
		this.inputStream = inputStream;
		this.buffer = new byte[1024];
		this.i = 0;
	}
	
	/**
	 * Only the single-byte read is overridden. InputStream's inherited bulk reads call it once per
	 * byte, so data read in blocks is still collected into the log buffer.
	 */
	@Override
	public int read() throws IOException {
		int readedByte = inputStream.read();
		// The byte is stored before the check. At a newline or the -1 end marker the logged text
		// runs from 0 up to but not including i, so neither appears in the output; a full buffer
		// logs its last byte too.
		buffer[i] = (byte) readedByte;

		// A log line is written at a newline, at end of stream or when the buffer is full.
		// Position i then starts again at 0.
		if(readedByte == '\n' || readedByte == -1 || i == buffer.length-1)
		{
			Log.v(logTag, new String(buffer,0,(readedByte == '\n' || readedByte == -1) ? i : i+1));
			i=0;
		}
		else
		{
			i++;
		}
		return readedByte;
	}
	
	@Override
	public int available() throws IOException {
		return inputStream.available();
	}
	
	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	@Override
	public void mark(int readlimit) {
		inputStream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return inputStream.markSupported();
	}

	@Override
	public void reset() throws IOException {
		synchronized (this) {
			inputStream.reset();
		}
	}
	
	@Override
	public long skip(long byteCount) throws IOException {
		return inputStream.skip(byteCount);
	}
	
}

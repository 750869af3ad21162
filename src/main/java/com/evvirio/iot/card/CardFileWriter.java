package com.evvirio.iot.card;

import java.io.File;
import java.util.List;

/**
 * A {@link CardFileWriter} writes card file to the card.
 * 
 */
public interface CardFileWriter {
	/**
	 * Writes the card file.
	 * 
	 * @param fileList
	 *            The list of files to write to the card.
	 * @param writeListener
	 *            <br/>
	 *            Writer call {@code writeListener.onWriteStart(CardFileWriteEvent
	 *            writeEvent)}, At the beginning of the write.<br/>
	 *            Writer call {@code writeListener.onWriteProgress(CardFileWriteEvent
	 *            writeEvent)}, During the write. The write event argument
	 *            provides current progress.<br/>
	 *            Writer call {@code writeListener.onWriteFinish(CardFileWriteEvent
	 *            writeEvent)}., At the end of the write.<br/>
	 * @param isDeleteAfterWrite
	 *            Deletes the file after write?
	 */
	public void write(List<File> fileList, CardFileWriteListener writeListener,
			boolean isDeleteAfterWrite) throws ModeException, PackFormatException;
	
    /**
     * Close the writer.
     * 
     */
    public void close();
    
    /**
     * If the writer is closed.
     * 
     * @return {@code true} if the writer is closed then we can't use it any more.
     */
    public boolean isClosed();
}

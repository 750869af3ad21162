/*
 * Continues reading one card file into its local file. It reads only the part not yet stored and
 * appends each chunk to disk as it arrives. It reports the start, each chunk and the end result
 * through the session callback, and cancel sets a flag that run checks before each chunk.
 */
package com.evvirio.impl.transfer;

import com.evvirio.impl.card.CardFileImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Thread that reads a file from the card and appends it to its local file.
 */
final class FileReadThread extends Thread implements TransferTask
{

	private NfcCardSession manager;

	private CardFileImpl cardFile;

	public FileReadThread(NfcCardSession manager, CardFileImpl cardFile)
	{
		super();
		this.manager = manager;
		this.cardFile = cardFile;
	}

	private boolean stopped = false;

	public final void run()
	{
		super.run();

		// run holds this task's own monitor for the whole loop; cancel is not synchronized, so it
		// can still set the flag meanwhile.
		synchronized (this)
		{
			int headLength = cardFile.getLength();
            // Resumes after what is stored: with length 5000 and file size 2000, 3000 bytes are
            // read starting at getFileId() + 2000.
            int startPoint = (int) (cardFile.getFileId()+cardFile.getFileSize());
            ArrayList<byte[]> cmds = NfcCardSession.splitIntoReadChunks(startPoint, (int)(headLength-cardFile.getFileSize()));

            if (manager.callback != null)
            {
            	manager.callback.onFileReadStart(cardFile);
            }
            
			for (int i = 0; i < cmds.size(); i++)
			{
				if (stopped == true)
				{
					return;
				}
				try
				{
					byte[] bytes = manager.isoDep.transceive(cmds.get(i));
					File file = cardFile.getFile();
					FileOutputStream os = null;
					BufferedOutputStream bs =null;
					try
					{
						if (file.exists() == false)
						{
							file.createNewFile();
						}
						// Opened in append mode and closed after every chunk, so each chunk
						// reaches the file before the next is read.
						os = new FileOutputStream(file,true);
						bs = new BufferedOutputStream(os);
						bs.write(bytes);
						bs.flush();

					} catch (IOException e)
					{
						// A local write failure reports onError; a transceive failure, caught
						// below, reports onCardLost.
						e.printStackTrace();
						stopped = true;
						if (manager.callback != null)
						{
							manager.callback.onError();
						}
						return;
					}finally{
						try {
							if(bs!=null)
							{
								bs.close();
							}
							if(os!=null)
							{
								os.close();
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (manager.callback != null)
					{
						manager.callback.onFileRead(cardFile, bytes);
					}

				
				}catch (IOException ex)
				{
					ex.printStackTrace();
					stopped = true;
					if (manager.callback != null)
					{
						manager.callback.onCardLost();
					}
					return;

				} catch (IllegalStateException ex)
				{
					// IllegalStateException ends the read with no callback.
					ex.printStackTrace();
					stopped = true;
					return;

				}
			}

			stopped = true;

			if (manager.callback != null)
			{
				// Reached only after every chunk; isCached chooses between onFileCached and
				// onFileReadFailed.
				if (cardFile.isCached())
				{
					manager.callback.onFileCached(cardFile);
				}
				else
				{
					manager.callback.onFileReadFailed(cardFile);
				}
			}
		}
	}

	public final void cancel()
	{
		stopped = true;
	}

	public final boolean isStopped()
	{
		return stopped;
	}

	public final CardFileImpl getCardFile()
	{
		return cardFile;
	}
}

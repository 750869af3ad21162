/*
 * Static helpers that read a hex serial and a length from card responses.
 */
package com.evvirio.impl.transfer;

public final class CardResponseParser
{

	private static String extractSerial(byte[] bytes)
	{
		return FileTransfer.toHex(new byte[] { bytes[10], bytes[11], bytes[12],
				bytes[14], bytes[15], bytes[16], bytes[17]

		});
	}

	/**
	 * Only 11-byte responses count; bytes 9 and 10 form a little-endian length.
	 */
	protected static int parseLength(byte[] bytes)
	{
		if (bytes.length != 11)
		{
			return 0;
		}

		return (0xff & bytes[9]) + ((0xff & bytes[10]) << 8);
	}

}
